/*
 * Manages one Bluetooth LE link to devices that advertise the VN service and have names starting
 * with "vn": it scans, connects over GATT and, after service discovery, starts a thread that finds
 * the write and notify characteristics and turns on notifications. Commands from request are held
 * in a queue and written one at a time, and each notification reply removes the head of the queue
 * and may start the next write. While an OTA upgrade is armed, the same notification path instead
 * feeds parseOtaData. parseOtaData reacts to device replies such as "C", ACK and NAK, and a
 * Handler sends the firmware packets after short delays. The connected gatt held by mGattCallback
 * and the write characteristic held by enableThread are shared by all send paths, so callers must
 * wait for DeviceServiceSuccess before sending.
 */
package com.privedex.bluetoothvnlib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.privedex.bluetoothprimitivelib.BaseBluetoothHelp;
import com.privedex.bluetoothprimitivelib.utils.BinaryUtil;
import com.privedex.bluetoothprimitivelib.utils.LogUtil;
import com.privedex.bluetoothvnlib.constant.VNCommandCode;
import com.privedex.bluetoothvnlib.constant.VNUUID;
import com.privedex.bluetoothvnlib.entity.base.RequestData;
import com.privedex.bluetoothvnlib.listener.VNListener;
import com.privedex.bluetoothvnlib.listener.VNOtaListener;
import com.privedex.bluetoothvnlib.ota.McuOtaCommand;
import com.privedex.bluetoothvnlib.ota.OtaUtil;

import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 微逆 的单例
 */
public class VNBluetoothHelp extends BaseBluetoothHelp {

    /**
     * The singleton that getInstance sets; the notification thread reaches the listener through
     * it.
     */
    private static volatile VNBluetoothHelp instance = null;
    /**
     * The handle returned by connectGatt; unpair uses it only when the callback has not yet
     * recorded a connected gatt, so a pending connection can still be cancelled.
     */
    private BluetoothGatt bluetoothGatt;
    private String btName;
    /**
     * Set when a connection comes up and set to null on disconnect.
     */
    public BluetoothDevice device;
    /**
     * One callback object serves every connection; its gatt field is the "connected" marker that
     * the send methods check.
     */
    private MBluetoothGattCallback mGattCallback = new MBluetoothGattCallback();

    /**
     * Runs once per discovered VN service. It stores the write and notify characteristics that
     * requestCommand and sendMcuUpgradeDataCommand read, and until writeCharacteristic is set both
     * of those methods return without writing.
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
            } else {
                LogUtil.d("gatt !=null");
            }

            // If the service is absent, both characteristics stay null, so every later send is
            // refused.
            BluetoothGattService service = gatt.getService(VNUUID.VN_SERVICE_UUID);
            if (service == null) {
                return;
            }

            // writeCharacteristic is stored even when the notify characteristic is missing, but in
            // that case DeviceServiceSuccess is never reported.
            writeCharacteristic = service.getCharacteristic(VNUUID.VN_WRITE_UUID);
            notificationCharacteristic = service.getCharacteristic(VNUUID.VN_NOTIFY_UUID);
            if (notificationCharacteristic != null) {
                LogUtil.d("writeCharacteristic !=null");
                // This only enables local delivery of notifications; the CCCD write below is what
                // asks the peripheral to send them.
                gatt.setCharacteristicNotification(notificationCharacteristic, true);

                BluetoothGattDescriptor descriptor = notificationCharacteristic.getDescriptor(VNUUID.CCCD);
                LogUtil.d(" = null ? = " + (descriptor != null));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The result is only logged, and the confirmation arrives later in
                    // onDescriptorWrite.
                    boolean writedSuc = gatt.writeDescriptor(descriptor);
                    LogUtil.d("TxChar5 = " + writedSuc);
                }
                // The listener is told as soon as the descriptor write has been queued, not after
                // onDescriptorWrite confirms it.
                if (instance.vnListener != null){
                    instance.vnListener.DeviceServiceSuccess();
                }
            }
        }
    }

    /**
     * getInstance is the path that records the instance used by the notification thread.
     */
    public VNBluetoothHelp(Context context) {
        super(context);
    }

