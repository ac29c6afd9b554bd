/*
 * Keeps one BLE GATT link to devices that advertise the CT service: it scans filtered on that
 * service (optionally on an exact name), connects over LE, and enables notifications on a
 * background thread that also stores the write characteristic. request and requestCommand can
 * write only after that thread has found the characteristic, and the firmware upgrade depends on
 * the same setup. Notifications go to ParseCTData in normal use. While isProgress is set, the
 * first byte of each notification instead picks the next upgrade message for UpgradeHandler, and
 * the ordering flags decide which step follows. A Timer polls the device state every 2 s, but only
 * while no upgrade runs.
 */
package com.privedex.ct;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import com.privedex.bluetoothprimitivelib.BaseBluetoothHelp;
import com.privedex.bluetoothprimitivelib.utils.BinaryUtil;
import com.privedex.bluetoothprimitivelib.utils.LogUtil;
import com.privedex.ct.constant.CTCommandCode;
import com.privedex.ct.constant.CTUUID;
import com.privedex.ct.constant.Command;
import com.privedex.ct.entity.base.RequestData;
import com.privedex.ct.listener.CTListener;
import com.privedex.ct.listener.CTOtaListener;
import com.privedex.ct.ota.McuOtaCommand;
import com.privedex.ct.ota.OtaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single BLE link to a CT device. Plain commands go to the write characteristic through
 * requestCommand. Firmware upgrade is driven by device notifications (0x43, 0x06, 0x18, 0x78),
 * which post steps to UpgradeHandler.
 */
public class CTBluetoothHelp extends BaseBluetoothHelp {

    private static final String TAG = "CTBluetoothHelp";
    /**
     * Holds the device of the current link. It is set on connect and cleared to null on any
     * disconnect.
     */
    public BluetoothDevice device;
    /**
     * Holds the newest notification-setup thread; its writeCharacteristic is what every write
     * uses. requestCommand returns false while this is null or the characteristic has not been
     * found yet.
     */
    private enableTXNotificationThread enableThread;
    /**
     * Holds the gatt returned by connectGatt. unpair uses it only when the callback has not yet
     * stored a connected gatt, so a link that is still pending can be cancelled.
     */
    private BluetoothGatt bluetoothGatt;
    private MBluetoothGattCallback mGattCallback = new MBluetoothGattCallback();
    private BtScanCallback scanCallback = new BtScanCallback();
    private CTListener ctListener;
    private String btName;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile CTBluetoothHelp instance;

    /**
     * Sum of all frame lengths in fileList, computed once per upgrade. It is the denominator of
     * the reported progress.
     */
    private int fileSize;
    /**
     * Bytes of frames whose write was accepted. A frame whose write is rejected is subtracted
     * again, so this counts only accepted frames.
     */
    private int passedSize;
    private File file;
    private String version = "1.0.1";
    /**
     * Frames still to send. UpgradeHandler takes them from the front and puts a rejected one back
     * at the front.
     */
    private List<byte[]> fileList = new ArrayList<>();

    /**
     * Set from whether the start write was accepted. A 0x43 is acted on only while this is true.
     */
    private boolean isSendYModem01;
    /**
     * Set from whether the first-frame write was accepted. Once true, later 0x43 replies are
     * ignored.
     */
    private boolean isSendYModem02;
    /**
     * Set when EOT is written, so the next 0x06 leads to the finish step instead of more file
     * frames.
     */
    private boolean isSendYModemEnd;
    /**
     * Set when the finish command is written, so the next 0x06 reports success.
     */
    private boolean isSendYModemFinish;

    /**
     * Handler() binds to the Looper of the thread that builds this object, so the first
     * getInstance call must run on a thread with a Looper. Every upgrade step runs on that thread.
     */
    private Handler handler = new UpgradeHandler();
    private static final int ACTION_SEND_START = 0;
    private static final int ACTION_SEND_FIRST = 1;
    private static final int ACTION_SEND_FILE = 2;
    private static final int ACTION_SEND_END = 3;
    private static final int ACTION_SEND_FINISH = 4;
    private static final int ACTION_SEND_TRANSPARENT = 5;

    /**
     * 定时器
     */
    private Timer mTimer;

    /**
     * 是否需要监听设备状态
     */
    private boolean isStateListener = false;

    /**
     * 是否正在升级
     */
    private boolean isProgress;

    private CTOtaListener otaListener;

    public String getVersion() {
        return version;
    }

