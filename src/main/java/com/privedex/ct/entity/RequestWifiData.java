/*
 * Request carrying a Wi-Fi SSID and password, plus one shared instance reached through
 * getInstance. setValue fills that instance from another object and clearValue empties it.
 */
package com.privedex.ct.entity;

import com.privedex.ct.entity.base.RequestData;

public class RequestWifiData extends RequestData{
    private String ssid;
    private String password;

    public static byte requestCode;

    public RequestWifiData(byte requestCode) {
        super(requestCode);
        // Every constructor call overwrites the static requestCode, including the call that builds
        // the shared instance.
        RequestWifiData.requestCode = requestCode;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public static RequestWifiData getInstance() {
        return RequestWifiDataHolder.INSTANCE;
    }

    /**
     * Copies only ssid and password; this object's request code is left as it was, and rData must
     * be non-null.
     */
    public void setValue(RequestWifiData rData) {
        setSsid(rData.getSsid());
        setPassword(rData.getPassword());
    }

    public void clearValue() {
        this.ssid = null;
        this.password = null;
    }

    private static class RequestWifiDataHolder {
        /**
         * The holder class is initialised on the first getInstance call. The instance then takes
         * whatever requestCode the most recent constructor call stored, or 0 if none ran before.
         */
        private static final RequestWifiData INSTANCE = new RequestWifiData(requestCode);
    }
}
