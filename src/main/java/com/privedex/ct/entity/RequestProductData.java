/*
 * Request that pairs the byte request code kept by RequestData with a product id string, which
 * stays null until setProductId is called.
 */
package com.privedex.ct.entity;

import com.privedex.ct.entity.base.RequestData;

public class RequestProductData extends RequestData{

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
