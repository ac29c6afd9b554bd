/*
 * Robolectric tests drive the CTBluetoothHelp3 singleton over a FakeBle link and check the frames
 * it writes and the callbacks its recording listeners receive. They cover a queue that holds each
 * command until the previous one is answered, the resending of a failed write, dropping scan
 * results without a record, retry limits counted per upgrade, and an upgrade run to the [BOOT:OK]
 * reply.
 */
package com.privedex.ct;

import static com.privedex.FakeBle.await;
import static com.privedex.FakeBle.hex;
import static com.privedex.FakeBle.last;
import static com.privedex.FakeBle.recorder;
import static com.privedex.ct.CTBluetoothHelpTest.FFF0;
import static com.privedex.ct.CTBluetoothHelpTest.FFF1;
import static com.privedex.ct.CTBluetoothHelpTest.FFF2;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanResult;

import com.privedex.FakeBle;
import com.privedex.bluetoothprimitivelib.BluetoothScanListener;
import com.privedex.bluetoothprimitivelib.BluetoothStateListener;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CTBluetoothHelp3Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<List<Object>> calls = new CopyOnWriteArrayList<>();
    private FakeBle ble;
    private CTBluetoothHelp3 help;

    @Before
    public void setUp() throws Exception {
        // Runs before getInstance so that the singleton left by an earlier test, with its link and
        // its queue, is not reused.
        FakeBle.reset(CTBluetoothHelp3.class);
        ble = new FakeBle();
        help = CTBluetoothHelp3.getInstance(ble.context);
        help.setBluetoothStateListener(recorder(BluetoothStateListener.class, calls));
        help.setCTChangeListener(recorder(CTListener.class, calls));
        help.setCTOtaListener(recorder(CTOtaListener.class, calls));
    }

    /**
     * Readiness here is the DeviceServiceSuccess callback, not the enabled notifications that
     * CTBluetoothHelpTest waits for.
     */
    private void connect() {
        ble.connect(help, "CT0001", FFF0, FFF1, FFF2);
        assertTrue(await(() -> last(calls, "DeviceServiceSuccess") != null));
    }

    @Test
    public void queuedCommandsWaitForTheReplyAndFailedWritesAreResent() {
        connect();
        help.request(new RequestData((byte) 11));
        // This request waits behind 11. Only one frame is written until 11 gets its reply, and
        // that reply then sends this frame as write 1.
        help.request(new RequestData((byte) 14));
        assertEquals(1, ble.writes.size());
        ble.reply(FFF1, hex("a1 02 03 32 05 07 b0"));
        assertEquals(2, ble.writes.size());
        assertArrayEquals(hex("a0 04 01 00 5a b0"), ble.writes.get(1));
        ble.reply(FFF1, hex("a1 04 02 00 00 b0"));

        // A nonzero shadow write result makes the write of request 21 fail, and the count stays at
        // 2.
        shadowOf(ble.gatt).setWriteCharacteristicResult(1);
        help.request(new RequestData((byte) 21));
        assertEquals(2, ble.writes.size());
        shadowOf(ble.gatt).setWriteCharacteristicResult(0);
        // Once writes succeed again, the third write after the listener starts is the frame of
        // request 21, not a poll frame. So the failed write was kept and resent.
        help.startDeviceListener();
        assertTrue(await(() -> ble.writes.size() == 3));
        assertArrayEquals(hex("a0 0d 01 00 51 b0"), ble.writes.get(2));
        help.stopDeviceListener();

        ble.drop();
        assertEquals(Arrays.asList(ble.gatt, 0), last(calls, "BluetoothConnectStateChange"));
        // After the drop, request refuses new commands and returns false.
        assertFalse(help.request(new RequestData((byte) 11)));
    }

    @Test
    public void scanSkipsResultsWithoutARecord() {
        help.setBluetoothScanListener(recorder(BluetoothScanListener.class, calls));
        help.startScan();
        // A result with a null scan record reaches no listener, so calls stays empty.
        ble.scan(new ScanResult(ble.device("CT0001", "00:11:22:33:44:01"), null, -50, 0));
        assertEquals(Arrays.asList(), calls);
    }

    @Test
    public void naksAndResendsAreCountedPerUpgrade() throws Exception {
        connect();
        File firmware = folder.newFile("fw.bin");
        Files.write(firmware.toPath(), new byte[100]);
        help.upgradeStart(firmware.getPath(), "v2");
        assertTrue(await(() -> ble.writes.size() == 1));
        // The first run gets five 0x15 replies, the NAKs of the test name.
        for (int i = 0; i < 5; i++) {
            ble.reply(FFF1, (byte) 0x15);
        }
        // Restarting resets the counts. Seven writes are made in all, and one more NAK brings
        // sendEOT as write 7 rather than otaFail.
        help.upgradeStart(firmware.getPath(), "v2");
        assertTrue(await(() -> ble.writes.size() == 7));
        ble.reply(FFF1, (byte) 0x15);
        assertArrayEquals(McuOtaCommand.sendEOT(), ble.writes.get(7));
        assertNull(last(calls, "otaFail"));

        // Each of ten 0x43 replies still gets a resend. The eleventh passes the limit and fails
        // the upgrade with retry count limit.
        for (int i = 0; i < 10; i++) {
            int before = ble.writes.size();
            ble.reply(FFF1, (byte) 0x43);
            assertTrue(await(() -> ble.writes.size() > before));
        }
        ble.reply(FFF1, (byte) 0x43);
        assertEquals(Arrays.asList("retry count limit"), last(calls, "otaFail"));
    }

    @Test
    public void firmwareUpgradeRunsToBootOk() throws Exception {
        // Without a link, the upgrade fails at once with DISCONNECTED.
        help.upgradeStart("fw.bin", "v2");
        assertEquals(Arrays.asList("DISCONNECTED"), last(calls, "otaFail"));

        connect();
        File firmware = folder.newFile("fw.bin");
        Files.write(firmware.toPath(), new byte[100]);
        help.upgradeStart(firmware.getPath(), "v2");
        assertTrue(await(() -> ble.writes.size() == 1));
        assertArrayEquals(McuOtaCommand.otaControlCommand(), ble.writes.get(0));
        // Unlike CTBluetoothHelp, there is no boot-mode step: a single 0x43 brings the header
        // frame, which is compared by its first 10 bytes.
        ble.reply(FFF1, (byte) 0x43);
        assertTrue(await(() -> ble.writes.size() == 2));
        assertArrayEquals(hex("01 00 ff 76 32 00 31 30 30 00"), Arrays.copyOf(ble.writes.get(1), 10));

        ble.reply(FFF1, (byte) 0x06);
        // The data needs both the header ACK and a second 0x43. The 100-byte image then goes out
        // as writes 2 to 6, asserted without await.
        ble.reply(FFF1, (byte) 0x43);
        assertEquals(7, ble.writes.size());
        assertEquals(2, ble.writes.get(2)[0]);
        // The ACK of the block brings sendEOT. The ACK of the EOT plus another 0x43 bring
        // sendNull.
        ble.reply(FFF1, (byte) 0x06);
        assertArrayEquals(McuOtaCommand.sendEOT(), ble.writes.get(7));
        ble.reply(FFF1, (byte) 0x06);
        ble.reply(FFF1, (byte) 0x43);
        assertArrayEquals(McuOtaCommand.sendNull(), ble.writes.get(8));
        // The [BOOT:OK] text reports otaSuccess at once, with none of the timed wait seen in
        // CTBluetoothHelpTest.
        ble.reply(FFF1, "[BOOT:OK]".getBytes());
        assertEquals(Arrays.asList(), last(calls, "otaSuccess"));
    }
}
