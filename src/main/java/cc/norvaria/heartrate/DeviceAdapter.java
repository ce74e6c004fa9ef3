package cc.norvaria.heartrate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cc.norvaria.sdk.ble.utils.MyBleDevice;

import java.util.List;

/**
 * Rows of the scan result: name, serial number and signal strength; the picked row is highlighted.
 */
public class DeviceAdapter extends BaseAdapter {
    private final Context context;
    private final List<MyBleDevice> devices;
    private MyBleDevice selectedDevice;

    public DeviceAdapter(Context context, List<MyBleDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setSelectorPosition(int position) {
        // The device is kept rather than the position, so the highlight follows it when a rescan
        // re-sorts the list.
        selectedDevice = devices.get(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public MyBleDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_device, parent, false));
        MyBleDevice device = devices.get(position);
        row.setText(device.getDeviceName() + "  sn：" + device.getDeviceSn() + "  " + device.getRssi() + " dBm");
        row.setActivated(device == selectedDevice);
        return row;
    }
}
