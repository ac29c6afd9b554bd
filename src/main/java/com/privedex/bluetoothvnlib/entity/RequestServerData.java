/*
 * Request object carrying an MQTT server string together with the command code from RequestData;
 * the string is null until set.
 */
package com.privedex.bluetoothvnlib.entity;

import com.privedex.bluetoothvnlib.entity.base.RequestData;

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
