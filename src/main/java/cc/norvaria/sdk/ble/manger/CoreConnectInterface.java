/*
 * Callbacks for a core's link, handshake, body data and test answers; BleService gives
 * CoreConnectManger a CoreConnectCallbackRelay, built on the service, as the implementation that
 * receives them.
 */
package cc.norvaria.sdk.ble.manger;

import android.os.Message;

import cc.norvaria.sdk.ble.utils.DeviceInfo;

/**
 * What CoreConnectManger reports to its owner.
 */
public interface CoreConnectInterface {
    void handleLogData(byte[] log);

    void handleMessage(Message message);

    void onBondSucceed(DeviceInfo deviceInfo);

    void onConnectSucceed(DeviceInfo deviceInfo);

    void reBodyData(byte[] data);

    void reCoreModle(byte[] cmd);

    void reDisconnect();

    void reGarmentState(byte[] garmentState);

    void reSetTimeStamp(byte[] data);

    void reS02Test(short position, byte[] data);
}
