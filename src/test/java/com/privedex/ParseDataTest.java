/*
 * Drives the three protocol parsers directly, with no Bluetooth link: request entities are encoded
 * with requestData and compared byte for byte, and hand-built reply frames go through parseData
 * into recorder listeners. Each recorded call lands in calls as the method name followed by its
 * arguments, and last fetches the newest matching one, so each assertion reads what the parser
 * reported most recently. The VN and CT frames here share one shape: head byte a0 for requests or
 * a1 for replies, a command byte, a payload length, the payload, then for requests a checksum, and
 * a closing b0.
 */
package com.privedex;

import static com.privedex.FakeBle.hex;
import static com.privedex.FakeBle.last;
import static com.privedex.FakeBle.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privedex.bluetoothb2500lib.B2500Listener;
import com.privedex.bluetoothb2500lib.ParseB2500Data;
import com.privedex.bluetoothb2500lib.entity.BleDeviceBean;
import com.privedex.bluetoothvnlib.ParseVNData;
import com.privedex.bluetoothvnlib.entity.RequestWifiData;
import com.privedex.bluetoothvnlib.listener.VNListener;
import com.privedex.bluetoothvnlib.ota.VNUtil;
import com.privedex.ct.ParseCTData;
import com.privedex.ct.entity.DeviceCTData;
import com.privedex.ct.entity.RequestAccountInfoData;
import com.privedex.ct.entity.RequestModuleConfigData;
import com.privedex.ct.entity.RequestProductNumData;
import com.privedex.ct.entity.RequestUserIDData;
import com.privedex.ct.listener.CTListener;
import com.privedex.ct.ota.CTUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The request frames and replies of the three protocols, through their parsers. */
@RunWith(RobolectricTestRunner.class)
public class ParseDataTest {
    /**
     * Recorded listener calls; a plain list suffices because each parse here reports before
     * parseData returns.
     */
    private final List<List<Object>> calls = new ArrayList<>();

    @Test
    public void vnAccountIsWrittenAndReadBack() {
        // The VN account entity is spelled out in full because the CT class of the same simple
        // name is imported above.
        com.privedex.bluetoothvnlib.entity.RequestAccountInfoData write =
                new com.privedex.bluetoothvnlib.entity.RequestAccountInfoData((byte) 15);
        write.setAccount("ab");
        write.setPsw("xyz");
        // Payload 01 02 61 62 03 78 79 7a is eight bytes, hence length 08: a 01 write flag, then
        // each string prefixed by its length. Checksum 1e is the complement of e1, the low byte of
        // the sum of all preceding bytes (0x2e1).
        assertArrayEquals(hex("a0 05 08 01 02 61 62 03 78 79 7a 1e b0"), ParseVNData.requestData(write));

        VNListener listener = recorder(VNListener.class, calls);
        // The reply mirrors the request with head a1, flag 00 and no checksum byte, and the entity
        // read back carries request code 14 rather than 15.
        ParseVNData.parseData(RuntimeEnvironment.getApplication(), hex("a1 05 08 00 02 61 62 03 78 79 7a b0"), listener);
        com.privedex.bluetoothvnlib.entity.RequestAccountInfoData read =
                (com.privedex.bluetoothvnlib.entity.RequestAccountInfoData) last(calls, "AccountInfo").get(0);
        assertEquals(14, read.getRequestCode());
        assertEquals("ab", read.getAccount());
        assertEquals("xyz", read.getPsw());

        // Length 09 announces nine payload bytes but only two follow, so the parser reports a
        // command failure with code 0 instead of an account.
        ParseVNData.parseData(RuntimeEnvironment.getApplication(), hex("a1 05 09 00 02 b0"), listener);
        assertEquals(Arrays.asList(0), last(calls, "CommandFail"));
    }

