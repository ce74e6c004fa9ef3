/*
 * Manages one BLE GATT connection: it connects, sends framed commands one at a time, reassembles
 * multi-packet notifications and routes command responses to a GattCallBack. Commands are built by
 * sendCommand or sendCommandByte with a trailing CRC byte, passed to enqueueWrite, and run on a
 * single-thread executor through GattWriteRunnable. Each response handled in handleCommandResponse
 * clears writeBusy through onAckReceived or onWriteDone, and that starts the next queued write.
 * The handshake shown here runs as follows: a write response to command 48 triggers a time sync
 * (command 4); two acknowledged syncs lead to a read of 64, then 66, then reConnectSucceed and the
 * notification subscriptions. The static helpers take the instance as an argument and act on its
 * package-visible state; handleDisconnected closes the gatt and clears the queue and
 * characteristics.
 */
package cc.norvaria.sdk.ble.manger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Message;

import cc.norvaria.sdk.ble.parse.BleCmdConfig;
import cc.norvaria.sdk.ble.parse.BodyDataParser;
import cc.norvaria.sdk.ble.parse.S02CmdConfig;
import cc.norvaria.sdk.ble.utils.BleUtils;
import cc.norvaria.sdk.ble.utils.BleWriteData;
import cc.norvaria.sdk.ble.utils.DataUtils;
import cc.norvaria.sdk.ble.utils.DeviceInfo;
import cc.norvaria.sdk.ble.utils.TLUtil;
import cc.norvaria.sdk.ble.utils.UUIDUtils;

