package cc.norvaria.sdk.ble.manger;

import android.os.Handler;
import android.os.Message;

import cc.norvaria.sdk.ble.utils.MyBleDevice;

/**
 * Dispatches client requests by code. Any exception, including a failing cast of obj, drops only
 * that message; later messages still run.
 */
final class ServiceHandler extends Handler
{
	private BleService service;

	private ServiceHandler(BleService service)
	{
		this.service = service;
	}

	/**
	 * The byte argument is unused and only selects this constructor.
	 */
	ServiceHandler(BleService service, byte ignored)
	{
		this(service);
	}

	/**
	 * @param message 消息内容
	 */
	@Override
	public final synchronized void handleMessage(Message message)
	{
		try
		{
			switch (message.what)
			{
			case 10:
				// A message without replyTo sets clientMessenger to null.
				service.clientMessenger = message.replyTo;
				break;
			case 11:
				BleService.access$1200(service);
				break;
			case 12:
				BleService.access$1400(service, (MyBleDevice) message.obj);
				break;
			case 21:
			{
				// For codes 21, 28, 29 and 22 obj must be a Boolean or null; anything else throws
				// and the message is dropped.
				Boolean isForce = (Boolean) message.obj;
				BleService.access$2000(service, isForce);
				break;
			}
			case 13:
				BleService.access$1300(service, message);
				break;
			case 14:
				BleService.access$1700(service);
				break;
			case 25:
				BleService.access$1600(service, false);
				break;
			case 31:
			{
				String address = (String) message.obj;
				BleService.access$1500(service, address);
				break;
			}
			// Codes 32 and 12 take the same path.
			case 32:
			{
				MyBleDevice device = (MyBleDevice) message.obj;
				BleService.access$1400(service, device);
				break;
			}
			case 24:
				BleService.access$1800(service, message);
				break;
			case 18:
				BleService.access$2100(service);
				break;
			case 23:
				BleService.access$2200(service, message);
				break;
			case 28:
			{
				Boolean result = (Boolean) message.obj;
				BleService.access$2300(service, result);
				break;
			}
			case 30:
				BleService.access$2400(service);
				break;
			case 26:
				BleService.access$2500(service, message);
				break;
			case 29:
			{
				Boolean result = (Boolean) message.obj;
				BleService.access$2600(service, result);
				break;
			}
			case 22:
			{
				Boolean result = (Boolean) message.obj;
				BleService.access$2900(service, result);
				break;
			}
			case 33:
				BleService.access$2700(service);
				break;
			default:
				super.handleMessage(message);
				break;
			}
		}
		catch (Exception ignored)
		{
		}
	}
}
