/*
 * Lets the user pick a nearby BLE device and connect to it, then returns the connected device's
 * info to the caller as an activity result. Search results arrive through bleDispatchMessage and
 * are merged by serial number into the list behind the adapter, sorted strongest signal first. A
 * new search is queued five seconds after each successful result until binding starts. Tapping a
 * row records the selection, and the bind button connects to it, shows a progress dialog and arms
 * a ten-second timeout. A bind result from message 111 or bleReConnectDevice closes the screen,
 * with the device info attached on success.
 */
package cc.wearable.heartrate;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.norvaria.heartrate.DeviceAdapter;
import cc.norvaria.sdk.ble.manger.BleConnectionInterface;
import cc.norvaria.sdk.ble.manger.BleConnectionManger;
import cc.norvaria.sdk.ble.utils.DeviceInfo;
import cc.norvaria.sdk.ble.utils.MyBleDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BindDeviceActivity extends AppCompatActivity implements BleConnectionInterface,
        View.OnClickListener, AdapterView.OnItemClickListener {

    private LinearLayout plSearch;
    private LinearLayout view_content;
    private TextView bondIgnore;
    private TextView tvBond;
    private RelativeLayout plSearchResult;
    private RelativeLayout plSearchFail;
    private ImageView searchAnim;
    private TextView searchRe;

    private ListView searchResultList;
    private DeviceAdapter adapter;

    /**
     * Backs the adapter and is the list that onItemClick positions index into. Entries are only
     * added and re-sorted, never cleared, so devices from earlier searches stay listed.
     */
    private final ArrayList<MyBleDevice> bleDeviceLists = new ArrayList<>();
    private MyHandler mHandler;
    private ProgressDialog progressDialog;
    /**
     * Set by onItemClick and null until a row is tapped; while it is null the bind button does
     * nothing.
     */
    private MyBleDevice deviceSelector;
    /**
     * Captured when binding starts and copied into the returned DeviceInfo's bleName.
     */
    private String bindDeviceName;

    /**
     * True from the bind tap until a null bind result arrives; while it is set, reSearchRunnable
     * starts no new searches during the connection.
     */
    private boolean isBinding = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        // Registered before the first search so that the results for startSearch reach this
        // screen; onDestroy removes it.
        BleConnectionManger.getInstance().addConnectionListener(this,false);
        initView();

        adapter = new DeviceAdapter(this,bleDeviceLists);
        searchResultList.setAdapter(adapter);
        searchResultList.setOnItemClickListener(this);

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the dialog stays up until a bind result or the timeout dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("接続中");

        startSearch();
    }

    private void initView() {
        searchResultList = findViewById(R.id.search_result_list);
        tvBond = findViewById(R.id.tv_bond);
        plSearchResult = findViewById(R.id.pl_search_result);
        searchRe = findViewById(R.id.search_re);
        plSearchFail = findViewById(R.id.pl_search_fail);
        searchAnim = findViewById(R.id.search_anim);
        plSearch = findViewById(R.id.pl_search);
        bondIgnore = findViewById(R.id.bond_ignore);
        view_content = findViewById(R.id.view_content);

        tvBond.setOnClickListener(this);
        searchRe.setOnClickListener(this);
        bondIgnore.setOnClickListener(this);

        mHandler = new MyHandler(this);
    }

    /**
     * Wraps delayed work so that it is skipped once the activity is finishing. Nothing is posted
     * if mHandler has not been created yet.
     */
    private void postDelayed(final Runnable r, long delayMillis){
        if (mHandler!=null){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()){
                        r.run();
                    }
                }
            },delayMillis);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Skip disconnects and finishes without setting a result, so the caller receives
            // RESULT_CANCELED.
            case R.id.bond_ignore:
                BleConnectionManger.getInstance().disconnect();
                finish();
                break;
            case R.id.search_re:
                startSearch();
                break;
            case R.id.tv_bond:
                // Requires a selected row. isBinding is set before connecting so that a pending
                // reSearchRunnable will not start a search in the middle of the connection.
                if (deviceSelector != null){
                    progressDialog.show();
                    isBinding = true;
                    BleConnectionManger.getInstance().autoConnectBle(deviceSelector);
                    bindDeviceName = deviceSelector.getDeviceName();
                    // If no bind result arrives within 10000 ms, bondTimeoutRunnable disconnects and closes
                    // the screen.
                    postDelayed(bondTimeoutRunnable,10000);
                }
                break;
        }
    }

    /**
     * Switches to the white failure layout, where only the fail panel and the skip button remain
     * visible; search_re restarts the search from there.
     */
    private void showFail(){
        view_content.setBackgroundColor(Color.WHITE);
        plSearchResult.setVisibility(View.GONE);
        plSearchFail.setVisibility(View.VISIBLE);
        plSearch.setVisibility(View.GONE);
        bondIgnore.setVisibility(View.VISIBLE);

        plSearchFail.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the black searching layout with the rotating animation, then asks the manager to
     * search. Results come back later as message 110 in bleDispatchMessage.
     */
    private void startSearch() {
        view_content.setBackgroundColor(Color.BLACK);
        plSearchResult.setVisibility(View.GONE);
        plSearchFail.setVisibility(View.GONE);
        plSearch.setVisibility(View.VISIBLE);
        bondIgnore.setVisibility(View.VISIBLE);
        startSearchAnim();
        BleConnectionManger.getInstance().searchDevice();
    }

    private void startSearchAnim() {
        Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.equipment_search_anim_rotate);
        searchAnim.setAnimation(rotateAnim);
        searchAnim.startAnimation(rotateAnim);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(bondTimeoutRunnable);
        mHandler.removeCallbacks(reSearchRunnable);
        // postDelayed posted wrappers, which the two lines above do not find: drop every pending one.
        mHandler.removeCallbacksAndMessages(null);
        // Unregisters this screen from the manager, matching the registration in onCreate.
        BleConnectionManger.getInstance().removeConnectionListener(this);
        super.onDestroy();
    }

    @Override
    public void bleDispatchMessage(Message message) {
        switch (message.what){
            // Search result: arg1 holds the result code and obj the list of found devices, and
            // handleBleResult handles both.
            case 110:
                int result = message.arg1;
                ArrayList<MyBleDevice> myBleDevices = (ArrayList<MyBleDevice>) message.obj;
                handleBleResult(result,myBleDevices);
                break;
            // Bind result: a null obj means the connection failed, and the screen closes without a
            // result. Otherwise the info is tagged with the device name saved at bind time and
            // returned under the extra bindInfo with RESULT_OK.
            case 111:
                progressDialog.dismiss();
                DeviceInfo deviceBind = (DeviceInfo) message.obj;
                if (deviceBind == null){
                    isBinding = false;
                    finish();
                }else{
                    mHandler.removeCallbacks(bondTimeoutRunnable);
                    deviceBind.bleName = bindDeviceName;
                    Intent intent = new Intent();
                    intent.putExtra("bindInfo",deviceBind);
                    setResult(RESULT_OK,intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Result code 0 shows the device list (mode 2), while codes 1 and 2 show the fail layout (mode
     * 0). Any other code leaves the screen unchanged.
     */
    private void handleBleResult(int result,ArrayList<MyBleDevice> lists){
        switch (result){
            case 0:
                showDeviceList(2,lists);
                break;
            case 1:
            case 2:
                showDeviceList(0,lists);
                break;
        }
    }

    /**
     * Queued five seconds after each successful search result, so searches keep repeating while
     * the list is shown; it issues no search once binding has started.
     */
    private final Runnable reSearchRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isBinding){
                BleConnectionManger.getInstance().searchDevice();
            }
        }
    };

    /**
     * Both modes first hide the searching panel and stop its animation. Mode 2 switches to the
     * white result layout, hides the skip button, merges the list and queues the next search; mode
     * 0 shows the fail layout.
     */
    private void showDeviceList(int deviceCoreLists, ArrayList<MyBleDevice> lists) {
        plSearch.setVisibility(View.GONE);
        searchAnim.clearAnimation();

        switch (deviceCoreLists){
            case 2:
                view_content.setBackgroundColor(Color.WHITE);
                plSearch.setVisibility(View.GONE);
                plSearchResult.setVisibility(View.VISIBLE);
                bondIgnore.setVisibility(View.GONE);
                showCoreLists(lists);
                postDelayed(reSearchRunnable,5000);
                break;
            case 0:
                showFail();
                break;
        }
    }

    /**
     * A null list changes nothing. The merge is posted to mHandler, which initView creates on the
     * main thread, so the adapter's list is only touched on the UI thread.
     */
    private void showCoreLists(final ArrayList<MyBleDevice> lists) {
        if (lists != null){
            mHandler.post(new Runnable() {
                public void run() {
                    // Adds each found device whose serial number is not already listed, so
                    // repeated searches do not duplicate rows. When the list is empty, the whole
                    // result is added as it is.
                    if (!bleDeviceLists.isEmpty()){
                        for (MyBleDevice searchBle : lists){
                            boolean hasSn = false;
                            for (MyBleDevice bleDevice : bleDeviceLists){
                                if (bleDevice.getDeviceSn().equals(searchBle.getDeviceSn())){
                                    hasSn = true;
                                    break;
                                }
                            }
                            if (!hasSn){
                                bleDeviceLists.add(searchBle);
                            }
                        }
                    }else {
                        bleDeviceLists.addAll(lists);
                    }
                    Collections.sort(bleDeviceLists, new Comparator<MyBleDevice>() {
                        @Override
                        public int compare(MyBleDevice e1, MyBleDevice e2) {
                            // Sorts by RSSI in descending order, strongest first. For -50 and -70,
                            // compare returns -70 - (-50) = -20, so the -50 device comes first.
                            return e2.getRssi() - e1.getRssi();
                        }
                    });
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void bleDataCallBack(int i, int i1) {

    }

    @Override
    public void bleHeartDataError() {

    }

    @Override
    public void blePowerLevel(byte b) {

    }

    /**
     * Handles success and failure the same way as message 111, and also shows a toast for each
     * outcome.
     */
    @Override
    public void bleReConnectDevice(DeviceInfo deviceBind) {
        progressDialog.dismiss();
        if (deviceBind == null){
            isBinding = false;
            Toast.makeText(this,"接続失敗",Toast.LENGTH_LONG).show();
            finish();
        }else{
            Toast.makeText(this,"接続成功",Toast.LENGTH_LONG).show();
            mHandler.removeCallbacks(bondTimeoutRunnable);
            deviceBind.bleName = bindDeviceName;
            Intent intent = new Intent();
            intent.putExtra("bindInfo",deviceBind);
            setResult(RESULT_OK,intent);
            finish();
        }
    }

    @Override
    public void bleDeviceDisconnect() {

    }

    @Override
    public void bleCoreModule(byte b) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the row in the adapter and keeps the device for the bind button. The position
        // indexes bleDeviceLists directly because the adapter was built on that list.
        adapter.setSelectorPosition(position);
        deviceSelector = bleDeviceLists.get(position);
    }

    /**
     * Holds the activity only weakly. Here it is used only to post runnables, and handleMessage
     * adds nothing beyond the default.
     */
    static class MyHandler extends Handler {
        WeakReference<BindDeviceActivity> mActivity;
        public MyHandler(BindDeviceActivity activity) {
            mActivity=new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Timeout that the bind tap arms through postDelayed.
     */
    private final Runnable bondTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            checkBondingState();
        }
    };
    /**
     * Gives up on binding: dismisses the dialog, disconnects if a device was selected, and closes
     * without a result.
     */
    private void checkBondingState(){

        progressDialog.dismiss();
        if (deviceSelector != null){
            BleConnectionManger.getInstance().disconnect();
        }
        finish();
    }
}
