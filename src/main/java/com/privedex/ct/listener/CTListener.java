package com.privedex.ct.listener;

import com.privedex.ct.entity.DeviceCTData;
import com.privedex.ct.entity.DeviceInfoData;
import com.privedex.ct.entity.RequestAccountInfoData;
import com.privedex.ct.entity.RequestModuleConfigData;

/**
 * Callbacks for device data, Wi-Fi provisioning state and command results.
 */
public interface CTListener {

    void DeviceInfo(DeviceInfoData data);

    /**
     * 运行中数据
     *
     * @param status
     */
    void RunningStatus(DeviceCTData status);

    /**
     * 连接状态
     *
     * @param status
     */
    void WiFiConnectState(int status);

    /**
     * 配网状态
     *
     * @param status
     */
    void WiFiState(int status);

    /**
     * ip地址
     *
     * @param ip
     */
    void readIp(String ip);

    /**
     * 连接热点名称
     *
     * @param ssid
     */
    void WiFiSsid(String ssid);

    /**
     * 断开连接
     */
    void WiFiDisConnect();

    /**
     * 清除配网信息
     */
    void WiFiClear();

    /**
     * Delivers a user id read from the device.
     */
    void UserId(String id);

    /**
     * 通用指令错误
     *
     * @param errorCode
     */
    void CommandFail(int errorCode);

    /**
     * 通用指令成功
     */
    void DeviceServiceSuccess();

    /**
     * Delivers the MQTT server host read from the device.
     */
    void MqttServer(String host);

    /**
     * 设备编号
     *
     * @param num
     */
    void DeviceNum(String num);

    /**
     * 机型编号
     *
     * @param num
     * @param productCode
     */
    void DeviceProductNum(String num, String productCode);

    /**
     * Delivers only the product code, without a device number.
     */
    void DeviceProductCode(String productCode);

    /**
     * 是否需要校准模组
     */
    void ModuleCalibration(boolean state);

    /**
     * Delivers the module configuration read back from the device.
     */
    void ModuleConfig(RequestModuleConfigData data);

    /**
     * Delivers the serial number list; the array length is up to the sender.
     */
    void rwWingmanSN(String[] sns);

    /**
     * Delivers account information read from the device.
     */
    void accountInfo(RequestAccountInfoData data);
}