    public CTBluetoothHelp(Context context) {
        super(context);
    }

    /**
     * The context is used only by the first call. Later calls return the same instance and ignore
     * their argument.
     */
    public static CTBluetoothHelp getInstance(Context context){
        if (instance == null){
            synchronized (CTBluetoothHelp.class){
                if (instance == null){
                    instance = new CTBluetoothHelp(context);
                }
            }
        }
        return instance;
    }


    @Override
    public int readSDKVersion() {
        return 100;
    }

    @Override
    public void startScan() {
        LogUtil.d("start scan bluetooth");
        btName = null;
        if (initLeScanner()) {
            List<ScanFilter> list = new ArrayList<>();
            // The service filter applies inside the scanner, and BtScanCallback checks the
            // advertised UUIDs again.
            list.add(new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(CTUUID.CT_SERVICE_UUID.toString().toUpperCase()))
                    .build());
            ScanSettings.Builder builder = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
            // The match mode and callback type need API 23, the legacy flag API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setLegacy(true);
            }
            ScanSettings settings = builder.build();
            // The scan starts only when initLeScanner reports success; otherwise nothing happens
            // and no failure is reported.
            mLeScanner.startScan(list, settings, scanCallback);
        }
    }

    @Override
    public void startScanByName(String btName) {
        LogUtil.d("start scan bluetooth by name = " + btName);
        this.btName = btName;

        if (initLeScanner()) {
            mLeScanner.startScan(scanCallback);
        }
    }

    @Override
    public void stopScan() {
        LogUtil.d("stop scan bluetooth");
        if (initLeScanner()) {
            mLeScanner.stopScan(scanCallback);
        }
    }

    @Override
    public void connect(BluetoothDevice bluetoothDevice) {
        LogUtil.d("connect");
        // Any current link is dropped first. The coming disconnect event closes that gatt, and the
        // isAutoDisconnect flag set there marks it as requested.
        unpair();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            bluetoothGatt = bluetoothDevice.
                    connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }else {
            bluetoothGatt = bluetoothDevice.
                    connectGatt(context, false, mGattCallback);
        }
    }

    @Override
    public void connectByMac(String mac) {
        LogUtil.d("connect by mac");
        unpair();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            bluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }else {
            bluetoothGatt = device.connectGatt(context, false, mGattCallback);
        }
    }

    @Override
    public void unpair() {
        LogUtil.d("CT unpair");
        // Marks the next disconnect as requested. onConnectionStateChange closes the gatt and tells
        // the listener on link losses as well.
        isAutoDisconnect = true;
        // The connected gatt is preferred. If there is none, the last connectGatt result is
        // disconnected, which also covers an attempt still in progress.
        if (mGattCallback.gatt != null) {
            mGattCallback.gatt.disconnect();
        }else if (bluetoothGatt != null){
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Reports a scan result only if the device has a non-empty name and address and its scan
     * record lists the CT service UUID. When btName is set, the name must also match exactly, case
     * included.
     */
    private class BtScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            if (device.getName() != null && !device.getName().equals("") && device.getAddress() != null && !device.getAddress().equals("")) {
                //对扫描到的设备进行过滤
                List<ParcelUuid> uuids = result.getScanRecord() == null ? null : result.getScanRecord().getServiceUuids();

                if (uuids != null && uuids.contains(new ParcelUuid(CTUUID.CT_SERVICE_UUID))) {
                    if (btName == null){
                        if (bluetoothScanListener != null){
                            bluetoothScanListener.onScanDevice(result);
                        }
                    }else {
                        if (bluetoothScanListener != null && btName.equals(device.getName())){
                            bluetoothScanListener.onScanDevice(result);
                        }
                    }

                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            LogUtil.d("onBatchScanResults");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LogUtil.e("ct scan failed, errorCode = " + errorCode);
            if (bluetoothScanListener != null){
                // Passes the platform error code on unchanged.
                bluetoothScanListener.onScanFailed(errorCode);
            }
        }
    }

    private class MBluetoothGattCallback extends BluetoothGattCallback {

        /**
         * Holds the gatt of the connected link. request, requestCommand and UpgradeHandler write
         * only through this object, never through bluetoothGatt.
         */
        private BluetoothGatt gatt = null;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.d("EHealth Connection successful:" + gatt.getDevice().getName());
                // This gatt is what request, requestCommand and the upgrade handler write through.
                // It is cleared on disconnect, so no write goes to a closed gatt.
                this.gatt = gatt;
                // Service discovery ends in onServicesDiscovered, which starts the notification
                // setup. Writes cannot succeed before that setup has run.
                gatt.discoverServices();
                device = gatt.getDevice();
                if (bluetoothStateListener != null) {
                    bluetoothStateListener.BluetoothConnectStateChange(gatt, newState);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The flag is reset on every disconnect, so a requested unpair applies to one
                // disconnect only. A requested or lost link is closed and reported alike.
                if (gatt != null){
                    if (isAutoDisconnect){
                        LogUtil.d("--- CT设备已经解绑：" + gatt.getDevice().getName());
                    }
                    gatt.close();
                    // connect calls unpair before opening a new gatt. A late disconnect of the old
                    // link therefore closes only that old gatt and leaves a newer link in place.
                    if (this.gatt == gatt) {
                        this.gatt = null;
                    }
                    device = null;
                    if (bluetoothStateListener != null) {
                        bluetoothStateListener.BluetoothConnectStateChange(gatt, newState);
                    }

                    isAutoDisconnect = false;

                }
            }
        }

        /**
         * A successful RSSI read also starts a new notification-setup thread, and that thread
         * replaces enableThread.
         */
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            LogUtil.d("onServicesDiscovered status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d("mBluetoothGatt = " + gatt.getDevice().getName());
                enableTXNotification(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d("mBluetoothGatt = " + gatt.getDevice().getName());
                try {
                    // One setup thread starts for each service whose UUID matches the CT service
                    // UUID.
                    for (BluetoothGattService gattService : gatt.getServices()) {
                        if (gattService.getUuid().equals(CTUUID.CT_SERVICE_UUID)) {
                            enableTXNotification(gatt);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                LogUtil.d("onServicesDiscovered status: " + status);
            }
        }


        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            LogUtil.d("onCharacteristicWrite(), uuid = " + characteristic.getUuid());
            LogUtil.d("value = " + BinaryUtil.bytesToHexString(characteristic.getValue()));
            LogUtil.d((status == BluetoothGatt.GATT_SUCCESS) ? "写入成功" : "写入失败");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LogUtil.d("onCharacteristicRead()，uuid = " + characteristic.getUuid() + ", status = " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                LogUtil.d("value = " + new String(data));
            }
        }


        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtil.d(" onDescriptorWrite(), uuid = " + descriptor.getCharacteristic().getUuid().toString() + ", status = " + status);
            LogUtil.d("value = " + new String(descriptor.getValue()));
            LogUtil.d("value = " + BinaryUtil.bytesToHexString(descriptor.getValue()));
        }

        /**
         * While an upgrade runs, notifications drive parseYModemNotify only when an otaListener is
         * set. Without one they are dropped and the upgrade does not advance, so setCTOtaListener
         * must come before upgradeStart.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();
            String str = new String(value);
            LogUtil.d("value = " + str);
            LogUtil.d("value = " + BinaryUtil.bytesToHexString(value));

            if (isProgress){
                //正在升级
                if (otaListener != null){
                    LogUtil.d("onCharacteristicChanged() uuid = " + characteristic.getUuid().toString());
                    LogUtil.d("value to String = " + str);
                    LogUtil.d("value to Hex = " + BinaryUtil.bytesToHexString(value));

                    // Float division, for example passedSize 640 and fileSize 1280 gives 50. If no
                    // frames were built, both values are 0, 0/0 is NaN, and the int cast gives 0.
                    // The progress is computed before the reply is handled, so it does not yet
                    // count the frames this reply triggers.
                    int progress = (int)((float)passedSize / fileSize * 100);
                    LogUtil.d("passedSize = " + passedSize
                            + ", fileSize = " + fileSize
                            + ", progress = " + progress);

                    otaListener.otaProgress(progress);
                    parseYModemNotify(value);

                }
            }else {
                ParseCTData.parseData(context, characteristic.getValue(), ctListener);
            }

        }
    }

    /**
     * Chooses the next upgrade step from the first byte alone; a null or empty value is ignored.
     * Each step is posted to the handler, so the writes happen on the handler's thread and not on
     * the Bluetooth callback thread.
     */
    private void parseYModemNotify(byte[] value) {
        if (value == null || value.length <= 0){
            return;
        }
        int firstByte = value[0];
        switch (firstByte){
            // Sends the first frame only after the start write was accepted and before the first
            // frame has been accepted.
            case 0x43:
                LogUtil.d("isSendYModem01 = " + isSendYModem01
                        + ", isSendYModem02 = " + isSendYModem02);
                if (isSendYModem01 && !isSendYModem02){
                    //发送第一帧文件参数
                    handler.sendEmptyMessage(ACTION_SEND_FIRST);
                }
                break;
            // Handles three phases in turn: frame batches until EOT is written, then finish, then
            // success. With 20 frames, replies send 9, then 9, then 2, and the third batch finds
            // the list empty and queues EOT itself. With exactly 18 frames, a third reply is
            // needed just to find the list empty.
            case 0x06:
                if (!isSendYModemEnd){
                    //发送FILE指令
                    handler.sendEmptyMessage(ACTION_SEND_FILE);
                }else if (isSendYModemEnd && !isSendYModemFinish){
                    //升级FINISH指令
                    handler.sendEmptyMessage(ACTION_SEND_FINISH);

                }else if (isSendYModemFinish){
                    LogUtil.d("升级完成");
                    // isProgress stays true during the 5 s wait. Notifications keep coming here,
                    // and state polling stays paused until success is reported.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isProgress = false;
                            if (otaListener != null){
                                LogUtil.d("通知升级完成");
                                otaListener.otaSuccess();
                            }
                        }
                    }, 5000);

                }
                break;
            // Ends the upgrade with a failure report. The ordering flags are left as they are;
            // upgradeStart resets them.
            case McuOtaCommand.CA:
                isProgress = false;
                if (otaListener != null){
                    otaListener.otaFail("ERR:UNKNOW");
                }
                break;
            case 0x5B:
                break;
            // Queues the transparent command whatever the ordering flags hold.
            case 0x78:
                handler.sendEmptyMessage(ACTION_SEND_TRANSPARENT);
                break;
            default:
                break;
        }
    }

    /**
     * Each call replaces enableThread. Until the new thread looks up the characteristic, its
     * writeCharacteristic is null and requestCommand returns false.
     */
    private void enableTXNotification(BluetoothGatt gatt) {
        enableThread = new enableTXNotificationThread(gatt);
        enableThread.start();

    }

    /**
     * 在后台线程中启用写入和通知特征的通知
     */
    private static class enableTXNotificationThread extends Thread {
        private BluetoothGatt gatt;

        public BluetoothGattCharacteristic writeCharacteristic;
        public BluetoothGattCharacteristic notificationCharacteristic;

        public enableTXNotificationThread(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public void run() {
            super.run();
            LogUtil.d("enableTXNotification");
            if (gatt == null) {
                return;
            }
            LogUtil.d("gatt !=null");

            BluetoothGattService ctService = gatt.getService(CTUUID.CT_SERVICE_UUID);
            if (ctService == null) {
                return;
            }

            // Notifications are enabled on the write characteristic too, not only on the notify
            // characteristic.
            writeCharacteristic = ctService.getCharacteristic(CTUUID.CT_WRITE_UUID);
            if (writeCharacteristic != null) {
                LogUtil.d("fff2 !=null");
                LogUtil.d("fff2启用通知 = " + gatt.setCharacteristicNotification(writeCharacteristic, true));

                BluetoothGattDescriptor descriptor = writeCharacteristic.getDescriptor(CTUUID.CCCD);
                LogUtil.d("descriptor = null ? = " + (descriptor == null));
                if (descriptor != null) {
                    // writeDescriptor runs even when the stored value already matches, so the
                    // device always gets a CCCD write.
                    if (!Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    LogUtil.e("readCharacteristic = " + gatt.writeDescriptor(descriptor));
                }

                // Android runs one GATT operation at a time and rejects a new one while one is
                // pending. The pause gives this descriptor write time to finish before the next
                // one.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            BluetoothGattCharacteristic notifyCharacteristic = ctService.getCharacteristic(CTUUID.CT_NOTIFY_UUID);
            if (notifyCharacteristic != null) {
                LogUtil.d("fff1 !=null");
                LogUtil.d("fff1启用通知 = " + gatt.setCharacteristicNotification(notifyCharacteristic, true));

                BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CTUUID.CCCD);
                LogUtil.d("descriptor = null ? = " + (descriptor == null));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    LogUtil.d("fff1 write = " + gatt.writeDescriptor(descriptor));
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * This listener receives the data parsed from normal notifications and gets CommandFail(0)
     * when a frame fails the head and tail check.
     */
    public void setCTChangeListener(CTListener ctListener) {
        this.ctListener = ctListener;
    }

    public void startDeviceListener() {
        // Cancelling any earlier Timer first means repeated calls never leave two polling tasks
        // running.
        stopDeviceListener();
        isStateListener = true;
        startTimer();
    }

    public void stopDeviceListener() {
        isStateListener = false;
        // A cancelled Timer cannot schedule again, so it is dropped and startTimer builds a new
        // one.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Schedules the 2000 ms repeating task. startDeviceListener cancels the previous Timer first,
     * so one polling task runs at a time.
     */
    private void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
        }

        // The first run is 2000 ms after scheduling, and later runs follow every 2000 ms on the
        // Timer's own thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // No state is polled while an upgrade writes its frames.
                if (isStateListener && !isProgress) {
                    // requestCommand runs on the Timer thread, so its 500 ms pause delays only the
                    // polling, not the caller.
                    requestCommand(Command.getReadDeviceStateBytes());
                }

            }
        }, 2000, 2000);
    }

    public void setCTOtaListener(CTOtaListener otaListener){
        this.otaListener = otaListener;
    }

    /**
     * Resets all upgrade state, builds the frame list and queues the start step. The link and
     * notification setup must already exist, because the handler writes through them without
     * checks.
     */
    public void upgradeStart(String filePath, String fileName) {
        LogUtil.d("开始发送升级指令");
        LogUtil.d("path = " + filePath + ", name = " + fileName);
        file = new File(filePath);
        LogUtil.d("file.length = " + file.length());

        // Setting this before the start write makes the device's replies reach parseYModemNotify
        // and stops the state polling.
        isProgress = true;
        isSendYModem01 = false;
        isSendYModem02 = false;
        isSendYModemEnd = false;
        isSendYModemFinish = false;
        fileSize = 0;
        passedSize = 0;

        // Each block read from the file is cut into frames by get128Byte. fileSize sums the frame
        // lengths, not file.length(), so progress is measured in frame bytes.
        List<byte[]> list = OtaUtil.getDataALL(file.getAbsolutePath());
        fileList.clear();
        for (byte[] bytes : list){
            ArrayList<byte[]> list128 = OtaUtil.get128Byte(bytes);
            fileList.addAll(list128);
        }
        for (byte[] bytes : fileList){
            fileSize += bytes.length;
        }

        LogUtil.d("fileSize = " + fileSize);
        LogUtil.d("file.length = " + file.length());


        //发送升级开始指令
        handler.sendEmptyMessage(ACTION_SEND_START);
    }

    /**
     * Returns false for null data, no connected gatt, or an encoding that returns null. An encoded
     * frame that does not start with HEAD_KEY and end with END_KEY also gets CommandFail(0).
     * Otherwise the result is that of requestCommand, which checks the frame again.
     */
    public boolean request(RequestData data) {
        if (data == null) {
            return false;
        }

        if (mGattCallback.gatt == null){
            return false;
        }

        byte[] request = ParseCTData.requestData(data);
        if (request == null){
            return false;
        }

        // 帧头 0xA0，帧尾 0xB0
        if (BinaryUtil.byteToInt(request[request.length-1]) == CTCommandCode.END_KEY
                && BinaryUtil.byteToInt(request[0]) == CTCommandCode.HEAD_KEY){
            return requestCommand(request);
        }

        if (ctListener != null){
            ctListener.CommandFail(0);
        }
        return false;
    }

    /**
     * Returns true only when Android accepted the write. That means the write was queued, not that
     * the device replied. The 500 ms pause before each write runs on the caller's thread, which
     * spaces out back-to-back commands.
     */
    public boolean requestCommand(byte[] bytes) {
        if (bytes == null) {
            return false;
        }

        if (mGattCallback.gatt == null){
            return false;
        }

        // The frame must start with HEAD_KEY and end with END_KEY; any other frame is refused with
        // CommandFail(0).
        if (BinaryUtil.byteToInt(bytes[bytes.length-1]) == CTCommandCode.END_KEY
                && BinaryUtil.byteToInt(bytes[0]) == CTCommandCode.HEAD_KEY){

        }else {
            //校验错误
            if (ctListener != null){
                ctListener.CommandFail(0);
            }
            return false;
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LogUtil.d("requestCmd = " + BinaryUtil.bytesToHexString(bytes));

        if (enableThread == null || enableThread.writeCharacteristic == null){
            return false;
        }

        enableThread.writeCharacteristic.setValue(bytes);
        return mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
    }

    /**
     * Runs on the Looper of the thread that built this object and writes one packet per message,
     * or up to 9 frames for a file step. Both the connected gatt and the found write
     * characteristic must exist when a message arrives.
     */
    private class UpgradeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            byte[] bytes;
            boolean b;
            switch (msg.what){
                case ACTION_SEND_START:
                    bytes = OtaUtil.mcuStartCommand();
                    LogUtil.d("写入MCU升级Start指令 = " + BinaryUtil.bytesToHexString(bytes));
                    enableThread.writeCharacteristic.setValue(bytes);
                    b = mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
                    LogUtil.d("write b = " + b);
                    // If the start write is rejected, this stays false and every later 0x43 is
                    // ignored, so the upgrade stalls.
                    isSendYModem01 = b;
                    break;
                case ACTION_SEND_FIRST:
                    LogUtil.d("发送YModel第一帧指令");
                    bytes = OtaUtil.firstCommand(file.getName(), file.getAbsolutePath());
                    LogUtil.d("写入升级First指令，length = " + bytes.length + ", bytes = " + BinaryUtil.bytesToHexString(bytes));
                    enableThread.writeCharacteristic.setValue(bytes);
                    b = mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
                    LogUtil.d("write b = " + b);
                    isSendYModem02 = b;
                    break;
                case ACTION_SEND_FILE:
                    LogUtil.d("发送YModel文件指令");
                    // Set again for each file step, keeping notifications on the upgrade path.
                    isProgress = true;
                    // At most 9 frames go out per 0x06, 200 ms apart. A frame whose write is
                    // rejected goes back to the head of the list and is tried again. Once the
                    // list is empty, the end step (0x04) is queued and the loop stops.
                    for (int i = 0; i < 9; i++){
                        if (fileList != null && fileList.size() > 0){
                            bytes = fileList.remove(0);
                            // Counted before the write and taken back if the write is rejected, so
                            // a retried frame is counted only once.
                            passedSize += bytes.length;

                            LogUtil.d("写入文件指令， length = " + bytes.length
                                    + ", bytes = " + BinaryUtil.bytesToHexString(bytes));

                            enableThread.writeCharacteristic.setValue(bytes);
                            b = mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
                            LogUtil.d("write b = " + b);
                            if (!b) {
                                fileList.add(0, bytes);
                                passedSize -= bytes.length;
                            }

                            try {
                                // Spaces the frames 200 ms apart. A full batch of 9 holds this
                                // handler's thread for about 1.8 s.
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }else {
                            LogUtil.d("---------YModem文件已上传完毕");
                            // The empty list is found by the handler, not signalled by the device,
                            // so EOT follows right after the last batch.
                            handler.sendEmptyMessage(ACTION_SEND_END);
                            break;
                        }
                    }
                    break;
                case ACTION_SEND_END:
                    // The flag is set before the write and stays set even if the write is
                    // rejected. The next 0x06 then moves on to finish.
                    isSendYModemEnd = true;
                    bytes = new byte[]{McuOtaCommand.EOT};
                    LogUtil.d("写入升级end指令，length = 1, bytes = " + BinaryUtil.bytesToHexString(bytes));
                    enableThread.writeCharacteristic.setValue(bytes);
                    b = mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
                    LogUtil.d("write b = " + b);
                    break;
                case ACTION_SEND_FINISH:
                    // Set before the write, so the 0x06 that answers finish triggers the delayed
                    // success report.
                    isSendYModemFinish = true;
                    bytes = OtaUtil.finishCommand();
                    LogUtil.d("写入升级finish指令，length = " + bytes.length
                            + ", bytes = " + BinaryUtil.bytesToHexString(bytes));
                    enableThread.writeCharacteristic.setValue(bytes);
                    b = mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
                    LogUtil.d("write b = " + b);
                    break;
                case ACTION_SEND_TRANSPARENT:
                    bytes = OtaUtil.mcuTransparentCommand();
                    LogUtil.d("写入TFT升级透传指令 = " + BinaryUtil.bytesToHexString(bytes));
                    enableThread.writeCharacteristic.setValue(bytes);
                    b = mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
                    LogUtil.d("write b = " + b);
                    break;
                default:
                    break;
            }
        }
    }
}
