/*
 * Routes Messages by their what code to a BleConnectionManger. Some codes call the manager's
 * notify methods, code 141 passes raw bytes to the BleDataAvailable singleton, and a few codes are
 * dropped. Every other code is handed to each registered listener. handleMessage is synchronized
 * on the handler.
 */
package cc.norvaria.sdk.ble.manger;

import android.os.Handler;
import android.os.Message;

import cc.norvaria.sdk.ble.parse.BleDataAvailable;
import cc.norvaria.sdk.ble.utils.DeviceInfo;

final class BleConnectionHandler extends Handler
{
	private BleConnectionManger manager;

	public BleConnectionHandler(BleConnectionManger manager)
	{
		this.manager = manager;
	}

	@Override
	public final synchronized void handleMessage(Message msg)
	{
		try
		{
			// While the connectionListeners map is empty, every message is discarded, including
			// 141 and 114, and none is kept for later.
			if(!manager.connectionListeners.isEmpty())
			{
				switch (msg.what)
				{
					case 113:
						manager.notifyDeviceDisconnect();
						break;
					case 114:
						manager.notifyCoreModule((byte[]) msg.obj);
						break;
					case 115:
						manager.notifyHeartDataError();
						break;
					// Codes 116, 142 and 140 are consumed here and never reach the listeners.
					case 116:
					case 142:
						break;
					case 117:
						manager.notifyPowerLevel((byte[]) msg.obj);
						break;
					case 130:
						DeviceInfo device = (DeviceInfo) msg.obj;
						manager.notifyReConnectDevice(device);
						break;
					case 140:
						break;
					case 141:
						BleDataAvailable.getInstance().onDataAvailable((byte[]) msg.obj);
						break;

					default:
						// every other message goes to all registered listeners
						for (BleConnectionInterface listener : manager.connectionListeners.values())
						{
							listener.bleDispatchMessage(msg);
						}
						break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
