/*
 * Holds the reported state of one inverter: three integer state codes; output power, input
 * voltage, input current and temperature as floats; and integer warning and error codes. Instances
 * are collected in DeviceStatusData's list. The class only stores and prints values and does no
 * conversion or range checking.
 */
package com.privedex.bluetoothvnlib.entity;

/**
 * 单个逆变器状态数据
 *
 */

public class DeviceVNData {
    // 运行状态
    private int running_state;
    // 接入状态
    private int join_state;
    // 输出状态
    private int out_state;
    // 输出功率
    private float out_power;
    // 逆变器输入电压
    private float in_voltage;
    // 逆变器输入电流
    private float in_current;
    // 逆变器环境温度
    private float temperature;
    // 逆变器告警
    private int warn;
    // 逆变器错误
    private int error;

    /**
     * State codes are kept exactly as set; this class gives them no meaning.
     */
    public int getRunning_state() {
        return running_state;
    }

    public void setRunning_state(int running_state) {
        this.running_state = running_state;
    }

    public int getJoin_state() {
        return join_state;
    }

    public void setJoin_state(int join_state) {
        this.join_state = join_state;
    }

    public int getOut_state() {
        return out_state;
    }

    public void setOut_state(int out_state) {
        this.out_state = out_state;
    }

    public float getOut_power() {
        return out_power;
    }

    public void setOut_power(float out_power) {
        this.out_power = out_power;
    }

    public float getIn_voltage() {
        return in_voltage;
    }

    public void setIn_voltage(float in_voltage) {
        this.in_voltage = in_voltage;
    }

    public float getIn_current() {
        return in_current;
    }

    public void setIn_current(float in_current) {
        this.in_current = in_current;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    /**
     * warn and error are stored as whole ints; this class does not split them into individual
     * flags.
     */
    public int getWarn() {
        return warn;
    }

    public void setWarn(int warn) {
        this.warn = warn;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    @Override
    public String toString() {
        // Lists all nine fields in declaration order, so it can log a single inverter or, through
        // DeviceStatusData.toString, a whole status list.
        return "DeviceVNData{" +
                "running_state=" + running_state +
                ", join_state=" + join_state +
                ", out_state=" + out_state +
                ", out_power=" + out_power +
                ", in_voltage=" + in_voltage +
                ", in_current=" + in_current +
                ", temperature=" + temperature +
                ", warn=" + warn +
                ", error=" + error +
                '}';
    }
}
