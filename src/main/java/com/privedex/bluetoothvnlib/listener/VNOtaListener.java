package com.privedex.bluetoothvnlib.listener;

/**
 * Callbacks for OTA progress and the final result: success, fail, cancel or error.
 */
public interface VNOtaListener {
    /**
     * ota升级进度
     */
    void otaProgress(int progress);
    /**
     * ota升级成功
     */
    void otaSuccess();
    /**
     * ota升级失败
     * @param message - 错误信息描述
     */
    void otaFail(String message);
    /**
     * ota升级取消
     * @param message - 取消信息描述
     */
    void otaCancel(String message);
    /**
     * ota升级错误
     * @param message - 错误信息描述
     */
    void otaError(String message);
}
