/*
 * Walks through one VN session with printed output: attach, listen on both streams, scan, connect,
 * read the module, then stop scanning. Nothing is asserted, so the run only shows what goes in and
 * what comes out.
 */
package com.example.ew_mi_bluetooth;

import static com.privedex.FakeBle.advert;
import static com.privedex.FakeBle.await;
import static com.privedex.FakeBle.hex;

import android.bluetooth.BluetoothDevice;

import com.privedex.FakeBle;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example: it does the Flutter engine's part on Robolectric, whose shadows are the phone's
 * Bluetooth. It attaches the plug-in, prints every JSON event of both event channels, and finds,
 * connects and reads a VN micro-inverter that FakeBle plays. Run: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    private static final UUID FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final BinaryMessenger messenger = new BinaryMessenger();

    /**
     * Prints the call, then whichever of the three answers the Result receives.
     */
    private void call(String method, Object arguments) {
        System.out.println("call " + method + (arguments == null ? "" : " " + arguments));
        messenger.invokeMethod("ew_mi_bluetooth", new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("  answered " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("  error " + errorCode);
            }

            @Override
            public void notImplemented() {
                System.out.println("  not implemented");
            }
        });
    }

    /**
     * Matches the quoted method name anywhere in an event and ignores await's result, so after ten
     * seconds without a match the run simply goes on.
     */
    private void waitFor(String method) {
        await(() -> events.stream().anyMatch(event -> event.contains("\"" + method + "\"")));
    }

    @Test
    public void run() {
        FakeBle ble = new FakeBle();
        // Attach must come before listen, since the stream handlers are set during attach.
        new EwMiBluetoothPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(ble.context, messenger));
        for (String channel : new String[]{"ew_mi_bluetooth/connect", "ew_mi_bluetooth/device"}) {
            messenger.listen(channel, null, event -> {
                System.out.println("  event " + event);
                events.add((String) event);
            });
        }

        call("scan", null);
        BluetoothDevice device = ble.device("VN0001", "00:11:22:33:44:55");
        // The advertisement lists 0xfff0, as the VN test's does.
        ble.scan(advert(device, 0xfff0));
        waitFor("scan");

        ble.service(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), FFF1,
                UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
        call("connect", "VN0001");
        // accept() answers the connectGatt that connect made, so it must follow the call.
        ble.accept(device);
        waitFor("deviceServiceSuccess");

        call("getModule", null);
        // The reply is fed without checking the written frame; it is the same module answer the
        // plugin test uses.
        ble.reply(FFF1, hex("a1 02 08 12 0c 0f 34 0b 15 58 02 b0"));
        waitFor("getModule");
        call("stopScan", null);
    }
}