    /**
     * 避免双重锁定不安全的
     */
    public static VNBluetoothHelp getInstance(Context context) {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads from both creating one. The context passed on later calls
        // is ignored.
        if (instance == null) {
            synchronized (VNBluetoothHelp.class) {
                if (instance == null) {
                    instance = new VNBluetoothHelp(context);
                }
            }
        }
        return instance;
    }

    //版本号
    private String version = "1.0.3";

    public String getVersion() {
        return version;
    }

    /**
     * One shared callback, so stopScan can stop a scan started by either startScan or
     * startScanByName.
     */
    private BtScanCallback scanCallback = new BtScanCallback();

    @Override
    public void startScan() {
        LogUtil.d("start scan bluetooth");
        // A null btName turns off the name filter in onScanResult.
        btName = null;
        // The scan starts only if the base class reports the LE scanner as available.
        if (initLeScanner()) {
            mLeScanner.startScan(scanCallback);
        }
    }

    @Override
    public void startScanByName(String name) {
        LogUtil.d("start scan bluetooth by name = " + name);
        // onScanResult compares this name exactly and with case, for example "VN-01" does not
        // match "vn-01".
        this.btName = name;
        if (initLeScanner()) {
            mLeScanner.startScan(scanCallback);
        }
    }

    @Override
    public void stopScan() {
        LogUtil.d("stop scan bluetooth");
        // The same callback object must be passed to stop the scan it started.
        if (initLeScanner()) {
            mLeScanner.stopScan(scanCallback);
        }
    }

    @Override
    public void connect(BluetoothDevice device) {
        LogUtil.d("connect");
        // Pending commands are dropped and any existing link is disconnected before the new
        // connectGatt, so replies from the old device cannot advance the new queue.
        clear();
        unpair();
        // On API 23 and up, the transport is forced to LE. autoConnect false asks for a direct
        // connection attempt.
        if (Build.VERSION.SDK_INT >= 23) {
            bluetoothGatt = device.connectGatt(context, false, mGattCallback,BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(context, false, mGattCallback);
        }
    }

    @Override
    public void connectByMac(String mac) {
        LogUtil.d("connect by mac");
        clear();
        unpair();
        // getRemoteDevice throws IllegalArgumentException for a string that is not a valid MAC
        // address.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        if (Build.VERSION.SDK_INT >= 23) {
            bluetoothGatt = device.connectGatt(context, false, mGattCallback,BluetoothDevice.TRANSPORT_LE);
        } else {
            bluetoothGatt = device.connectGatt(context, false, mGattCallback);
        }
    }