import java.lang.reflect.Method;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GattS02 extends GattNorvaRia {
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic cmdWriteCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    BluetoothGattCharacteristic readCharacteristic;
    BluetoothGattCharacteristic dataCharacteristic;
    BluetoothGattCharacteristic measureCharacteristic;
    BluetoothGattCharacteristic ecgCharacteristic;
    BluetoothGattCharacteristic otaCharacteristic;
    /**
     * Counts successful time-sync write responses since connect; when it reaches 2, the version
     * read chain starts.
     */
    int handshakeStep;
    private Context mContext;
    BluetoothGattService primaryService;
    BluetoothGattService secondaryService;
    BluetoothGattService thirdService;
    GattCallBack callBack;
    private BluetoothGattCallback gattCallback;
    BluetoothGatt gatt;
    BleWriteData currentWrite;
    /**
     * Reassembly state for handleFrameData: the buffer is sized from a header, and a remaining
     * count of -1 means no frame is in progress.
     */
    byte[] frameBuffer;
    int frameRemaining;
    int frameOffset;
    /**
     * Same reassembly scheme as the frame fields, used only by handleBodyData and reset by
     * resetBodyBuffer.
     */
    byte[] bodyBuffer;
    int bodyRemaining;
    int bodyOffset;
    DeviceInfo deviceInfo;
    /**
     * Pending writes; writeBusy keeps at most one write outstanding, and only a response or
     * onWriteDone releases the next one.
     */
    Queue<BleWriteData> writeQueue;
    boolean writeBusy;
    BleWriteData scratchWrite;
    int retryCount;
    int writeSequence;
    boolean connecting;
    boolean threadRunning;
    WriteRetryThread pollingThread;
    /**
     * A single thread, so queued writes reach the GATT in submission order.
     */
    private ExecutorService writeExecutor;

    public GattS02(Context context, BluetoothDevice device, DeviceInfo deviceInfo, GattCallBack gattCallBack) {
        this.writeQueue = new ConcurrentLinkedQueue<>();
        // A remaining count of -1 marks an idle assembler, so the first CRC-valid packet is read
        // as a header.
        this.bodyRemaining = -1;
        this.bodyOffset = 0;
        this.writeBusy = false;
        this.scratchWrite = new BleWriteData();
        this.writeSequence = 0;
        this.retryCount = 0;
        this.threadRunning = false;
        this.writeExecutor = Executors.newSingleThreadExecutor();
        this.connecting = false;
        this.gattCallback = new GattEventCallback(this);
        this.frameRemaining = -1;
        this.frameOffset = 0;
        this.deviceInfo = deviceInfo;
        this.mContext = context;
        this.callBack = gattCallBack;
    }

    // Returns the payload length announced by a body data header, or -1 for any other frame.
    private int getAllLength(byte[] buff) {
        // A frame is examined further only if one of the two parser length checks accepts it;
        // every other packet gives -1 here.
        if (!BodyDataParser.isNonBodyDataFrameLength(buff)) {
            if (!BodyDataParser.isStateFrameFrameLength(buff)) {
                return -1;
            }
        }

        if (BodyDataParser.isBodyDataHeader(buff)) {
            // The payload length is a little-endian 32-bit value in bytes 2 to 5; for example
            // 0x28,0x00,0x00,0x00 gives 40. A value with the top bit set comes out negative, and
            // callers treat that like -1.
            return (((buff[2] & 0xff | ((buff[3] & 0xff) << 8)) | ((buff[4] & 0xff) << 16)) | ((buff[5] & 0xff) << 24));
        }
        if (BodyDataParser.isTimeStamp(buff)) {
            // The timestamp frame is acknowledged with status code -17 before the callback gets
            // it, and no reassembly follows.
            sendStatusFrame((byte) -48, (byte) -17, (byte) 0);
            callBack.reSetTimeStamp(buff);
            return -1;
        }
        if (BodyDataParser.isStateFrame(buff)) {
            // The state frame layout is type at byte 2, state or core mode at byte 3 and 15
            // garment bytes from index 4, so the frame needs at least 19 bytes or arraycopy
            // throws.
            byte type = buff[2];
            byte state = buff[3];
            byte[] coreMode = new byte[]{buff[3]};
            byte[] garmentBytes = new byte[15];
            System.arraycopy(buff, 4, garmentBytes, 0, 15);
            // Only type 1 carries core mode and garment data; type 4 with a nonzero state raises
            // message 115, and other types are ignored.
            if (type != (byte) 1) {
                if (type == (byte) 4 && state != (byte) 0) {
                    sendMessage(Message.obtain(null, 115));
                }
                return -1;
            }

            callBack.reCoreModle(coreMode);
            // Each slot stays 0 unless matched. Slot 0 becomes 1 when the first garment byte is
            // 71, and only then are slots 1 to 3 each mapped from two accepted values to 1 or 2;
            // for example garment bytes 71,70,83,65 give {1,2,1,1}.
            byte[] garmentState = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0};
            if (garmentBytes[0] == (byte) 71) {
                garmentState[0] = (byte) 1;
                if (garmentBytes[1] == (byte) 77) {
                    garmentState[1] = (byte) 1;
                } else if (garmentBytes[1] == (byte) 70) {
                    garmentState[1] = (byte) 2;
                }

                if (garmentBytes[2] == (byte) 83) {
                    garmentState[2] = (byte) 1;
                } else if (garmentBytes[2] == (byte) 84) {
                    garmentState[2] = (byte) 2;
                }

                if (garmentBytes[3] == (byte) 65) {
                    garmentState[3] = (byte) 1;
                } else if (garmentBytes[3] == (byte) 83) {
                    garmentState[3] = (byte) 2;
                }
            }

            callBack.reGarmentState(garmentState);
            // The state frame is acknowledged with code -18 only after both callbacks have run.
            sendStatusFrame((byte) -48, (byte) -18, (byte) 0);
            return -1;
        }
        if (BodyDataParser.isHeartBeatFrame(buff)) {
            // A heartbeat gets an acknowledgement with code -22 but still starts no reassembly.
            sendStatusFrame((byte) -48, (byte) -22, (byte) 0);
        }

        return -1;
    }

    private void sendStatusFrame(byte header, byte code, byte value) {
        // Builds a 4-byte frame of -48, the code, a zero byte and a CRC that TLUtil computes over
        // the frame.
        byte[] frame = new byte[4];
        frame[0] = (byte) -48;
        frame[1] = code;
        frame[2] = (byte) 0;
        frame[3] = TLUtil.calcDataCrcInBytes(frame);
        if (this.writeCharacteristic != null) {
            // This write goes straight to the GATT without using writeQueue or writeBusy, so it
            // does not wait behind queued commands.
            this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            this.writeCharacteristic.setValue(frame);
            this.gatt.writeCharacteristic(this.writeCharacteristic);
        }
    }

    private void sendMessage(Message message) {
        this.callBack.handleMessage(message);
    }

    private synchronized void enqueueWrite(BleWriteData write) {
        // When busy, the write is appended. When idle with an empty queue, it runs at once. When
        // idle with queued items, the oldest runs first and the new write joins the tail, so order
        // stays first-in first-out. The method is synchronized with sendNextWrite, so the flag
        // check and the queue change happen together.
        if (this.writeBusy) {
            this.writeQueue.add(write);
        } else if (this.writeQueue.isEmpty()) {
            this.writeBusy = true;
            executeWrite(write);
        } else {
            this.writeBusy = true;
            executeWrite(this.writeQueue.poll());
            this.writeQueue.add(write);
        }
    }

    // Releases the write queue when the response belongs to the command currently being written.
    private void onAckReceived(short cmd) {
        // currentWrite must be set and hold at least four bytes. Frames built here put bytes[1] at
        // index 1 and bytes[0] at index 2, so they match the second test; the first test accepts
        // the same pair one byte later.
        boolean matches = false;
        byte[] write_data = this.currentWrite.write_data;
        byte[] cmdBytes = DataUtils.shortToByteArray(cmd);
        if (write_data[2] == cmdBytes[1] && write_data[3] == cmdBytes[0]) {
            matches = true;
        } else if (write_data[1] == cmdBytes[1] && write_data[2] == cmdBytes[0]) {
            matches = true;
        }
        // A response for a different command leaves writeBusy set, so the queue stays blocked
        // until a matching response or onWriteDone.
        if (matches) {
            this.writeBusy = false;
            this.retryCount = 0;
            sendNextWrite();
        }
    }

    private void sendCommandByte(short cmd, byte length) {
        BleWriteData bleWriteData = new BleWriteData();
        byte[] bytes = DataUtils.shortToByteArray(cmd);
        // Read request layout: marker -80, the command in two bytes, a fixed 1, the expected
        // payload length, then the CRC over the frame.
        byte[] frame = new byte[6];
        frame[0] = (byte) -80;
        frame[1] = bytes[1];
        frame[2] = bytes[0];
        frame[3] = (byte) 1;
        frame[4] = length;
        frame[5] = TLUtil.calcDataCrcInBytes(frame);
        bleWriteData.write_type = 1;
        bleWriteData.write_data = frame;
        enqueueWrite(bleWriteData);
    }

    private void sendCommand(short cmd, byte[] payload) {
        byte[] bytes = DataUtils.shortToByteArray(cmd);
        BleWriteData bleWriteData = new BleWriteData();
        // The frame is four header bytes plus the payload plus a CRC, so a 7-byte payload gives a
        // 12-byte frame.
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) -96;
        frame[1] = bytes[1];
        frame[2] = bytes[0];
        // The payload length is stored in a single byte.
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = TLUtil.calcDataCrcInBytes(frame);
        bleWriteData.write_type = 1;
        bleWriteData.write_data = frame;
        enqueueWrite(bleWriteData);
    }

    private void setNotification(boolean enable, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        // A null gatt or characteristic makes this a no-op, and no descriptor write is queued.
        if (bluetoothGatt != null && characteristic != null) {
            bluetoothGatt.setCharacteristicNotification(characteristic, enable);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUIDUtils.CCC);
            if (enable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            BleWriteData bleWriteData = new BleWriteData();
            bleWriteData.write_type = 5;
            bleWriteData.object = descriptor;
            // The descriptor write (type 5) is only added to the queue, not started, so it waits
            // until sendNextWrite or enqueueWrite next drains the queue.
            this.writeQueue.add(bleWriteData);
        }
    }


    @Override
    public void connect(BluetoothDevice device) {
        // handshakeStep is reset so the time-sync count starts again for this connection;
        // autoConnect is false.
        this.connecting = true;
        this.handshakeStep = 0;
        this.gatt = device.connectGatt(this.mContext, false, this.gattCallback);
    }

    @Override
    public void deviceReName(String name) {
        // With an OTA characteristic, the name goes out as a type 7 write of "NAM", one length
        // byte, then the name bytes; for example "AB" gives 6 bytes. Otherwise it is sent as
        // command 20.
        if (this.otaCharacteristic != null) {
            byte[] prefix = "NAM".getBytes();
            byte[] nameBytes = name.getBytes();
            byte[] frame = new byte[nameBytes.length + prefix.length + 1];
            System.arraycopy(prefix, 0, frame, 0, prefix.length);
            frame[prefix.length] = (byte) nameBytes.length;
            System.arraycopy(nameBytes, 0, frame, prefix.length + 1, nameBytes.length);
            BleWriteData bleWriteData = new BleWriteData();
            bleWriteData.write_type = 7;
            bleWriteData.write_data = frame;
            enqueueWrite(bleWriteData);
            return;
        }
        sendCommand((short) 20, name.getBytes());
    }

    @Override
    public void disconnect() {
        try {
            // This only requests disconnection; any exception is ignored.
            if (this.gatt != null) {
                this.gatt.disconnect();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void fetchCoreMode() {
        // The expected response length comes from BleCmdConfig, and the reply is handled in the
        // command 60 branch of handleCommandResponse.
        sendCommandByte((short) 60, BleCmdConfig.getPayloadLengthByCommand((short) 60));
    }

    @Override
    public void fetchPowerLevel() {
        sendCommandByte((short) 57, BleCmdConfig.getPayloadLengthByCommand((short) 57));
    }

    @Override
    public void getMuscleDetails() {
    }

    @Override
    public void startOta() {
        // Uses the same routing as deviceReName: a raw type 7 write when the OTA characteristic
        // exists, otherwise command 33 with payload 1.
        if (this.otaCharacteristic != null) {
            BleWriteData bleWriteData = new BleWriteData();
            bleWriteData.write_type = 7;
            bleWriteData.write_data = "DFU".getBytes();
            enqueueWrite(bleWriteData);
        } else {
            sendCommand((short) 33, new byte[]{(byte) 1});
        }
    }

    @Override
    public void switchDataChannel(boolean isOpen) {
        // Closing sends seven zero bytes; opening sets the first three bytes to 1, giving
        // {1,1,1,0,0,0,0}.
        byte[] payload = new byte[7];
        if (isOpen) {
            for (int i = 0; i < 7; i++) {
                if (i > 2) {
                    payload[i] = (byte) 0;
                } else {
                    payload[i] = (byte) 1;
                }
            }
        }
        sendCommand((short) 12, payload);
    }

    @Override
    public void switchEcgChannel(boolean isOpen) {
        // Opening gives {1,0,1,0,0,0,0}. The write response to command 12 only releases the queue.
        byte[] payload = new byte[7];
        if (isOpen) {
            payload[0] = (byte) 1;
            payload[2] = (byte) 1;
        }
        sendCommand((short) 12, payload);
    }

    @Override
    public void switchMeasureChannel(boolean isOpen) {
        byte[] payload = new byte[7];
        // Opening gives {1,2,1,0,0,0,0}; all three channel switches share command 12 and differ
        // only in this payload.
        if (isOpen) {
            for (int i = 0; i < 7; i++) {
                if (i > 2) {
                    payload[i] = (byte) 0;
                } else if (i == 1) {
                    payload[i] = (byte) 2;
                } else {
                    payload[i] = (byte) 1;
                }
            }
        } else {
            for (int i = 0; i < 7; i++) {
                payload[i] = (byte) 0;
            }
        }
        sendCommand((short) 12, payload);
    }

    @Override
    public void testReadCmd(short cmd) {
        // The length comes from S02CmdConfig, not BleCmdConfig as the fetch methods use.
        sendCommandByte(cmd, S02CmdConfig.getPayloadLengthByCommand(cmd));
    }

    @Override
    public void testWriteCmd(short cmd, byte[] data) {
        sendCommand(cmd, data);
    }

    @Override
    public void updateDevice(BluetoothDevice device, DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }


    final void executeWrite(BleWriteData write) {
        // The write is handed to the single-thread executor, so the caller returns before the GATT
        // write takes place.
        if (this.gatt != null) {
            this.writeExecutor.execute(new GattWriteRunnable(this, write));
        }
    }

    // Clears the Android GATT service cache through the hidden refresh() method.
    final boolean refreshGattCache() {
        if (this.gatt != null) {
            try {
                // getMethod, invoke and the Boolean cast all sit inside the try, and any failure
                // results in false.
                Method method = this.gatt.getClass().getMethod("refresh");
                if (method != null) {
                    return (Boolean) method.invoke(this.gatt);
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    final synchronized void sendNextWrite() {
        // Starts a write only when the queue has an item and no write is in flight; callers clear
        // writeBusy first when a response arrives.
        if (!this.writeQueue.isEmpty() && !this.writeBusy) {
            this.writeBusy = true;
            executeWrite(this.writeQueue.poll());
        }
    }

    final void resetBodyBuffer() {
        this.bodyRemaining = -1;
        this.bodyOffset = 0;
        this.bodyBuffer = null;
    }

    final void onWriteDone() {
        // Releases the queue without checking which command answered, unlike onAckReceived.
        this.writeBusy = false;
        this.retryCount = 0;
        sendNextWrite();
    }

    final void sendTimeSync() {
        // The payload bytes come from BleUtils.get_BleCmd_time; the write response is counted in
        // the command 4 branch of handleCommandResponse.
        sendCommand((short) 4, BleUtils.get_BleCmd_time());
    }

    @Override
    Context getContext() {
        return mContext;
    }

    @Override
    DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    public void closeThread() {
        // Only clears the flag; pollingThread keeps its reference, so a later startPollingThread
        // sets the flag again without creating a new thread.
        this.threadRunning = false;
    }

    static void enableNotification(GattS02 gattS02, boolean enable, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        gattS02.setNotification(enable, bluetoothGatt, characteristic);
    }

    // Collects a multi-packet frame and forwards it once complete and CRC-valid.
    static void handleFrameData(GattS02 gattS02, byte[] bs) {
        // A continuation packet is appended whole. A packet larger than the space left makes
        // arraycopy throw, and the assembler resets and drops the partial frame.
        if (gattS02.frameRemaining > 0) {
            int length = bs.length;
            try {
                System.arraycopy(bs, 0, gattS02.frameBuffer, gattS02.frameOffset, length);
                gattS02.frameOffset += length;
                gattS02.frameRemaining -= length;
            } catch (ArrayIndexOutOfBoundsException e) {
                gattS02.frameRemaining = -1;
                gattS02.frameOffset = 0;
                gattS02.frameBuffer = null;
                return;
            } catch (Exception e) {
                gattS02.frameRemaining = -1;
                gattS02.frameOffset = 0;
                gattS02.frameBuffer = null;
                return;
            }
            // When the frame is complete it is CRC-checked and sent as message 123, and the state
            // is cleared whether or not the check passed.
            if (gattS02.frameRemaining == 0) {
                if (TLUtil.validateCRC8(gattS02.frameBuffer)) {
                    Message message = Message.obtain(null, 123);
                    message.obj = gattS02.frameBuffer;
                    gattS02.sendMessage(message);
                }
                gattS02.frameRemaining = -1;
                gattS02.frameOffset = 0;
                gattS02.frameBuffer = null;
            } else if (gattS02.frameRemaining < 0) {
                gattS02.frameRemaining = -1;
                gattS02.frameOffset = 0;
                gattS02.frameBuffer = null;
            }
        } else if (TLUtil.validateCRC8(bs)) {
            if (gattS02.frameBuffer != null) {
                gattS02.frameBuffer = null;
            }
            gattS02.frameRemaining = gattS02.getAllLength(bs);
            if (gattS02.frameRemaining > 0) {
                try {
                    // A very large announced length can fail allocation, so OutOfMemoryError
                    // returns the assembler to idle.
                    gattS02.frameBuffer = new byte[gattS02.frameRemaining];
                    gattS02.frameOffset = 0;
                } catch (OutOfMemoryError e) {
                    gattS02.frameRemaining = -1;
                    gattS02.frameOffset = 0;
                    gattS02.frameBuffer = null;
                }
            }
        }
    }

    static void clearWriteBusy(GattS02 gattS02) {
        gattS02.writeBusy = false;
    }

    static void clearRetryCount(GattS02 gattS02) {
        gattS02.retryCount = 0;
    }

    static void sendPowerLevel(GattS02 gattS02, byte[] obj) {
        Message message = Message.obtain(null, 117);
        message.obj = obj;
        gattS02.sendMessage(message);
    }

    static void clearConnecting(GattS02 gattS02) {
        gattS02.connecting = false;
    }

    static void handleVersionResponse(GattS02 gattS02, byte[] obj) {
        // The queue is released before the reply is parsed, so the next write starts whatever the
        // payload holds.
        gattS02.onWriteDone();
        // For a 2-byte reply, one specific byte pair raises message 118. Any other pair raises 119
        // and is stored in bleVn as a little-endian signed short; for example {0x05,0x01} gives
        // "261".
        if (obj.length == 2) {
            if (obj[0] == 79 && obj[1] == 75) {
                Message message = Message.obtain(null, 118);
                message.obj = obj;
                gattS02.sendMessage(message);
            } else {
                Message message = Message.obtain(null, 119);
                message.obj = obj;
                gattS02.sendMessage(message);
                short version = (short) (obj[1] << 8 | obj[0] & 0xff);
                gattS02.deviceInfo.bleVn = "" + version;
            }
        } else if (obj.length == 5 && obj[2] == 46) {
            Message message = Message.obtain(null, 120);
            message.obj = obj;
            gattS02.sendMessage(message);
            String version = "" + Integer.parseInt("" + (char) obj[4]);
            gattS02.deviceInfo.bleVn = version;
        }
    }

    static void startPollingThread(GattS02 gattS02) {
        gattS02.threadRunning = true;
        // The thread is created only once per instance; later calls only set threadRunning.
        if (gattS02.pollingThread == null) {
            gattS02.pollingThread = new WriteRetryThread(gattS02);
            gattS02.pollingThread.start();
        }
    }

    // Collects body data packets and delivers the frame once complete and CRC-valid.
    static void handleBodyData(GattS02 gattS02, byte[] bs) {
        // A packet with a non-body frame length that is shorter than the bytes still expected is
        // taken as the start of something new, so the partial body is discarded first.
        if (BodyDataParser.isNonBodyDataFrameLength(bs) && bs.length < gattS02.bodyRemaining) {
            gattS02.resetBodyBuffer();
        }
        if (gattS02.bodyRemaining > 0) {
            int length = bs.length;
            try {
                System.arraycopy(bs, 0, gattS02.bodyBuffer, gattS02.bodyOffset, length);
                gattS02.bodyOffset += length;
                gattS02.bodyRemaining -= length;
            } catch (ArrayIndexOutOfBoundsException e) {
                gattS02.resetBodyBuffer();
                return;
            } catch (Exception e) {
                gattS02.resetBodyBuffer();
                return;
            }
            if (gattS02.bodyRemaining == 0) {
                // A complete body that fails CRC raises message 122 instead of reaching
                // reBodyData.
                if (TLUtil.validateCRC8(gattS02.bodyBuffer)) {
                    gattS02.callBack.reBodyData(gattS02.bodyBuffer);
                } else {
                    gattS02.sendMessage(Message.obtain(null, 122));
                }
                gattS02.resetBodyBuffer();
            } else if (gattS02.bodyRemaining < 0) {
                gattS02.resetBodyBuffer();
            }
        } else if (TLUtil.validateCRC8(bs)) {
            if (gattS02.bodyBuffer != null) {
                gattS02.bodyBuffer = null;
            }
            gattS02.bodyRemaining = gattS02.getAllLength(bs);
            if (gattS02.bodyRemaining > 0) {
                try {
                    gattS02.bodyBuffer = new byte[gattS02.bodyRemaining];
                    gattS02.bodyOffset = 0;
                } catch (OutOfMemoryError e) {
                    gattS02.resetBodyBuffer();
                }
            }
        } else {
            // A packet that is neither a continuation nor CRC-valid also raises message 122.
            gattS02.sendMessage(Message.obtain(null, 122));
        }
    }

    // Dispatches read and write responses to the pending command.
    static void handleCommandResponse(GattS02 gattS02, byte[] obj) {
        // Read response payloads start at byte 4, and their length comes from the matching config
        // table.
        if (BleUtils.isCMDReadResponse(obj)) {
            if (BleUtils.isCurrentCommandData(obj, (short) 40)) {
                gattS02.onAckReceived((short) 40);
            } else if (BleUtils.isCurrentCommandData(obj, (short) 64)) {
                gattS02.onAckReceived((short) 64);
                if (!BleUtils.isCMDReadError(obj, BleCmdConfig.getPayloadLengthByCommand((short) 64))) {
                    byte[] bs = new byte[BleCmdConfig.getPayloadLengthByCommand((short) 64)];
                    System.arraycopy(obj, 4, bs, 0, bs.length);
                    // The two payload bytes form a little-endian short; for example {0x02,0x00}
                    // stores hwVn "2". A good hardware version read then leads to the software
                    // version read.
                    short version = (short) (bs[1] << 8 | bs[0] & 0xff);
                    gattS02.deviceInfo.hwVn = "" + version;
                    gattS02.sendCommandByte((short) 66, BleCmdConfig.getPayloadLengthByCommand((short) 66));
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 66)) {
                gattS02.onAckReceived((short) 66);
                if (!BleUtils.isCMDReadError(obj, BleCmdConfig.getPayloadLengthByCommand((short) 66))) {
                    byte[] bs = new byte[BleCmdConfig.getPayloadLengthByCommand((short) 66)];
                    System.arraycopy(obj, 4, bs, 0, bs.length);
                    short version = (short) (bs[1] << 8 | bs[0] & 0xff);
                    gattS02.deviceInfo.swVn = "" + version;
                    // After the software version arrives, success is reported and the notification
                    // descriptor writes are queued. onAckReceived ran before they were added, so
                    // the explicit sendNextWrite is needed to start them.
                    gattS02.callBack.reConnectSucceed(gattS02.deviceInfo);
                    gattS02.setNotification(true, gattS02.gatt, gattS02.dataCharacteristic);
                    gattS02.setNotification(true, gattS02.gatt, gattS02.notifyCharacteristic);
                    if (gattS02.ecgCharacteristic != null) {
                        gattS02.setNotification(true, gattS02.gatt, gattS02.ecgCharacteristic);
                    }
                    gattS02.sendNextWrite();
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 57)) {
                gattS02.onAckReceived((short) 57);
                if (!BleUtils.isCMDReadError(obj, BleCmdConfig.getPayloadLengthByCommand((short) 57))) {
                    byte[] bs = new byte[BleCmdConfig.getPayloadLengthByCommand((short) 57)];
                    System.arraycopy(obj, 4, bs, 0, bs.length);
                    Message message = Message.obtain(null, 117);
                    message.obj = bs;
                    gattS02.sendMessage(message);
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 60)) {
                gattS02.onAckReceived((short) 60);
                if (!BleUtils.isCMDReadError(obj, BleCmdConfig.getPayloadLengthByCommand((short) 60))) {
                    byte[] bs = new byte[BleCmdConfig.getPayloadLengthByCommand((short) 60)];
                    System.arraycopy(obj, 4, bs, 0, bs.length);
                    gattS02.callBack.reCoreModle(bs);
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 20)) {
                gattS02.onAckReceived((short) 20);
                if (!BleUtils.isCMDReadError(obj, S02CmdConfig.getPayloadLengthByCommand((short) 20))) {
                    byte[] bs = new byte[S02CmdConfig.getPayloadLengthByCommand((short) 20)];
                    System.arraycopy(obj, 4, bs, 0, bs.length);
                    gattS02.callBack.reS02Test((short) 20, bs);
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 33)) {
                gattS02.onAckReceived((short) 33);
                if (!BleUtils.isCMDReadError(obj, S02CmdConfig.getPayloadLengthByCommand((short) 33))) {
                    byte[] bs = new byte[S02CmdConfig.getPayloadLengthByCommand((short) 33)];
                    System.arraycopy(obj, 4, bs, 0, bs.length);
                    gattS02.callBack.reS02Test((short) 33, bs);
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 20)) {
                gattS02.onAckReceived((short) 20);
                if (!BleUtils.isCMDReadError(obj, S02CmdConfig.getPayloadLengthByCommand((short) 20))) {
                    byte[] bs = new byte[S02CmdConfig.getPayloadLengthByCommand((short) 20)];
                    System.arraycopy(obj, 4, bs, 0, bs.length);
                    gattS02.callBack.reS02Test((short) 20, bs);
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 34)) {
                gattS02.onAckReceived((short) 34);
                if (!BleUtils.isCMDReadError(obj, S02CmdConfig.getPayloadLengthByCommand((short) 34))) {
                    byte[] bs = new byte[S02CmdConfig.getPayloadLengthByCommand((short) 34)];
                    System.arraycopy(obj, 4, bs, 0, bs.length);
                    gattS02.callBack.reS02Test((short) 34, bs);
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 80)) {
                gattS02.onAckReceived((short) 80);
                if (!BleUtils.isCMDReadError(obj, S02CmdConfig.getPayloadLengthByCommand((short) 80))) {
                    byte[] bs = new byte[S02CmdConfig.getPayloadLengthByCommand((short) 80)];
                    System.arraycopy(obj, 4, bs, 0, bs.length);
                    gattS02.callBack.reS02Test((short) 80, bs);
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 81)) {
                gattS02.onAckReceived((short) 81);
                if (!BleUtils.isCMDReadError(obj, S02CmdConfig.getPayloadLengthByCommand((short) 81))) {
                    byte[] bs = new byte[S02CmdConfig.getPayloadLengthByCommand((short) 81)];
                    System.arraycopy(obj, 4, bs, 0, bs.length);
                    gattS02.callBack.reS02Test((short) 81, bs);
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 82)) {
                gattS02.onAckReceived((short) 82);
                if (!BleUtils.isCMDReadError(obj, S02CmdConfig.getPayloadLengthByCommand((short) 82))) {
                    byte[] bs = new byte[S02CmdConfig.getPayloadLengthByCommand((short) 82)];
                    System.arraycopy(obj, 4, bs, 0, bs.length);
                    gattS02.callBack.reS02Test((short) 82, bs);
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 83)) {
                gattS02.onAckReceived((short) 83);
                if (!BleUtils.isCMDReadError(obj, S02CmdConfig.getPayloadLengthByCommand((short) 83))) {
                    byte[] bs = new byte[S02CmdConfig.getPayloadLengthByCommand((short) 83)];
                    System.arraycopy(obj, 4, bs, 0, bs.length);
                    gattS02.callBack.reS02Test((short) 83, bs);
                }
            } else {
                // A read response for any other command still releases the queue so it does not
                // stall.
                gattS02.onWriteDone();
            }
        } else if (BleUtils.isCMDWriteResponse(obj)) {
            if (BleUtils.isCurrentCommandData(obj, (short) 40)) {
                gattS02.onAckReceived((short) 40);
                if (!BleUtils.isCMDWriteError(obj)) {
                    Message message = Message.obtain(null, 129);
                    // The fifth byte of the response is sent as the message object.
                    message.obj = obj[4];
                    gattS02.sendMessage(message);
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 48)) {
                gattS02.onAckReceived((short) 48);
                if (!BleUtils.isCMDWriteError(obj)) {
                    // An accepted command 48 write starts the time-sync handshake.
                    gattS02.sendTimeSync();
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 12)) {
                gattS02.onAckReceived((short) 12);
            } else if (BleUtils.isCurrentCommandData(obj, (short) 4)) {
                gattS02.onAckReceived((short) 4);
                if (!BleUtils.isCMDWriteError(obj)) {
                    // The first acknowledged sync sends a second one; the second sends the
                    // hardware version read. Acknowledgements after that do nothing more.
                    gattS02.handshakeStep++;
                    if (gattS02.handshakeStep < 2) {
                        gattS02.sendTimeSync();
                    } else if (gattS02.handshakeStep == 2) {
                        gattS02.sendCommandByte((short) 64, BleCmdConfig.getPayloadLengthByCommand((short) 64));
                    }
                }
            } else if (BleUtils.isCurrentCommandData(obj, (short) 33)) {
                gattS02.onAckReceived((short) 33);
            } else if (BleUtils.isCurrentCommandData(obj, (short) 20)) {
                gattS02.onAckReceived((short) 20);
                Message message = Message.obtain(null, 118);
                message.obj = obj;
                gattS02.sendMessage(message);
            } else {
                gattS02.onWriteDone();
            }
        } else {
            // Any notification that is neither a read nor a write response also releases the
            // queue.
            gattS02.onWriteDone();
        }
    }

    static void handleDisconnected(GattS02 gattS02) {
        if (gattS02.gatt != null) {
            // The service cache is refreshed before close, so the next connection discovers
            // services again.
            gattS02.refreshGattCache();
            gattS02.gatt.close();
            gattS02.gatt = null;
        }
        gattS02.callBack.reDisconnect();
        // The pending writes and the busy flag are cleared, so a new connection starts with an
        // empty, idle queue.
        gattS02.writeQueue.clear();
        gattS02.writeBusy = false;
        gattS02.closeThread();
        gattS02.primaryService = null;
        gattS02.secondaryService = null;
        gattS02.thirdService = null;
        gattS02.readCharacteristic = null;
        gattS02.measureCharacteristic = null;
        gattS02.otaCharacteristic = null;
        gattS02.ecgCharacteristic = null;
        gattS02.notifyCharacteristic = null;
        gattS02.writeCharacteristic = null;
        gattS02.dataCharacteristic = null;
    }

    static void sendSnPassword(GattS02 gattS02) {
        byte[] bytes = gattS02.deviceInfo.sn.getBytes();
        // Serials shorter than 10 bytes send nothing; otherwise BleUtils.generateSNPassWord builds
        // the command 48 payload.
        if (bytes.length >= 10) {
            gattS02.sendCommand((short) 48, BleUtils.generateSNPassWord(bytes));
        }
    }
}
