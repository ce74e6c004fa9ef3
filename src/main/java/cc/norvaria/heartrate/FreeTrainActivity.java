/*
 * Shows a live workout screen fed by the BLE manager: it registers as a listener, opens the
 * device's ECG data channel, and stores each heart and breath value that bleDataCallBack receives.
 * A one-second RxJava timer reads those latest values to add elapsed seconds and estimated
 * calories. It then redraws the numbers, the intensity label and its colour, and the heart wave
 * view. A radio group slides between the summary panel and the wave panel by one screen width.
 * onDestroy stops the timer, closes the channel and unregisters.
 */
package cc.norvaria.heartrate;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.norvaria.sdk.ble.manger.BleConnectionInterface;
import cc.norvaria.sdk.ble.manger.BleConnectionManger;
import cc.norvaria.sdk.ble.utils.DeviceInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * 自由锻炼界面
 */

public class FreeTrainActivity extends AppCompatActivity implements BleConnectionInterface, View.OnClickListener {

    TextView tvHeartValue;
    TextView text_breath;
    TextView text_date;
    TextView text_kCal;
    ImageView imageSub;//下拉返回按钮

    HeartWaveView heartWaveView;//心电图
    LinearLayout llHeartWave;//运动详情布局
    LinearLayout llBaseData;//运动数据布局
    TextView tvHearWaveValue;//展示心电图的右下角心率值
    RadioGroup radioGroup;//切换按钮
    RelativeLayout rlHeartWaveTitle;//心电图的头部
    RelativeLayout rlTotalData;//非心电图的整个区域
    TextView tvHeartLevel;//展示心跳程度字符串的控件

    /**
     * Holds a single timer subscription. startTimer creates one only when none is active, and
     * onDestroy disposes it.
     */
    private Disposable timerDisposable;

