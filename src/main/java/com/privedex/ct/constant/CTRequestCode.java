/*
 * Integer identifiers for device operations, mostly as read/write pairs for one setting, plus a
 * run of Wi-Fi steps. All values are distinct, so they can serve as switch cases or be compared
 * with == without clashing. The values 12 and 13 are declared last but fill the gap between 11 and
 * 14, and no constant takes 26 to 31.
 */
package com.privedex.ct.constant;

public class CTRequestCode {
    public static final int WIFI_PASSWORD_REQUEST = 0;
    public static final int WIFI_CONNECT_REQUEST = 1;
    public static final int WIFI_CHECK_REQUEST = 2;
    public static final int WIFI_DISCONNECT_REQUEST = 3;
    public static final int WIFI_SSID_REQUEST = 4;
    public static final int WIFI_CLEAR_REQUEST = 5;
    public static final int WIFI_CONNECTING_REQUEST = 6;
    public static final int PRODUCT_READ_REQUEST = 7;
    public static final int PRODUCT_WRITE_REQUEST = 8;
    public static final int DEVICE_NUM_READ_REQUEST = 9;
    public static final int DEVICE_NUM_WRITE_REQUEST = 10;
    public static final int DEVICE_INFO_READ_REQUEST = 11;

    public static final int MODULE_CONFIG_READ_REQUEST = 14;
    public static final int MODULE_CONFIG_WRITE_REQUEST = 15;

    public static final int MODULE_CALIBRATION_READ_REQUEST = 16;
    public static final int MODULE_CALIBRATION_WRITE_REQUEST = 17;
    public static final int SERVER_READ_REQUEST = 18;
    public static final int SERVER_WRITE_REQUEST = 19;
    public static final int DEVICE_STATE_REQUEST = 20;

    public static final int READ_PRO_NUM_REQUEST = 21;
    public static final int WRITE_PRO_NUM_REQUEST = 22;
    public static final int ACCOUNT_INFO_READ_REQUEST = 23;
    public static final int ACCOUNT_INFO_WRITE_REQUEST = 24;
    public static final int READ_IP_REQUEST = 25;

    public static final int USER_ID_READ_REQUEST = 12;
    public static final int USER_ID_WRITE_REQUEST = 13;

    /**
     * One code covers both directions here, unlike the paired constants above.
     */
    public static final int RW_WINGMAN_SN = 32;
}