    @Test
    public void vnEmptyWifiReplyAndLongFrameChecksum() {
        // Seeds the shared RequestWifiData instance with a password before a zero-length WiFi
        // reply, whose empty payload must still cause no callback at all.
        RequestWifiData.getInstance().setPassword("secret");
        ParseVNData.parseData(RuntimeEnvironment.getApplication(), hex("a1 03 00 b0"), recorder(VNListener.class, calls));
        assertEquals(Arrays.asList(), calls);

        // A 131-byte frame whose length byte 0x80 is negative as a Java byte: 0xa0 + 0x05 + 0x80 +
        // 128 ones sums to 0x1a5, and the complement of a5 is the expected 0x5a.
        byte[] frame = new byte[131];
        Arrays.fill(frame, (byte) 1);
        frame[0] = (byte) 0xa0;
        frame[1] = 0x05;
        frame[2] = (byte) 0x80;
        assertEquals((byte) 0x5a, VNUtil.checkOutSum(frame));
    }

    @Test
    public void ctRequestsOfTheNewTypesBecomeFrames() {
        RequestUserIDData user = new RequestUserIDData((byte) 13);
        user.setUserId("00112233445566778899");
        // The 20 hex digits of the user ID are packed into ten raw bytes (length 0a) with no write
        // flag; checksum 4c is the complement of b3, the low byte of the byte sum 0x3b3.
        assertArrayEquals(hex("a0 0c 0a 00 11 22 33 44 55 66 77 88 99 4c b0"), ParseCTData.requestData(user));

        RequestProductNumData product = new RequestProductNumData((byte) 22);
        product.setProductId("P1");
        product.setDeviceNum("D22");
        // The constructor code 22 does not appear in the frame, which uses command 0d; the payload
        // keeps the flag and length-prefixed string layout of the account write.
        assertArrayEquals(hex("a0 0d 08 01 02 50 31 03 44 32 32 1b b0"), ParseCTData.requestData(product));

        RequestAccountInfoData account = new RequestAccountInfoData((byte) 24);
        account.setAccount("a");
        account.setPsw("bc");
        account.setSecret("d");
        // Flag 01 and three length-prefixed strings make eight payload bytes; the byte sum 0x24c
        // gives checksum b3.
        assertArrayEquals(hex("a0 15 08 01 01 61 02 62 63 01 64 b3 b0"), ParseCTData.requestData(account));
    }

    @Test
    public void ctModuleConfigReadBackIsTheWriteRequest() {
        CTListener listener = recorder(CTListener.class, calls);
        // The reply payload starts with flag 00; its little-endian 2c 01 is 300, which comes back
        // as a current of 30.0.
        ParseCTData.parseData(RuntimeEnvironment.getApplication(), hex("a1 04 07 00 2c 01 02 02 01 02 b0"), listener);
        RequestModuleConfigData config = (RequestModuleConfigData) last(calls, "ModuleConfig").get(0);
        assertEquals(30.0f, config.getCurrent(), 0.001f);
        assertEquals(Arrays.asList(1, 2), config.getAdd());
        // Encoding the parsed entity again gives the same payload with head a0, flag 01 and
        // checksum 1f, the complement of the byte sum e0, so read and write share one layout.
        assertArrayEquals(hex("a0 04 07 01 2c 01 02 02 01 02 1f b0"), ParseCTData.requestData(config));
    }

