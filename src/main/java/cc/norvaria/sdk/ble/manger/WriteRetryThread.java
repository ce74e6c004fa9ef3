/*
 * Background loop that watches GattS02 writes and either resends a stuck write or gives up on the
 * queue. While idle, it polls busy every 10 ms for up to 10 s per pass. While busy, it waits up to
 * 500 ms per pass and counts the passes in retryCount, so reaching 6 takes six busy passes, up to
 * 3 s.
 */
package cc.norvaria.sdk.ble.manger;

import android.os.SystemClock;

import java.util.Arrays;

final class WriteRetryThread extends Thread
{
	private GattS02 gatt;
	WriteRetryThread(GattS02 gatt)
	{
		this.gatt = gatt;
	}
	@Override
	public final void run()
	{
		while(gatt.threadRunning)
		{
			if (gatt.writeBusy)
			{
				if (gatt.retryCount == 6)
				{
					// the same write has been retried three times: drop the queue
					if(gatt.writeSequence == 3)
					{
						GattS02.clearWriteBusy(gatt);
						gatt.writeQueue.clear();
						gatt.writeSequence = 0;
						GattS02.clearRetryCount(gatt);
						gatt.sendNextWrite();
					}
					else
					{
						// writeSequence counts consecutive resends of the same type and bytes. The
						// first resend sets it to 1, and repeats of that write raise it to 2 and
						// then 3.
						if((gatt.scratchWrite != null) && 
								gatt.currentWrite != null
								&& gatt.scratchWrite.write_type == gatt.currentWrite.write_type && 
								Arrays.toString(gatt.scratchWrite.write_data).equals(Arrays.toString(gatt.currentWrite.write_data)))
						{
							gatt.writeSequence = gatt.writeSequence+1;
						}
						else
						{
							gatt.writeSequence = 1;
						}
						if(gatt.currentWrite != null)
						{
							gatt.executeWrite(gatt.currentWrite);
							gatt.scratchWrite = gatt.currentWrite;
						}
						GattS02.clearRetryCount(gatt);
					}
				}
				else
				{
					int count = 0;
					while(gatt.writeBusy)
					{
						SystemClock.sleep(10L);
						count = count +1;
						if(count == 50)
							break;
					}
					gatt.retryCount = gatt.retryCount+1;
				}
			}
			else
			{
				int count = 0;
				while(!gatt.writeBusy)
				{
					SystemClock.sleep(10L);
					count = count+1;
					if(count == 1000)
						break;
				}
			}
		}
	}
}
