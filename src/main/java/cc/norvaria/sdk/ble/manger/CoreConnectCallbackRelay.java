/*
 * Turns CoreConnectInterface callbacks into Message objects sent through BleService.sendToClient,
 * and keeps service.isConnected in step: a bond or connect success sets it, and a disconnect
 * clears it. Payloads ride in obj, but the disconnect and garment-state codes carry none. Log data
 * is ignored, and timestamps go to BodyDataParser instead of to the client.
 */
package cc.norvaria.sdk.ble.manger;

import android.os.Message;

import cc.norvaria.sdk.ble.parse.BodyDataParser;
import cc.norvaria.sdk.ble.utils.DeviceInfo;

final class CoreConnectCallbackRelay implements CoreConnectInterface {
    private BleService service;

    CoreConnectCallbackRelay(BleService service) {
        this.service = service;
    }

    @Override
    public final void handleLogData(byte[] log) {
    }

    @Override
    public final void handleMessage(Message paramMessage) {
        service.sendToClient(paramMessage);
    }

    @Override
    public final void onBondSucceed(DeviceInfo deviceInfo) {
        service.isConnected = true;
        Message message = Message.obtain(null, 111);
        message.obj = deviceInfo;
        service.sendToClient(message);
    }

    @Override
    public final void onConnectSucceed(DeviceInfo deviceInfo) {
        service.isConnected = true;
        Message message = Message.obtain(null, 130);
        message.obj = deviceInfo;
        service.sendToClient(message);
    }

    @Override
    public final void reBodyData(byte[] data) {
        Message message = Message.obtain(null, 141);
        message.obj = data;
        service.sendToClient(message);
    }

    @Override
    public final void reCoreModle(byte[] cmd) {
        // Core-mode bytes that arrive before a bond or connect success, or after a disconnect, are
        // dropped and not sent.
        if (service.isConnected) {
            Message message = Message.obtain(null, 114);
            message.obj = cmd;
            service.sendToClient(message);
        }
    }

    @Override
    public final void reDisconnect() {
        service.isConnected = false;
        Message message = Message.obtain(null, 113);
        service.sendToClient(message);
    }

    @Override
    public final void reGarmentState(byte[] garmentState) {
        // Only the code is sent; the garmentState bytes are not attached.
        Message message = Message.obtain(null, 116);
        service.sendToClient(message);
    }

    @Override
    public final void reSetTimeStamp(byte[] data) {
        BodyDataParser.setTimeStamp1(data);
    }

    @Override
    public final void reS02Test(short position, byte[] S02Data) {
        Message msg = Message.obtain(null, 144);
        // The short position is widened into arg1, and the payload goes in obj.
        msg.arg1 = position;
        msg.obj = S02Data;
        service.sendToClient(msg);
    }
}