    @Test
    public void ctRunningStateAndAccountReplies() {
        CTListener listener = recorder(CTListener.class, calls);
        // Thirteen payload bytes: three little-endian IEEE floats (00 80 66 43 is 0x43668000,
        // 230.5; 00 00 a0 3f is 1.25; 00 10 90 43 is 288.125) followed by the error byte 07.
        ParseCTData.parseData(RuntimeEnvironment.getApplication(),
                hex("a1 06 0d 00 80 66 43 00 00 a0 3f 00 10 90 43 07 b0"), listener);
        DeviceCTData state = (DeviceCTData) last(calls, "RunningStatus").get(0);
        assertEquals(230.5f, state.getVoltage(), 0.001f);
        assertEquals(1.25f, state.getCurrent(), 0.001f);
        assertEquals(288.125f, state.getPower(), 0.001f);
        assertEquals(7, state.getError());

        ParseCTData.parseData(RuntimeEnvironment.getApplication(), hex("a1 15 08 00 01 61 02 62 63 01 64 b0"), listener);
        RequestAccountInfoData account = (RequestAccountInfoData) last(calls, "accountInfo").get(0);
        assertEquals("a", account.getAccount());
        assertEquals("bc", account.getPsw());
        assertEquals("d", account.getSecret());

        // Length 0d with only one byte present is reported as a command failure, code 0.
        ParseCTData.parseData(RuntimeEnvironment.getApplication(), hex("a1 06 0d 00 b0"), listener);
        assertEquals(Arrays.asList(0), last(calls, "CommandFail"));

        // The bytes are taken most significant first, and the zero tolerance demands an exact
        // match down to the lowest mantissa bit.
        assertEquals(Float.intBitsToFloat(0xc0400001), CTUtil.hex2FloatIeee(hex("c0 40 00 01")), 0f);
    }

    @Test
    public void b2500DeviceInfoAndDischargeStatus() throws Exception {
        B2500Listener listener = recorder(B2500Listener.class, calls);
        byte[] text = "type=HMA-1,id=0123,mac=aabbcc,version=110".getBytes();
        // Header 73, total length 2e (46 = 41 text bytes + 5), 23 and command 04; the last of the
        // five extra bytes stays zero.
        byte[] info = new byte[text.length + 5];
        System.arraycopy(hex("73 2e 23 04"), 0, info, 0, 4);
        System.arraycopy(text, 0, info, 4, text.length);
        ParseB2500Data.parseData(RuntimeEnvironment.getApplication(), info, listener);
        BleDeviceBean bean = (BleDeviceBean) last(calls, "BleDeviceInfo").get(0);
        assertEquals("HMA-1", bean.getTypeId());
        assertEquals("0123", bean.getDeviceId());
        assertEquals("aabbcc", bean.getMacAddress());
        assertEquals("110", bean.getVersion());

        byte[] discharge = new byte[58];
        // A 58-byte (3a) frame with command 13: mode 01, then one 7-byte period of enable 01,
        // start 08 1e (8:30), end 11 00 (17:00) and power 2c 01 (300 little-endian).
        System.arraycopy(hex("73 3a 23 13 01 01 08 1e 11 00 2c 01"), 0, discharge, 0, 12);
        // Bytes 27 and 35 hold the auto-mode limit and the real-time output power; all other bytes
        // stay zero.
        discharge[27] = (byte) 200;
        discharge[35] = 50;
        ParseB2500Data.parseData(RuntimeEnvironment.getApplication(), discharge, listener);
        JSONObject status = new JSONObject((String) last(calls, "DischargeStatus").get(0));
        assertEquals(1, status.getInt("dischargeMode"));
        assertEquals(200, status.getInt("autoModePowerLimit"));
        assertEquals(50, status.getInt("miRealTimeOutputPower"));
        JSONObject period = status.getJSONArray("periodArray").getJSONObject(0);
        assertTrue(period.getBoolean("isPeriodEnable"));
        assertEquals(8, period.getJSONObject("startTime").getInt("hour"));
        assertEquals(30, period.getJSONObject("startTime").getInt("min"));
        assertEquals(17, period.getJSONObject("endTime").getInt("hour"));
        assertEquals(300, period.getInt("outputPower"));

        int before = calls.size();
        // Cut to 56 bytes, the same frame yields no callback, so a short discharge frame is
        // dropped silently.
        ParseB2500Data.parseData(RuntimeEnvironment.getApplication(), Arrays.copyOf(discharge, 56), listener);
        assertEquals(before, calls.size());
    }
}
