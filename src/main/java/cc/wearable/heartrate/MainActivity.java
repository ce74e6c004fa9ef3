/*
 * Runs the home screen that finds and binds a heart-rate device, shows its identity, and opens
 * training once connected. The connect button's tag holds the state: "0" makes a press search
 * (permission check, Bluetooth enable, then BindDeviceActivity), and "1" makes it disconnect.
 * BindDeviceActivity returns a DeviceInfo under "bindInfo", which onActivityResult passes to
 * connectView to switch the screen to its connected state, and disconnectView reverses that.
 */
package cc.wearable.heartrate;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cc.norvaria.sdk.ble.manger.BleConnectionManger;
import cc.norvaria.sdk.ble.utils.DeviceInfo;
import cc.norvaria.sdk.ble.utils.MyBleDevice;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView mTvCore;

    private DeviceInfo mDeviceInfo;
    private boolean isConnected;

    private Button mBtConnect;
    private Button mBtTrain;

    private MyBleDevice myBleDevice;
    private TextView mTopComment;
    private MyHandler myHandler;
    /**
     * Request code matched in onActivityResult to recognise the binding screen's result.
     */
    private static final int ACTION_BIND_DEVICE = 344;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        myHandler = new MyHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity in memory; any
     * message opens the binding screen, whatever its what value.
     */
    static class MyHandler extends Handler {
        WeakReference<MainActivity> act;

        public MyHandler(MainActivity activity) {
            act = new WeakReference<MainActivity>(activity);
        }

        public void handleMessage(Message msg) {
            MainActivity activity = act.get();
            activity.handleMsg();
        }
    }

    public void handleMsg() {
        Intent intent = new Intent(this, BindDeviceActivity.class);
        startActivityForResult(intent, ACTION_BIND_DEVICE);
    }

    private void initView() {
        mTvCore = findViewById(R.id.tv_core);
        mTvCore.setText("");
        mBtConnect = findViewById(R.id.bt_connect);
        mBtTrain = findViewById(R.id.bt_train);
        mTopComment = findViewById(R.id.textTop);

        mBtConnect.setOnClickListener(this);
        mBtTrain.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mBtConnect) {
            connect(mBtConnect);
        } else if (v == mBtTrain) {
            train();
        }
    }

    /**
     * Tag "0" is set by disconnectView and "1" by connectView; the first tag comes from the
     * layout, and any other value does nothing.
     */
    public void connect(Button view) {
        String tag = (String) view.getTag();
        if (tag.equals("0")) {
            Search();
        } else if (tag.equals("1")) {
            disconnectDevice();
        }

    }

    public void train() {
        startActivity(new Intent(this, FreeTrainActivity.class));
    }

    public void Search() {
        // The permission request is asynchronous, so the search continues without waiting for the
        // user's answer.
        checkPermission();
        // 获取蓝牙adapter
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        // 若未打开,直接打开
        if (!mBluetoothAdapter.isEnabled()) {
            // When Bluetooth was off, this press only turns it on; the binding screen opens on a
            // later press, once the adapter reports enabled.
            mBluetoothAdapter.enable();
        }else {
            Intent intent = new Intent(this, BindDeviceActivity.class);
            startActivityForResult(intent, ACTION_BIND_DEVICE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                // Only one permission is requested, so only the first result is read. An interrupted
                // request gives no results and counts as refused.
                int grant = grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED;
                if (grant == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "パーミッション追加しました", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "パーミッション追加できませんでした", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    private static final int REQUEST_CODE = 1000;

    /**
     * 权限检查
     */
    public void checkPermission() {
        int checkPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Asks only when the permission is not already granted; the answer arrives in
        // onRequestPermissionsResult under REQUEST_CODE.
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, REQUEST_CODE);
        }
    }




    public void disconnectDevice() {
        // Disconnects through the shared connection manager before resetting the screen.
        BleConnectionManger.getInstance().disconnect();
        disconnectView();
    }


    private void disconnectView() {
        isConnected = false;
        mTvCore.setVisibility(View.GONE);
        mTopComment.setText("デバイスに接続してトレーニングを開始しよう");
        mTvCore.setText("接続解除");
        mBtConnect.setText("デバイスを検索");
        mBtConnect.setTag("0");
        mBtTrain.setVisibility(View.GONE);
        isConnected = false;
        mDeviceInfo = null;
        myBleDevice = null;
    }

    private void connectView(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
        isConnected = true;
        mTvCore.setVisibility(View.VISIBLE);
        // Shows a fixed label in place of one specific BLE name; any other name is shown as
        // reported.
        if (deviceInfo.bleName.equals("NorvaRia")) {
            mTvCore.setText("core : " + "wearable" + " " + " sn：" + deviceInfo.sn);
        } else {
            mTvCore.setText("core : " + deviceInfo.bleName + " " + " sn：" + deviceInfo.sn);
        }
        mBtConnect.setText("接続解除");
        mBtConnect.setTag("1");

        mBtTrain.setVisibility(View.VISIBLE);

        mTopComment.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores cancelled or unrelated results and intents without data; a missing bindInfo
        // extra also leaves the screen unchanged.
        if (requestCode == ACTION_BIND_DEVICE && resultCode == RESULT_OK && data != null) {
            DeviceInfo deviceInfo= (DeviceInfo) data.getSerializableExtra("bindInfo");
            if (deviceInfo!=null){
                connectView(deviceInfo);
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Terminates the app process, so any other open activity and all in-memory state end with
        // it.
        System.exit(0);
        super.onDestroy();

    }
}
