/*
 * Decodes commands sent to a BleService as Messages, mapping each what code to one service call
 * and casting obj to the type that call needs. Code 10 stores the sender's replyTo Messenger in
 * clientMessenger. Codes 12 and 32 both connect to a MyBleDevice, and 11 and 25 call scanLeDevice
 * with true and false.
 */
package cc.norvaria.sdk.ble.manger;

import android.os.Handler;
import android.os.Message;

import cc.norvaria.sdk.ble.utils.MyBleDevice;

final class ServiceHandler extends Handler
{
	private BleService service;

	ServiceHandler(BleService service)
	{
		this.service = service;
	}

	/**
	 * @param message 消息内容
	 */
	@Override
	public final synchronized void handleMessage(Message message)
	{
		// A wrong obj type, or any exception from a service call, is swallowed, so a bad command
		// is ignored with no reply.
		try
		{
			switch (message.what)
			{
			case 10:
				service.clientMessenger = message.replyTo;
				break;
			case 11:
				service.scanLeDevice(true);
				break;
			case 12:
				service.connectDevice((MyBleDevice) message.obj);
				break;
			case 21:
			{
				Boolean isForce = (Boolean) message.obj;
				service.disconnect(isForce);
				break;
			}
			case 13:
				service.deviceReName(message);
				break;
			case 14:
				service.fetchPowerLevel();
				break;
			case 25:
				service.scanLeDevice(false);
				break;
			case 31:
			{
				String address = (String) message.obj;
				service.startTargetScan(address);
				break;
			}
			case 32:
			{
				MyBleDevice device = (MyBleDevice) message.obj;
				service.connectDevice(device);
				break;
			}
			case 24:
				service.testWriteCmd(message);
				break;
			case 18:
				service.fetchCoreMode();
				break;
			case 23:
				service.testReadCmd(message);
				break;
			case 28:
			{
				Boolean result = (Boolean) message.obj;
				service.switchMeasureChannel(result);
				break;
			}
			case 30:
				service.startOta();
				break;
			case 26:
				service.startDfu(message);
				break;
			case 29:
			{
				Boolean result = (Boolean) message.obj;
				service.switchDataChannel(result);
				break;
			}
			case 22:
			{
				Boolean result = (Boolean) message.obj;
				service.switchEcgChannel(result);
				break;
			}
			case 33:
				service.setCoreMuscle();
				break;
			default:
				// Unknown codes fall through to Handler's default handleMessage, which does
				// nothing.
				super.handleMessage(message);
				break;
			}
		}
		catch (Exception ignored)
		{
		}
	}
}
