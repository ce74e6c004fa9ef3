/*
 * Launches a DFU upload for a found device, building a DfuServiceInitiator from its address and
 * name and starting OTAService with the helper's zip and context.
 */
package cc.norvaria.sdk.ble.dfu;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import cc.norvaria.sdk.ble.ota.OTAService;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

final class DfuStarter implements Runnable {
    private DfuHelperS02 helper;
    private BluetoothDevice device;

    DfuStarter(DfuHelperS02 helper, BluetoothDevice device) {
        this.helper = helper;
        this.device = device;
    }

    @Override
    public final void run() {
        // Packet receipt notifications are turned on, and the bond is kept across the update.
        DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                .setDeviceName(device.getName())
                .setPacketsReceiptNotificationsEnabled(true)
                .setKeepBond(true);
        // helper.zipPath must be set before this runnable runs.
        starter.setZip(helper.zipPath);
        starter.start(helper.mContext, OTAService.class);
        Log.d("ble", "startUp");
    }
}
