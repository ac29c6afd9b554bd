package com.privedex.ct.entity;

import com.privedex.ct.entity.base.RequestData;

/**
 * Request carrying a user id as a hex string, written with request code 13.
 */
public class RequestUserIDData extends RequestData {
    /**
     * Null until set. The hex text is stored as given, without checking it.
     */
    private String userId;

    public RequestUserIDData(byte requestCode) {
        super(requestCode);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
