/*
 * Callbacks through which a gatt reports to CoreConnectManger; besides the reports that
 * CoreConnectInterface passes on to its owner, they carry the firmware update's outcome: an error
 * code, progress in percent and success.
 */
package cc.norvaria.sdk.ble.manger;

import android.os.Message;

import cc.norvaria.sdk.ble.utils.DeviceInfo;

/**
 * What a gatt reports to CoreConnectManger.
 */
public interface GattCallBack {
    void handleLogData(byte[] logData);

    void handleMessage(Message msg);

    void reBodyData(byte[] data);

    void reBondSucceed(DeviceInfo device);

    void reConnectSucceed(DeviceInfo deviceInfo);

    void reCoreModle(byte[] data);

    void reDfuError(byte errorCode);

    void reDfuProgress(int percent);

    void reDfuSucceed(DeviceInfo deviceInfo);

    void reDisconnect();

    void reGarmentState(byte[] state);

    void reS02Test(short position, byte[] data);

    void reSetTimeStamp(byte[] data);
}
