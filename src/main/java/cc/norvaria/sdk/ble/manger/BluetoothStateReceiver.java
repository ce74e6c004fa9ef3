/*
 * Reacts to Bluetooth adapter state broadcasts for a BleService. Turning on restarts the scan for
 * the stored target serial, and turning off reports a disconnect through the service's
 * coreConnectListener.
 */
package cc.norvaria.sdk.ble.manger;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BluetoothStateReceiver extends BroadcastReceiver
{
	private BleService service;
	BluetoothStateReceiver(BleService mainService)
	{
		service = mainService;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		int extra = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
		switch (extra)
		{
		case BluetoothAdapter.STATE_ON:
			service.startTargetScan(service.targetDeviceSn);
			break;
		case BluetoothAdapter.STATE_OFF:
			service.coreConnectListener.reDisconnect();
			break;
		default:
			break;
		}
	}
}
