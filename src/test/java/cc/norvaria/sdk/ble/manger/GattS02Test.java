/*
 * Calls GattS02's static handlers directly with hand-built frames and records what they pass to
 * the callback, a GattCallBack Proxy that adds each call's first argument, or a Message's what, to
 * calls. writing() puts the object in the state of a sent write awaiting its answer, which
 * handleCommandResponse judges the answer against. The last test instead runs a real bind and
 * reads the frames the core received.
 */
package cc.norvaria.sdk.ble.manger;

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
import cc.norvaria.sdk.ble.utils.BleWriteData;
import cc.norvaria.sdk.ble.utils.DeviceInfo;
import cc.norvaria.stubs.Phone;
import cc.norvaria.stubs.PhoneApp;
import cc.norvaria.stubs.StandInCore;

import static cc.norvaria.sdk.ble.utils.ProtocolTest.withCrc;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * GattS02's frame assembly, answer handling, handshake and write retry.
 */
@RunWith(RobolectricTestRunner.class)
public class GattS02Test {
    /**
     * In call order: delivered body frames as byte arrays, messages as their what codes.
     */
    private final List<Object> calls = new ArrayList<>();
    private final GattS02 gatt = new GattS02(RuntimeEnvironment.getApplication(), null, new DeviceInfo(),
            (GattCallBack) Proxy.newProxyInstance(GattCallBack.class.getClassLoader(), new Class[]{GattCallBack.class},
                    (proxy, method, args) -> calls.add(args[0] instanceof Message ? ((Message) args[0]).what : args[0])));
    private Phone phone;

    @After
    public void close() {
        if (phone != null) {
            phone.close();
        }
    }

    /**
     * Makes the frame the current write and marks the link busy, as if the command had gone out.
     */
    private void writing(byte[] frame) {
        gatt.currentWrite = new BleWriteData();
        gatt.currentWrite.write_data = frame;
        gatt.writeBusy = true;
    }

    @Test
    public void bodyDataIsAssembledAcrossPacketsAndABadCrcIsReported() {
        // The header's third byte, 5, announces the body's length (four values plus CRC); the body
        // then arrives as 3 and 2 bytes and is passed on once, whole.
        byte[] body = withCrc(2, 128, 5, 16);
        GattS02.handleBodyData(gatt, withCrc(0xD0, 0xDF, 5, 0, 0, 0));
        GattS02.handleBodyData(gatt, Arrays.copyOfRange(body, 0, 3));
        GattS02.handleBodyData(gatt, Arrays.copyOfRange(body, 3, 5));
        assertEquals(1, calls.size());
        assertArrayEquals(body, (byte[]) calls.get(0));
        // Changing a byte without recomputing the CRC makes the assembled frame fail its check,
        // reported as message 122 instead of a frame.
        body[1] = 90;
        GattS02.handleBodyData(gatt, withCrc(0xD0, 0xDF, 5, 0, 0, 0));
        GattS02.handleBodyData(gatt, body);
        assertEquals(122, calls.get(1));
        // a length whose low byte is 128 or more
        int[] longBody = new int[199];
        Arrays.fill(longBody, 2);
        byte[] frame = withCrc(longBody);
        // 199 values plus CRC make 200 bytes, which as a signed byte is -56, so the length must be
        // read unsigned; they arrive in ten 20-byte packets.
        GattS02.handleBodyData(gatt, withCrc(0xD0, 0xDF, 200, 0, 0, 0));
        for (int offset = 0; offset < 200; offset += 20) {
            GattS02.handleBodyData(gatt, Arrays.copyOfRange(frame, offset, offset + 20));
        }
        assertArrayEquals(frame, (byte[]) calls.get(2));
    }

    @Test
    public void readAnswerOfTheWrongLengthIsDropped() {
        // The read asked for one byte of command 57; an answer carrying two is dropped without a
        // callback yet still frees the write, while the right length gives message 117.
        writing(withCrc(0xB0, 0, 57, 1, 1));
        GattS02.handleCommandResponse(gatt, withCrc(0xB1, 0, 57, 2, 80, 0));
        assertTrue(calls.isEmpty());
        assertFalse(gatt.writeBusy);
        writing(withCrc(0xB0, 0, 57, 1, 1));
        GattS02.handleCommandResponse(gatt, withCrc(0xB1, 0, 57, 1, 80));
        assertEquals(117, calls.get(0));
    }

    @Test
    public void writeAnswerWithAnErrorStatusEndsTheHandshake() {
        // Status byte 1 is an error and frees the write; status 0 leaves writeBusy set as the
        // handshake goes on.
        writing(withCrc(0xA0, 0, 48, 1, 0));
        GattS02.handleCommandResponse(gatt, withCrc(0xA1, 0, 48, 1, 0));
        assertFalse(gatt.writeBusy);
        writing(withCrc(0xA0, 0, 48, 1, 0));
        GattS02.handleCommandResponse(gatt, withCrc(0xA1, 0, 48, 0, 0));
        assertTrue(gatt.writeBusy);
    }

    @Test
    public void handshakeSendsPasswordTwoTimeSyncsThenVersionsAndUnansweredWritesAreResent() throws Exception {
        phone = new Phone(RuntimeEnvironment.getApplication());
        StandInCore core = AppFlowsTest.bind(phone);
        int[] commands = new int[5];
        // The core appends to received as frames arrive, so the list is read under its lock; byte
        // 2 of each frame is its command.
        synchronized (core.received) {
            for (int i = 0; i < 5; i++) {
                commands[i] = core.received.get(i)[2];
            }
        }
        assertArrayEquals(new int[]{48, 4, 4, 64, 66}, commands);
        // With the core silent, a read sent as message 14 goes unanswered, and within 4 s the same
        // command 57 frame has been written a second time.
        core.answering = false;
        new Messenger(PhoneApp.service.onBind(null)).send(Message.obtain(null, 14));
        phone.waitSeconds(4);
        synchronized (core.received) {
            byte[] last = core.received.get(core.received.size() - 1);
            assertEquals(57, last[2]);
            assertArrayEquals(last, core.received.get(core.received.size() - 2));
        }
    }
}
