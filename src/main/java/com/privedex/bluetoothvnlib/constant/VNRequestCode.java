/*
 * Integer identifiers 0 to 18 for kinds of request, each value distinct, so a single switch or map
 * can tell them apart. Read and write variants of one operation take consecutive values.
 */
package com.privedex.bluetoothvnlib.constant;

public class VNRequestCode {
    //wifi密码请求
    public static final int WIFI_PASSWORD_REQUEST = 0;

    //wifi连接请求
    public static final int WIFI_CONNECT_REQUEST = 1;

    //wifi服务检测请求
    public static final int WIFI_CHECK_REQUEST = 2;

    //wifi服务断开连接请求
    public static final int WIFI_DISCONNECT_REQUEST = 3;

    //wifi名称请求
    public static final int WIFI_SSID_REQUEST = 4;

    //清除wifi请求
    public static final int WIFI_CLEAR_REQUEST = 5;

    //连接中wifi请求
    public static final int WIFI_CONNECTING_REQUEST = 6;

    //产品命令
    public static final int PRODUCT_READ_REQUEST = 7;
    /**
     * Write counterpart of PRODUCT_READ_REQUEST; the later read/write pairs keep the same
     * read-then-write order.
     */
    public static final int PRODUCT_WRITE_REQUEST = 8;

    //设备编号
    public static final int DEVICE_NUM_READ_REQUEST = 9;
    public static final int DEVICE_NUM_WRITE_REQUEST = 10;

    //设备信息
    public static final int DEVICE_INFO_READ_REQUEST = 11;

    //服务器命令
    public static final int SERVER_READ_REQUEST = 12;
    public static final int SERVER_WRITE_REQUEST = 13;

    //账号操作
    public static final int ACCOUNT_INFO_READ_REQUEST = 14;
    public static final int ACCOUNT_INFO_WRITE_REQUEST = 15;

    //恢复出厂设置
    public static final int FACTORY_READ_REQUEST = 16;
    public static final int FACTORY_SET_REQUEST = 17;

    //设备状态
    public static final int DEVICE_STATE_REQUEST = 18;
}
