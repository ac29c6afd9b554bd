/*
 * A plain mutable snapshot of device status readings and settings. Fields start at 0, 0.0f or
 * false until a setter runs, and every setter stores its argument unchanged, with no range, unit
 * or cross-field checks. Getters and setters follow the JavaBeans pattern, with is-prefixed
 * getters for the booleans, and toString lists every field in declaration order. Several coded
 * fields give 0 a real meaning in their javadoc, so a freshly built object looks the same as a
 * device that reported those zero states.
 */
package com.privedex.bluetoothb2500lib.entity;

/**
 * No constructor is declared, so only Java's default no-argument one exists and every value must
 * be filled in through the setters.
 */
public class DeviceStatusData {
    /**
     * PV1是否连接
     */
    private int pvInput1Status;
    /**
     * PV2是否连接
     */
    private int pvInput2Status;
    /**
     * PV1的放电功率
     */
    private int pvInput1Power;
    /**
     * PV2的放电功率
     */
    private int pvInput2Power;
    /**
     * 电池剩余电量百分比
     */
    private float batteryRemaining;
    /**
     * 设备版本号
     */
    private int deviceVersion;
    /**
     * 充电模式
     * 0 - 关闭 1 - 有光伏优先 2 - 电网优先 3 - 双向优先
     */
    private int chargingMode;
    /**
     * 放电模式
     * 0 - 电池优先(夜间) 1 - 电池优先(日间) 2 - 光伏优先(日间) 3 - 案家优先
     */
    private int dischargingMode;
    /**
     * wifi连接情况
     * -1 - 未连接 0 - 正在连接服务器 1 - 已连接服务器
     */
    private int wifiStatus;

    /**
     * output1状态
     */
    private boolean output1Status;
    /**
     * output2状态
     */
    private boolean output2Status;
    /**
     * 放电深度
     */
    private int dischargingDepth;
    /**
     * 启动功率
     */
    private int underStartPower;
    /**
     * 场景类型 0-户用 1-户外
     */
    private int sceneType;
    /**
     * 电池容量
     */
    private int batteryCapacity;
    /**
     * 通道一电流输出
     */
    private int output1Power;
    /**
     * 通道二电流输出
     */
    private int output2Power;
    /**
     * 是否勾选了 pack1
     */
    private boolean checkPack1;
    /**
     * 是否勾选了 pack2
     */
    private boolean checkPack2;
    /**
     * 服务器类型
     * 0 - 阿里云 1 - 亚马逊
     */
    private int serverType;
    /**
     * 机器时间偏移
     */
    private int syncTimeH;
    /**
     * Shares the time-offset javadoc on syncTimeH. The two are set and read separately, so nothing
     * here keeps them consistent.
     */
    private int syncTimeM;
    /**
     * 电池最低温度
     */
    private int cellMinTemp;
    /**
     * 电池最高温度
     */
    private int cellMaxTemp;
    /**
     * 充电过温告警
     */
    private int chargingTempWarn;
    /**
     * 放电过温告警
     */
    private int dischargingTempWarn;
    /**
     * 固件版本
     */
    private int deviceSubversion;
    /**
     * 当天充电总电量
     */
    private int dailyChargingTotalPower;
    /**
     * 当天放电总电量
     */
    private int dailyDischargingTotalPower;
    /**
     * 当天发电总电量
     */
    private int dailyPvGenerationTotalPower;
    /**
     * 当天逆流总电量
     */
    private int dailyReverseOutputTotalPower;

    public int getPvInput1Status() {
        return pvInput1Status;
    }

    /**
     * Stores connected into pvInput1Status as-is; any int is kept, not just 0 or 1.
     */
    public void setPvInput1Status(int connected) {
        pvInput1Status = connected;
    }

    public int getPvInput2Status() {
        return pvInput2Status;
    }

    /**
     * Works like setPvInput1Status but for the second input; the two flags are independent.
     */
    public void setPvInput2Status(int connected) {
        pvInput2Status = connected;
    }

    public int getPvInput1Power() {
        return pvInput1Power;
    }

    /**
     * Stores pvInputCurrent1 unchanged into pvInput1Power; no unit conversion or scaling happens
     * here.
     */
    public void setPvInput1Power(int pvInputCurrent1) {
        pvInput1Power = pvInputCurrent1;
    }

