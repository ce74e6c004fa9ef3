/*
 * Ends the general LE scan and reports the outcome to the client as code 110. When devices were
 * found, arg1 is 0 and obj holds the scannedDevices list; otherwise arg1 is 2 and there is no
 * list.
 */
package cc.norvaria.sdk.ble.manger;

import android.os.Message;

final class StopScanRunnable implements Runnable
{
	private BleService service;

	StopScanRunnable(BleService service)
	{
		this.service = service;
	}

	@Override
	public final void run()
	{
		service.bluetoothAdapter.stopLeScan(service.scanCallback);
		if (service.scannedDevices != null && service.scannedDevices.size() > 0)
		{
			Message msg = Message.obtain(null, 110);
			msg.arg1 = 0;
			msg.obj = service.scannedDevices;
			service.sendToClient(msg);
		}
		else
		{
			Message msg = Message.obtain(null, 110);
			msg.arg1 = 2;
			service.sendToClient(msg);
		}
	}
}
