/*
 * Request object that pairs the command code kept by RequestData with a device number string,
 * which stays null until setDeviceNum is called.
 */
package com.privedex.bluetoothvnlib.entity;

import com.privedex.bluetoothvnlib.entity.base.RequestData;

public class RequestDeviceNumData extends RequestData{

    /**
     * 设备号
     */
    private String deviceNum;

    public RequestDeviceNumData(byte requestCode) {
        super(requestCode);
    }


    public String getDeviceNum() {
        return deviceNum;
    }

    public void setDeviceNum(String deviceNum) {
        this.deviceNum = deviceNum;
    }
}
