/*
 * Receives Android BluetoothGatt callbacks for a GattS02 and drives its setup and traffic. On
 * connect it resets the write queue and busy flag and starts service discovery. Discovery caches
 * the command, data and battery characteristics on the GattS02, enables notifications and starts
 * draining the write queue. Each descriptor write completion then sends the next queued write, or
 * calls sendSnPassword once the queue is empty. Notifications are routed by characteristic UUID to
 * GattS02's static handlers.
 */
package cc.norvaria.sdk.ble.manger;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import cc.norvaria.sdk.ble.utils.TLUtil;
import cc.norvaria.sdk.ble.utils.UUIDUtils;

final class GattEventCallback extends BluetoothGattCallback
{
	private GattS02 gatt;

	GattEventCallback(GattS02 gatt)
	{
		this.gatt = gatt;
	}

	@Override
	public final void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic)
	{
		byte[] value = characteristic.getValue();
		// UUIDs are tested in order. A value from any other characteristic is treated as a command
		// response and is dropped unless its CRC8 check passes.
		if(characteristic.getUuid().equals(UUIDUtils.DATA_WAVE_CHARACTERISTIC))
		{
			GattS02.handleFrameData(gatt, value);
		}
		else if(characteristic.getUuid().equals(UUIDUtils.BATTERY_LEVEL_CHARACTERISTIC))
		{
			GattS02.sendPowerLevel(gatt, value);
		}
		else if(characteristic.getUuid().equals(UUIDUtils.CMD_BT_READ_CHARACTERISTIC))
		{
			GattS02.handleVersionResponse(gatt, value);
		}
		else if(characteristic.getUuid().equals(UUIDUtils.DATA_READ_CHARACTERISTIC))
		{
			GattS02.handleBodyData(gatt,value);
		}
		else if(characteristic.getUuid().equals(UUIDUtils.CMD_LOG_READ_CHARACTERISTIC))
		{
			gatt.callBack.handleLogData(value);
		}
		else
		{
			if(TLUtil.validateCRC8(value))
			{
				GattS02.handleCommandResponse(gatt, value);
			}
		}
	}

	@Override
	public final void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status)
	{
	}

	@Override
	public final void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status)
	{
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gattConn, int status, int newState)
	{
		// While the connecting flag is set, a drop is answered by calling connect again on the
		// same gatt. Once the flag is cleared, every state change goes to handleDisconnected,
		// whatever newState is.
		if (gatt.connecting)
		{
			if(newState == BluetoothGatt.STATE_CONNECTED)
			{
				// The queue and busy flag are reset before discovery, so this link starts with
				// nothing pending.
				gatt.writeQueue.clear();
				GattS02.clearWriteBusy(gatt);
				GattS02.clearConnecting(gatt);
				gatt.gatt.discoverServices();
			}
			else if (newState == BluetoothGatt.STATE_DISCONNECTED)
			{
				gatt.gatt.connect();
			}
		}
		else
		{
			GattS02.handleDisconnected(gatt);
		}
	}

	@Override
	public final void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status)
	{
	}

	@Override
	public final void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status)
	{
		// The busy flag is cleared in both branches. An empty queue means the setup writes are
		// done, so the serial password goes next.
		if (gatt.writeQueue.isEmpty())
		{
			GattS02.clearWriteBusy(gatt);
			GattS02.sendSnPassword(gatt);
		}
		else
		{
			GattS02.clearWriteBusy(gatt);
			gatt.sendNextWrite();
		}
	}

	@Override
	public final void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status)
	{
		// If discovery fails, nothing is cached or sent, and setup stops here.
		if (status == BluetoothGatt.GATT_SUCCESS)
		{
			gatt.primaryService = gatt.gatt.getService(UUIDUtils.CMD_SERVICE);
			gatt.notifyCharacteristic = gatt.primaryService.getCharacteristic(UUIDUtils.CMD_READ_CHARACTERISTIC);
			gatt.cmdWriteCharacteristic = gatt.primaryService.getCharacteristic(UUIDUtils.CMD_WRITE_CHARACTERISTIC);
			gatt.otaCharacteristic = gatt.primaryService.getCharacteristic(UUIDUtils.CMD_BT_WRITE_CHARACTERISTIC);
			gatt.ecgCharacteristic = gatt.primaryService.getCharacteristic(UUIDUtils.CMD_BT_READ_CHARACTERISTIC);
			gatt.primaryService.getCharacteristic(UUIDUtils.CMD_LOG_READ_CHARACTERISTIC);
			gatt.secondaryService = gatt.gatt.getService(UUIDUtils.DATA_SERVICE);
			gatt.dataCharacteristic = gatt.secondaryService.getCharacteristic(UUIDUtils.DATA_READ_CHARACTERISTIC);
			gatt.writeCharacteristic = gatt.secondaryService.getCharacteristic(UUIDUtils.DATA_WRITE_CHARACTERISTIC);
			gatt.secondaryService.getCharacteristic(UUIDUtils.DATA_WAVE_CHARACTERISTIC);
			gatt.thirdService = gatt.gatt.getService(UUIDUtils.BATTERY_SERVICE);
			gatt.measureCharacteristic = gatt.thirdService.getCharacteristic(UUIDUtils.BATTERY_LEVEL_CHARACTERISTIC);
			GattS02.enableNotification(gatt, true, gatt.gatt, gatt.notifyCharacteristic);
			gatt.sendNextWrite();
		}
	}

}
