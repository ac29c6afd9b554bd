/*
 * Drives a Bluetooth LE link to a device that advertises the CT service. It scans, connects over
 * LE, turns on notifications, sends framed commands one at a time, and runs a firmware upgrade
 * over the same write characteristic. Command frames wait in mSendData, and requestCommand writes
 * the head only while isSend is false; each notification in onCharacteristicChanged parses the
 * reply, drops the head and writes the next frame. A Timer task started by startDeviceListener
 * re-sends an unanswered head or, when the queue is empty, asks for device state. Nothing can be
 * written until services are discovered, because the write characteristic is looked up on a thread
 * started from onServicesDiscovered. While isReadyUpgrade is set, notifications go to
 * parseOtaData, which steps through firmware blocks as the device answers ACK, C or NAK.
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
import android.util.Log;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The context, mBluetoothAdapter, mLeScanner, initLeScanner, the scan and state listeners and
 * isAutoDisconnect used below are not declared here and come from BaseBluetoothHelp.
 */
public class CTBluetoothHelp3 extends BaseBluetoothHelp{

    /**
     * Being volatile, the instance is seen fully built by threads that skip the lock in
     * getInstance; the static enableTXNotificationThread also reaches outer state through this
     * field.
     */
    private static volatile CTBluetoothHelp3 instance;
    private static final String TAG = "CTBluetoothHelp";

    private String btName;
    private BluetoothGatt bluetoothGatt;
    private MBluetoothGattCallback mGattCallback = new MBluetoothGattCallback();
    private BtScanCallback scanCallback = new BtScanCallback();
    /**
     * Set true only by the notification thread, and only when a CTListener is registered; any
     * connection state other than connected sets it false. The poll task needs it true before it
     * asks for device state.
     */
    private static boolean isConnected;

    private CTListener ctListener;

    private String version = "1.0.1";
    /**
     * Holds pending command frames; the head is the frame in flight. It leaves the queue when a
     * reply arrives (poll) or after 15 unanswered re-sends in the poll task.
     */
    private Queue<byte[]> mSendData = new ConcurrentLinkedQueue<>();

    /**
     * Read only when startTimer schedules; the poll task later sets it to 1000, which takes effect
     * at the next startDeviceListener.
     */
    private int period_time = 2000;
    /**
     * Lets the poll task send a read-state frame. It is set after each reply and whenever the
     * queue empties, and cleared by request when a new command is written.
     */
    private boolean isSendGetStateCommand = false;
    /**
     * True between startDeviceListener and stopDeviceListener or clear; while false, the poll task
     * does nothing on each tick.
     */
    private boolean isStateListener = false;

    public BluetoothDevice device;
    /**
     * True while a written frame waits for its reply. It takes the result of the GATT write, and
     * then the return value of ParseCTData.parseData when the reply arrives.
     */
    private boolean isSend;

    private int resendCount;
    /**
     * Holds the write and notify characteristics found after discovery. It stays null until the
     * first discovery, so every write path returns without sending before that.
     */
    private enableTXNotificationThread enableThread;

    private Timer mTimer;

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static CTBluetoothHelp3 getInstance(Context context){
        if(instance==null){
            synchronized (CTBluetoothHelp3.class){
                if(instance==null){
                    instance = new CTBluetoothHelp3(context);
                }
            }
        }
        return instance;
    }

    public CTBluetoothHelp3(Context context) {
        super(context);
    }

    /**
     * 获取SDK当前版本号
     */
    public String getVersion(){
        return version;
    }

    /**
     * 读取SDK版本号
     */
    @Override
    public int readSDKVersion(){
        // A fixed numeric version, separate from the string returned by getVersion.
        return 100;
    }

