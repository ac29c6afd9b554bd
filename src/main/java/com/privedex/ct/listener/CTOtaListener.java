package com.privedex.ct.listener;

/**
 * Upgrade result callbacks; otaProgress reports the running progress value.
 */
public interface CTOtaListener {
    /**
     * 升级成功
     */
    void otaSuccess();

    /**
     * 升级取消
     *
     * @param msg
     */
    void otaCancel(String msg);

    /**
     * 升级出错
     *
     * @param msg
     */
    void otaError(String msg);

    /**
     * Reports a failed upgrade with its message, separate from otaError.
     */
    void otaFail(String msg);

    void otaProgress(int progress);
}
