package com.privedex.ct.entity;

import com.privedex.ct.entity.base.RequestData;

/**
 * Request carrying a product id and a device number, written together with request code 22.
 */
public class RequestProductNumData extends RequestData {
    /**
     * Both strings are null until set.
     */
    private String productId;
    private String deviceNum;

    public RequestProductNumData(byte requestCode) {
        super(requestCode);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getDeviceNum() {
        return deviceNum;
    }

    public void setDeviceNum(String deviceNum) {
        this.deviceNum = deviceNum;
    }
}
