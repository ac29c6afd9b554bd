/*
 * Two-value enum naming the Wi-Fi actions connect and disconnect.
 */
package com.privedex.bluetoothvnlib.constant;

public enum VNWifiAction {
    CONNECT ,DISCONNECT
}
