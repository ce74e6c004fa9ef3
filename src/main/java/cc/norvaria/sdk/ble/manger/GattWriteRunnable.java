/*
 * Performs one queued BleWriteData on a GattS02 according to its write_type. Type 1 writes the
 * command characteristic, 7 writes the OTA characteristic, and 5 writes a descriptor carried in
 * the object field. Any other type is skipped by clearing busy and moving to the next queued
 * write.
 */
package cc.norvaria.sdk.ble.manger;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import cc.norvaria.sdk.ble.utils.BleWriteData;

final class GattWriteRunnable implements Runnable
{
	private GattS02 gatt;
	private BleWriteData writeData;

	GattWriteRunnable(GattS02 gatt, BleWriteData bleWriteData)
	{
		this.gatt = gatt;
		this.writeData = bleWriteData;
	}
	@Override
	public final void run()
	{
		if (writeData.write_type == 1)
		{
			if (gatt.cmdWriteCharacteristic != null)
			{
				gatt.cmdWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				gatt.cmdWriteCharacteristic.setValue(writeData.write_data);
				gatt.gatt.writeCharacteristic(gatt.cmdWriteCharacteristic);
				// currentWrite is recorded so the retry thread can resend it if busy never clears;
				// that thread is started on the first such write.
				gatt.currentWrite = writeData;
				if (gatt.pollingThread == null)
				{
					GattS02.startPollingThread(gatt);
				}
			}
		}
		else
			if (writeData.write_type == 7)
			{
				if (gatt.otaCharacteristic != null)
				{
					gatt.otaCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
					gatt.otaCharacteristic.setValue(writeData.write_data);
					gatt.gatt.writeCharacteristic(gatt.otaCharacteristic);
					gatt.currentWrite = writeData;
					if (gatt.pollingThread == null)
					{
						GattS02.startPollingThread(gatt);
					}
				}
			}
			else
				if (writeData.write_type == 5)
				{
					// Completion arrives in GattEventCallback.onDescriptorWrite, which clears busy
					// and continues the queue.
					gatt.gatt.writeDescriptor((BluetoothGattDescriptor) writeData.object);
				}
				else
				{
					GattS02.clearWriteBusy(gatt);
					gatt.sendNextWrite();
				}
	}
}
