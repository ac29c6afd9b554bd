/*
 * Callbacks handed to the notification parser, one each for status data, device info, the Wi-Fi
 * SSID and discharge status.
 */
package com.privedex.bluetoothb2500lib;

import com.privedex.bluetoothb2500lib.entity.BleDeviceBean;
import com.privedex.bluetoothb2500lib.entity.DeviceStatusData;

public interface B2500Listener {
    void DeviceStatusData(DeviceStatusData deviceStatusData);

    void BleDeviceInfo(BleDeviceBean bleDeviceBean);

    void WiFiSsid(String ssid);

    void DischargeStatus(String dischargeStatus);
}
