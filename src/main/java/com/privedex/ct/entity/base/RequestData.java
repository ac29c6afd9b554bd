/*
 * Base for the request objects, holding one byte request code that is fixed at construction and
 * has no setter.
 */
package com.privedex.ct.entity.base;

public class RequestData {

    private byte requestCode;

    public RequestData(byte requestCode) {
        this.requestCode = requestCode;
    }

    public byte getRequestCode() {
        return requestCode;
    }
}
