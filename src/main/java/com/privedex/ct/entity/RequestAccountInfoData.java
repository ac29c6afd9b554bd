package com.privedex.ct.entity;

import com.privedex.ct.entity.base.RequestData;

/**
 * MQTT account, password and secret, written with request code 24 and read back from the device.
 */
public class RequestAccountInfoData extends RequestData {
    /**
     * All three strings are null until set. The request code is passed in by the caller, so
     * nothing here ties this class to 24.
     */
    private String account;
    private String psw;
    private String secret;

    public RequestAccountInfoData(byte requestCode) {
        super(requestCode);
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPsw() {
        return psw;
    }

    public void setPsw(String psw) {
        this.psw = psw;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
