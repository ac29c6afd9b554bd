/*
 * Runs VNBluetoothHelp over FakeBle with service FFF0, where FFF1 carries the device's replies,
 * and checks scanning, connecting, the request queue and the firmware upgrade. Requests leave one
 * at a time: a reply parsed from FFF1 reaches VNListener and releases the next queued write. WiFi
 * provisioning and the upgrade are step sequences in which device replies trigger the following
 * writes, so tests feed a reply and await the write it causes. The upgrade follows the YMODEM
 * pattern of 0x43 requests, 0x06 acknowledgements, a 133-byte header block, 1024-byte data blocks,
 * EOT and a closing empty block.
 */
package com.privedex.bluetoothvnlib;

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

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.privedex.FakeBle;
import com.privedex.bluetoothprimitivelib.BluetoothScanListener;
import com.privedex.bluetoothprimitivelib.BluetoothStateListener;
import com.privedex.bluetoothvnlib.constant.Command;
import com.privedex.bluetoothvnlib.entity.DeviceInfoData;
import com.privedex.bluetoothvnlib.entity.RequestWifiData;
import com.privedex.bluetoothvnlib.entity.base.RequestData;
import com.privedex.bluetoothvnlib.listener.VNListener;
import com.privedex.bluetoothvnlib.listener.VNOtaListener;
import com.privedex.bluetoothvnlib.ota.McuOtaCommand;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VNBluetoothHelpTest {
    private static final UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID FFF2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<List<Object>> calls = new CopyOnWriteArrayList<>();
    private FakeBle ble;
    private VNBluetoothHelp help;

    @Before
    public void setUp() throws Exception {
        FakeBle.reset(VNBluetoothHelp.class);
        ble = new FakeBle();
        help = VNBluetoothHelp.getInstance(ble.context);
        help.setBluetoothStateListener(recorder(BluetoothStateListener.class, calls));
        help.setVNChangeListener(recorder(VNListener.class, calls));
        help.setVNOtaListener(recorder(VNOtaListener.class, calls));
    }

    private void connect() {
        ble.connect(help, "VN0001", FFF0, FFF1, FFF2);
        // Connected once the help reports that the service was found, not merely that the link is
        // up.
        assertTrue(await(() -> last(calls, "DeviceServiceSuccess") != null));
    }

    /**
     * Feeds a reply on FFF1 and waits for the write it should cause, as that write may come from
     * another thread.
     */
    private void replyAndWaitForWrite(byte... reply) {
        int before = ble.writes.size();
        ble.reply(FFF1, reply);
        assertTrue(await(() -> ble.writes.size() > before));
    }

    @Test
    public void scanReportsNamedVnDevicesWithTheService() {
        help.setBluetoothScanListener(recorder(BluetoothScanListener.class, calls));
        help.startScan();
        BluetoothDevice vn = ble.device("VN0001", "00:11:22:33:44:01");
        ble.scan(advert(vn, 0xfff0));
        ble.scan(advert(ble.device("VN0002", "00:11:22:33:44:02")));
        ble.scan(advert(ble.device("CT0003", "00:11:22:33:44:03"), 0xfff0));
        ble.scan(new ScanResult(vn, null, -50, 0));
        // Only VN0001 with the FFF0 service is reported: VN0002 lacks the service, CT0003 has the
        // wrong name, and a result without a scan record is dropped.
        assertEquals(Arrays.asList(Arrays.asList("onScanDevice", vn)), calls);

        calls.clear();
        help.startScanByName("VN0004");
        // With a name filter, VN0001 is ignored despite carrying the service.
        ble.scan(advert(vn, 0xfff0));
        BluetoothDevice named = ble.device("VN0004", "00:11:22:33:44:04");
        ble.scan(advert(named, 0xfff0));
        assertEquals(Arrays.asList(Arrays.asList("onScanDevice", named)), calls);
    }

    @Test
    public void connectEnablesNotificationsAndUnpairDisconnects() {
        connect();
        assertEquals(Arrays.asList(ble.gatt, 2), last(calls, "BluetoothConnectStateChange"));
        // Only FFF1 notifies; FFF2 is not subscribed.
        assertEquals(Arrays.asList(FFF1), ble.notifying);

        help.unpair();
        assertEquals(Arrays.asList(ble.gatt, 0), last(calls, "BluetoothConnectStateChange"));

        calls.clear();
        ble.notifying.clear();
        connect();
        ble.drop();
        assertEquals(Arrays.asList(ble.gatt, 0), last(calls, "BluetoothConnectStateChange"));
        // After the link drops, requests are refused.
        assertFalse(help.request(new RequestData((byte) 11)));
    }

    @Test
    public void requestsBeforeTheServiceIsFoundAreNotSent() {
        BluetoothDevice device = ble.device("VN0001", "00:11:22:33:44:55");
        help.connect(device);
        ble.accept(device);
        // The link is up but services are not discovered, so the request is refused and nothing is
        // written.
        assertFalse(help.request(new RequestData((byte) 11)));
        assertEquals(Arrays.asList(), ble.writes);
    }

    @Test
    public void commandsGoOutOneAtATime() {
        connect();
        help.request(new RequestData((byte) 11));
        help.request(new RequestData((byte) 18));
        // The second request waits in the queue until the first is answered.
        assertEquals(1, ble.writes.size());
        // Request code 11 becomes command 02 with an empty payload; checksum 5d is the complement
        // of a0 + 02 = a2.
        assertArrayEquals(hex("a0 02 00 5d b0"), ble.writes.get(0));

        // Device info reply: 0c gives the control hardware value 12, and 58 02 is 600
        // little-endian, the maximum power.
        replyAndWaitForWrite(hex("a1 02 08 12 0c 0f 34 0b 15 58 02 b0"));
        DeviceInfoData info = (DeviceInfoData) last(calls, "DeviceInfo").get(0);
        assertEquals(12, info.getMain_control_hardware());
        assertEquals(600, info.getMax_power());
        // The reply released the queued request 18, written as the read-device-state command.
        assertArrayEquals(Command.getReadDeviceStateBytes(), ble.writes.get(1));
    }

    @Test
    public void wifiProvisioningFollowsTheDeviceAcks() {
        connect();
        RequestWifiData wifi = new RequestWifiData((byte) 1);
        wifi.setSsid("home");
        wifi.setPassword("secret");
        help.request(wifi);
        // Only the SSID goes first: flag 01 plus four SSID bytes make length 05, with checksum ad.
        assertArrayEquals(hex("a0 03 05 01 68 6f 6d 65 ad b0"), ble.writes.get(0));

        // Ack 01 triggers the password write, and ack 02 then triggers the connect command.
        replyAndWaitForWrite(hex("a1 03 01 01 b0"));
        assertArrayEquals(Command.getWriteWifiPswBytes("secret"), ble.writes.get(1));
        replyAndWaitForWrite(hex("a1 03 01 02 b0"));
        assertArrayEquals(Command.getConnectWifiBytes(1), ble.writes.get(2));
        // Reply payload 03 02 is reported as WiFi connect state 2.
        ble.reply(FFF1, hex("a1 03 02 03 02 b0"));
        assertEquals(Arrays.asList(2), last(calls, "WiFiConnectState"));
    }

    @Test
    public void firmwareUpgradeRunsToBootOk() throws Exception {
        connect();
        File firmware = folder.newFile("fw.bin");
        // 1500 bytes fill one 1024-byte block and part of a second.
        byte[] content = new byte[1500];
        Arrays.fill(content, (byte) 0x5a);
        Files.write(firmware.toPath(), content);

        help.upgradeStart(firmware.getPath(), "v2");
        assertTrue(await(() -> ble.writes.size() == 1));
        // The upgrade opens with the OTA control command and then waits for the device's 0x43.
        assertArrayEquals(McuOtaCommand.otaControlCommand(), ble.writes.get(0));
        replyAndWaitForWrite((byte) 0x43);
        byte[] first = ble.writes.get(1);
        assertEquals(133, first.length);
        // Block 0 is 133 bytes (3 header, 128 data, 2 trailing): 01 00 ff, then the name v2 and
        // the size 1500 as text, each ended by a zero byte.
        assertArrayEquals(hex("01 00 ff 76 32 00 31 35 30 30 00"), Arrays.copyOf(first, 11));

        // The acknowledgement of block 0 alone sends nothing; data waits for the next 0x43.
        ble.reply(FFF1, (byte) 0x06);
        assertEquals(2, ble.writes.size());
        ble.reply(FFF1, (byte) 0x43);
        ble.reply(FFF1, (byte) 0x06);
        // 0x43 and 0x06 release the two data blocks, each 1029 bytes starting with 02 and sent as
        // five writes of 240, 240, 240, 240 and 69, ten writes in all.
        assertEquals(12, ble.writes.size());
        assertEquals(240, ble.writes.get(2).length);
        assertEquals(2, ble.writes.get(2)[0]);
        assertEquals(69, ble.writes.get(6).length);
        // 50 matches one of the two data blocks acknowledged.
        assertEquals(Arrays.asList(50), last(calls, "otaProgress"));

        // The acknowledgement of the last data block sends EOT.
        ble.reply(FFF1, (byte) 0x06);
        assertArrayEquals(McuOtaCommand.sendEOT(), ble.writes.get(12));
        ble.reply(FFF1, (byte) 0x06);
        // After EOT is acknowledged, the next 0x43 gets the empty closing block; success still
        // waits for the device's [BOOT:OK] text.
        ble.reply(FFF1, (byte) 0x43);
        assertArrayEquals(McuOtaCommand.sendNull(), ble.writes.get(13));
        assertNull(last(calls, "otaSuccess"));
        ble.reply(FFF1, "[BOOT:OK]".getBytes());
        assertEquals(Arrays.asList(), last(calls, "otaSuccess"));
    }

    @Test
    public void firmwareUpgradeErrors() throws Exception {
        // Without a connection the upgrade fails at once with DISCONNECTED.
        help.upgradeStart("fw.bin", "v2");
        assertEquals(Arrays.asList("DISCONNECTED"), last(calls, "otaFail"));

        connect();
        // An empty path is a file error, reported through otaError rather than otaFail.
        help.upgradeStart("", "v2");
        assertEquals(Arrays.asList("FILE_ERROR"), last(calls, "otaError"));

        File firmware = folder.newFile("fw.bin");
        Files.write(firmware.toPath(), new byte[100]);
        help.upgradeStart(firmware.getPath(), "v2");
        assertTrue(await(() -> ble.writes.size() == 1));
        // An ERR: reply during the upgrade fails it and writes the cancel command to the device.
        ble.reply(FFF1, "ERR:0001".getBytes());
        assertEquals(Arrays.asList("ota error"), last(calls, "otaFail"));
        assertArrayEquals(McuOtaCommand.sendCancelUpgrade(), ble.writes.get(1));
    }
}
