/*
 * Defines the one-byte command codes as static final constants. Because they are compile-time
 * constants, their values are copied into any class that uses them, so changing one means
 * recompiling those callers.
 */
package com.privedex.bluetoothb2500lib.constant;

public class ControlType {
    public final static byte SEND_SERVER = 0x02; //发送服务器消息
    public final static byte GET_DEVICE_PARA = 0x03; //请求获取设备参数
    /**
     * Same byte as GET_DEVICE_PARA, so a comparison against either constant matches both.
     */
    public final static byte GET_WORK_STATUS = 0x03; //请求获取工作状态
    public final static byte GET_DEVICE_INFO = 0x04; //请求获取设备信息
    public final static byte SET_WIFI = 0x05; //配置Wifi
    public final static byte GET_WIFI = 0x08; //获取Wifi信息
    public final static byte SET_DOD = 0x0B; //设置放电深度
    public final static byte SET_THRESHOLD = 0x0C; //设置门槛值
    public final static byte SET_CHARGING = 0x0D; //设置充电模式
    public final static byte AUTO_DISCHARGING = 0x11; //自动放电
    public final static byte SET_DISCHARGING = 0x12; //手动放电/micromate
    public final static byte GET_SECOND_GEN_PARA = 0x13; // 第二代机器参数
    public final static byte SYNC_TIME_OFFSET = 0x14; //同步时间偏移
    public final static byte SEND_MQTT_SET = 0x20; //发送mqtt配置
    public final static byte SEND_RESET_AMAZON_MQTT = 0x21; //重置亚马逊mqtt
}
