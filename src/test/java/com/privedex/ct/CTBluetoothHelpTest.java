/*
 * Robolectric tests drive the CTBluetoothHelp singleton over a FakeBle link and check the exact
 * frames it writes and the callbacks it makes. setUp resets the singleton and registers recorders
 * that append each callback to calls, and the tests read these back with last. The tests cover
 * scan filtering, connection state, request frames and reply parsing, and a Wi-Fi chain in which
 * each reply triggers the next write. They also cover polling and a YModem upgrade, both on its
 * own and alongside polling.
 */
package com.privedex.ct;

import static com.privedex.FakeBle.advert;
import static com.privedex.FakeBle.await;
import static com.privedex.FakeBle.hex;
import static com.privedex.FakeBle.last;
import static com.privedex.FakeBle.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.ParcelUuid;

import com.privedex.FakeBle;
import com.privedex.bluetoothprimitivelib.BluetoothScanListener;
import com.privedex.bluetoothprimitivelib.BluetoothStateListener;
import com.privedex.ct.entity.DeviceCTData;
import com.privedex.ct.entity.DeviceInfoData;
import com.privedex.ct.entity.RequestModuleConfigData;
import com.privedex.ct.entity.RequestRWWingmanData;
import com.privedex.ct.entity.RequestServerData;
import com.privedex.ct.entity.RequestWifiData;
import com.privedex.ct.entity.base.RequestData;
import com.privedex.ct.listener.CTListener;
import com.privedex.ct.listener.CTOtaListener;
import com.privedex.ct.ota.McuOtaCommand;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CTBluetoothHelpTest {
    /**
     * CTBluetoothHelp3Test shares these through static imports. FFF0 is the service the scan
     * filters on, FFF1 carries every reply in these tests, and notifications are enabled on both
     * FFF1 and FFF2.
     */
    static final UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID FFF2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<List<Object>> calls = new CopyOnWriteArrayList<>();
    private FakeBle ble;
    private CTBluetoothHelp help;

    @Before
    public void setUp() throws Exception {
        FakeBle.reset(CTBluetoothHelp.class);
        ble = new FakeBle();
        help = CTBluetoothHelp.getInstance(ble.context);
        help.setBluetoothStateListener(recorder(BluetoothStateListener.class, calls));
        help.setCTChangeListener(recorder(CTListener.class, calls));
        help.setCTOtaListener(recorder(CTOtaListener.class, calls));
    }

    private void connect() {
        ble.connect(help, "CT0001", FFF0, FFF1, FFF2);
        // Readiness here means notifications are on for both characteristics, not a callback.
        assertTrue(await(() -> ble.notifying.size() == 2));
    }

    /**
     * Assumes no write is still pending. The frame is expected at the index the count had before
     * the call, and request must return true.
     */
    private void request(RequestData request, String frame) {
        int before = ble.writes.size();
        assertTrue(help.request(request));
        assertArrayEquals(hex(frame), ble.writes.get(before));
    }

    /**
     * Waits for at least count new writes, so a longer burst still passes. Callers then check
     * exact indexes.
     */
    private void replyAndWaitForWrites(int count, byte... reply) {
        int before = ble.writes.size();
        ble.reply(FFF1, reply);
        assertTrue(await(() -> ble.writes.size() >= before + count));
    }

    @Test
    public void scanFiltersOnTheCtServiceAndByName() {
        help.setBluetoothScanListener(recorder(BluetoothScanListener.class, calls));
        help.startScan();
        assertEquals(new ParcelUuid(FFF0), ble.scanner().getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
        ScanResult ct = advert(ble.device("CT0001", "00:11:22:33:44:01"), 0xfff0);
        // Of the three results, only ct, which advertises 0xfff0, is reported. The device without
        // that service and the result with a null record are dropped.
        ble.scan(ct);
        ble.scan(advert(ble.device("CT0002", "00:11:22:33:44:02")));
        ble.scan(new ScanResult(ct.getDevice(), null, -50, 0));
        assertEquals(Arrays.asList(Arrays.asList("onScanDevice", ct)), calls);

        calls.clear();
        // Scanning by name replaces the earlier match. CT0001 is now ignored even though it
        // advertises the service, and only CT0003 is reported.
        help.startScanByName("CT0003");
        ble.scan(ct);
        ScanResult named = advert(ble.device("CT0003", "00:11:22:33:44:03"), 0xfff0);
        ble.scan(named);
        assertEquals(Arrays.asList(Arrays.asList("onScanDevice", named)), calls);
    }

    @Test
    public void connectEnablesBothNotificationsAndUnpairDisconnects() {
        connect();
        assertEquals(Arrays.asList(ble.gatt, 2), last(calls, "BluetoothConnectStateChange"));
        assertEquals(Arrays.asList(FFF2, FFF1), ble.notifying);

        help.unpair();
        assertEquals(Arrays.asList(ble.gatt, 0), last(calls, "BluetoothConnectStateChange"));

        calls.clear();
        ble.notifying.clear();
        connect();
        // A dropped link also reports state 0, and after it request returns false.
        ble.drop();
        assertEquals(Arrays.asList(ble.gatt, 0), last(calls, "BluetoothConnectStateChange"));
        assertFalse(help.request(new RequestData((byte) 11)));
    }

    @Test
    public void requestsWriteTheirFramesAndRepliesReachTheListener() {
        connect();
        request(new RequestData((byte) 11), "a0 02 00 5d b0");
        ble.reply(FFF1, hex("a1 02 03 32 05 07 b0"));
        // This reply yields chip id 3 and software 7 in the DeviceInfo callback.
        DeviceInfoData info = (DeviceInfoData) last(calls, "DeviceInfo").get(0);
        assertEquals(3, info.getWifi_chip_id());
        assertEquals(7, info.getWifi_software());

        RequestServerData server = new RequestServerData((byte) 19);
        server.setMqttServer("srv");
        request(server, "a0 0e 04 01 73 72 76 f1 b0");
        request(new RequestData((byte) 14), "a0 04 01 00 5a b0");
        request(new RequestModuleConfigData(0, 30f, 2, 2, Arrays.asList(1, 2)), "a0 04 07 01 2c 01 02 02 01 02 1f b0");

        // Without serial numbers, command 32 writes a short frame. After setSns, the same command
        // writes both strings, and the echoed reply is parsed back to the array {AB, C}.
        request(new RequestRWWingmanData((byte) 32), "a0 21 01 00 3d b0");
        RequestRWWingmanData write = new RequestRWWingmanData((byte) 32);
        write.setSns("AB", "C");
        request(write, "a0 21 07 01 02 02 41 42 01 43 6b b0");
        ble.reply(FFF1, hex("a1 21 07 00 02 02 41 42 01 43 b0"));
        assertArrayEquals(new String[]{"AB", "C"}, (String[]) last(calls, "rwWingmanSN").get(0));
    }

    @Test
    public void wifiProvisioningAndReadingTheSsidBack() {
        connect();
        RequestWifiData wifi = new RequestWifiData((byte) 1);
        wifi.setSsid("home");
        wifi.setPassword("secret");
        // Only the SSID goes out first. The password and connect frames follow only as replies
        // arrive.
        request(wifi, "a0 08 05 01 68 6f 6d 65 a8 b0");
        // The first reply triggers the frame from getWriteWifiPswBytes, and the second triggers
        // the frame from getConnectWifiBytes(1).
        replyAndWaitForWrites(1, hex("a1 08 01 01 b0"));
        assertArrayEquals(com.privedex.ct.constant.Command.getWriteWifiPswBytes("secret"), ble.writes.get(1));
        replyAndWaitForWrites(1, hex("a1 08 01 02 b0"));
        assertArrayEquals(com.privedex.ct.constant.Command.getConnectWifiBytes(1), ble.writes.get(2));
        ble.reply(FFF1, hex("a1 08 02 03 02 b0"));
        assertEquals(Arrays.asList(2), last(calls, "WiFiConnectState"));

        // Command 4 reads the SSID back, and the reply is reported as the string home.
        request(new RequestData((byte) 4), "a0 08 01 04 52 b0");
        ble.reply(FFF1, hex("a1 08 05 04 68 6f 6d 65 b0"));
        assertEquals(Arrays.asList("home"), last(calls, "WiFiSsid"));
    }

    @Test
    public void stateIsPolledUntilTheListenerStops() throws Exception {
        connect();
        help.startDeviceListener();
        assertTrue(await(() -> ble.writes.size() == 1));
        assertArrayEquals(hex("a0 06 00 59 b0"), ble.writes.get(0));
        // This reply gives voltage 230.5, current 1.25 and power 288.125. In this example, power
        // is exactly 230.5 times 1.25.
        ble.reply(FFF1, hex("a1 06 0d 00 80 66 43 00 00 a0 3f 00 10 90 43 00 b0"));
        DeviceCTData state = (DeviceCTData) last(calls, "RunningStatus").get(0);
        assertEquals(230.5f, state.getVoltage(), 0.001f);
        assertEquals(1.25f, state.getCurrent(), 0.001f);
        assertEquals(288.125f, state.getPower(), 0.001f);

        help.stopDeviceListener();
        int written = ble.writes.size();
        // A 2.6 s real-time wait with no new write shows that polling has stopped.
        Thread.sleep(2600);
        assertEquals(written, ble.writes.size());
    }

    @Test
    public void firmwareUpgradeRunsThroughYModem() throws Exception {
        connect();
        File firmware = folder.newFile("fw.bin");
        Files.write(firmware.toPath(), new byte[1500]);

        help.upgradeStart(firmware.getPath(), "fw.bin");
        assertTrue(await(() -> ble.writes.size() == 1));
        assertArrayEquals(McuOtaCommand.otaControlCommand(), ble.writes.get(0));
        // The chain runs as control command, 0x78 reply, intoBootMode, 0x43 reply, then the header
        // frame, which is compared by its first 15 bytes.
        replyAndWaitForWrites(1, (byte) 0x78);
        assertArrayEquals(McuOtaCommand.intoBootMode(), ble.writes.get(1));
        replyAndWaitForWrites(1, (byte) 0x43);
        assertArrayEquals(hex("01 00 ff 66 77 2e 62 69 6e 00 31 35 30 30 00"), Arrays.copyOf(ble.writes.get(2), 15));

        // The header ACK sends the first block at once as writes 3 to 11. The test fixes the first
        // of them at 128 bytes and the last at 5.
        replyAndWaitForWrites(9, (byte) 0x06);
        assertEquals(128, ble.writes.get(3).length);
        assertEquals(5, ble.writes.get(11).length);
        // The next ACK sends the second block as writes 12 to 20 and reports progress 50, since
        // this 1500-byte image takes two blocks.
        replyAndWaitForWrites(9, (byte) 0x06);
        assertEquals(Arrays.asList(50), last(calls, "otaProgress"));
        // The ACK of the last block writes the single byte 0x04, and the ACK of that brings
        // sendNull as write 22.
        replyAndWaitForWrites(1, (byte) 0x06);
        assertArrayEquals(new byte[]{0x04}, ble.writes.get(21));
        replyAndWaitForWrites(1, (byte) 0x06);
        assertArrayEquals(McuOtaCommand.sendNull(), ble.writes.get(22));

        // Success is not reported on the final ACK but 5000 ms later on the main looper: there is
        // nothing at 4900 ms and the callback at 5000.
        ble.reply(FFF1, (byte) 0x06);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(last(calls, "otaSuccess"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList(), last(calls, "otaSuccess"));

        help.upgradeStart(firmware.getPath(), "fw.bin");
        // A 0x18 reply during a new upgrade ends it with otaFail ERR:UNKNOW.
        ble.reply(FFF1, (byte) 0x18);
        assertEquals(Arrays.asList("ERR:UNKNOW"), last(calls, "otaFail"));
    }

    @Test
    public void upgradeFramesAreNeitherLostNorMixedWithPolling() throws Exception {
        connect();
        File firmware = folder.newFile("fw.bin");
        Files.write(firmware.toPath(), new byte[1500]);
        // Polling is started first, yet the final count of 11 leaves room for no poll frame beside
        // the control command, the header and one block.
        help.startDeviceListener();
        help.upgradeStart(firmware.getPath(), "fw.bin");
        assertTrue(await(() -> ble.writes.size() == 1));
        replyAndWaitForWrites(1, (byte) 0x43);

        // The failing write hits the first data frame. Once writes succeed, the next ACK sends the
        // full nine-write block starting with the first block's bytes, so that frame was neither
        // skipped nor replaced.
        shadowOf(ble.gatt).setWriteCharacteristicResult(1);
        ble.reply(FFF1, (byte) 0x06);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ble.gatt).setWriteCharacteristicResult(0);
        replyAndWaitForWrites(9, (byte) 0x06);
        assertArrayEquals(hex("02 01 fe"), Arrays.copyOf(ble.writes.get(2), 3));

        // 2.6 s with polling still on adds no write: the 11 writes are the control command, the
        // header and nine block frames.
        Thread.sleep(2600);
        help.stopDeviceListener();
        assertEquals(11, ble.writes.size());
    }
}
