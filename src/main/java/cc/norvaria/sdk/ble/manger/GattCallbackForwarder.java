/*
 * Adapts GattCallBack events onto the CoreConnectInterface listener held by a CoreConnectManger,
 * passing each argument through unchanged. The listener field is read again on every call, so
 * events that arrive while it is null are discarded, not queued. The three DFU callbacks (error,
 * progress and success) forward nothing.
 */
package cc.norvaria.sdk.ble.manger;

import android.os.Message;

import cc.norvaria.sdk.ble.utils.DeviceInfo;

final class GattCallbackForwarder implements GattCallBack
{
	private CoreConnectManger connectManager;

	GattCallbackForwarder(CoreConnectManger connectManger)
	{
		this.connectManager = connectManger;
	}

	@Override
	public final void handleLogData(byte[] logData)
	{
		if (connectManager.listener != null)
			connectManager.listener.handleLogData(logData);
	}

	@Override
	public final void handleMessage(Message msg)
	{
		if (connectManager.listener != null)
			connectManager.listener.handleMessage(msg);
	}

	@Override
	public final void reBodyData(byte[] data)
	{
		if (connectManager.listener != null)
			connectManager.listener.reBodyData(data);
	}

	/**
	 * Only the method name changes: reBondSucceed is delivered as onBondSucceed with the same
	 * DeviceInfo, and reConnectSucceed likewise becomes onConnectSucceed.
	 */
	@Override
	public final void reBondSucceed(DeviceInfo device)
	{
		if (connectManager.listener != null)
			connectManager.listener.onBondSucceed(device);
	}

	@Override
	public final void reConnectSucceed(DeviceInfo deviceInfo)
	{
		if (connectManager.listener != null)
			connectManager.listener.onConnectSucceed(deviceInfo);
	}

	@Override
	public final void reCoreModle(byte[] data)
	{
		if (connectManager.listener != null)
			connectManager.listener.reCoreModle(data);
	}

	/**
	 * DFU error codes stop here, and no listener method is called for them.
	 */
	@Override
	public final void reDfuError(byte errorCode)
	{

	}

	@Override
	public final void reDfuProgress(int percent)
	{

	}

	@Override
	public final void reDfuSucceed(DeviceInfo deviceInfo)
	{

	}

	@Override
	public final void reDisconnect()
	{
		if (connectManager.listener != null)
			connectManager.listener.reDisconnect();
	}

	@Override
	public final void reGarmentState(byte[] state)
	{
		if (connectManager.listener != null)
			connectManager.listener.reGarmentState(state);
	}

	@Override
	public final void reS02Test(short position, byte[] data)
	{
		if (connectManager.listener != null)
			connectManager.listener.reS02Test(position,data);
	}

	@Override
	public final void reSetTimeStamp(byte[] data)
	{
		if (connectManager.listener != null)
			connectManager.listener.reSetTimeStamp(data);
	}
}
