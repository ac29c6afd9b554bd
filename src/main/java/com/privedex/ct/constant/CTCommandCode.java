/*
 * Byte values for building device frames: a start marker, an end marker, a read/write flag,
 * command keys that fill the second byte, and Wi-Fi sub-keys that take the flag position in
 * DEVICE_WIFI_KEY frames. Values repeat across groups (0x00 is READ_KEY, DEVICE_PRODUCT_KEY and
 * WIFI_STATE_KEY), so a byte's meaning depends only on its position in the frame.
 */
package com.privedex.ct.constant;

public class CTCommandCode {
    public static final int HEAD_KEY = 0xA0;
    public static final int RESULT_HEAD_KEY = 0xA1;
    public static final int END_KEY = 0xB0;
    public static final int READ_KEY = 0x00;
    public static final int WRITE_KEY = 0x01;
    public static final int DEVICE_PRODUCT_KEY = 0x00;
    public static final int DEVICE_NUM_KEY = 0x01;

    public static final int DEVICE_INFO_KEY = 0x02;
    public static final int MODULE_CONFIG_KEY = 0x04;
    public static final int MODULE_CALIBRATE_KEY = 0x05;
    public static final int DEVICE_RUNNING_KEY = 0x06;
    public static final int DEVICE_WIFI_KEY = 0x08;

    public static final int WIFI_STATE_KEY = 0x00;
    public static final int WIFI_SSID_KEY = 0x01;
    public static final int WIFI_PSW_KEY = 0x02;
    public static final int WIFI_CONNECT_KEY = 0x03;
    public static final int WIFI_NAME_KEY = 0x04;
    public static final int WIFI_CLEAR_KEY = 0x05;

    public static final int CONFIG_PRODUCT_NUM_KEY = 13;
    public static final int CONFIG_URL_KEY = 14;
    public static final int USER_ID_KEY = 12;
    public static final int CONFIG_PL_URL_KEY = 20;
    public static final int ACCOUNT_INFO_KEY = 21;

    public static final int CONFIG_READ_IP_KEY = 32;

    public static final int RW_WINGMAN_SN_KEY = 33;
}
