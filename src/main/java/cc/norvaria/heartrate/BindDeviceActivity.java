/*
 * Runs the scan-and-pair screen for the device: it registers with the BLE connection manager,
 * starts a scan under a rotating animation, and turns each search callback into either a failure
 * panel or a merged, signal-sorted device list. After each successful result a new scan is queued
 * five seconds later, until pairing starts. Tapping a row selects a device, and the pair button
 * connects to it and arms a ten-second timeout. A bind or reconnect callback carrying DeviceInfo
 * returns it to the caller under "bindInfo". A null callback, the timeout or the skip button
 * finish without a result.
 */
package cc.norvaria.heartrate;

import android.app.Activity;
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

import cc.norvaria.sdk.ble.manger.BleConnectionInterface;
import cc.norvaria.sdk.ble.manger.BleConnectionManger;
import cc.norvaria.sdk.ble.utils.DeviceInfo;
import cc.norvaria.sdk.ble.utils.MyBleDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 搜索并且连接AIR620流程
 *
 */

public class BindDeviceActivity extends AppCompatActivity implements BleConnectionInterface, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Accumulates across scans and retries and is never cleared here. It is modified only inside
     * the runnable that showCoreLists posts to mHandler, which then calls notifyDataSetChanged on
     * the adapter that shares this list.
     */
    private final ArrayList<MyBleDevice> bleDeviceLists = new ArrayList<>();        //保存搜索蓝牙列表
    /**
     * Holds the tapped device object itself, not its index. It stays null until a row is tapped,
     * and while it is null the pair button does nothing.
     */
    private MyBleDevice deviceSelector;                                             //保存选择的AIR620设备
    private ImageView searchAnim;                                                   //扫描动画的控件
    private ListView searchResultList;                                              //搜索列表显示的控件
    private LinearLayout view_content;                                              //扫描动画的底的布局
    private LinearLayout plSearch;                                                  //扫描动画区域布局
    private RelativeLayout plSearchResult;                                          //搜索列表显示区域布局
    private RelativeLayout plSearchFail;                                            //搜索失败区域布局
    private TextView searchRe;                                                      //搜索失败区域布局重新搜索按钮
    private TextView tvBond;                                                        //搜索列表界面底部配对按钮
    private TextView bondIgnore;                                                    //底部跳过或者取消配对按钮控件
    private MyHandler mHandler;                                                     //handler对象
    private ProgressDialog progressDialog;                                          //进度条弹出框对象
    private String bindDeviceName;                                                 //配对时，AIR620的名称
    /**
     * Set when pairing starts so that queued re-scans are skipped. It is reset only when a bind
     * callback reports failure.
     */
    private boolean isBinding = false;                                              //是配对状态，false 搜索状态；true 绑定状态
    private DeviceAdapter adapter;                                                  //搜索结果适配器

    /**
     * 重新搜索时设置的延迟操作
     */
    private final Runnable reSearchRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is checked when the runnable runs, not when it is posted, so a re-scan
            // queued before the pair tap is dropped.
            if (!isBinding) {
                BleConnectionManger.getInstance().searchDevice();
            }
        }
    };
    /**
     * 连接时设置延迟操作，如果在指定的时间段还没连接成功，就认为是连接失败
     */
    private final Runnable bondTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs only if no bind callback has finished the activity within the delay, because
            // the postDelayed wrapper skips it once the activity is finishing.
            checkBondingState();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        //注册蓝牙管理器回调
        BleConnectionManger.getInstance().addConnectionListener(this, false);
        initView();
        //初始化数据源对象
        adapter = new DeviceAdapter(this, bleDeviceLists);
        searchResultList.setAdapter(adapter);
        searchResultList.setOnItemClickListener(this);
        progressDialog = new ProgressDialog(BindDeviceActivity.this);
        // Not cancelable, so the user cannot dismiss it while the pairing wait is running. It is
        // closed by a bind callback or by the timeout.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("接続中");
        startSearch();                                                                                  //开始搜索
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
        // Created on the main thread during onCreate, so every runnable posted to it runs on the
        // main looper. It must exist before showCoreLists or postDelayed use it.
        mHandler = new MyHandler(this);
    }

    /**
     * 发送延迟消息
     *
     * @param r 延迟消息
     * @param delayMillis 延迟的时间段
     */
    private void postDelayed(final Runnable r, final long delayMillis) {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        r.run();
                    }
                }
            }, delayMillis);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bond_ignore:                                //没有绑定设备时的界面(跳过、取消、重新搜索)
                // Disconnects before finishing so a connection the manager may hold is not left
                // open. Finishing without setResult returns RESULT_CANCELED to the caller.
                BleConnectionManger.getInstance().disconnect();
                finish();
                break;
            case R.id.search_re:                                 //搜索失败重新搜索按钮
                startSearch();
                break;
            case R.id.tv_bond:                                   //搜索成功后，底部返回按钮(配对或者返回)
                if (null != deviceSelector) {
                    // The dialog and isBinding are set before connecting so that a queued re-scan
                    // firing in the meantime is skipped. The device name is captured here so it
                    // can be copied onto the returned DeviceInfo.
                    progressDialog.show();
                    isBinding = true;
                    BleConnectionManger.getInstance().autoConnectBle(deviceSelector);
                    bindDeviceName = deviceSelector.getDeviceName();
                    // If no bind callback finishes the activity within 10 000 ms,
                    // checkBondingState disconnects and closes the screen.
                    postDelayed(bondTimeoutRunnable, 10 * 1000L);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 搜索失败时，展示的ui
     */
    private void showFail() {
        // Switches from the black scan backdrop to white. Only the failure panel with its retry
        // button and the skip button stay visible.
        view_content.setBackgroundColor(Color.WHITE);
        plSearchResult.setVisibility(View.GONE);
        plSearchFail.setVisibility(View.VISIBLE);
        plSearch.setVisibility(View.GONE);
        bondIgnore.setVisibility(View.VISIBLE);
        plSearchFail.setVisibility(View.VISIBLE);
    }

    /**
     * 开始搜索AIR620
     */
    private void startSearch() {
        // Resets the panels for a new scan. The previous device list is kept and later merged with
        // the new results.
        view_content.setBackgroundColor(Color.BLACK);
        plSearchResult.setVisibility(View.GONE);
        plSearchFail.setVisibility(View.GONE);
        plSearch.setVisibility(View.VISIBLE);
        bondIgnore.setVisibility(View.VISIBLE);
        //开启扫描动画
        startSearchAnim();
        //调用管理器开始搜索AIR620
        BleConnectionManger.getInstance().searchDevice();
    }

    /**
     * 气泡扫描的动画效果
     */
    private void startSearchAnim() {
        //显示扫描动画
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.equipment_search_anim_rotate);
        searchAnim.setAnimation(rotate);
        searchAnim.startAnimation(rotate);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(bondTimeoutRunnable);
        mHandler.removeCallbacks(reSearchRunnable);
        // postDelayed posted wrappers, which the two lines above do not find: drop every pending one.
        mHandler.removeCallbacksAndMessages(null);
        //取消蓝牙管理器回调
        BleConnectionManger.getInstance().removeConnectionListener(this);
        super.onDestroy();
    }

    /**
     * ble数据处理
     *
     * @param result 回调参数，0 表示搜索到设备
     * @param lists 回调参数
     */
    private void handleBleResult(int result, ArrayList<MyBleDevice> lists) {
        // arg1 0 shows the list, and 1 and 2 both show the failure panel. Any other value is
        // ignored and leaves the scan panel and its animation running.
        switch (result) {
            case 0:
                showDeviceList(2, lists);
                break;
            case 1:
                showDeviceList(0, lists);
                break;
            case 2:
                showDeviceList(0, lists);
                break;
        }
    }

    /**
     * 展示设备
     *
     * @param result 0 搜索失败；2 搜索成功
     * @param lists 回调参数
     */
    private void showDeviceList(int result, ArrayList<MyBleDevice> lists) {
        // Both branches first stop the animation and hide the scan panel. Only the success branch
        // keeps scanning, so after a failure nothing happens until the retry button is pressed.
        plSearch.setVisibility(View.GONE);
        searchAnim.clearAnimation();
        switch (result) {
            case 0:
                showFail();
                break;
            case 2:
                view_content.setBackgroundColor(Color.WHITE);
                plSearch.setVisibility(View.GONE);
                plSearchResult.setVisibility(View.VISIBLE);
                bondIgnore.setVisibility(View.GONE);
                showCoreLists(lists);
                // Each successful result queues another scan 5 s later. The list therefore keeps
                // refreshing while the screen is open and not pairing.
                postDelayed(reSearchRunnable, 5000L);
                break;
        }
    }

    /**
     * 合并蓝牙扫描的结果（按序列号去重），并按信号强度排序
     *
     * @param lists 搜索信号当前蓝牙设备的结果List
     */
    private void showCoreLists(final ArrayList<MyBleDevice> lists) {
        // A null list changes nothing. Otherwise the merge runs as a runnable on mHandler's
        // thread, the same thread that notifies the adapter.
        if (lists != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // When the stored list is empty, all results are added as they come, without
                    // de-duplication among themselves. Otherwise a result is added only if no
                    // stored device has an equal serial number, so a known device keeps its first
                    // entry and the signal strength recorded with it.
                    if (!bleDeviceLists.isEmpty()) {
                        for (MyBleDevice searchBle : lists) {
                            boolean hasSn = false;
                            for (MyBleDevice bleDevice : bleDeviceLists) {
                                if (bleDevice.getDeviceSn().equals(searchBle.getDeviceSn())) {
                                    hasSn = true;
                                    break;
                                }
                            }
                            if (!hasSn) {
                                bleDeviceLists.add(searchBle);
                            }
                        }
                    } else {
                        bleDeviceLists.addAll(lists);
                    }
                    Collections.sort(bleDeviceLists, new Comparator<MyBleDevice>() {
                        @Override
                        public int compare(MyBleDevice e1, MyBleDevice e2) {
                            // Sorts by descending RSSI. For -40 and -70 it returns -70 - (-40) =
                            // -30, so the -40 device comes first.
                            return e2.getRssi() - e1.getRssi();
                        }
                    });
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * ble模块通知APP的回调
     *
     * @param msg ble模块通知APP的回调
     */
    @Override
    public void bleDispatchMessage(Message msg) {
        // In the search case, arg1 carries the outcome and obj the found devices. In the bind
        // case, obj is a DeviceInfo or null.
        switch (msg.what) {
            case 110:                                                   //搜索设备
                int result = msg.arg1;
                ArrayList<MyBleDevice> myBleDevices = (ArrayList<MyBleDevice>) msg.obj;
                handleBleResult(result, myBleDevices);
                break;
            case 111:                                                   //绑定设备
                // The dialog is closed in both outcomes before branching.
                progressDialog.dismiss();
                DeviceInfo deviceBind = (DeviceInfo) msg.obj;
                if (null == deviceBind) {
                    isBinding = false;
                    // A failure finishes without setResult, so the caller receives
                    // RESULT_CANCELED.
                    finish();
                } else {
                    mHandler.removeCallbacks(bondTimeoutRunnable);
                    // bleName is overwritten with the name captured at the pair tap before the
                    // info is returned under "bindInfo".
                    deviceBind.bleName = bindDeviceName;
                    Intent intent = new Intent();
                    intent.putExtra("bindInfo", deviceBind);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    public void bleDataCallBack(int act, int value) {

    }

    @Override
    public void bleHeartDataError() {

    }

    @Override
    public void blePowerLevel(byte b) {

    }

    @Override
    public void bleReConnectDevice(DeviceInfo deviceBind) {
        // Handles outcomes the same way as the bind case of bleDispatchMessage, and also shows a
        // toast for success or failure.
        progressDialog.dismiss();
        if (null == deviceBind) {
            isBinding = false;
            Toast.makeText(BindDeviceActivity.this, "接続失敗", Toast.LENGTH_LONG).show();
            finish();
        } else {
            Toast.makeText(BindDeviceActivity.this, "接続成功", Toast.LENGTH_LONG).show();
            mHandler.removeCallbacks(bondTimeoutRunnable);
            deviceBind.bleName = bindDeviceName;
            Intent intent = new Intent();
            intent.putExtra("bindInfo", deviceBind);
            setResult(Activity.RESULT_OK, intent);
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
        // The adapter only tracks the highlighted position. The device object is kept separately
        // so pairing uses the entry found at the tapped position.
        adapter.setSelectorPosition(position);
        deviceSelector = bleDeviceLists.get(position);
    }

    /**
     * 校验是否绑定成功，期间不能操作
     */
    private void checkBondingState() {
        // Reached only when the activity is still open after the timeout. It disconnects if a
        // device had been chosen and finishes without a result.
        progressDialog.dismiss();
        if (null != deviceSelector) {
            BleConnectionManger.getInstance().disconnect();
        }
        finish();
    }

    /**
     * Serves only as a target for posted and delayed runnables. No messages are sent to it in this
     * class.
     */
    static class MyHandler extends Handler {
        WeakReference<BindDeviceActivity> mActivity;

        public MyHandler(BindDeviceActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
