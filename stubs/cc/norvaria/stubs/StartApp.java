package cc.norvaria.stubs;

import android.content.Intent;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cc.norvaria.sdk.ble.manger.BleConnectionInterface;
import cc.norvaria.sdk.ble.manger.BleConnectionManger;
import cc.norvaria.sdk.ble.utils.DeviceInfo;
import no.nordicsemi.android.dfu.DfuBaseService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots App and MainActivity under Robolectric (the phone), attaches the stand-in cores
 * and takes the user's steps, printing what the screen shows after each. Run through Maven:
 * <pre>
 * mvn -q test -Dtest=StartApp -Dcores="SERIAL,NAME,RSSI,HEART,BREATH ..." -Dsteps="STEP ..."
 * </pre>
 * Steps: tap:ID (a view by its id name), pick:ROW (a row of the scan list), wait:SECONDS, back,
 * drop:SERIAL (the core's link drops), bt:off / bt:on, values:SERIAL:HEART:BREATH,
 * error:SERIAL:STATE and mode:SERIAL:MODE (the core's state frames), cmd:CODE[:ARG[:ARG]] (a
 * request to BleService's messenger, as an SDK client sends it; ARG by the code: a name, a
 * command number, hex payload bytes, a zip path, true or false).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final List<String> heard = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Phone phone = new Phone(RuntimeEnvironment.getApplication());
        for (String core : System.getProperty("cores", "2000000001,CoreA,-48,128,16").trim().split("\\s+")) {
            String[] f = core.split(",");
            phone.addCore(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
        }
        BleConnectionManger.getInstance().addConnectionListener(new Client(), false);
        phone.start();
        print("start", phone);
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (!step.isEmpty()) {
                take(phone, step.split(":"));
                print(step, phone);
            }
        }
    }

    private void take(Phone phone, String[] s) throws Exception {
        switch (s[0]) {
            case "tap":
                phone.tap(s[1]);
                break;
            case "pick":
                phone.pick(Integer.parseInt(s[1]));
                break;
            case "wait":
                phone.waitSeconds(Double.parseDouble(s[1]));
                break;
            case "back":
                phone.back();
                break;
            case "bt":
                phone.bluetooth(s[1].equals("on"));
                break;
            case "drop":
                core(phone, s[1]).dropLink();
                phone.waitSeconds(0.2);
                break;
            case "values":
                core(phone, s[1]).heartRate = Integer.parseInt(s[2]);
                core(phone, s[1]).breathRate = Integer.parseInt(s[3]);
                break;
            case "error":
                core(phone, s[1]).sendStateFrame(4, Integer.parseInt(s[2]));
                phone.waitSeconds(0.2);
                break;
            case "mode":
                core(phone, s[1]).sendStateFrame(1, Integer.parseInt(s[2]));
                phone.waitSeconds(0.2);
                break;
            case "cmd":
                new Messenger(PhoneApp.service.onBind(null)).send(request(s));
                phone.waitSeconds(0.3);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + s[0]);
        }
    }

    private static StandInCore core(Phone phone, String serial) {
        for (StandInCore core : phone.cores) {
            if (core.serial.equals(serial)) {
                return core;
            }
        }
        throw new IllegalArgumentException("no core " + serial);
    }

    /**
     * The message for ServiceHandler: Boolean codes take true/false, 23 and 24 a command number in
     * arg1 (24 its payload in hex as obj), the others their argument as a string obj.
     */
    static Message request(String[] s) {
        int code = Integer.parseInt(s[1]);
        Message message = Message.obtain(null, code);
        if (s.length > 2) {
            if (Arrays.asList(21, 22, 28, 29).contains(code)) {
                message.obj = Boolean.parseBoolean(s[2]);
            } else if (code == 23 || code == 24) {
                message.arg1 = Integer.parseInt(s[2]);
                message.obj = s.length > 3 ? hexBytes(s[3]) : new byte[0];
            } else {
                message.obj = s[2];
            }
        }
        return message;
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private void print(String step, Phone phone) {
        StringBuilder out = new StringBuilder("\n== ").append(step).append('\n').append(phone.screen());
        synchronized (heard) {
            for (String line : heard) {
                out.append("\n  sdk: ").append(line);
            }
            heard.clear();
        }
        Intent service;
        while ((service = shadowOf(phone.app).getNextStartedService()) != null) {
            out.append("\n  service started: ").append(service.getComponent().getShortClassName())
                    .append(" address=").append(service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
                    .append(" zip=").append(service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        }
        System.out.println(out);
    }

    private static String text(Object obj) {
        if (obj instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) obj) {
                hex.append(String.format("%02X ", b));
            }
            return hex.toString().trim();
        }
        return obj instanceof List ? ((List<?>) obj).size() + " cores" : String.valueOf(obj);
    }

    /**
     * The SDK client: prints what comes back through the callbacks.
     */
    private class Client implements BleConnectionInterface {
        private void hear(String line) {
            synchronized (heard) {
                heard.add(line);
            }
        }

        @Override
        public void bleDispatchMessage(Message msg) {
            hear("bleDispatchMessage " + msg.what + " arg1=" + msg.arg1 + " obj=" + text(msg.obj));
        }

        @Override
        public void bleDataCallBack(int act, int value) {
        }

        @Override
        public void bleHeartDataError() {
            hear("bleHeartDataError");
        }

        @Override
        public void blePowerLevel(byte level) {
            hear("blePowerLevel " + level);
        }

        @Override
        public void bleReConnectDevice(DeviceInfo info) {
            hear("bleReConnectDevice sn=" + info.sn + " hw=" + info.hwVn + " sw=" + info.swVn);
        }

        @Override
        public void bleDeviceDisconnect() {
            hear("bleDeviceDisconnect");
        }

        @Override
        public void bleCoreModule(byte mode) {
            hear("bleCoreModule " + mode);
        }
    }
}
