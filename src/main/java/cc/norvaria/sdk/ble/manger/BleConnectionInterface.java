package cc.norvaria.sdk.ble.manger;

import android.os.Message;

import cc.norvaria.sdk.ble.utils.DeviceInfo;

/**
 * What a screen hears from BleConnectionManger.
 */
public interface BleConnectionInterface {

    /**
     * Every message without a callback of its own: 110 scan result, 111 bond, 118 to 120 version
     * answers, 123 frames, 129 and 144 test answers.
     */
    void bleDispatchMessage(Message msg);

    /**
     * Body data: act 3 heart rate, 4 breath rate.
     */
    void bleDataCallBack(int act, int value);

    void bleHeartDataError();

    void blePowerLevel(byte level);

    /**
     * The core is connected (again) and its handshake done.
     */
    void bleReConnectDevice(DeviceInfo deviceInfo);

    void bleDeviceDisconnect();

    void bleCoreModule(byte mode);
}
