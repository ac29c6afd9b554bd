/*
 * Runs B2500BluetoothHelp against the FakeBle link, which connect sets up with the device name and
 * the UUIDs FF00, FF01 and FF02. Each ew_ command is then checked against the exact frame written:
 * 73, total length, 23, command, payload and a checksum that is the XOR of every preceding byte,
 * as in 73^06^23^04^01 = 53. Notifications fed through FF02 are parsed and reach the recorded
 * B2500Listener.
 */
package com.privedex.bluetoothb2500lib;

import static com.privedex.FakeBle.advert;
import static com.privedex.FakeBle.await;
import static com.privedex.FakeBle.hex;
import static com.privedex.FakeBle.last;
import static com.privedex.FakeBle.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.privedex.FakeBle;
import com.privedex.bluetoothb2500lib.entity.DeviceStatusData;
import com.privedex.bluetoothprimitivelib.BluetoothScanListener;
import com.privedex.bluetoothprimitivelib.BluetoothStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class B2500BluetoothHelpTest {
    private static final UUID FF00 = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    private static final UUID FF01 = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID FF02 = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    /**
     * A concurrent list, since callbacks may arrive while await polls it from the test thread.
     */
    private final List<List<Object>> calls = new CopyOnWriteArrayList<>();
    private FakeBle ble;
    private B2500BluetoothHelp help;

    @Before
    public void setUp() throws Exception {
        FakeBle.reset(B2500BluetoothHelp.class);
        ble = new FakeBle();
        help = B2500BluetoothHelp.getInstance(ble.context);
        help.setBluetoothStateListener(recorder(BluetoothStateListener.class, calls));
        help.setB2500Listener(recorder(B2500Listener.class, calls));
    }

    private void connect() {
        ble.connect(help, "HM_B2500_0001", FF00, FF01, FF02);
        // Ready once notifications are on for both characteristics.
        assertTrue(await(() -> ble.notifying.size() == 2));
    }

    @Test
    public void scanReportsB2500Devices() {
        help.setBluetoothScanListener(recorder(BluetoothScanListener.class, calls));
        help.startScan();
        ScanResult b2500 = advert(ble.device("HM_B2500_0001", "00:11:22:33:44:01"));
        ble.scan(b2500);
        ble.scan(advert(ble.device("HM_A1", "00:11:22:33:44:02")));
        // Only HM_B2500_0001 is reported; the HM_A1 advertisement produces no call.
        assertEquals(Arrays.asList(Arrays.asList("onScanDevice", b2500)), calls);
    }

    @Test
    public void connectSetsTheMtuBeforeDiscoveryAndUnpairDisconnects() {
        connect();
        assertEquals(Arrays.asList(ble.gatt, 2), last(calls, "BluetoothConnectStateChange"));
        // The 2 and 0 in the state calls are BluetoothProfile.STATE_CONNECTED and
        // STATE_DISCONNECTED; the MTU of 247 is already in place once setup is done.
        assertEquals(247, ble.mtu);
        // Notifications are enabled on FF02 first, then on FF01.
        assertEquals(Arrays.asList(FF02, FF01), ble.notifying);

        help.unpair();
        assertEquals(Arrays.asList(ble.gatt, 0), last(calls, "BluetoothConnectStateChange"));

        calls.clear();
        ble.notifying.clear();
        connect();
        // A link lost without unpair is also reported as disconnected, and commands are refused
        // afterwards.
        ble.drop();
        assertEquals(Arrays.asList(ble.gatt, 0), last(calls, "BluetoothConnectStateChange"));
        assertFalse(help.ew_getB2500Info());
    }

    @Test
    public void commandsBeforeTheServiceIsFoundAreNotSent() {
        BluetoothDevice device = ble.device("HM_B2500_0001", "00:11:22:33:44:55");
        help.connect(device);
        // The link is accepted but services are never discovered, so commands return false and
        // nothing is written.
        ble.accept(device);
        assertFalse(help.ew_getB2500Info());
        assertFalse(help.ew_configureThresholdWithB2500(300));
        assertEquals(Arrays.asList(), ble.writes);
    }

    @Test
    public void commandsWithoutParametersOrWithOneByte() {
        connect();
        assertTrue(help.ew_getB2500Info());
        // Commands without parameters still carry one fixed payload byte: 01 for the info request,
        // 00 for the other two.
        ble.assertWritten("73 06 23 04 01 53");
        help.ew_autoDisChargingWithB2500();
        ble.assertWritten("73 06 23 11 00 47");
        help.ew_getDisChargingWithB2500();
        ble.assertWritten("73 06 23 13 00 45");

        assertTrue(help.ew_configureDodWithB2500(50));
        // The depth of discharge travels as one byte, 50 = 0x32, and the XOR comes to 6f.
        ble.assertWritten("73 06 23 0b 32 6f");
        int written = ble.writes.size();
        // 0 and 101 are rejected, so both calls return false and the write count stays the same.
        assertFalse(help.ew_configureDodWithB2500(0));
        assertFalse(help.ew_configureDodWithB2500(101));
        assertEquals(written, ble.writes.size());
    }

    @Test
    public void commandsWithAPayload() {
        connect();
        help.ew_configWifiWithB2500("home", "secret");
        // SSID and password are joined by a fixed five-byte separator: 0x14 = 20 bytes = 4 header
        // + 4 + 5 + 6 + 1 checksum.
        ble.assertWritten("73 14 23 05 68 6f 6d 65 3c 2e 2c 2e 3e 73 65 63 72 65 74 76");
        help.ew_configMQTTWithB2500("u", "p", "h", "1883", "mqtt");
        // The five MQTT fields are joined by the same separator, giving 0x24 = 36 bytes.
        ble.assertWritten("73 24 23 20 75 3c 2e 2c 2e 3e 70 3c 2e 2c 2e 3e 68 3c 2e 2c 2e 3e 31 38 38 33 3c 2e 2c 2e 3e 6d 71 74 74 27");

        help.ew_setDisChargingWithB2500("[{\"isPeriodEnable\":true,\"startTime\":{\"hour\":8,\"min\":30},"
                + "\"endTime\":{\"hour\":17,\"min\":0},\"outputPower\":300}]");
        // The JSON period becomes 01 08 1e 11 00 2c 01, and 28 zero bytes (four times that 7-byte
        // size) bring the frame to 0x28 = 40; the zeros leave the XOR at 41.
        ble.assertWritten("73 28 23 12 01 08 1e 11 00 2c 01" + " 00".repeat(28) + " 41");

        help.ew_syncTimeWithB2500(ZonedDateTime.of(2024, 3, 5, 14, 30, 15, 0, ZoneOffset.ofHours(8)));
        // 7c is 124 (2024 − 1900), 02 is March counted from zero, then 5, 14, 30 and 15, and e0 01
        // is 480 little-endian, the +8 h offset in minutes.
        ble.assertWritten("73 0d 23 14 7c 02 05 0e 1e 0f e0 01 cc");
    }

    @Test
    public void notificationsReachTheListener() {
        connect();
        byte[] status = new byte[56];
        // A 56-byte status notification (length 0x38, command 03) with only a few fields set; 2c
        // 01 is 300.
        System.arraycopy(hex("73 38 23 03 01 00 2c 01 00 00 e8 03 00 02"), 0, status, 0, 14);
        status[16] = 1;
        status[24] = 100;
        // f6 ff is -10 as a signed little-endian value, the minimum cell temperature.
        status[33] = (byte) 0xf6;
        status[34] = (byte) 0xff;
        ble.reply(FF02, status);
        DeviceStatusData data = (DeviceStatusData) last(calls, "DeviceStatusData").get(0);
        assertEquals(1, data.getPvInput1Status());
        assertEquals(300, data.getPvInput1Power());
        assertEquals(100.0f, data.getBatteryRemaining(), 0.001f);
        assertEquals(2, data.getChargingMode());
        assertTrue(data.isOutput1Status());
        assertEquals(100, data.getOutput1Power());
        assertEquals(-10, data.getCellMinTemp());

        // The SSID text after the header is reported as a string.
        ble.reply(FF02, hex("73 0c 23 08 68 6f 6d 65 2d 35 47 2b"));
        assertEquals(Arrays.asList("home-5G"), last(calls, "WiFiSsid"));

        int before = calls.size();
        // One byte short of 56, the status frame yields no callback.
        ble.reply(FF02, Arrays.copyOf(status, 55));
        assertEquals(before, calls.size());
    }
}
