/*
 * Turns each BleConnectionInterface callback into one text line in heard, so tests can check what
 * a listener got by comparing strings. Lines are added and looked up under the object's lock.
 */
package cc.norvaria.sdk.ble.manger;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import cc.norvaria.sdk.ble.utils.DeviceInfo;

/**
 * A listener that writes down what it hears, one line a callback.
 */
public class Recorder implements BleConnectionInterface {
    public final List<String> heard = new ArrayList<>();
    public Message lastMessage;

    private synchronized void hear(String line) {
        heard.add(line);
    }

    public synchronized boolean heard(String line) {
        return heard.contains(line);
    }

    @Override
    public void bleDispatchMessage(Message msg) {
        // A copy, because the looper may recycle the original once dispatch returns; tests read
        // arg1 and obj from it afterwards.
        lastMessage = Message.obtain(msg);
        hear("message " + msg.what);
    }

    @Override
    public void bleDataCallBack(int act, int value) {
        hear("data " + act + " " + value);
    }

    @Override
    public void bleHeartDataError() {
        hear("heart data error");
    }

    @Override
    public void blePowerLevel(byte level) {
        hear("power " + level);
    }

    @Override
    public void bleReConnectDevice(DeviceInfo deviceInfo) {
        hear("connected " + deviceInfo.sn);
    }

    @Override
    public void bleDeviceDisconnect() {
        hear("disconnected");
    }

    @Override
    public void bleCoreModule(byte mode) {
        hear("mode " + mode);
    }
}
