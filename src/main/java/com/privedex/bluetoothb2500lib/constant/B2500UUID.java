/*
 * GATT ids of the B2500 link. Service ff00 holds ff01, which takes writes, and ff02, which
 * notifies. Notifications are switched on through the standard 0x2902 descriptor.
 */
package com.privedex.bluetoothb2500lib.constant;

import java.util.UUID;

public class B2500UUID {
    //b2500蓝牙的uuid
    public final static UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    //写指令
    public final static UUID WRITE_UUID   = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    //通知
    public final static UUID READ_UUID    = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    //通知描述符（Client Characteristic Configuration）
    public final static UUID CCCD         = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
