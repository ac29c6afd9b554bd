/*
 * Request that pairs the byte request code kept by RequestData with an MQTT server string, which
 * stays null until setMqttServer is called.
 */
package com.privedex.ct.entity;

import com.privedex.ct.entity.base.RequestData;

public class RequestServerData extends RequestData{
    private String mqttServer;

    public RequestServerData(byte requestCode) {
        super(requestCode);
    }

    public String getMqttServer() {
        return mqttServer;
    }

    public void setMqttServer(String mqttServer) {
        this.mqttServer = mqttServer;
    }
}
