/*
 * Base for request objects. It holds a command code fixed at construction with no setter, so
 * subclasses only add payload fields.
 */
package com.privedex.bluetoothvnlib.entity.base;

public class RequestData {

    public RequestData(byte requestCode) {
        this.requestCode = requestCode;
    }

    private byte requestCode;

    public byte getRequestCode() {
        return requestCode;
    }
}
