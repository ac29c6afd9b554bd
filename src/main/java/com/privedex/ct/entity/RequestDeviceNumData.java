/*
 * Request that pairs the byte request code kept by RequestData with a device number string, which
 * stays null until setDeviceNum is called.
 */
package com.privedex.ct.entity;

import com.privedex.ct.entity.base.RequestData;

public class RequestDeviceNumData extends RequestData{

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
