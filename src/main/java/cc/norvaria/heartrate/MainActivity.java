/*
 * Hosts the connect/train screen and drives the device pairing flow. The connect button's tag
 * selects the action. Tag "0" checks location permission, then either turns Bluetooth on or opens
 * BindDeviceActivity for a result; tag "1" disconnects through BleConnectionManger and resets the
 * view. A successful result carrying a DeviceInfo switches the screen to its connected state,
 * flips the tag to "1" and reveals the train button, which opens FreeTrainActivity.
 */
package cc.norvaria.heartrate;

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
    /**
     * Request code shared by Search, handleMsg and onActivityResult; a result is only handled when
     * its code matches.
     */
    private static final int ACTION_BIND_DEVICE = 344;  //蓝牙连接
    private TextView mTopComment;
    private Button mBtConnect;
    private Button mBtTrain;
    private boolean isConnected;
    private MyHandler myHandler;
    private MyBleDevice myBleDevice;
    private DeviceInfo mDeviceInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initView();

        // Created in onCreate on the main thread, so handleMessage runs on that thread's looper.
        myHandler = new MyHandler(this);

    }



    @Override
    protected void onResume() {
        super.onResume();

    }
    /**
     * Opens the pairing screen with the same request code as Search, so onActivityResult handles
     * its result the same way.
     */
    public void handleMsg(){
        //跳转
        Intent bleintent = new Intent(this, BindDeviceActivity.class);
        startActivityForResult(bleintent, ACTION_BIND_DEVICE);
    }
    private void initView(){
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
            Button button = (Button) v;
            connect(button);
        }
        if (v == mBtTrain) {
            train();
        }
    }
    public void connect(Button view) {
        // The tag must be a non-null String. Any value other than "0" or "1" does nothing.
        String flag = (String) view.getTag();
        if (flag.equals("0")) {
            Search();
        } else if (flag.equals("1")) {
            disconnectDevice();

        }
    }

    public void train() {
        Intent intent = new Intent(this,FreeTrainActivity.class);
        startActivity(intent);
    }

      public void Search(){

          //检查权限
          checkPermission();
          //启动蓝牙设置
          BluetoothManager mbluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
          BluetoothAdapter mBluetoothAdapter = mbluetoothManager.getAdapter();
          // When Bluetooth is off, enable() is requested and the pairing screen is not opened, so
          // the user must tap again once it is on. The permission request above is asynchronous
          // and does not block this step.
          if (!mBluetoothAdapter.isEnabled()){
              mBluetoothAdapter.enable();
          }else {
              Intent bleintent = new Intent(this, BindDeviceActivity.class);
              startActivityForResult(bleintent, ACTION_BIND_DEVICE);
          }

      }

    //权限确认用
    private static final int REQUEST_CODE = 1000;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE: {

                // Only the first result is checked because checkPermission requests a single
                // permission. Either way, a short toast reports success or failure.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast toast = Toast.makeText(this,"パーミッション追加しました", Toast.LENGTH_SHORT);
                    toast.show();


                } else {

                    Toast toast = Toast.makeText(this,"パーミッション追加できませんでした", Toast.LENGTH_SHORT);
                    toast.show();
                }

                return;
            }
        }
    }

    public void  checkPermission() {
        //----------------------PERMISSIONS-----------------------

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The result arrives in onRequestPermissionsResult under REQUEST_CODE.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);

        }

    }
    public void disconnectDevice() {
        // Disconnect is requested from the shared connection manager before the UI is reset.
        BleConnectionManger.getInstance().disconnect();
        disconnectView();

    }
    private void disconnectView(){

        isConnected = false;
        mTvCore.setVisibility(View.GONE);
        mTopComment.setText("デバイスに接続してトレーニングを開始しよう");
        mTvCore.setText("接続解除");
        mBtConnect.setText("デバイスを検索");
        // Tag "0" sends the next tap on the connect button to Search.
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

        // One fixed BLE name is shown with a generic label; any other device shows its own name.
        if (deviceInfo.bleName.equals("NorvaRia")) {
            mTvCore.setText("core : wearable  sn：" + deviceInfo.sn);
        } else {
            mTvCore.setText("core : " + deviceInfo.bleName + "  sn：" + deviceInfo.sn);
        }
        mBtConnect.setText("接続解除");
        // Tag "1" sends the next tap to disconnectDevice.
        mBtConnect.setTag("1");
        mBtTrain.setVisibility(View.VISIBLE);
        mTopComment.setText("");
    }
    /**
     * 跳转蓝牙界面 返回界面处理
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ACTION_BIND_DEVICE && resultCode == RESULT_OK){
            if(data != null) {
                // The pairing screen must return the device under the "bindInfo" extra. A missing
                // extra or null value leaves the screen unchanged.
                DeviceInfo deviceInfo = (DeviceInfo) data.getSerializableExtra("bindInfo");
                if (deviceInfo != null) {
                    connectView(deviceInfo);
                }
            }

        }
    }
    @Override
    protected void onDestroy() {
        // System.exit ends the whole process, including any other activities of the app.
        System.exit(0);
        super.onDestroy();
    }

    //handler
    static class MyHandler extends Handler {
        /**
         * A weak reference does not keep the activity from being collected; get() returns null
         * once it has been.
         */
        WeakReference<MainActivity> act;
        public MyHandler(MainActivity mainActivity){
            act = new WeakReference<MainActivity>(mainActivity);
        }
        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = act.get();
            // Every message, whatever its what, opens the pairing screen.
            activity.handleMsg();
        }
    }
}
