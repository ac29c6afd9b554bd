/*
 * Two-value choice between connecting and disconnecting Wi-Fi.
 */
package com.privedex.ct.constant;

public enum CTWifiAction {
    CONNECT,
    DISCONNECT
}
