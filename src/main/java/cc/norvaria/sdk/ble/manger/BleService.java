package cc.norvaria.sdk.ble.manger;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import cc.norvaria.sdk.ble.utils.DeviceInfo;
import cc.norvaria.sdk.ble.utils.MyBleDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

/**
 * Owns the Bluetooth work: scans, the core's connection and its commands. Clients talk to it
 * through the messenger it returns from onBind (codes in ServiceHandler) and get its messages
 * back on the messenger they send with code 10.
 */
public class BleService extends Service {
    /** How long a search scans before its result (message 110) goes out. */
    static final long SCAN_PERIOD_MS = 2000L;
    /** Wait after a dropped link before the scan for the same core starts. */
    static final long RECONNECT_DELAY_MS = 1000L;

    Messenger clientMessenger;
    boolean isConnected;
    ArrayList<MyBleDevice> scannedDevices = new ArrayList<>();
    Set<String> scannedAddresses = new HashSet<>();
    boolean targetScanPaused;
    String targetDeviceSn;
    BluetoothAdapter bluetoothAdapter;
    BluetoothAdapter.LeScanCallback scanCallback;
    BluetoothAdapter.LeScanCallback targetScanCallback;
    CoreConnectManger coreConnectManger;
    CoreConnectInterface coreConnectListener;

    private ServiceHandler handler;
    private Messenger messenger;
    private DeviceInfo deviceInfo;
    private Timer scanTimer;
    private ScanTimeoutTask scanTimeout;
    private BluetoothStateReceiver stateReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        handler = new ServiceHandler(this);
        messenger = new Messenger(handler);
        coreConnectListener = new CoreConnectCallbackRelay(this);
        scanCallback = new DeviceScanCallback(this);
        targetScanCallback = new TargetScanCallback(this);
        scanTimer = new Timer("ble-scan", true);
        stateReceiver = new BluetoothStateReceiver(this);
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stateReceiver);
        scanTimer.cancel();
        disconnect(true);
        super.onDestroy();
    }

    /**
     * Starts a search of SCAN_PERIOD_MS (true), or stops every scan (false).
     */
    void scanLeDevice(boolean enable) {
        if (scanTimeout != null) {
            scanTimeout.cancel();
        }
        if (enable) {
            scannedDevices = new ArrayList<>();
            scannedAddresses = new HashSet<>();
            handler.post(new StartScanRunnable(this));
            scanTimeout = new ScanTimeoutTask(this);
            scanTimer.schedule(scanTimeout, SCAN_PERIOD_MS);
        } else {
            bluetoothAdapter.stopLeScan(scanCallback);
            bluetoothAdapter.stopLeScan(targetScanCallback);
        }
    }

    void onScanTimeout() {
        handler.post(new StopScanRunnable(this));
    }

    /**
     * Connects a core found by the search; it is also the one reconnected after a dropped link.
     */
    void connectDevice(MyBleDevice device) {
        scanLeDevice(false);
        if (coreConnectManger != null) {
            coreConnectManger.destory();
        }
        deviceInfo = deviceInfoOf(device);
        targetDeviceSn = device.getDeviceSn();
        handler.post(new ConnectDeviceRunnable(this, device, deviceInfo));
    }

    /**
     * Scans for the core with serial number sn; TargetScanCallback reports it to onTargetFound.
     */
    void startTargetScan(String sn) {
        targetDeviceSn = sn;
        targetScanPaused = false;
        handler.post(new StartTargetScanRunnable(this));
    }

    void onTargetFound(MyBleDevice device) {
        targetScanPaused = true;
        bluetoothAdapter.stopLeScan(targetScanCallback);
        if (coreConnectManger != null) {
            coreConnectManger.destory();
        }
        if (deviceInfo == null || !device.getDeviceSn().equals(deviceInfo.sn)) {
            deviceInfo = deviceInfoOf(device);
        }
        handler.post(new ConnectDeviceInfoRunnable(this, device, deviceInfo));
    }

    private static DeviceInfo deviceInfoOf(MyBleDevice device) {
        DeviceInfo info = new DeviceInfo();
        info.bleName = device.getDeviceName();
        info.sn = device.getDeviceSn();
        return info;
    }

    /**
     * Drops the core. Forced, it is forgotten as well, so that it is not scanned for again.
     */
    void disconnect(Boolean isForce) {
        if (isForce) {
            targetDeviceSn = null;
            targetScanPaused = true;
            bluetoothAdapter.stopLeScan(targetScanCallback);
        }
        if (coreConnectManger != null) {
            coreConnectManger.destory();
            coreConnectManger = null;
        }
        isConnected = false;
    }

    /**
     * Sends a message to the client. A dropped link (113) also schedules the scan for the same core.
     */
    void sendToClient(Message message) {
        if (message.what == 113) {
            handler.postDelayed(new ReconnectRunnable(this), RECONNECT_DELAY_MS);
        }
        try {
            if (clientMessenger != null) {
                clientMessenger.send(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void switchEcgChannel(Boolean isOpen) {
        if (coreConnectManger != null) {
            coreConnectManger.switchEcgChannel(isOpen);
        }
    }

    void switchMeasureChannel(Boolean isOpen) {
        if (coreConnectManger != null) {
            coreConnectManger.switchMeasureChannel(isOpen);
        }
    }

    void switchDataChannel(Boolean isOpen) {
        if (coreConnectManger != null) {
            coreConnectManger.switchDataChannel(isOpen);
        }
    }

    void fetchPowerLevel() {
        if (coreConnectManger != null) {
            coreConnectManger.fetchPowerLevel();
        }
    }

    void fetchCoreMode() {
        if (coreConnectManger != null) {
            coreConnectManger.fetchCoreMode();
        }
    }

    void startOta() {
        if (coreConnectManger != null) {
            coreConnectManger.startOta();
        }
    }

    void setCoreMuscle() {
        if (coreConnectManger != null) {
            coreConnectManger.setCoreMuscle();
        }
    }

    /**
     * obj: the new name.
     */
    void deviceReName(Message message) {
        if (coreConnectManger != null) {
            coreConnectManger.deviceReName((String) message.obj);
        }
    }

    /**
     * arg1: the command.
     */
    void testReadCmd(Message message) {
        if (coreConnectManger != null) {
            coreConnectManger.testReadCmd((short) message.arg1);
        }
    }

    /**
     * arg1: the command; obj: its payload bytes.
     */
    void testWriteCmd(Message message) {
        if (coreConnectManger != null) {
            coreConnectManger.testWriteCmd((short) message.arg1, (byte[]) message.obj);
        }
    }

    /**
     * obj: the path of the firmware zip.
     */
    void startDfu(Message message) {
        if (coreConnectManger != null) {
            coreConnectManger.startDfu((String) message.obj);
        }
    }
}
