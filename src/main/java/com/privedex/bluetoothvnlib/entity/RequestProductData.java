/*
 * Request object carrying a product id string alongside the command code held by RequestData; the
 * id is null until set.
 */
package com.privedex.bluetoothvnlib.entity;

import com.privedex.bluetoothvnlib.entity.base.RequestData;

public class RequestProductData extends RequestData {

    private String productId;

    public RequestProductData(byte requestCode) {
        super(requestCode);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

}