    public int getPvInput2Power() {
        return pvInput2Power;
    }

    public void setPvInput2Power(int pvInputCurrent2) {
        pvInput2Power = pvInputCurrent2;
    }

    /**
     * Returned as a float, so a fractional value survives: 87.5 reads back as 87.5 rather than 87.
     */
    public float getBatteryRemaining() {
        return batteryRemaining;
    }

    public void setBatteryRemaining(float batteryRemaining) {
        this.batteryRemaining = batteryRemaining;
    }

    public int getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public int getChargingMode() {
        return chargingMode;
    }

    /**
     * The javadoc gives meanings for 0 to 3 only. A value such as 4 is still stored, and the
     * default 0 reads as the closed mode.
     */
    public void setChargingMode(int chargingMode) {
        this.chargingMode = chargingMode;
    }

    public int getDischargingMode() {
        return dischargingMode;
    }

    /**
     * Accepts any int. The javadoc defines 0 to 3, and an unset field reads as mode 0.
     */
    public void setDischargingMode(int dischargingMode) {
        this.dischargingMode = dischargingMode;
    }

    public int getWifiStatus() {
        return wifiStatus;
    }

    /**
     * Unlike most fields here, -1 is meaningful. Since the default is 0, an object never given a
     * Wi-Fi value reads as connecting to the server rather than as not connected.
     */
    public void setWifiStatus(int wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

    public boolean isOutput1Status() {
        return output1Status;
    }

    public void setOutput1Status(boolean output1Status) {
        this.output1Status = output1Status;
    }

    public boolean isOutput2Status() {
        return output2Status;
    }

    public void setOutput2Status(boolean output2Status) {
        this.output2Status = output2Status;
    }

    public int getDischargingDepth() {
        return dischargingDepth;
    }

    /**
     * There is no bounds check; the depth is stored as given, so validating its range is left to
     * the caller.
     */
    public void setDischargingDepth(int dischargingDepth) {
        this.dischargingDepth = dischargingDepth;
    }

    public int getUnderStartPower() {
        return underStartPower;
    }

    public void setUnderStartPower(int underStartPower) {
        this.underStartPower = underStartPower;
    }

    public int getSceneType() {
        return sceneType;
    }

    /**
     * Only 0 and 1 are defined in the javadoc, and the default 0 matches the first of them.
     */
    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    public int getBatteryCapacity() {
        return batteryCapacity;
    }

    /**
     * Stored as an int with no unit attached here; the caller decides what the number measures.
     */
    public void setBatteryCapacity(int batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
    }

    public int getOutput1Power() {
        return output1Power;
    }

    public void setOutput1Power(int output1Power) {
        this.output1Power = output1Power;
    }

    public int getOutput2Power() {
        return output2Power;
    }

    public void setOutput2Power(int output2Power) {
        this.output2Power = output2Power;
    }

    public boolean isCheckPack1() {
        return checkPack1;
    }

    /**
     * checkPack1 and checkPack2 are independent flags; setting one never changes the other.
     */
    public void setCheckPack1(boolean checkPack1) {
        this.checkPack1 = checkPack1;
    }

    public boolean isCheckPack2() {
        return checkPack2;
    }

    public void setCheckPack2(boolean checkPack2) {
        this.checkPack2 = checkPack2;
    }

    public int getServerType() {
        return serverType;
    }

    /**
     * The default 0 is a defined server choice in the javadoc, so an unset object still reports
     * the first server type.
     */
    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public int getSyncTimeH() {
        return syncTimeH;
    }

    /**
     * Sets only the first part of the offset. Callers must also call setSyncTimeM, since the two
     * fields are never updated together.
     */
    public void setSyncTimeH(int syncTimeH) {
        this.syncTimeH = syncTimeH;
    }

    public int getSyncTimeM() {
        return syncTimeM;
    }

    public void setSyncTimeM(int syncTimeM) {
        this.syncTimeM = syncTimeM;
    }

    public int getCellMinTemp() {
        return cellMinTemp;
    }

    /**
     * The minimum and maximum temperatures are set separately, and nothing enforces that
     * cellMinTemp is at most cellMaxTemp.
     */
    public void setCellMinTemp(int cellMinTemp) {
        this.cellMinTemp = cellMinTemp;
    }

    public int getCellMaxTemp() {
        return cellMaxTemp;
    }

    public void setCellMaxTemp(int cellMaxTemp) {
        this.cellMaxTemp = cellMaxTemp;
    }

    public int getChargingTempWarn() {
        return chargingTempWarn;
    }

    /**
     * The warning flags are plain ints, so any code value is accepted and kept as given.
     */
    public void setChargingTempWarn(int chargingTempWarn) {
        this.chargingTempWarn = chargingTempWarn;
    }

    public int getDischargingTempWarn() {
        return dischargingTempWarn;
    }

    public void setDischargingTempWarn(int dischargingTempWarn) {
        this.dischargingTempWarn = dischargingTempWarn;
    }

    public int getDeviceSubversion() {
        return deviceSubversion;
    }

    /**
     * Independent of deviceVersion; the two version numbers are stored and printed separately.
     */
    public void setDeviceSubversion(int deviceSubversion) {
        this.deviceSubversion = deviceSubversion;
    }

    public int getDailyChargingTotalPower() {
        return dailyChargingTotalPower;
    }

    /**
     * The four daily totals are ints, so they hold whole numbers only, and a value above
     * Integer.MAX_VALUE cannot be stored.
     */
    public void setDailyChargingTotalPower(int dailyChargingTotalPower) {
        this.dailyChargingTotalPower = dailyChargingTotalPower;
    }

    public int getDailyDischargingTotalPower() {
        return dailyDischargingTotalPower;
    }

    public void setDailyDischargingTotalPower(int dailyDischargingTotalPower) {
        this.dailyDischargingTotalPower = dailyDischargingTotalPower;
    }

    public int getDailyPvGenerationTotalPower() {
        return dailyPvGenerationTotalPower;
    }

    public void setDailyPvGenerationTotalPower(int dailyPvGenerationTotalPower) {
        this.dailyPvGenerationTotalPower = dailyPvGenerationTotalPower;
    }

    public int getDailyReverseOutputTotalPower() {
        return dailyReverseOutputTotalPower;
    }

    public void setDailyReverseOutputTotalPower(int dailyReverseOutputTotalPower) {
        this.dailyReverseOutputTotalPower = dailyReverseOutputTotalPower;
    }

    /**
     * Concatenates every field in declaration order. Booleans print as true or false, and
     * batteryRemaining prints as a float, for example 87.5, or 0.0 when unset.
     */
    @Override
    public String toString() {
        return "DeviceStatusData{" +
                "pvInput1Status=" + pvInput1Status +
                ", pvInput2Status=" + pvInput2Status +
                ", pvInput1Power=" + pvInput1Power +
                ", pvInput2Power=" + pvInput2Power +
                ", batteryRemaining=" + batteryRemaining +
                ", deviceVersion=" + deviceVersion +
                ", chargingMode=" + chargingMode +
                ", dischargingMode=" + dischargingMode +
                ", wifiStatus=" + wifiStatus +
                ", output1Status=" + output1Status +
                ", output2Status=" + output2Status +
                ", dischargingDepth=" + dischargingDepth +
                ", underStartPower=" + underStartPower +
                ", sceneType=" + sceneType +
                ", batteryCapacity=" + batteryCapacity +
                ", output1Power=" + output1Power +
                ", output2Power=" + output2Power +
                ", checkPack1=" + checkPack1 +
                ", checkPack2=" + checkPack2 +
                ", serverType=" + serverType +
                ", syncTimeH=" + syncTimeH +
                ", syncTimeM=" + syncTimeM +
                ", cellMinTemp=" + cellMinTemp +
                ", cellMaxTemp=" + cellMaxTemp +
                ", chargingTempWarn=" + chargingTempWarn +
                ", dischargingTempWarn=" + dischargingTempWarn +
                ", deviceSubversion=" + deviceSubversion +
                ", dailyChargingTotalPower=" + dailyChargingTotalPower +
                ", dailyDischargingTotalPower=" + dailyDischargingTotalPower +
                ", dailyPvGenerationTotalPower=" + dailyPvGenerationTotalPower +
                ", dailyReverseOutputTotalPower=" + dailyReverseOutputTotalPower +
                '}';
    }
}
