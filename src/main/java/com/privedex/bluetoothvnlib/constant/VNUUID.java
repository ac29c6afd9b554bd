/*
 * Bluetooth LE UUIDs for the service, its notify and write characteristics, and the standard
 * Client Characteristic Configuration descriptor, each a 16-bit short value expanded with the
 * Bluetooth base UUID.
 */
package com.privedex.bluetoothvnlib.constant;

import java.util.UUID;

public class VNUUID {
    //vn蓝牙的uuid
    public final static UUID VN_SERVICE_UUID   = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public final static UUID VN_NOTIFY_UUID    = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public final static UUID VN_WRITE_UUID     = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    //通知描述符（Client Characteristic Configuration）
    public final static UUID CCCD              = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