    @Override
    public void unpair() {
        LogUtil.d("VN unpair");
        // isAutoDisconnect marks the next disconnect as requested. Every disconnect closes the
        // GATT, clears the queue and notifies listeners.
        isAutoDisconnect = true;
        // Prefers the gatt that reached the connected state and falls back to the handle of a
        // pending connection.
        if (mGattCallback.gatt != null) {
            mGattCallback.gatt.disconnect();
        } else if (bluetoothGatt != null){
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Emptying the queue and clearing isSend lets the next request write at once instead of
     * waiting for a reply that will never come.
     */
    private void clear() {
        mSendData.clear();
        isSend = false;
    }


    /**
     * Passes a device to the scan listener only when every check below holds.
     */
    private class BtScanCallback extends ScanCallback {

        /**
         * Callback when a BLE advertisement has been found.
         *
         * @param callbackType Determines how this callback was triggered. Could be one of
         *                     {@link ScanSettings#CALLBACK_TYPE_ALL_MATCHES}, {@link ScanSettings#CALLBACK_TYPE_FIRST_MATCH} or
         *                     {@link ScanSettings#CALLBACK_TYPE_MATCH_LOST}
         * @param result       A Bluetooth LE scan result.
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();
            // Devices that advertise no name are ignored.
            if (device.getName() == null || device.getName().equals("")) {
                return;
            }

            if (device.getAddress() == null || device.getAddress().equals("")) {
                return;
            }

            // getScanRecord may return null for some results; such a result lists no uuids.
            List<ParcelUuid> uuidList = result.getScanRecord() == null ? null : result.getScanRecord().getServiceUuids();
            if (uuidList != null) {
                // The device must both advertise the VN service UUID and have a name starting with
                // "vn" in any case, for example "VN1234" passes and "inverter" does not.
                if (uuidList.contains(new ParcelUuid(VNUUID.VN_SERVICE_UUID))) {
                    if (device.getName().toLowerCase().startsWith("vn")) {
                        // With no name filter every matching device is reported. Nothing here
                        // drops repeats, so the listener may see the same device many times.
                        if (btName == null) {
                            if (bluetoothScanListener != null) {
                                bluetoothScanListener.onScanDevice(device);
                            }
                        } else {
                            if (bluetoothScanListener != null && btName.equals(device.getName())) {
                                bluetoothScanListener.onScanDevice(device);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Callback when batch results are delivered.
         *
         * @param results List of scan results that are previously scanned.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only logged, so devices delivered only through batching never
            // reach the listener.
            super.onBatchScanResults(results);
            LogUtil.d("onBatchScanResults");
        }

        /**
         * Callback when scan could not be started.
         *
         * @param errorCode Error code (one of SCAN_FAILED_*) for scan failure.
         */
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LogUtil.e("vn scan failed, errorCode = " + errorCode);

            // The scan error code is passed to the listener unchanged.
            if (bluetoothScanListener != null) {
                bluetoothScanListener.onScanFailed(errorCode);
            }
        }
    }


    private class MBluetoothGattCallback extends BluetoothGattCallback {
        /**
         * The gatt that last reached the connected state, or null while disconnected.
         */
        private BluetoothGatt gatt;

        /**
         * 设备的状态变化 在的回调方法
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            super.onConnectionStateChange(gatt, status, newState);
            // On connect, service discovery starts; notification setup continues in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.d("Micro inverter device connected successfully:" + gatt.getDevice().getName());
                // The connected gatt is stored here and cleared on disconnect. Most send paths
                // treat a null mGattCallback.gatt as "not connected".
                this.gatt = gatt;
                gatt.discoverServices();
                device = gatt.getDevice();
                if (bluetoothStateListener != null){
                    bluetoothStateListener.BluetoothConnectStateChange(gatt, newState);
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The status code is not examined, so failed connects and remote drops take this
                // same path.
                if (gatt != null) {
                    // Every disconnect, requested or not, closes the gatt, clears the queue and
                    // tells the listeners; the flag only marks a requested one and is reset.
                    if (isAutoDisconnect) {
                        LogUtil.d("---The micro inverter device has been unbound.");
                    }
                    gatt.close();
                    // A late disconnect from an older gatt does not clear the marker of a newer
                    // connection.
                    if (this.gatt == gatt) {
                        this.gatt = null;
                    }
                    // Only the command queue is reset here; the OTA flags keep their values.
                    clear();
                    device = null;
                    if (bluetoothStateListener != null){
                        bluetoothStateListener.BluetoothConnectStateChange(gatt, newState);
                    }
                    isAutoDisconnect = false;
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            LogUtil.d("onReadRemoteRssi，rssi = " + rssi + ", status = " + status);
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // App notified of verified GATT services
            super.onServicesDiscovered(gatt, status);
            // On a failed discovery there is no retry, so DeviceServiceSuccess is never reported
            // for this connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d("mBluetoothGatt = " + gatt.getDevice().getName());
                try {
                    List<BluetoothGattService> gattServices = gatt.getServices();
                    for (BluetoothGattService item : gattServices) {
                        UUID serviceUUID = item.getUuid();
                        if (serviceUUID.equals(VNUUID.VN_SERVICE_UUID)) {
                            // Each call starts a new thread and replaces enableThread.
                            enableTXNotification(gatt);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //服务发现失败
                LogUtil.d("onServicesDiscovered status: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Write completions are not used; the queue advances on notification replies instead.
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LogUtil.d("onCharacteristicRead，uuid = " + characteristic.getUuid() + ", status = " + status);
        }

        /**
         * descriptor：描述符写状态回调
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Logs the characteristic whose CCCD write finished, together with the status.
            LogUtil.d("start date listener success descriptor = " + descriptor.getCharacteristic().getUuid().toString() + ", status = " + status);
        }

        /**
         * peripheral device：外围设备数据接收通知,
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.e("shh", " ******  收到指令 onCharacteristicChanged ******  " +
                    BinaryUtil.bytesToHexString(characteristic.getValue()) + " ****** ");
            LogUtil.d("characteristic.getUuid() = " + BinaryUtil.bytesToHexString(characteristic.getValue()));
            // Without a vnListener every notification is dropped, OTA replies included, and the
            // command queue does not advance.
            if (characteristic.getValue() == null || vnListener == null) {
                return;
            }
            // This locks the same monitor as request, so popping the queue and adding to it cannot
            // interleave.
            synchronized (VNBluetoothHelp.this) {
                /** ota 升级开始**/
                if (McuOtaCommand.getCommand(characteristic.getValue()) == "C" | isReadyUpgrade) {
                    parseOtaData(characteristic.getValue());
                } else {
                    // The parser's result becomes the busy flag; false means the link is treated
                    // as idle and free for the next command.
                    isSend = ParseVNData.parseData(context, characteristic.getValue(), vnListener);
                    // Removes the command this reply answers. For example, with queue [A, B] and A
                    // in flight: the reply to A removes A, B becomes the head, and B is written
                    // below. B stays queued until its own reply arrives.
                    mSendData.poll();
                    LogUtil.e("数据队列的长度：" + mSendData.size());
                    if (!isSend) {
                        if (mSendData.size() > 0) {
                            requestCommand(mSendData.peek());
                        }
                    }
                }
            }
        }
    }

    /**
     * Commands waiting for replies; the head is the one currently in flight.
     */
    private Queue<byte[]> mSendData = new ConcurrentLinkedQueue<>();
    /**
     * True while a written command has not yet been answered.
     */
    private boolean isSend = false;//是否正在发送数据

    /**
     * 发送指令 逻辑
     *
     * @param command
     * @return
     */
    public synchronized boolean request(RequestData command) {

        // Returns false when the command is refused, true when it is only queued behind an
        // in-flight command, and otherwise the result of the write.
        if (command == null){
            return false;
        }
        if (mGattCallback.gatt == null) {
            return false;
        }
        byte[] commandBytes = ParseVNData.requestData(command);
        if (commandBytes == null){
            return false;
        }
        // A frame must start with HEAD_KEY and end with END_KEY; otherwise the listener gets
        // CommandFail(0) and nothing is queued.
        if (BinaryUtil.byteToInt(commandBytes[commandBytes.length - 1]) != VNCommandCode.END_KEY
                || BinaryUtil.byteToInt(commandBytes[0]) != VNCommandCode.HEAD_KEY) {
            if (vnListener != null) {
                vnListener.CommandFail(0);
            }
            return false;
        }
        // The command is queued before the write, so the reply handler's poll removes exactly this
        // entry.
        mSendData.add(commandBytes);
        /**发送的指令*/
        LogUtil.d("requestCommand = " + BinaryUtil.bytesToHexString(commandBytes));
        // When busy, true means "accepted and waiting", not "written".
        if (isSend) {
            //正在发送数据
            return isSend;
        }
        return requestCommand(commandBytes);
    }

    /**
     * 顺序发的起点
     *
     * @param commandBytes
     * @return
     */
    public boolean requestCommand(byte[] commandBytes) {
        // Writes one framed command if the link is idle. Callers are request and the reply
        // handler.
        if (commandBytes == null){
            return false;
        }
        if (mGattCallback.gatt == null) {
            return false;
        }
        // The same framing check is repeated here because queued commands reach this method
        // directly, without passing through request.
        if (BinaryUtil.byteToInt(commandBytes[commandBytes.length - 1]) != VNCommandCode.END_KEY
                || BinaryUtil.byteToInt(commandBytes[0]) != VNCommandCode.HEAD_KEY) {
            if (vnListener != null) {
                vnListener.CommandFail(0);
            }
            return false;
        }
        // Returns true without writing when a command is already in flight.
        if (isSend) {
            //正在发送数据
            return true;
        }
        try {
            // Every write waits 1.2 s on the calling thread first. Because request holds the
            // object lock, it and the reply handler both block for at least that long.
            Thread.sleep(1200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LogUtil.d("requestCmd = " + BinaryUtil.bytesToHexString(commandBytes));
        // Before the write characteristic is found this returns false, and the command stays in
        // the queue.
        if (enableThread == null || enableThread.writeCharacteristic == null) {
            return isSend;
        }
        enableThread.writeCharacteristic.setValue(commandBytes);
        // The busy flag takes the stack's answer; false means the write was not started, so no
        // reply is expected.
        isSend = mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
        return isSend;
    }

    /**
     * Set by enableTXNotification and read by both send paths for the write characteristic.
     */
    private enableTXNotificationThread enableThread;

    /**
     * enable TX Characteristic notifications
     */
    private void enableTXNotification(BluetoothGatt gatt) {
        // Setup runs on a separate thread rather than on the GATT callback thread.
        enableThread = new enableTXNotificationThread(gatt);
        enableThread.start();
    }

    /** -----------------------回调监听----------------------- **/

    private VNListener vnListener;

    /**
     * The listener gets decoded replies, command failures and the service-ready event; with none
     * set, notifications are ignored.
     */
    public void setVNChangeListener(VNListener vnChangeListener) {
        this.vnListener = vnChangeListener;
    }

    /** -----------------------OTA升级----------------------- **/

    /**
     * OTA回调监听
     */
    private VNOtaListener otaListener;

    //ota升级
    private List<byte[]> dataTotal;//总的升级数据
    /**
     * The current block split into bags by OtaUtil.get240Byte; it is replaced on each ACK.
     */
    private List<byte[]> bags;//接收ACK时准备发送出去的数据--240/byte[]
    /**
     * The opening packet, built from the version and file, and sent again by the resend path
     * before the first ACK.
     */
    private byte[] firstData;//第一条升级数据



    //进度百分比
    private double unit = 0.0;
    //将要要升级的文件中的byte数组下标
    private int receivedACKCount = 0;
    /**
     * While true, every notification is routed to parseOtaData instead of the command parser.
     */
    public boolean isReadyUpgrade = false; //是否已准备升级

    /**
     * True once an ACK has started the data phase; resends then repeat the whole current block.
     */
    private boolean isUpgrade = false;//接收到ACK后设置为true
    /**
     * True between sending the first packet and the next ACK; resends then repeat firstData.
     */
    private boolean isSendFirstCommand = false;//是否已发送了第一条要发送的数据
    /**
     * Marks the first ACK, whose block is sent only on the following "C".
     */
    private boolean isReceivedFirstACK = false; //是否已接收到第一个ACK

    /**
     * Set when a block has been prepared and is allowed to be sent.
     */
    private boolean isReceivedACK = false;//是否已接收到ACK
    /**
     * Set once EOT follows the last block; it blocks further block sends.
     */
    private boolean isSendAllDatas = false; //是否已经发送全部数据

    /**
     * Must be set before upgradeStart, which otherwise reports DISCONNECTED and does not start.
     */
    public void setVNOtaListener(VNOtaListener otaListener) {
        this.otaListener = otaListener;
    }

    /**
     * 开始ota升级 首先调用此方法
     */
    public void upgradeStart(String binDataPath, String version) {
        // Needs both a connection and a listener; the upgrade flags are armed before the file
        // checks below.
        if (mGattCallback.gatt != null && otaListener != null) {
            isReadyUpgrade = true;
            isSendFirstCommand = false;
            isUpgrade = false; //总开关
            receiveNakCount = 0;
        } else {
            isReadyUpgrade = false;
            isUpgrade = false; //总开关
            if (otaListener != null) {
                otaListener.otaFail("DISCONNECTED");
            }
            return;
        }
        if (binDataPath == null || binDataPath.equals("")
                || version == null || version.equals("")) {
            if (otaListener != null) {
                otaListener.otaError("FILE_ERROR");
            }
            return;
        }
        // The firmware is split into blocks, and each ACK moves on by one block.
        dataTotal = OtaUtil.getDataALL(binDataPath);
        if (dataTotal == null || dataTotal.size() <= 0) {
            if (otaListener != null) {
                otaListener.otaError("FILE_ERROR");
            }
            return;
        }
        // Progress step per block, for example 50 blocks gives 2.0, and after 10 ACKs progress is
        // floor(2.0 × 10) = 20.
        unit = 100.0 / dataTotal.size();
        firstData = OtaUtil.firstCommand(version, binDataPath);
        if (firstData == null) {
            if (otaListener != null) {
                otaListener.otaError("文件读取失败");
            }
            return;
        }

        //发送开始指令，收到C后开始发送数据
        Timer timer = new Timer();
        // After 100 ms, on the Timer's own thread, this sends the start command, then cancels the
        // timer so its thread ends; the device answers with "C".
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendMcuUpgradeDataCommand(McuOtaCommand.otaControlCommand());
                timer.cancel();
            }
        }, 100);
    }

    /**
     * ota升级 停止
     */
    public void upgradeStop() {
        //stop auto-upgrade
        isReadyUpgrade = false;
        // Clearing isReadyUpgrade routes later notifications back to the command parser.
        isUpgrade = false;

        sendAgainCount = 0;
        sendCount = 0;
        isSendFirstCommand = false;

        // Resets the block index so the next upgrade starts from the first block.
        receivedACKCount = 0;

        // A cancel is sent only while connected with a listener; otherwise the failure is reported
        // instead.
        if (mGattCallback.gatt != null && otaListener != null) {
            sendMcuUpgradeDataCommand(McuOtaCommand.sendCancelUpgrade());
        } else {
            if (otaListener != null) {
                otaListener.otaFail("DISCONNECTED");
            }
        }
    }

    //重发次数
    private int sendAgainCount = 0;
    //第一条数据后 循环发送接收到ACK后的装有240字节的集合-bags的数据，所遍历到的字节数组在集合中的下标
    private int sendCount = 0;
    /**
     * Counts NAKs; upgradeStart resets it to zero.
     */
    private int receiveNakCount = 0;

    /**
     * 发送数据给ota 设备
     *
     * @param data
     */
    public void sendMcuUpgradeDataCommand(byte[] data) {

        // When there is no connection, no write characteristic yet or no listener, all OTA flags
        // are reset and the failure is reported, so a half-run upgrade cannot continue.
        if (mGattCallback.gatt == null || enableThread == null || enableThread.writeCharacteristic == null
                || otaListener == null) {
            /**重置升级标志位*/
            isReadyUpgrade = false;
            isUpgrade = false;
            sendAgainCount = 0;
            sendCount = 0;
            isSendFirstCommand = false;
            if (otaListener != null) {
                otaListener.otaFail("DISCONNECTED");
            }
            return;
        }

        if (data == null) {
            // A null payload is replaced by the null command, so null is never written.
            data = McuOtaCommand.sendNull();
        }
        // Upgrade frames are not framed 0xA0...0xB0 and are not answered like commands, so they
        // go to the write characteristic directly instead of through requestCommand.
        enableThread.writeCharacteristic.setValue(data);
        // The write result is only logged; recovery relies on the device repeating "C", which
        // triggers the resend path.
        boolean isSent = mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
        LogUtil.e("ota send ：" + " state = " + isSent);

    }

    //解析OTA设备返回的指令
    //首次收到C表示开始升级，延迟发送第一条数据
    //已发送数据后再次收到C，表示设备未响应，重发数据
    private void parseOtaData(byte[] data) {
        // Expected flow with n blocks: start command, then "C" sends firstData. The 1st ACK
        // prepares block 0, and the next "C" sends it. Each later ACK sends the next block. The
        // ACK after block n−1 sends EOT. A final "C" gets the null command, and "[BOOT:OK]" means
        // success.
        if (data != null) {
            //receive start command response
            String action = McuOtaCommand.getCommand(data);
            // An ACK resets the retry counter, so the limit counts the resends since the last
            // acknowledged block.
            if (action.equals("ACK")) {
                sendAgainCount = 0;
            }

            switch (action) {
                case "C":
                    // The first "C" after upgradeStart: no packet has been sent yet and no ACK
                    // received.
                    if (isReadyUpgrade && !isSendFirstCommand && !isUpgrade) {
                        //第一次升级

                        //用于循环发送的计数器
                        sendCount = 0;
                        receivedACKCount = 0;
                        isSendFirstCommand = true;

                        //发送第一条升级数据
                        handler.sendEmptyMessageDelayed(FIRST_OTA_DATA, 100);

                        Log.e("OTA", "==== FIRST_OTA_DATA =====");

                    } else if (isReceivedFirstACK) {
                        //解决第一次ACK时 蓝牙设备未接收到回复的处理，滞后做处理
                        if (isReceivedACK && !isSendAllDatas) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Sends block 0, which the first ACK prepared but held back.
                            sendOtaData(bags);
                        }
                        isReceivedFirstACK = false;
                    } else {
                        // receivedACKCount reaches n+1 only after EOT, so a "C" then gets the null
                        // command instead of a resend.
                        if (isUpgrade && receivedACKCount == dataTotal.size() + 1) {
                            sendMcuUpgradeDataCommand(McuOtaCommand.sendNull());
                            return;
                        } else {
                            Log.e("OTA", "Resend data packet.,MAX_SEND_COUNT=" + sendAgainCount);
                            // The counter rises on each executed resend and resets on ACK, so nine
                            // resends without an ACK are allowed and the tenth repeated "C" (9 >
                            // 8) cancels the upgrade.
                            if (sendAgainCount > 8) {
                                if (otaListener != null) {
                                    otaListener.otaFail("retry count limit");
                                }
                                sendMcuUpgradeDataCommand(McuOtaCommand.sendCancelUpgrade());
                                isReadyUpgrade = false;
                                isUpgrade = false;
                                sendAgainCount = 0;
                                sendCount = 0;
                            }
                            // What is resent depends on the phase: the whole current block after
                            // an ACK, or firstData while only the first packet has been sent.
                            if (isUpgrade) {
                                handler.sendEmptyMessageDelayed(SEND_DATA_AGAIN, 100);
                            } else if (isSendFirstCommand) {
                                handler.sendEmptyMessageDelayed(SEND_DATA_AGAIN, 100);
                                Log.e("OTA", "==== SEND_DATA_AGAIN =====");
                            }
                        }
                    }
                    break;

                case "USER STOP":
                    //升级停止
                    isReadyUpgrade = false;
                    isUpgrade = false;
                    if (otaListener != null) {
                        otaListener.otaFail("ota error");
                    }
                    break;

                case "ACK":
                    Log.e("OTA", "==执行ACK成功==" + receivedACKCount + ",===totoalData==" + dataTotal.size());
                    // The first ACK only sets isReceivedFirstACK. The block is prepared but not
                    // sent, so the send below is skipped and the following "C" triggers it.
                    if (!isReceivedFirstACK && receivedACKCount == 0) {
                        isReceivedFirstACK = true;
                    }
                    // Any ACK ends the first-packet phase and starts the data phase.
                    isUpgrade = true;
                    isSendFirstCommand = false;
                    // While blocks remain, the block at receivedACKCount is prepared and, except
                    // on the first ACK, sent at once.
                    if (receivedACKCount < dataTotal.size()) {
                        sendCount = 0;
                        bags = OtaUtil.get240Byte(dataTotal.get(receivedACKCount));
                        BinaryUtil.bytesToHexString(bags.get(0));
                        LogUtil.e("OTA======== KEY_ACK=====sendCount: " + sendCount);
                        isReceivedACK = true;
                        // Progress is computed before the increment, so it lags one block; with 50
                        // blocks it never reaches 100 here.
                        int progress = (int) Math.floor(unit * receivedACKCount);
                        if (otaListener != null) {
                            otaListener.otaProgress(progress);
                        }

                        if (!isReceivedFirstACK && isReceivedACK && !isSendAllDatas) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            sendOtaData(bags);
                        }
                        // Now points at the block the next ACK will send.
                        receivedACKCount++;

                    } else if (receivedACKCount == dataTotal.size()) {
                        isReceivedACK = false;
                        isSendAllDatas = true;

                        sendMcuUpgradeDataCommand(McuOtaCommand.sendEOT());
                        Log.e("OTA", "发送EOT");
                        receivedACKCount++;

                    }

                    break;

                case "NAK":
                    // A NAK leaves both the data phase and the first-packet phase, so a later "C"
                    // no longer schedules resends.
                    if (isUpgrade) {
                        isUpgrade = false;
                    }
                    if (isSendFirstCommand) {
                        isSendFirstCommand = false;
                    }
                    // After five NAKs the upgrade is abandoned. Otherwise each NAK is answered
                    // with EOT. upgradeStart resets receiveNakCount, so each upgrade counts its own.
                    if (otaListener != null && receiveNakCount >= 5) {
                        isReadyUpgrade = false;
                        otaListener.otaFail("Loss of communication");
                        return;
                    }
                    // Up to five NAKs are each answered with EOT; the sixth reports failure.
                    receiveNakCount++;
                    //receive "NAK", need to send "EOT"
                    sendMcuUpgradeDataCommand(McuOtaCommand.sendEOT());
                    break;

                case "[BOOT:OK]":
                    //升级成功
                    if (otaListener != null) {
                        // The device reported a successful boot of the new firmware.
                        otaListener.otaSuccess();
                    }
                    isReadyUpgrade = false;
                    isUpgrade = false;

                    break;

                case "ERR":
                    if (otaListener != null) {
                        otaListener.otaFail("ota error");
                    }
                    isReadyUpgrade = false;
                    isUpgrade = false;
                    // After an error report, a cancel is sent and the flags are cleared.
                    sendMcuUpgradeDataCommand(McuOtaCommand.sendCancelUpgrade());
                    break;
            }
        }
    }

    //第一条数据 + 需要重发的数据
    private final static int FIRST_OTA_DATA = 1;
    // 循环发送接收到ACK后的装有240字节的集合-bags的数据
    private final static int SEND_DATA = 2;
    //重发数据
    private final static int SEND_DATA_AGAIN = 3;
    private static final int WRITE_SUC = 4;

    /**
     * The no-argument Handler runs on the looper of the thread that created this object, and the
     * OTA steps are posted to it with delays.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FIRST_OTA_DATA:
                    // firstData is sent as is; if it were null, sendMcuUpgradeDataCommand would
                    // send the null command instead.
                    sendMcuUpgradeDataCommand(firstData);
                    LogUtil.e("OTA======== FIRST_OTA_DATA: " + sendCount);
                    break;

                case SEND_DATA:
                    if (bags != null) {
                        if (sendCount < bags.size()) {
                            // Sends the single bag at sendCount without advancing it, then reports
                            // progress as the ACK case does.
                            sendMcuUpgradeDataCommand(bags.get(sendCount));
                            LogUtil.e("===send==" + sendCount);
                        }
                    }

                    //计算升级进度
                    int progress = (int) Math.floor(unit * receivedACKCount);
                    if (otaListener != null) {
                        otaListener.otaProgress(progress);
                    }
                    break;

                case SEND_DATA_AGAIN:
                    // sendCount restarts from 0 and the resend is counted toward the limit checked
                    // in parseOtaData.
                    sendCount = 0;
                    sendAgainCount++;
                    if (isSendFirstCommand) {
                        sendMcuUpgradeDataCommand(firstData);
                    }
                    if (isUpgrade) {
                        // Clearing isSendAllDatas re-enables block sending, so the current bags go
                        // out again from the first bag.
                        isReceivedACK = true;
                        isSendAllDatas = false;
                        if (bags != null) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            sendOtaData(bags);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * 依次发送bags里的240字节
     *
     * @param data 拆分为240字节的数据包
     */
    private void sendOtaData(List<byte[]> data) {
        // Bags are sent 100 ms apart, so a block of n bags takes about n × 0.1 s on this thread.
        for (int i = 0; i < data.size(); i++) {
            try {
                // 每拆分的240字节之间应保证100ms的发送间隔
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Each bag goes through sendMcuUpgradeDataCommand, so a lost connection resets the OTA
            // flags partway through the block.
            sendMcuUpgradeDataCommand(data.get(i));
        }
    }

    @Override
    public int readSDKVersion() {
        // A fixed number, separate from the version string returned by getVersion.
        return 100;
    }

}
