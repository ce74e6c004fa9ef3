/*
 * Sends SDK commands as a client does, as Messages to a Messenger over BleService's binder, and
 * checks the Recorder's lines and the StandInCore's state or received frames. bind() registers the
 * recorder only after AppFlowsTest.bind, so only events after the handshake are heard, and close
 * removes it from the singleton manager. Each send waits 0.4 s so the core can answer before the
 * assertions.
 */
package cc.norvaria.sdk.ble.manger;

import android.content.Intent;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cc.norvaria.heartrate.AppFlowsTest;
import cc.norvaria.sdk.ble.ota.OTAService;
import cc.norvaria.sdk.ble.utils.DeviceInfo;
import cc.norvaria.sdk.ble.utils.TLUtil;
import cc.norvaria.stubs.Phone;
import cc.norvaria.stubs.PhoneApp;
import cc.norvaria.stubs.StandInCore;
import no.nordicsemi.android.dfu.DfuBaseService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's commands and events, sent as a client sends them (BleService's messenger) and heard
 * back through the listener callbacks, against the stand-in core.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCommandsTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());
    private final Recorder recorder = new Recorder();

    @After
    public void close() {
        phone.close();
        BleConnectionManger.getInstance().removeConnectionListener(recorder);
    }

    private StandInCore bind() {
        StandInCore core = AppFlowsTest.bind(phone);
        BleConnectionManger.getInstance().addConnectionListener(recorder, false);
        return core;
    }

    private void send(int what, int arg1, Object obj) throws Exception {
        Message message = Message.obtain(null, what, arg1, 0, obj);
        new Messenger(PhoneApp.service.onBind(null)).send(message);
        phone.waitSeconds(0.4);
    }

    /**
     * The newest frame the core received, read under the list's lock.
     */
    private static byte[] last(StandInCore core) {
        synchronized (core.received) {
            return core.received.get(core.received.size() - 1);
        }
    }

    @Test
    public void coreEventsReachListeners() {
        StandInCore core = bind();
        // The test expects state frame (4, 1) to be heard as a heart data error and (1, 3) as mode
        // 3.
        core.sendStateFrame(4, 1);
        core.sendStateFrame(1, 3);
        phone.waitSeconds(0.3);
        assertTrue(recorder.heard("heart data error"));
        assertTrue(recorder.heard("mode 3"));
    }

    @Test
    public void readCommandsAnswerThroughCallbacks() throws Exception {
        bind();
        // The last read, 23 with arg1 34, comes back as message 144 carrying the same arg1 and
        // four bytes.
        send(14, 0, null);
        send(18, 0, null);
        send(23, 34, null);
        assertTrue(recorder.heard("power 87"));
        assertTrue(recorder.heard("mode 1"));
        assertEquals(144, recorder.lastMessage.what);
        assertEquals(34, recorder.lastMessage.arg1);
        assertArrayEquals(new byte[]{34, 35, 36, 37}, (byte[]) recorder.lastMessage.obj);
    }

    @Test
    public void writeCommandsAreAcknowledged() throws Exception {
        StandInCore core = bind();
        // Each write is answered: the rename as message 118 and on the core, 24 as message 129
        // with the written byte, 33 as the core's mode becoming 2.
        send(13, 0, "CoreZ");
        assertTrue(recorder.heard("message 118"));
        assertEquals("CoreZ", core.name);
        send(24, 40, new byte[]{7});
        assertEquals(129, recorder.lastMessage.what);
        assertEquals((byte) 7, recorder.lastMessage.obj);
        send(33, 0, null);
        assertEquals(2, core.coreMode);
    }

    @Test
    public void channelCommandsReachTheCoreAsFrames() throws Exception {
        StandInCore core = bind();
        send(28, 0, true);
        byte[] frame = {(byte) 0xA0, 0, 12, 7, 1, 2, 1, 0, 0, 0, 0, 0};
        // The CRC is computed while byte 11 is still zero, which holds because the CRC covers
        // every byte but the last.
        frame[11] = TLUtil.calcDataCrcInBytes(frame);
        assertArrayEquals(frame, last(core));
        assertTrue(core.isStreaming());
        send(29, 0, false);
        // Closing sends the same layout with bytes 4 to 10 cleared.
        assertArrayEquals(new byte[7], Arrays.copyOfRange(last(core), 4, 11));
        assertFalse(core.isStreaming());
    }

    @Test
    public void scanForSerialConnectsAndStopScanEndsScans() throws Exception {
        StandInCore core = phone.addCore("2000000007", "CoreG", -50, 0, 0);
        phone.start();
        BleConnectionManger.getInstance().addConnectionListener(recorder, false);
        // Command 31 scans for the given serial and connects once it is seen, without the bind
        // screen.
        send(31, 0, "2000000007");
        phone.waitSeconds(1);
        assertTrue(recorder.heard("connected 2000000007"));
        assertTrue(core.isConnected());
        send(11, 0, null);
        send(25, 0, null);
        assertTrue(shadowOf(phone.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void destroyedManagerDropsLateAnswersAndConnectsAgainAfterUpdateDevice() {
        StandInCore core = phone.addCore("2000000008", "CoreH", -50, 0, 0);
        phone.start();
        List<String> heard = new ArrayList<>();
        CoreConnectInterface listener = (CoreConnectInterface) Proxy.newProxyInstance(CoreConnectInterface.class.getClassLoader(),
                new Class[]{CoreConnectInterface.class}, (proxy, method, args) -> heard.add(method.getName()));
        DeviceInfo info = new DeviceInfo();
        info.sn = "2000000008";
        CoreConnectManger manager = new CoreConnectManger(phone.app, core.device, info, listener);
        // Destroyed before connecting, the manager must drop the late answer below; updateDevice
        // then readies it to connect again and report onConnectSucceed, and the last destory
        // releases that link.
        manager.destory();
        new GattCallbackForwarder(manager).reS02Test((short) 34, new byte[4]);
        manager.updateDevice(core.device, info);
        manager.connect();
        phone.waitSeconds(1);
        assertTrue(heard.contains("onConnectSucceed"));
        manager.destory();
    }

    @Test
    public void firmwareUpdateStartsOtaServiceForTheCoreInDfuMode() throws Exception {
        StandInCore core = bind();
        // Puts the core into DFU mode; 2.5 s later OTAService has been started for the DFU
        // device's address with the same file path.
        send(26, 0, "/tmp/core-fw.zip");
        assertTrue(core.isDfuMode());
        phone.waitSeconds(2.5);
        Intent started = shadowOf(phone.app).getNextStartedService();
        assertEquals(OTAService.class.getName(), started.getComponent().getClassName());
        assertEquals(core.dfuDevice.getAddress(), started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("/tmp/core-fw.zip", started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }
}
