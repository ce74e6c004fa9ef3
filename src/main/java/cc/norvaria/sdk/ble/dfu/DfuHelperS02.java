package cc.norvaria.sdk.ble.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Updates a core that has been told to enter DFU mode: waits 2 s for it to restart, scans for it
 * in DFU mode, then hands it to the DFU service with the firmware package.
 */
public class DfuHelperS02 {
    final Context mContext;
    /** Serial number of the core to update. */
    final String deviceId;
    final String zipPath;
    final BluetoothAdapter bluetoothAdapter;
    final BluetoothAdapter.LeScanCallback scanCallback = new DfuScanCallback(this);
    boolean dfuStarted;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DfuHelperS02(Context context, String deviceId, String zipPath) {
        this.mContext = context;
        this.deviceId = deviceId;
        this.zipPath = zipPath;
        this.bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Starts the wait on a thread of its own; the scan follows it.
     */
    public void start() {
        new Thread(new DfuDelayRunnable(this), "dfu-delay").start();
    }

    void startDfuScan() {
        bluetoothAdapter.startLeScan(scanCallback);
    }

    void setDfuStarted(boolean started) {
        dfuStarted = started;
    }

    /**
     * Starts the DFU service for the core found in DFU mode, on the main thread.
     */
    void startDfu(BluetoothDevice device) {
        mainHandler.post(new DfuStarter(this, device));
    }
}
