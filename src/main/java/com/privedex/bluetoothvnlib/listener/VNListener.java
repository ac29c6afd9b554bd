package com.privedex.bluetoothvnlib.listener;

import com.privedex.bluetoothvnlib.entity.DeviceInfoData;
import com.privedex.bluetoothvnlib.entity.DeviceStatusData;
import com.privedex.bluetoothvnlib.entity.RequestAccountInfoData;

/**
 * Callback set for device replies; each method matches one kind of reply.
 */
public interface VNListener {

    // 指令失败
    void CommandFail(int errorCode);

    // 服务成功
    void DeviceServiceSuccess();

    // 服务器
    void MqttServer(String server);

    // 设备号
    void DeviceNum(String deviceNum);

    // 产品码
    void DeviceProductCode(String productCode);

    // WiFi连接状态
    void WiFiConnectState(int connectState);

    // 清除配网消息
    void WiFiClear();

    // WiFi状态
    void WiFiState(int stateCode);

    // WiFi的SSID
    void WiFiSsid(String ssid);

    // WiFi断开
    void WiFiDisConnect();

    // 设备信息
    void DeviceInfo(DeviceInfoData deviceInfoData);

    // 账号信息
    void AccountInfo(RequestAccountInfoData requestAccountInfoData);

    // 设备的运行状态
    void RunningStatus(DeviceStatusData deviceStatusData);

    // 工厂测试
    /**
     *
     * @param mode 模式
     * @param errCode 错误码
     */
    void FactoryStatus(int mode,int errCode);
}
