package cc.norvaria.sdk.ble.manger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import cc.norvaria.sdk.ble.utils.DeviceInfo;
import cc.norvaria.sdk.ble.utils.MyBleDevice;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's side of the SDK: binds BleService, sends it the app's requests through its messenger
 * and hands what comes back to the registered screens.
 */
public class BleConnectionManger {
    private static BleConnectionManger instance;

    /** Registered screens, one per class. */
    final Map<String, BleConnectionInterface> connectionListeners = new ConcurrentHashMap<>();
    /** The screens registered to receive body data. */
    private final Set<BleConnectionInterface> dataListeners =
            Collections.newSetFromMap(new ConcurrentHashMap<BleConnectionInterface, Boolean>());
    /** The service's messenger; null until the service is bound. */
    Messenger messenger;
    private BleConnectionHandler handler;
    private Messenger replyMessenger;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            messenger = new Messenger(binder);
            Message message = Message.obtain(null, 10);
            message.replyTo = replyMessenger;
            handler.post(new MessageSender(BleConnectionManger.this, message));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            messenger = null;
        }
    };

    public static synchronized BleConnectionManger getInstance() {
        if (instance == null) {
            instance = new BleConnectionManger();
        }
        return instance;
    }

    /**
     * Binds BleService; call once from the Application.
     */
    public void init(Context context) {
        handler = new BleConnectionHandler(this);
        replyMessenger = new Messenger(handler);
        context.bindService(new Intent(context, BleService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * @param receiveData true to receive body data through bleDataCallBack as well
     */
    public void addConnectionListener(BleConnectionInterface listener, boolean receiveData) {
        connectionListeners.put(listener.getClass().getName(), listener);
        if (receiveData) {
            dataListeners.add(listener);
        }
    }

    public void removeConnectionListener(BleConnectionInterface listener) {
        connectionListeners.remove(listener.getClass().getName(), listener);
        dataListeners.remove(listener);
    }

    /**
     * Scans for cores; the result comes back as message 110.
     */
    public void searchDevice() {
        send(11, null);
    }

    /**
     * Connects the core; bleReConnectDevice follows once its handshake is done.
     */
    public void autoConnectBle(MyBleDevice device) {
        send(12, device);
    }

    /**
     * Drops the core and forgets it, so that it is not reconnected.
     */
    public void disconnect() {
        send(21, Boolean.TRUE);
    }

    public void switchEcgChannel(boolean isOpen) {
        send(22, isOpen);
    }

    /**
     * Hands body data to the data listeners: act 3 heart rate, 4 breath rate.
     */
    public void execCallBack(int act, int value) {
        for (BleConnectionInterface listener : dataListeners) {
            listener.bleDataCallBack(act, value);
        }
    }

    private void send(int what, Object obj) {
        Message message = Message.obtain(null, what);
        message.obj = obj;
        handler.post(new MessageSender(this, message));
    }

    void notifyReConnectDevice(DeviceInfo deviceInfo) {
        for (BleConnectionInterface listener : connectionListeners.values()) {
            listener.bleReConnectDevice(deviceInfo);
        }
    }

    void notifyPowerLevel(byte[] level) {
        for (BleConnectionInterface listener : connectionListeners.values()) {
            listener.blePowerLevel(level[0]);
        }
    }

    void notifyCoreModule(byte[] mode) {
        for (BleConnectionInterface listener : connectionListeners.values()) {
            listener.bleCoreModule(mode[0]);
        }
    }

    void notifyDeviceDisconnect() {
        for (BleConnectionInterface listener : connectionListeners.values()) {
            listener.bleDeviceDisconnect();
        }
    }

    void notifyHeartDataError() {
        for (BleConnectionInterface listener : connectionListeners.values()) {
            listener.bleHeartDataError();
        }
    }
}
