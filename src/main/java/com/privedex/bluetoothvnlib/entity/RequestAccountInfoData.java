/*
 * Adds an account and a password to the request code kept by RequestData. Both start null and are
 * stored exactly as set, with no length or content check.
 */
package com.privedex.bluetoothvnlib.entity;

import com.privedex.bluetoothvnlib.entity.base.RequestData;

/**
 * 账号信息：读取（14）或设置（15）的账号与密码
 */
public class RequestAccountInfoData extends RequestData {
    private String account;
    private String psw;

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
}
