/*
 * Holds an SSID and password for WiFi provisioning together with a command code, and offers a
 * shared instance through a lazily loaded holder class. Callers copy credentials into the shared
 * instance with setValue and wipe them with clearValue.
 */
package com.privedex.bluetoothvnlib.entity;

import com.privedex.bluetoothvnlib.entity.base.RequestData;

/**
 * 设置WiFi配网用的数据
 *
 */

public class RequestWifiData extends RequestData {
    /**
     * Static copy of the latest constructor argument; every constructor call overwrites it.
     */
    public static byte requestCode;
    private String ssid;
    private String password;

    public RequestWifiData(byte requestCode) {
        super(requestCode);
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

    /**
     * The holder loads on the first call, so the shared instance takes whatever requestCode the
     * last constructor stored before then, or 0 if none ran. Later constructor calls do not change
     * the shared instance's code.
     */
    public static RequestWifiData getInstance() {
        return RequestWifiDataHolder.INSTANCE;
    }

    /**
     * Copies only ssid and password; the target keeps its own command code.
     */
    public void setValue(RequestWifiData requestWifiData) {
        this.setSsid(requestWifiData.getSsid());
        this.setPassword(requestWifiData.getPassword());
    }

    /**
     * 清空WiFi信息
     */
    public void clearValue() {
        this.ssid = null;
        this.password = null;
    }

    /**
     * 静态内部类,单例模式,线程安全
     */
    private static class RequestWifiDataHolder {
        private static final RequestWifiData INSTANCE = new RequestWifiData(requestCode);
    }
}
