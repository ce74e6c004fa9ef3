/*
 * Each core registers two remote devices on the adapter, one for normal mode and one for DFU mode,
 * with addresses derived from the serial's hash, and intercepts GATT connections to the normal
 * one. When the app connects, its callback is wrapped in Link, which passes each write to onWrite
 * on the single radio thread and records which characteristics had their CCC descriptor enabled.
 * Answers and streamed frames go out through notifyApp, so they reach the app only after it has
 * enabled notifications on that characteristic. The gatt and app fields hold the current link;
 * onLinkDown clears them and stops streaming, and advertise stays silent while they are set.
 */
package cc.norvaria.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import cc.norvaria.sdk.ble.utils.BleUtils;
import cc.norvaria.sdk.ble.utils.TLUtil;
import cc.norvaria.sdk.ble.utils.UUIDUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the chest-strap core, a device, over Robolectric's Bluetooth shadows; not the
 * real firmware. It advertises its name, rssi and serial (manufacturer data 0xFFFF), accepts the
 * GATT connection, offers the services of UUIDUtils with CCC descriptors, answers every command
 * frame the app writes (acks and read answers built from the frame, of the announced length),
 * and while a channel is open streams body-data frames with its heart and breath values, one set
 * a second. It can drop the link and be found again, and after "DFU" (OTA characteristic, or
 * command 33) it restarts and advertises in DFU mode as "BodyDfu2" with the DFU service.
 * Its answers come from a thread of its own, a few milliseconds after the write, as a radio's do.
 */
public class StandInCore {
    public static final String DFU_NAME = "BodyDfu2";