    private int W = 70;//体重
    private int A = 30;//年龄
    private int Gender = 1;//性别
    /**
     * Together with W, A and Gender, these defaults feed the calorie formula and the heart zones.
     * maxHeart 192 gives zone edges of 115.2, 134.4, 153.6 and 172.8.
     */
    private int maxHeart = 192;//最大心跳值
    /**
     * Holds the latest value from bleDataCallBack and is read on every tick. A value of 0 is shown
     * as "--".
     */
    private int dataHeart = 0;//心跳
    private int dataBreath = 0;//呼吸
    /**
     * Running total, increased each second by getkCalData and displayed truncated to an int.
     */
    private double kCal = 0f;//热量
    private int dateNum = 0;//运动时间
    /**
     * Offset added to dateNum when the time is displayed. It stays 0 in this class.
     */
    private int sportTimeConnect = 0;//加在运动时间上的已有运动时间

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_train_free_sport3);
        //BleConnectionManger添加Ble连接监听
        BleConnectionManger.getInstance().addConnectionListener(this, true);
        //打开Air620心率数据通道
        BleConnectionManger.getInstance().switchEcgChannel(true);
        initView();
    }

    /**
     * 初始化View
     */
    private void initView() {
        tvHeartValue = findViewById(R.id.tv_heart_value);
        text_breath = findViewById(R.id.text_breath);
        text_date = findViewById(R.id.text_date);
        text_kCal = findViewById(R.id.text_kCal);
        imageSub = findViewById(R.id.image_sub);
        heartWaveView = findViewById(R.id.heart_wave_view);
        tvHearWaveValue = findViewById(R.id.tv_heart_wave_value);
        radioGroup = findViewById(R.id.radioGroup);
        llBaseData = findViewById(R.id.ll_base_data);
        llHeartWave = findViewById(R.id.ll_heart_wave);
        rlTotalData = findViewById(R.id.rl_total_data);
        rlHeartWaveTitle = findViewById(R.id.rl_heart_wave_title);
        tvHeartLevel = findViewById(R.id.tv_heart_level);
        imageSub.setOnClickListener(this);
        // The first tick arrives one second later on the main thread, after initBasicData has
        // configured the wave view.
        startTimer();
        initBasicData();
    }

    /**
     * 初始化心电图配置
     * 体重、年龄、性别的示例数值，要与您APP获取的用户体重、年龄、性别对应
     */
    private void initBasicData() {
        // Zone edges step down from maxHeart in tenths. With 192 they are {192, 172, 153, 134,
        // 115, 96} after int truncation.
        heartWaveView.setHeartArea(new int[]{maxHeart, (int) (maxHeart * 0.9), (int) (maxHeart * 0.8), (int) (maxHeart * 0.7), (int) (maxHeart * 0.6), (int) (maxHeart * 0.5)});

        //开始心率数据动画
        heartWaveAnim(true);
        //开启切换按钮监听
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {

                // The panel is made visible on every change. Its position comes from the two
                // animations.
                llHeartWave.setVisibility(View.VISIBLE);
                switch (checkedId) {
                    case R.id.rb_base_data:
                        baseDataAnim(false);
                        heartWaveAnim(true);
                        break;
                    case R.id.rb_heart_wave:
                        baseDataAnim(true);
                        heartWaveAnim(false);
                        break;
                }
            }
        });
    }

    /**
     * 开始计时器
     */
    private void startTimer() {
        if (timerDisposable == null || timerDisposable.isDisposed()) {
            // interval emits a tick every second on the io scheduler. observeOn moves each tick to
            // the main thread so views can be updated.
            timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnDispose(new Action() {
                        @Override
                        public void run() throws Exception {
                        }
                    }).subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            dateNum++;
                            // Uses whatever heart value arrived last. With dataHeart 0 and the
                            // defaults, the formula is negative for either gender and clamps to 0,
                            // so no calories accrue without a reading.
                            kCal += getkCalData(Gender, dataHeart, W, A);
                            showData();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                        }
                    });
        }
    }

    /**
     * 展示数据
     */
    private void showData() {
        tvHeartValue.setText(dataHeart == 0 ? "--" : dataHeart + "");
        tvHeartLevel.setText(getHeartStr(dataHeart));
        text_breath.setText(dataBreath == 0 ? "--" : dataBreath + "");
        // For example, 125 elapsed seconds is shown as 02:05.
        text_date.setText(getTime(sportTimeConnect + dateNum));
        text_kCal.setText((int) kCal + "");
        updateHeartWave(dataHeart);
    }

    /**
     * 实时更新心电图数据
     */
    private void updateHeartWave(int heartValue) {
        // Values of 0 or below show a dash placeholder, but the wave view still receives the raw
        // value.
        if (heartValue > 0) {
            tvHearWaveValue.setText("心拍数：" + heartValue);
        } else {
            tvHearWaveValue.setText("- -");
        }
        // Exceptions from the wave view are printed and swallowed, so a bad value does not reach
        // the timer subscriber and end it.
        try {
            heartWaveView.setCurrentHeartData(heartValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 运动数据显示布局的动画移动
     *
     * @param isMoveToLeft isMoveToLeft
     */
    private void baseDataAnim(boolean isMoveToLeft) {
        // Moving left slides the summary panel off by one screen width, to -PHONE_WIDTH. False
        // brings it back to 0, animating over 300 ms from its current offset.
        float curTranslationX = llBaseData.getTranslationX();
        int targetX = isMoveToLeft ? (0 - App.PHONE_WIDTH) : 0;
        ObjectAnimator animator = ObjectAnimator.ofFloat(llBaseData, "translationX", curTranslationX, targetX);
        animator.setDuration(300);
        animator.start();
    }

    /**
     * 心电图布局的动画移动
     *
     * @param isMoveToRight isMoveToRight
     */
    private void heartWaveAnim(boolean isMoveToRight) {

        // Heights are synced before the slide so the wave panel covers the same area as the
        // summary panel.
        calcHeartWave();
        float curTranslationX = llHeartWave.getTranslationX();
        int targetX = isMoveToRight ? App.PHONE_WIDTH : 0;
        ObjectAnimator animator = ObjectAnimator.ofFloat(llHeartWave, "translationX", curTranslationX, targetX);
        animator.setDuration(300);
        animator.start();
    }

    /**
     * 屏幕之外的不规则高度需要重新重置心电图高度
     */
    private void calcHeartWave() {
        // Resizes only when the heights differ. The wave panel takes rlTotalData's height and the
        // wave view gets that minus the title height, so 900 and 100 leave 800. Before the first
        // layout both heights read 0, so the call made from onCreate changes nothing.
        if (llHeartWave.getHeight() != rlTotalData.getHeight()) {
            RelativeLayout.LayoutParams lpHeart = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rlTotalData.getHeight());
            llHeartWave.setLayoutParams(lpHeart);
            LinearLayout.LayoutParams lpWave = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (lpHeart.height - rlHeartWaveTitle.getHeight()));
            heartWaveView.setLayoutParams(lpWave);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == imageSub) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops further ticks that would otherwise update views of the destroyed
        // activity.
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        //关闭心率数据通道
        BleConnectionManger.getInstance().switchEcgChannel(false);
        //解绑Ble连接监听
        BleConnectionManger.getInstance().removeConnectionListener(this);
    }

    @Override
    public void bleDispatchMessage(Message message) {

    }


    /**
     * Ble连接回调
     *
     * @param act act:3 心率，4 呼吸
     * @param value 数值
     */
    @Override
    public void bleDataCallBack(int act, int value) {
        // Other act codes are ignored. Values are only stored here and appear at the next timer
        // tick.
        switch (act) {
            case 3:
                dataHeart = value;
                break;
            case 4:
                dataBreath = value;
                break;
        }

    }

    @Override
    public void bleHeartDataError() {

    }

    @Override
    public void blePowerLevel(byte b) {

    }

    @Override
    public void bleReConnectDevice(DeviceInfo deviceInfo) {
        //用户重新连接Air620，需要重新打开ECG通道
        BleConnectionManger.getInstance().switchEcgChannel(true);

    }


    @Override
    public void bleDeviceDisconnect() {

    }


    @Override
    public void bleCoreModule(byte b) {

    }

    /**
     * 获取卡路里
     *
     * @param gender Gender
     * @param hr hr
     * @param w W
     * @param age age
     * @return 每秒消耗的热量
     */
    private double getkCalData(int gender, int hr, int w, int age) {
        // Gender 1 and any value other than 2 use the first coefficient set. Only 2 selects the
        // second set.
        int xaSex = (gender == 1) ? 1 : (gender == 2) ? 0 : 1;//男性：xaSex=1；女性：xaSex=0。根据您的情况获取性别
        // The bracket is divided by 4.184 * 60 = 251.04. For example, with gender 1, hr 120, w 70
        // and age 30: -55.0969 + 75.708 + 13.916 + 6.051 = 40.5781, and 40.5781 / 251.04 ≈ 0.1616
        // per tick.
        double xaResult = (xaSex * (-55.0969 + (0.6309 * hr) + (0.1988 * w) + (0.2017 * age))
                + (1 - xaSex) * (-20.4022 + (0.4472 * hr) - (0.1263 * w) + (0.0740 * age))) / (4.184 * 60);
        // Low heart rates can make the bracket negative. Clamping keeps the running total from
        // decreasing.
        if (xaResult < 0) xaResult = 0;
        return xaResult;
    }

    /**
     * 获取心率的程度描述
     *
     * @param heart 心率
     * @return String
     */
    private String getHeartStr(int heart) {
        // Bands are compared against fractions of maxHeart: with 192, a value of 130 lies between
        // 115.2 and 134.4 and gets the second label. Besides returning the label, the method
        // recolours tvHeartValue. A negative value matches no band, returns "--" and keeps the
        // previous colour.
        String result = "--";
        if (heart == 0) {
            tvHeartValue.setTextColor(Color.parseColor("#FFFFFF"));
        } else if (heart > 0 && heart <= maxHeart * 0.6) {
            result = "非常に軽い";
            tvHeartValue.setTextColor(Color.parseColor("#FFFFFF"));
        } else if (heart > maxHeart * 0.6 && heart <= maxHeart * 0.7) {
            result = "軽い";
            tvHeartValue.setTextColor(Color.parseColor("#4DC8EC"));
        } else if (heart > maxHeart * 0.7 && heart <= maxHeart * 0.8) {
            result = "普通";
            tvHeartValue.setTextColor(Color.parseColor("#6DCC3A"));
        } else if (heart > maxHeart * 0.8 && heart <= maxHeart * 0.9) {
            result = "きつい";
            tvHeartValue.setTextColor(Color.parseColor("#F8BE35"));
        } else if (heart > maxHeart * 0.9) {
            result = "最大";
            tvHeartValue.setTextColor(Color.parseColor("#DC005C"));
        }
        return result;
    }

    /**
     * 将秒换算成格式化的分钟和秒
     *
     * @param date int
     * @return string
     */
    private String getTime(int date) {
        // Minutes are not capped at 59 or at two digits, so 3600 gives 60:00 and 6000 gives
        // 100:00.
        int m = date / 60;
        int n = date % 60;
        String m_temp = "";
        String n_temp = "";
        if (m < 10) {
            m_temp = "0";
        }
        if (n < 10) {
            n_temp = "0";
        }
        return m_temp + m + ":" + n_temp + n;
    }
}
