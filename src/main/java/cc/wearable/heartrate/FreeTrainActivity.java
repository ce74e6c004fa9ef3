/*
 * Shows a live training screen. Heart and breathing values pushed through bleDataCallBack are only
 * stored in fields, and a one-second timer reads them to update the text views, elapsed time,
 * accumulated calories, heart-rate zone and wave chart. The ECG channel is switched on at creation
 * and after each reconnect, and onDestroy switches it off along with the timer and the listener. A
 * radio group switches between the base-data panel and the heart-wave panel by sliding each one
 * across the screen width recorded in App.
 */
package cc.wearable.heartrate;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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

public class FreeTrainActivity extends AppCompatActivity implements BleConnectionInterface, View.OnClickListener {

    TextView tvHeartLevel;
    TextView tvHeartValue;
    TextView text_breath;
    TextView text_date;
    TextView text_kCal;
    TextView tvHearWaveValue;
    LinearLayout llBaseData;
    LinearLayout llHeartWave;
    HeartWaveView heartWaveView;
    RelativeLayout rlTotalData;
    RelativeLayout rlHeartWaveTitle;
    RadioGroup radioGroup;
    ImageView imageSub;

    /**
     * Weight in kg, age, gender code (1 male, 2 female) and maximum heart rate, used by the
     * calorie formula and the zone bands. These private fields keep their defaults in this class.
     */
    private int W = 70;
    private int A = 30;
    private int Gender = 1;
    private int maxHeart = 192;
    /**
     * Latest heart and breathing values from bleDataCallBack. A value of 0 means nothing has
     * arrived yet and is shown as --.
     */
    private int dataHeart = 0;
    private int dataBreath = 0;
    /**
     * Running calorie total. Each timer tick adds one getkCalData term, and the display truncates
     * the total to an integer.
     */
    private double kCal = 0.000000;
    /**
     * Seconds counted by the timer. They are added to sportTimeConnect, which stays 0 here, to
     * give the displayed elapsed time.
     */
    private int dateNum = 0;
    private int sportTimeConnect = 0;
    private Disposable timerDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the whole session.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                ,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_train_free_sport3);
        BleConnectionManger.getInstance().addConnectionListener(this,true);
        // Asks for the ECG stream while this screen is open; onDestroy switches it off again.
        BleConnectionManger.getInstance().switchEcgChannel(true);
        initView();
    }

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

        // interval emits its first tick one second after subscribing, so the views set up by
        // initBasicData exist before showData first runs.
        startTimer();

        initBasicData();
    }

    private void initBasicData() {
        // Zone boundaries as fractions of maxHeart, truncated to int. With 192 they are 192, 172,
        // 153, 134, 115 and 96.
        heartWaveView.setHeartArea(new int[]{maxHeart ,(int) (maxHeart*0.9) , (int) (maxHeart*0.8),
                (int) (maxHeart*0.7) , (int) (maxHeart*0.6) , (int) (maxHeart*0.5)});

        // Starts with the wave panel slid off to the right, so the base-data panel is what shows.
        heartWaveAnim(true);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                // Every change animates both panels. Base data brings the base panel back to 0 and
                // parks the wave panel off to the right; heart wave slides the base panel off to
                // the left and the wave panel into place.
                llHeartWave.setVisibility(View.VISIBLE);
                switch (i){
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

    private void startTimer(){
        // Keeps one subscription at a time: a new interval is created only when none exists or the
        // last one was disposed.
        if (timerDisposable == null || timerDisposable.isDisposed()){
            // Ticks are produced on the io scheduler, but observeOn delivers each one on the main
            // thread, where showData may touch views.
            timerDisposable = Observable.interval(1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnDispose(new Action() {
                        @Override
                        public void run() throws Exception {

                        }
                    })
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            // Each tick counts one second and adds one per-second calorie term
                            // computed from whichever heart value arrived last.
                            FreeTrainActivity.this.dateNum++;
                            kCal = kCal + getkCalData(Gender, dataHeart, W, A);
                            showData();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {

                        }
                    });
        }
    }

    private void showData() {
        // The heart text is set before getHeartStr is called, and getHeartStr also recolors this
        // same view by zone.
        tvHeartValue.setText(dataHeart == 0 ? "--" : "" + dataHeart);
        tvHeartLevel.setText(getHeartStr(dataHeart));
        text_breath.setText(dataBreath == 0 ? "--" : "" + dataBreath);
        text_date.setText(getTime(sportTimeConnect + dateNum));
        text_kCal.setText((int) kCal + "");
        updateHeartWave(dataHeart);
    }
    private void updateHeartWave(int heartValue){
        // Values of zero or below show a placeholder, but the chart still receives them. Any
        // exception from the chart is caught and logged, so it never reaches the subscriber and
        // the ticks continue.
        if(heartValue > 0){
            tvHearWaveValue.setText("心拍数：" + heartValue);
        }else{
            tvHearWaveValue.setText("- -");
        }
        try {
            heartWaveView.setCurrentHeartData(heartValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void baseDataAnim(boolean isMoveToLeft){
        float fromX = llBaseData.getTranslationX();
        // Animates from the current translation, so switching mid-animation continues from where
        // the panel is. true moves the panel one screen width to the left, and false brings it
        // back to 0.
        int destX = isMoveToLeft ? 0 - App.PHONE_WIDTH : 0;
        ObjectAnimator animator = ObjectAnimator.ofFloat(llBaseData,"translationX",fromX,destX);
        animator.setDuration(300);
        animator.start();
    }

    private void heartWaveAnim(boolean isMoveToRight){
        calcHeartWave();
        float fromX = llHeartWave.getTranslationX();
        // true parks the wave panel one screen width to the right, off-screen, and false brings it
        // to 0.
        int destX = isMoveToRight ? App.PHONE_WIDTH : 0;
        ObjectAnimator animator = ObjectAnimator.ofFloat(llHeartWave,"translationX",fromX,destX);
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Gives the wave panel the height of rlTotalData and the chart that height minus the title
     * row.
     */
    private void calcHeartWave(){
        // Before the first layout both heights are 0, so the call made from onCreate changes
        // nothing, and the sizing takes effect on the first radio switch after layout.
        if(llHeartWave.getHeight() != rlTotalData.getHeight()){
            RelativeLayout.LayoutParams lpHeart = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,rlTotalData.getHeight());
            llHeartWave.setLayoutParams(lpHeart);
            LinearLayout.LayoutParams lpWave = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,lpHeart.height - rlHeartWaveTitle.getHeight());
            heartWaveView.setLayoutParams(lpWave);
        }
    }

    @Override
    public void onClick(View view) {
        if(view == imageSub){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing stops the one-second view updates. The ECG channel is switched off before the
        // listener is removed.
        super.onDestroy();
        if (timerDisposable != null)
            timerDisposable.dispose();
        BleConnectionManger.getInstance().switchEcgChannel(false);
        BleConnectionManger.getInstance().removeConnectionListener(this);
    }

    @Override
    public void bleDispatchMessage(Message message) {
    }

    @Override
    public void bleDataCallBack(int code, int dm) {
        // Code 3 carries the heart rate and code 4 the breathing rate; other codes are ignored.
        // The values are only stored here and appear on the next timer tick.
        switch (code){
            case 3:
                dataHeart = dm;
                break;
            case 4:
                dataBreath = dm;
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
        // Turns the ECG channel back on after a reconnect, as onCreate does.
        BleConnectionManger.getInstance().switchEcgChannel(true);
    }

    @Override
    public void bleDeviceDisconnect() {

    }

    @Override
    public void bleCoreModule(byte b) {

    }

    /**
     *  男：卡路里(kcal) = -55.0969 + 0.6309×心跳数 + 0.1988×体重（kg）+ 0.2017×年龄。
     *  女：卡路里(kcal)= -20.4022 + 0.4472×心跳数 - 0.1263×体重（kg）+ 0.074×年龄。
     * @param Gender  1:男  2:女
     * @param dataHeart  心跳
     * @param W    体重
     * @param A    年龄
     */
    private double getkCalData(int Gender,int dataHeart,int W,int A){
        // x selects the formula: 1 for male and for any unknown gender code, 0 for female (code
        // 2). The unused formula is multiplied by 0.
        int x;
        if(Gender == 1){
            x = 1;
        }else if(Gender == 2){
            x = 0;
        }else{
            x = 1;
        }
        // 4.184 × 60 is 251.04. Example for a male at 120 bpm, 70 kg, age 30: (-55.0969 +
        // 75.708 + 13.916 + 6.051) / 251.04 ≈ 0.1616 per tick.
        double kCalData = (x*(-55.0969+0.6309*dataHeart+0.1988*W+0.2017*A) + (1-x)*(-20.4022+0.4472*dataHeart-0.1263*W+0.074*A)  )/(4.184 * 60);
        // Clamps negative results to 0. With no heart value (0 bpm), the male formula at 70 kg and
        // 30 years gives -55.0969 + 13.916 + 6.051 = -35.13, so nothing accrues.
        if(kCalData < 0){
            kCalData = 0.000000;
        }
        return kCalData;
    }

    private String getHeartStr(int heart) {

        String heartStr;
        // Each band compares against maxHeart times a fraction, as doubles. With 192, a rate of
        // 115 is at most 115.2 and lands in the lightest band, while 150 is above 134.4 and at
        // most 153.6 and lands in the third band. Negative values reach the final branch and
        // return -- without changing the color.
        if (heart == 0) {
            heartStr = "--";
            tvHeartValue.setTextColor(Color.parseColor("#FFFFFF"));
        } else if (heart > 0 && heart <= maxHeart * 0.6) {
            heartStr = "非常に軽い";
            tvHeartValue.setTextColor(Color.parseColor("#FFFFFF"));
        } else if (heart > maxHeart * 0.6 && heart <= maxHeart * 0.7) {
            heartStr = "軽い";
            tvHeartValue.setTextColor(Color.parseColor("#4DC8EC"));
        } else if (heart > maxHeart * 0.7 && heart <= maxHeart * 0.8) {
            heartStr = "普通";
            tvHeartValue.setTextColor(Color.parseColor("#6DCC3A"));
        } else if (heart > maxHeart * 0.8 && heart <= maxHeart * 0.9) {
            heartStr = "きつい";
            tvHeartValue.setTextColor(Color.parseColor("#F8BE35"));
        } else if (heart > maxHeart * 0.9) {
            heartStr = "最大";
            tvHeartValue.setTextColor(Color.parseColor("#DC005C"));
        } else {
            heartStr = "--";
        }

        return heartStr;
    }

    /**
     * Formats seconds as mm:ss with zero-padded fields: 125 gives 2 and 5, so "02:05". Minutes are
     * not capped, so 6000 seconds shows "100:00".
     */
    private String getTime(int date) {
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
