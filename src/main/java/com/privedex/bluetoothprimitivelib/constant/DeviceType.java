/*
 * Holds int codes for kinds of device: NONE is -1 and the rest run from 0 to 14 with no gaps or
 * repeats.
 */
package com.privedex.bluetoothprimitivelib.constant;

public class DeviceType {
    public static final int NONE = -1;

    /**
     * The FTMS codes (0 to 3) and CARWATCH codes (4 to 7) list treadmill, bike, rower and cross in
     * the same order, so each CARWATCH code is its FTMS match plus 4.
     */
    public static final int FTMS_TREADMILL = 0;
    public static final int FTMS_BIKE = 1;
    public static final int FTMS_ROWER =2;
    public static final int FTMS_CROSS = 3;

    public static final int CARWATCH_TREADMILL =4;
    public static final int CARWATCH_BIKE=5;
    public static final int CARWATCH_ROWER =6;
    public static final int CARWATCH_CROSS =7;
    public static final int CHARGE = 8;

    public static final int HR =9;
    public static final int PRIMITIVE =10;

    public static final int R700 = 11;

    public static final int SCANNER = 12;

    public static final int VN = 13;

    public static final int YMODEM = 14;
}
