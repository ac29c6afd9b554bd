/*
 * Byte values for the frames built by Command: head and end markers, read and write sub-commands,
 * category keys, and the sub-commands used under the Wi-Fi category. Values are unique only within
 * their group. READ_KEY, DEVICE_PRODUCT_KEY and WIFI_STATE_KEY are all 0x00, so a byte's meaning
 * depends on its position in the frame.
 */
package com.privedex.bluetoothvnlib.constant;

public class VNCommandCode {

    //包头
    public static final int HEAD_KEY = 0xA0;
    //结果包头
    public static final int RESULT_HEAD_KEY = 0xA1;

    //包尾
    public static final int END_KEY = 0xB0;

    //读
    public static final int READ_KEY = 0x00;
    //写
    public static final int WRITE_KEY = 0x01;

    //设备信息
    //设备id
    public static final int DEVICE_PRODUCT_KEY = 0x00;
    //设备编号
    public static final int DEVICE_NUM_KEY = 0x01;
    //设备信息
    public static final int DEVICE_INFO_KEY = 0x02;


    //设备wifi信息
    public static final int DEVICE_WIFI_KEY = 0x03;
    //wifi的状态
    public static final int WIFI_STATE_KEY = 0x00;
    //wifi的ssid
    public static final int WIFI_SSID_KEY = 0x01;
    //wifi的password
    public static final int WIFI_PSW_KEY = 0x02;
    //wifi的连接
    public static final int WIFI_CONNECT_KEY = 0x03;
    //wifi的名称
    public static final int WIFI_NAME_KEY = 0x04;
    //wifi的清除
    public static final int WIFI_CLEAR_KEY = 0x05;


    //服务器配置
    public static final int SERVER_CONFIG_KEY = 0x04;

    //账号信息
    public static final int ACCOUNT_INFO_KEY = 0x05;

    //设备运行状态
    public static final int DEVICE_RUNNING_KEY = 0x06;
    //恢复出厂标志位
    public static final int ACCOUNT_FACTORY_KEY = 0x12;
}
