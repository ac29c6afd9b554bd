/*
 * Request object that adds an integer mode to the command code held by RequestData; mode is 0
 * until set.
 */
package com.privedex.bluetoothvnlib.entity;

import com.privedex.bluetoothvnlib.entity.base.RequestData;

public class RequestFactoryData extends RequestData {
    /**
     * 模式
     */
    private int mode;

    public RequestFactoryData(byte requestCode) {
        super(requestCode);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