    public final String serial;
    public volatile String name;
    public final int rssi;
    public volatile int heartRate;
    public volatile int breathRate;
    public volatile int powerLevel = 87;
    public volatile byte coreMode = 1;
    /** Answers nothing while false: the app's writes go unanswered. */
    public volatile boolean answering = true;
    public final BluetoothDevice device;
    public final BluetoothDevice dfuDevice;
    /** Every frame written to the core, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private final BluetoothAdapter adapter;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile boolean dfuMode;
    private ScheduledFuture<?> stream;

    public StandInCore(BluetoothAdapter adapter, String serial, String name, int rssi, int heartRate, int breathRate) {
        this.adapter = adapter;
        this.serial = serial;
        this.name = name;
        this.rssi = rssi;
        this.heartRate = heartRate;
        this.breathRate = breathRate;
        String mac = macOf(serial, 0);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        dfuDevice = adapter.getRemoteDevice(macOf(serial, 1));
        shadowOf(dfuDevice).setName(DFU_NAME);
    }

    private static String macOf(String serial, int offset) {
        int h = serial.hashCode();
        return String.format("C0:%02X:%02X:%02X:%02X:%02X", (h >> 24) & 0xFF, (h >> 16) & 0xFF,
                (h >> 8) & 0xFF, h & 0xFF, (serial.length() + offset) & 0xFF);
    }

    public boolean isConnected() {
        return gatt != null;
    }

    public boolean isDfuMode() {
        return dfuMode;
    }

    public synchronized boolean isStreaming() {
        return stream != null;
    }

    /**
     * One advertisement to every running LE scan, unless a phone holds the link.
     */
    public void advertise() {
        if (gatt != null || !adapter.isEnabled()) {
            return;
        }
        BluetoothDevice from = dfuMode ? dfuDevice : device;
        byte[] record = dfuMode ? dfuRecord() : record();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(from, rssi, record);
        }
    }

    private byte[] record() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        structure(out, 0x09, name.getBytes());
        byte[] manufacturer = new byte[serial.length() + 2];
        manufacturer[0] = (byte) 0xFF;
        manufacturer[1] = (byte) 0xFF;
        System.arraycopy(serial.getBytes(), 0, manufacturer, 2, serial.length());
        structure(out, 0xFF, manufacturer);
        return out.toByteArray();
    }

    private byte[] dfuRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        structure(out, 0x03, new byte[]{(byte) UUIDUtils.DFU_SERVICE_UUID16, (byte) (UUIDUtils.DFU_SERVICE_UUID16 >> 8)});
        structure(out, 0x09, DFU_NAME.getBytes());
        return out.toByteArray();
    }

    private static void structure(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    /**
     * The phone opened a GATT connection: offer the services, take the link a moment later, unless
     * the phone's Bluetooth is off by then; the check shares dropLink's lock, so a radio switched
     * off while the link comes up drops it.
     */
    private void accept(BluetoothGatt newGatt) {
        if (dfuMode || !adapter.isEnabled()) {
            return;
        }
        for (BluetoothGattService service : services()) {
            shadowOf(newGatt).addDiscoverableService(service);
        }
        final BluetoothGattCallback appCallback = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link(appCallback));
        radio.schedule(() -> {
            synchronized (this) {
                if (!adapter.isEnabled()) {
                    return;
                }
                notifying.clear();
                gatt = newGatt;
                app = appCallback;
            }
            newGatt.connect();
        }, 20, TimeUnit.MILLISECONDS);
    }

    private static List<BluetoothGattService> services() {
        BluetoothGattService cmd = new BluetoothGattService(UUIDUtils.CMD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        cmd.addCharacteristic(writable(UUIDUtils.CMD_WRITE_CHARACTERISTIC));
        cmd.addCharacteristic(notifying(UUIDUtils.CMD_READ_CHARACTERISTIC));
        cmd.addCharacteristic(writable(UUIDUtils.CMD_BT_WRITE_CHARACTERISTIC));
        cmd.addCharacteristic(notifying(UUIDUtils.CMD_BT_READ_CHARACTERISTIC));
        cmd.addCharacteristic(notifying(UUIDUtils.CMD_LOG_READ_CHARACTERISTIC));
        BluetoothGattService data = new BluetoothGattService(UUIDUtils.DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data.addCharacteristic(notifying(UUIDUtils.DATA_READ_CHARACTERISTIC));
        data.addCharacteristic(writable(UUIDUtils.DATA_WRITE_CHARACTERISTIC));
        data.addCharacteristic(notifying(UUIDUtils.DATA_WAVE_CHARACTERISTIC));
        BluetoothGattService battery = new BluetoothGattService(UUIDUtils.BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(notifying(UUIDUtils.BATTERY_LEVEL_CHARACTERISTIC));
        return Arrays.asList(cmd, data, battery);
    }

    private static BluetoothGattCharacteristic writable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUIDUtils.CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /**
     * The link drops (out of range, battery pulled); the core advertises again afterwards.
     */
    public synchronized void dropLink() {
        BluetoothGatt current = gatt;
        if (current != null) {
            radio.execute(current::disconnect);
        }
    }

    public void switchOff() {
        radio.shutdownNow();
    }

    /**
     * Sends a 20-byte state frame on the data characteristic: type 1 core mode, type 4 heart-data
     * error state (0 is no error).
     */
    public void sendStateFrame(int type, int state) {
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xD0;
        frame[1] = (byte) 0xEE;
        frame[2] = (byte) type;
        frame[3] = (byte) state;
        frame[19] = TLUtil.calcDataCrcInBytes(frame);
        radio.execute(() -> notifyApp(UUIDUtils.DATA_READ_CHARACTERISTIC, frame));
    }

    private void onWrite(UUID uuid, byte[] frame) {
        synchronized (received) {
            received.add(frame);
        }
        if (!answering) {
            return;
        }
        if (UUIDUtils.CMD_WRITE_CHARACTERISTIC.equals(uuid) && TLUtil.validateCRC8(frame) && frame.length >= 5) {
            short cmd = (short) (((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF));
            if (frame[0] == (byte) 0xB0) {
                answerRead(cmd, frame[4] & 0xFF);
            } else if (frame[0] == (byte) 0xA0) {
                answerWrite(cmd, Arrays.copyOfRange(frame, 4, frame.length - 1));
            }
        } else if (UUIDUtils.CMD_BT_WRITE_CHARACTERISTIC.equals(uuid)) {
            String text = new String(frame);
            if (text.startsWith("NAM")) {
                name = new String(frame, 4, frame[3]);
                notifyApp(UUIDUtils.CMD_BT_READ_CHARACTERISTIC, "OK".getBytes());
            } else if (text.equals("DFU")) {
                notifyApp(UUIDUtils.CMD_BT_READ_CHARACTERISTIC, "01.05".getBytes());
                restartInDfuMode();
            } else {
                notifyApp(UUIDUtils.CMD_BT_READ_CHARACTERISTIC, new byte[]{5, 1});
            }
        }
    }

    private void answerWrite(short cmd, byte[] payload) {
        byte status = 0;
        if (cmd == 48 && !Arrays.equals(payload, BleUtils.generateSNPassWord(serial.getBytes()))) {
            status = 1;
        } else if (cmd == 12) {
            setStreaming(payload.length > 0 && payload[0] != 0);
        } else if (cmd == 20) {
            name = new String(payload);
        } else if (cmd == 60 && payload.length > 0) {
            coreMode = payload[0];
        }
        byte[] answer = {BleUtils.WRITE_RESPONSE, (byte) (cmd >> 8), (byte) cmd, status,
                payload.length > 0 ? payload[0] : 0, 0};
        answer[5] = TLUtil.calcDataCrcInBytes(answer);
        notifyApp(UUIDUtils.CMD_READ_CHARACTERISTIC, answer);
        if (cmd == 33) {
            restartInDfuMode();
        }
    }

    private void answerRead(short cmd, int length) {
        byte[] payload = new byte[length];
        byte[] value;
        switch (cmd) {
            case 57:
                value = new byte[]{(byte) powerLevel};
                break;
            case 60:
                value = new byte[]{coreMode};
                break;
            case 64:
                value = new byte[]{2, 0};
                break;
            case 66:
                value = new byte[]{(byte) 0x0A, 1};
                break;
            case 20:
                value = name.getBytes();
                break;
            default:
                value = new byte[length];
                for (int i = 0; i < length; i++) {
                    value[i] = (byte) (cmd + i);
                }
        }
        System.arraycopy(value, 0, payload, 0, Math.min(length, value.length));
        byte[] answer = new byte[length + 5];
        answer[0] = BleUtils.READ_RESPONSE;
        answer[1] = (byte) (cmd >> 8);
        answer[2] = (byte) cmd;
        answer[3] = (byte) length;
        System.arraycopy(payload, 0, answer, 4, length);
        answer[answer.length - 1] = TLUtil.calcDataCrcInBytes(answer);
        notifyApp(UUIDUtils.CMD_READ_CHARACTERISTIC, answer);
    }

    private synchronized void setStreaming(boolean on) {
        if (on && stream == null) {
            stream = radio.scheduleAtFixedRate(this::sendBodyData, 1, 1, TimeUnit.SECONDS);
        } else if (!on && stream != null) {
            stream.cancel(false);
            stream = null;
        }
    }

    private void sendBodyData() {
        byte[] body = {2, (byte) heartRate, 5, (byte) breathRate, 0};
        body[4] = TLUtil.calcDataCrcInBytes(body);
        byte[] header = {(byte) 0xD0, (byte) 0xDF, (byte) body.length, 0, 0, 0, 0};
        header[6] = TLUtil.calcDataCrcInBytes(header);
        notifyApp(UUIDUtils.DATA_READ_CHARACTERISTIC, header);
        notifyApp(UUIDUtils.DATA_READ_CHARACTERISTIC, body);
    }

    private void restartInDfuMode() {
        radio.schedule(() -> {
            dfuMode = true;
            BluetoothGatt current = gatt;
            if (current != null) {
                current.disconnect();
            }
        }, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * A notification of characteristic uuid with value, if the phone enabled it.
     */
    private void notifyApp(UUID uuid, byte[] value) {
        BluetoothGatt current = gatt;
        BluetoothGattCallback callback = app;
        if (current == null || !notifying.contains(uuid)) {
            return;
        }
        for (BluetoothGattService service : current.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                characteristic.setValue(value);
                callback.onCharacteristicChanged(current, characteristic);
                return;
            }
        }
    }

    private synchronized void onLinkDown() {
        gatt = null;
        app = null;
        if (stream != null) {
            stream.cancel(false);
            stream = null;
        }
    }

    /**
     * Sits between the phone's GATT and the app's callback: hands the core what the app writes.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && g == gatt) {
                onLinkDown();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] frame = characteristic.getValue().clone();
            final UUID uuid = characteristic.getUuid();
            if (g == gatt) {
                radio.schedule(() -> onWrite(uuid, frame), 5, TimeUnit.MILLISECONDS);
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g == gatt && UUIDUtils.CCC.equals(descriptor.getUuid())) {
                UUID uuid = descriptor.getCharacteristic().getUuid();
                if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying.add(uuid);
                } else {
                    notifying.remove(uuid);
                }
            }
            app.onDescriptorWrite(g, descriptor, status);
        }
    }
}