    /**
     * 开始扫描
     */
    @Override
    public void startScan() {
        LogUtil.d("start scan bluetooth");
        // With btName null, onScanResult reports every named device that advertises the CT
        // service.
        btName = null;
        if(initLeScanner()){
//      扫描特定服务的设备
            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(CTUUID.CT_SERVICE_UUID.toString().toUpperCase()))
                    .build();
            filters.add(scanFilter);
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
            mLeScanner.startScan(filters,settings,scanCallback);
        }
    }



    /**
     * 扫描设备名称为 ct_name 的设备
     */
    @Override
    public void startScanByName(String ct_name) {
        LogUtil.d("start scan bluetooth by name = "+ct_name);
        // The name must later match the advertised device name exactly, including case.
        this.btName  = ct_name;
        if(initLeScanner()){
            // Runs without filters or settings; the service and name checks happen in
            // onScanResult.
            mLeScanner.startScan(scanCallback);
        }
    }

    @Override
    public void stopScan() {
        LogUtil.d("stop scan bluetooth");
        if(initLeScanner()){
            // stopScan needs the same callback object that started the scan, which is why
            // scanCallback is a single field.
            mLeScanner.stopScan(scanCallback);
        }
    }

    @Override
    public void connect(BluetoothDevice device) {
        LogUtil.d("connect");
        // clear empties the queue and stops polling. unpair then disconnects any earlier GATT,
        // whose DISCONNECTED callback closes it.
        clear();
        unpair();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // autoConnect is false, so the connection attempt runs once, and TRANSPORT_LE forces
            // LE for dual-mode devices on API 23 and up.
            bluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }else{
            bluetoothGatt = device.connectGatt(context, false, mGattCallback);
        }
    }

    @Override
    public void connectByMac(String mac) {
        LogUtil.d("connect by mac");
        clear();
        unpair();
        // getRemoteDevice throws IllegalArgumentException when mac is not a valid address string.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }else{
            bluetoothGatt = device.connectGatt(context, false, mGattCallback);
        }
    }

    @Override
    public void unpair() {
        LogUtil.d("CT unpair");
        // This marks the coming disconnect as requested. The DISCONNECTED callback closes the GATT
        // and notifies the listener on any disconnect.
        isAutoDisconnect = true;
        // Prefers the GATT that reached CONNECTED and falls back to the one from connect for an
        // attempt that has not connected yet.
        if(mGattCallback.gatt != null){
            mGattCallback.gatt.disconnect();
        }else if(bluetoothGatt != null){
            bluetoothGatt.disconnect();
        }
    }

    private class BtScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // Results with no name or an empty name or address are ignored, even if they advertise
            // the service.
            if(device.getName()!=null &&
            !device.getName().equals("") &&
            device.getAddress()!=null &&
            !device.getAddress().equals("")){
                // The advertised UUIDs are checked here because startScanByName scans with no
                // filter; a result with no scan record or no CT UUID is dropped.
                List<ParcelUuid> uuids = result.getScanRecord()==null ? null : result.getScanRecord().getServiceUuids();
                if(uuids==null || !uuids.contains(new ParcelUuid(CTUUID.CT_SERVICE_UUID))){
                    return;
                }
                // Either branch only reports a result when a scan listener is set; a missing
                // listener drops results silently.
                if(btName==null){
                    if(bluetoothScanListener!=null){
                        bluetoothScanListener.onScanDevice(result);
                    }
                }else{
                    if(bluetoothScanListener!=null && btName.equals(device.getName())){
                        bluetoothScanListener.onScanDevice(result);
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
            LogUtil.e("ct scan failed, errorCode = "+errorCode);
            if(bluetoothScanListener!=null){
                bluetoothScanListener.onScanFailed(errorCode);
            }
        }
    }

    private class MBluetoothGattCallback extends BluetoothGattCallback {

        /**
         * The connected GATT that request, requestCommand and the upgrade writes all go through;
         * null means no usable link.
         */
        private BluetoothGatt gatt;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // The listener hears CONNECTED before services are discovered, so requests made in
            // that callback return false until enableThread has found the write characteristic.
            if(newState == BluetoothProfile.STATE_CONNECTED){
                LogUtil.d("Micro inverter device connected successfully:"+gatt.getDevice().getName());
                // This GATT is what all requests write through. It is cleared on disconnect, so
                // later requests see the link as gone.
                this.gatt = gatt;
                //发现服务
                gatt.discoverServices();
                //保存已连接设备
                device = gatt.getDevice();

                if(bluetoothStateListener!=null){
                    bluetoothStateListener.BluetoothConnectStateChange(gatt,newState);
                }
            }else if(newState == BluetoothProfile.STATE_DISCONNECTED){
                // On any disconnect, requested through unpair or not, isAutoDisconnect is reset,
                // the GATT is closed and the listener notified.
                if(gatt!=null){
                    if(isAutoDisconnect){
                        LogUtil.d("---The micro inverter device has been unbound.");
                    }
                    gatt.close();
                    // The field is cleared only for the same GATT object, so a late disconnect
                    // from an earlier connection leaves the current link in place.
                    if(this.gatt == gatt){
                        this.gatt = null;
                    }
                    // clear stops polling without cancelling the Timer; its task keeps firing but
                    // does nothing while isStateListener is false.
                    clear();
                    device = null;
                    if(bluetoothStateListener!=null){
                        bluetoothStateListener.BluetoothConnectStateChange(gatt,newState);
                    }
                    isAutoDisconnect = false;
                }
                // Set false even when the callback carries no GATT, so the poll task stops asking
                // for state.
                isConnected = false;
            }else{
                // 蓝牙未连接成功
                isConnected = false;
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            LogUtil.d("onReadRemoteRssi，rssi = " +rssi
                    +", status = "+status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // A failed discovery only logs, so no characteristics are set and later writes return
            // without sending.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.d("mBluetoothGatt = "+gatt.getDevice().getName());
                try{
                    List<BluetoothGattService> gattServices = gatt.getServices();
                    // Each service whose UUID matches starts its own thread, and the last one
                    // started becomes enableThread.
                    for (BluetoothGattService gattService : gattServices) {
                        // 找到CT服务后启用通知
                        if(gattService.getUuid().equals(CTUUID.CT_SERVICE_UUID)){
                            enableTXNotification(gatt);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                LogUtil.d("onServicesDiscovered status: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LogUtil.d("onCharacteristicRead，uuid = " +characteristic.getUuid()
                    +", status = "+status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Only logs; requests do not wait for this write, and isConnected is set on the
            // notification thread without waiting for it.
            LogUtil.d("start date listener success"+" descriptor = "+descriptor.getCharacteristic().getUuid().toString()+", status = "+status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
			Log.e("shh", " ******  收到指令 onCharacteristicChanged ******  " +
			BinaryUtil.bytesToHexString(characteristic.getValue()) + " ****** ");
			LogUtil.d("characteristic.getUuid() = "+
					BinaryUtil.bytesToHexString(characteristic.getValue()));
			// Replies that arrive with no CTListener set are ignored, so the head stays queued and
			// the poll task re-sends it.
			if(characteristic.getValue()!=null && ctListener!=null){
			    // Shares the instance lock with requestCommand, so parsing a reply and writing the
			    // next frame cannot interleave with a timer write.
			    synchronized (CTBluetoothHelp3.this) {
                    String command = McuOtaCommand.getCommand(characteristic.getValue());
                    // While isReadyUpgrade is set, every notification goes to the upgrade parser
                    // and leaves the command queue untouched.
                    if(command == "C" | isReadyUpgrade){
                        parseOtaData(characteristic.getValue());
                        return;
                    }else
                        isSendGetStateCommand = true;
                    // parseData decodes the reply and calls the listener, and its result becomes
                    // isSend. When it returns false, the next head is written at once; when true,
                    // the next frame waits for the poll task.
                    isSend = ParseCTData.parseData(context, characteristic.getValue(), ctListener);
                    // The reply is taken to answer the head, so the head is removed whichever
                    // frame was actually answered, including the read-state frame, which was never
                    // queued.
                    mSendData.poll();
                    resendCount = 0;
                    LogUtil.e("数据队列的长度：" + mSendData.size());
                    if (!isSend && mSendData.size() > 0)
                        requestCommand(mSendData.peek());
                }
			}
        }
    }

    /**
     * Checks the frame, queues it and writes it only when nothing is in flight. When a frame is
     * pending, it returns true with the new frame left waiting in the queue.
     */
    public boolean request(RequestData requestData) {
        if (requestData == null) {
            return false;
        }
        if (mGattCallback.gatt == null) {
            return false;
        }
        byte[] requestCmd = ParseCTData.requestData(requestData);
        if(requestCmd==null){
            return false;
        }
        // A frame that fails this check is neither queued nor written, and the listener gets
        // CommandFail(0).
        if(BinaryUtil.byteToInt(requestCmd[requestCmd.length-1]) != CTCommandCode.END_KEY||BinaryUtil.byteToInt(requestCmd[0])!=CTCommandCode.HEAD_KEY){//指令须以0xA0开头、0xB0结尾
            if(ctListener!=null)
                ctListener.CommandFail(0);
            return false;
        }
        // The frame is queued before it is written, so when its reply arrives, poll removes this
        // same frame as the head.
        mSendData.add(requestCmd);
        LogUtil.d("requestCommand = " + BinaryUtil.bytesToHexString(requestCmd));
        if(isSend)
            return isSend;
        // Stops the poll task from slipping a read-state frame in while a user command is pending.
        isSendGetStateCommand = false;
        return requestCommand(requestCmd);
    }


    /**
     * Writes the given frame without queueing it; callers pass either the queue head or the
     * read-state frame. Returns true when a write started or a frame is already in flight.
     */
    public synchronized boolean requestCommand(byte[] cmd){
        if (cmd == null) {
            return false;
        }
        if (mGattCallback.gatt == null) {
            return false;
        }
        if(BinaryUtil.byteToInt(cmd[cmd.length-1]) != CTCommandCode.END_KEY||BinaryUtil.byteToInt(cmd[0])!=CTCommandCode.HEAD_KEY){//指令须以0xA0开头、0xB0结尾
            if(ctListener!=null)
                ctListener.CommandFail(0);
            return false;
        }
        // While a reply is awaited this reports success without writing, so callers cannot tell a
        // skipped write from a sent one.
        if(isSend)
            return true;
        try {
            // This blocks the calling thread for 500 ms before every command write, including
            // writes from the timer and the GATT callback thread.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LogUtil.d("requestCmd = " + BinaryUtil.bytesToHexString(cmd));
        // Before the notification thread has found the write characteristic, this returns isSend
        // unchanged and sends nothing.
        if(enableThread==null || enableThread.writeCharacteristic==null)
            return isSend;
        enableThread.writeCharacteristic.setValue(cmd);
        // writeCharacteristic returns whether the write was started. A false result leaves isSend
        // false, so the next request or timer tick tries again.
        isSend = mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
        return isSend;
    }

    //获取连接的蓝牙接口
    private void enableTXNotification(BluetoothGatt gatt) {
        // Each discovery creates a new thread and replaces the field, so writes use whichever
        // thread was started last.
        enableThread = new enableTXNotificationThread(gatt);
        enableThread.start();
    }

    /**
     * @Title: enableTXNotificationThread
     * @Description: 创建启用读通道的线程(否则无法读取数据)
     */
    private static class enableTXNotificationThread extends Thread {

        private BluetoothGatt gatt;
        public BluetoothGattCharacteristic notificationCharacteristic;
        public BluetoothGattCharacteristic writeCharacteristic;

        public enableTXNotificationThread(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        public void run() {
            super.run();
            LogUtil.d("enableTXNotification");
            if (gatt == null) {
                return;
            }
            LogUtil.d("gatt !=null");
            BluetoothGattService service = gatt.getService(CTUUID.CT_SERVICE_UUID);
            if (service == null) {
                return;
            }
            // May be null if the service lacks it; requestCommand then returns without writing.
            writeCharacteristic = service.getCharacteristic(CTUUID.CT_WRITE_UUID);

            notificationCharacteristic = service.getCharacteristic(CTUUID.CT_NOTIFY_UUID);
            if (notificationCharacteristic == null) {
                return;
            }
            LogUtil.d("writeCharacteristic !=null");
            // Turning notifications on locally is not enough; the CCCD descriptor written next
            // tells the device to send them.
            gatt.setCharacteristicNotification(notificationCharacteristic, true);
            BluetoothGattDescriptor descriptor = notificationCharacteristic.getDescriptor(CTUUID.CCCD);
            LogUtil.d(" = null ? = "+ (descriptor!=null));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean result = gatt.writeDescriptor(descriptor);
                LogUtil.d("TxChar5 = " + result);
            }
            // isConnected becomes true and DeviceServiceSuccess fires only when a CTListener is
            // registered, even if the descriptor was missing.
            if(instance.ctListener!=null) {
                isConnected = true;
                instance.ctListener.DeviceServiceSuccess();
            }
        }
    }


    /**
     * 蓝牙操作指令轮询
     */
    private class PollTimerTask extends TimerTask{
        @Override
        public void run() {
            // First branch: the link is up, the queue is empty and state reads are allowed, so a
            // read-state frame is written directly without queueing.
            if (isConnected && isStateListener &&
                    mSendData.size()==0 && mGattCallback.gatt!=null && isSendGetStateCommand) {
                //读取设备状态
                requestCommand(Command.getReadDeviceStateBytes());
            } else if(mGattCallback.gatt!=null && isStateListener){
                // A frame is pending: the head is re-sent on each tick. requestCommand writes only
                // while isSend is false, so a tick during an awaited reply counts a re-send
                // without writing.
                if(mSendData.size()>0){
                    // The head is re-sent at most 15 times before it is discarded. resendCount is
                    // reset whenever the head is answered or discarded.
                    if(resendCount < 15){
                        if(mSendData.size()>0){
                            requestCommand(mSendData.peek());
                            resendCount++;
                        }
                        // Checked again because the callback thread may have emptied the queue
                        // since the first check.
                        if(mSendData.size()==0){
                            isSendGetStateCommand = true;
                            period_time = 1000;

                        }
                    }else{
                        mSendData.remove();
                        resendCount = 0;
                    }
                }else {
                    isSendGetStateCommand = true;
                    period_time = 1000;

                }

            }
        }
    }

    /**
     * 定时器的启用
     */
    public void startDeviceListener() {
        // Cancels any earlier Timer first, so two polling tasks never run at once.
        stopDeviceListener();
        isStateListener = true;
        startTimer();
    }

    /**
     * 停止设备状态监听
     */
    public void stopDeviceListener() {
        isStateListener = false;
        // A cancelled Timer cannot schedule again, so the field is cleared and startTimer builds a
        // new one.
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void startTimer(){
        if(mTimer == null){
            mTimer = new Timer();
        }
        // startDeviceListener cancels the previous Timer first, so one polling task runs at a
        // time.
        mTimer.schedule(new PollTimerTask(), 2000, period_time);
    }

    /**
     * 停止状态监听并清空发送队列
     */
    private void clear(){
        // Does not cancel the Timer; the poll task just goes idle. Queued frames are dropped and
        // the in-flight flag is reset.
        isStateListener = false;
        mSendData.clear();
        isSend = false;
    }

    public void setCTChangeListener(CTListener ctListener){
        this.ctListener = ctListener;
    }

    public void setCTOtaListener(CTOtaListener otaListener){
        this.otaListener = otaListener;
    }


//  -----------------------------------  固件升级  ---------------------------------------

    private static final int FIRST_OTA_DATA = 1;
    private static final int WRITE_SUC = 4;
    private static final int SEND_DATA = 2;
    private static final int SEND_DATA_AGAIN = 3;

    /**
     * The first upgrade frame, built from the version and the file. It is sent on the first C and
     * re-sent by SEND_DATA_AGAIN while isSendFirstCommand is set.
     */
    private byte[] firstData;
    /**
     * Percent per firmware block. Example: 200 blocks give 0.5, so after 30 ACKs progress is
     * floor(0.5 × 30) = 15.
     */
    private double unit;
    private boolean isReceivedACK ;
    private boolean isReceivedFirstACK;
    private boolean isSendFirstCommand;
    private boolean isSendAllDatas;
    /**
     * The current block split into packets by get240Byte; dataTotal holds every block of the file.
     */
    private List<byte[]> bags;
    private List<byte[]> dataTotal;
    private CTOtaListener otaListener;

    /**
     * 是否正在发送升级数据
     */
    private boolean isUpgrade;

    /**
     * 设备是否准备就绪可以升级
     */
    public boolean isReadyUpgrade = false;

    private int sendCount;
    /**
     * Counts ACKs since the first C; it serves as the index of the next block, and reaches
     * dataTotal.size() + 1 once EOT is sent.
     */
    private int receivedACKCount;
    /**
     * Counts re-sends since the last ACK; parseOtaData cancels the upgrade once it passes 8.
     */
    private int sendAgainCount = 0;
    private int receiveNakCount = 0;

    /**
     * 开始固件升级
     *
     * @param filePath 固件文件路径
     * @param version 固件版本
     */
    public void upgradeStart(String filePath, String version){
        if(mGattCallback.gatt==null || otaListener==null){
            isReadyUpgrade = false;
            isUpgrade = false;
            if(otaListener!=null)
                otaListener.otaFail("DISCONNECTED");
            return;
        }
        isReadyUpgrade = true;
        isSendFirstCommand = false;
        isUpgrade = false;
        receiveNakCount = 0;
        if(filePath==null || filePath.equals("") || version==null || version.equals("")){
            if(otaListener!=null)
                otaListener.otaError("FILE_ERROR");
            return;
        }
        dataTotal = OtaUtil.getDataALL(filePath);
        if(dataTotal==null || dataTotal.size()<=0){
            if(otaListener!=null)
                otaListener.otaError("FILE_ERROR");
            return;
        }
        // The block count is above zero here, so the division cannot be by zero.
        unit = 100D/dataTotal.size();
        //获取升级的第一个指令
        firstData = OtaUtil.firstCommand(version, filePath);
        if (firstData == null) {
            if(otaListener!=null)
                otaListener.otaError("文件读取失败");
            return;
        }
        //控制板的升级
        Timer timer = new Timer();
        // A one-shot Timer that cancels itself after its single run.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendMcuUpgradeDataCommand(McuOtaCommand.otaControlCommand());
                timer.cancel();
            }
        }, 100);
    }

    /**
     * Resets the upgrade counters and flags before checking the link, then sends the cancel frame.
     */
    public void upgradeStop(){
        isReadyUpgrade = false;
        isUpgrade = false;
        sendAgainCount = 0;
        sendCount = 0;
        isSendFirstCommand = false;
        receivedACKCount = 0;
        if(mGattCallback.gatt==null || otaListener==null){
            if(otaListener!=null)
                otaListener.otaFail("DISCONNECTED");
            return;
        }
        sendMcuUpgradeDataCommand(McuOtaCommand.sendCancelUpgrade());
    }

    /** Micro inverter firmware upgrade operation interface
     *  微逆固件升级操作接口
     * @param data 发送的对应数据，若是null，则发送空指令；未连接时回调 DISCONNECTED
     */
    public void sendMcuUpgradeDataCommand(byte[] data){
        if(mGattCallback.gatt==null || enableThread==null || enableThread.writeCharacteristic==null
                || otaListener==null){
            isReadyUpgrade = false;
            isUpgrade = false;
            sendAgainCount = 0;
            sendCount = 0;
            isSendFirstCommand = false;
            if(otaListener!=null)
                otaListener.otaFail("DISCONNECTED");
            return;
        }
        // A null frame becomes the empty frame from McuOtaCommand.sendNull.
        data = data==null? McuOtaCommand.sendNull() : data;
        // Upgrade frames are not framed 0xA0...0xB0 and are not answered like commands, so they
        // go to the write characteristic directly instead of through requestCommand.
        enableThread.writeCharacteristic.setValue(data);
        // The write result is only logged; a failed write is not retried here and relies on the
        // device asking again.
        boolean sendFlag = mGattCallback.gatt.writeCharacteristic(enableThread.writeCharacteristic);
        LogUtil.e("ota send ："+" state = "+sendFlag);
    }

    /**
     * 升级过程中的反馈解析
     * @param bytes data：除了数据就是指令，例如：[ERR] , [BOOT]
     */
    private void parseOtaData(byte[] bytes) {
        if(bytes==null){
            return;
        }
        String command = McuOtaCommand.getCommand(bytes);
        // Any ACK resets the retry count used by the C branch.
        if(command.equals("ACK")){
            sendAgainCount = 0;
        }
        switch (command) {
            case "ACK":
                Log.e("OTA", "==执行ACK成功=="+receivedACKCount+",===totoalData=="+dataTotal.size());
                //ACK成功下之后的发送数据要加一个标识，用于失败尝试的handler发送命令
                if(!isReceivedFirstACK && receivedACKCount==0){
                    isReceivedFirstACK = true;
                }
                isUpgrade = true;
                isSendFirstCommand = false;
                // Example with 3 blocks: ACKs at counts 0, 1 and 2 load blocks 0 to 2, and the ACK
                // at count 3 sends EOT and moves the count to 4, which is size + 1.
                if(receivedACKCount < dataTotal.size()) {
                    sendCount = 0;//每次收到回应之后进行一个清零操作
                    bags = OtaUtil.get240Byte(dataTotal.get(receivedACKCount));
                    BinaryUtil.bytesToHexString(bags.get(0));
                    LogUtil.e("OTA======== KEY_ACK=====sendCount: " + sendCount);
                    isReceivedACK = true;
                    // Uses the count before it is incremented, so the first block reports 0
                    // percent.
                    int progress = (int) Math.floor(unit * receivedACKCount);
                    if(otaListener!=null)
                        otaListener.otaProgress(progress);
                    if(!isReceivedFirstACK && isReceivedACK && !isSendAllDatas){
                        //每执行成功一次接收ACk之后只执行发送一次
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendOtaData(bags);
                    }
                    receivedACKCount++;
                }else if(receivedACKCount == dataTotal.size()) {
                    isReceivedACK = false;
                    isSendAllDatas = true;
                    sendMcuUpgradeDataCommand(McuOtaCommand.sendEOT());
                    Log.e("OTA", "发送EOT");
                    receivedACKCount++;
                }
                break;

            case "C":
                // The first C of a fresh upgrade: firstData goes out 100 ms later through the
                // handler.
                if (isReadyUpgrade && !isSendFirstCommand && !isUpgrade) {
                    receivedACKCount = 0;
                    isSendFirstCommand = true;
                    sendCount = 0;
                    handler.sendEmptyMessageDelayed(FIRST_OTA_DATA, 100);
                    Log.e("OTA", "==== FIRST_OTA_DATA =====");
                } else {
                    //接收到C的时候，此时对应上一条数据包存在问题
                    if (isReceivedFirstACK) {
                        if (isReceivedACK && !isSendAllDatas) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            sendOtaData(bags);
                        }
                        isReceivedFirstACK = false;
                    } else if (isUpgrade && (receivedACKCount == dataTotal.size() + 1)) {
                        sendMcuUpgradeDataCommand(McuOtaCommand.sendNull());
                        return;
                    } else {
                        Log.e("OTA", "Resend data packet.,MAX_SEND_COUNT=" + sendAgainCount);
                        // After more than 8 retries since the last ACK the upgrade is cancelled.
                        if (sendAgainCount > 8) {//提醒用户发送失败
                            if (otaListener != null)
                                otaListener.otaFail("retry count limit");
                            sendMcuUpgradeDataCommand(McuOtaCommand.sendCancelUpgrade());//取消升级
                            isReadyUpgrade = false;
                            isUpgrade = false;
                            sendAgainCount = 0;
                            sendCount = 0;
                        }
                        if (isUpgrade) {
                            handler.sendEmptyMessageDelayed(SEND_DATA_AGAIN, 100);
                        } else if (isSendFirstCommand) {
                            handler.sendEmptyMessageDelayed(SEND_DATA_AGAIN, 100);
                            Log.e("OTA", "==== SEND_DATA_AGAIN =====");
                        }
                    }
                }
                break;

            case "NAK":
                // NAK clears both send stages, so any C that follows is treated as a retry and not
                // as a fresh start.
                if(isUpgrade)
                    isUpgrade = false;
                if(isSendFirstCommand)
                    isSendFirstCommand = false;
                // The sixth NAK of an upgrade gives up. Before that, each NAK resends EOT.
                if(otaListener!=null && receiveNakCount >= 5) {
                    isReadyUpgrade = false;
                    otaListener.otaFail("Loss of communication");
                    return;
                }
                receiveNakCount++;
                sendMcuUpgradeDataCommand(McuOtaCommand.sendEOT());//通信受阻，多次发送EOT
                break;

            // The device reports a finished boot, which ends the upgrade as a success.
            case "[BOOT:OK]":
                if(otaListener!=null)
                    otaListener.otaSuccess();
                isReadyUpgrade = false;
                isUpgrade = false;
                break;

            case "USER STOP":
                isReadyUpgrade = false;
                isUpgrade = false;
                if(otaListener!=null)
                    otaListener.otaFail("ota error");
                break;

            // An error from the device ends the upgrade and sends the cancel frame.
            case "ERR":
                if(otaListener!=null)
                    otaListener.otaFail("ota error");
                isReadyUpgrade = false;
                isUpgrade = false;
                sendMcuUpgradeDataCommand(McuOtaCommand.sendCancelUpgrade());
                break;
        }
    }

    /**
     * This handler is bound to the looper of the thread that built the instance. Its sends block
     * that thread for the 100 ms gaps between packets.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs on the handler's looper thread: FIRST_OTA_DATA sends firstData, SEND_DATA_AGAIN
            // counts a retry and re-sends, and SEND_DATA sends a single packet.
            switch (msg.what) {
                case FIRST_OTA_DATA:
                    sendMcuUpgradeDataCommand(firstData);
                    LogUtil.e("OTA======== FIRST_OTA_DATA: " + sendCount);
                    break;

                case SEND_DATA_AGAIN:
                    // Each pass counts toward the limit of 8 that parseOtaData checks on the next
                    // C.
                    sendCount = 0;
                    sendAgainCount++;
                    if (isSendFirstCommand)
                        sendMcuUpgradeDataCommand(firstData);
                    if (isUpgrade) {
                        // Sets the flags that sendOtaData callers expect, then sends the whole
                        // current block again.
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

                case SEND_DATA:
                    // Sends the packet at sendCount when it is in range, and reports progress
                    // either way.
                    if (bags != null && sendCount < bags.size()) {
                        sendMcuUpgradeDataCommand(bags.get(sendCount));
                        LogUtil.e("===send==" + sendCount);
                    }
                    int progress = (int) Math.floor(unit * receivedACKCount);
                    if(otaListener!=null)
                        otaListener.otaProgress(progress);
                    break;
            }
        }
    };

    /**
     * With the callers' own 100 ms pause, a block of 4 packets holds the calling thread for about
     * 500 ms.
     */
    private void sendOtaData(List<byte[]> bags) {
        // Packets go out 100 ms apart, each written straight to the write characteristic.
        for(int i=0; i<bags.size(); i++){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendMcuUpgradeDataCommand(bags.get(i));
        }
    }
}
