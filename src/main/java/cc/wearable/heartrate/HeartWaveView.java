/*
 * Draws a live heart-rate chart: six colored horizontal zones with value labels on both sides,
 * dashed time dividers, and a white curve over a rolling window of 300 samples. setHeartArea
 * supplies the left-axis zone bounds and enables drawing. setCurrentHeartData shifts a new sample
 * into the window, splits the window into continuous runs and gap-bridging runs through
 * handleData, and requests a redraw. onDraw lays out the zones first, which sets the margin and
 * zone height that the curve then reuses, so the background must be drawn before the lines.
 */
package cc.wearable.heartrate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HeartWaveView extends View {

    private Context mContext;
    /**
     * Each map is one continuous run of non-zero samples, keyed by window index in insertion
     * order; drawLine strokes these in white.
     */
    private ArrayList<LinkedHashMap<Integer, Integer>> heartNormalDatas = new ArrayList<LinkedHashMap<Integer, Integer>>();
    /**
     * Each map joins the last value before a run of zeros to the first value after it; drawLine
     * strokes these with a fully transparent color, so gaps show as breaks in the curve.
     */
    private ArrayList<LinkedHashMap<Integer, Integer>> heartPauseDatas = new ArrayList<LinkedHashMap<Integer, Integer>>();
    private int dataLength = 300;
    /**
     * Fixed-size window, oldest first, where a zero entry means no reading, so the window starts
     * as 300 gaps and the curve grows in from the right as samples arrive.
     */
    private ArrayList<Integer> dataList = new ArrayList(Collections.nCopies(dataLength, 0));//默认300个空心率值

    /**
     * Left-axis labels from the top zone down; index 0 is the curve's maximum and index 5 the
     * upper bound of the lowest zone, so at least six entries are needed. It stays null until
     * setHeartArea, and nothing is drawn before then.
     */
    private int[] mYLeft;
    /**
     * Only indexes 0 to 5 are read, one per zone.
     */
    private int[] mYRight = new int[]{100,90,80,70,60,50,0};
    private int mZone = 6;
    private float mHeight;
    private float mWidth;

    /**
     * Height of one zone in pixels, then the top offset and side margin reserved for labels; all
     * three are recomputed in drawRectBackground on every draw and then read by drawLine.
     */
    private int preRectHeight;
    private int baseHeight;
    private int marginWidth;



    public HeartWaveView(Context context) {
        super(context);
        this.mContext = context;

    }

    public HeartWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // The background pass must run first because it sets marginWidth and preRectHeight, which
        // place the curve.
        if (mYLeft != null && mYLeft.length > 0) {
            drawRectBackground(canvas);
            //心率曲线
            drawLine(canvas, heartNormalDatas, false, mYLeft[0], mYLeft[5], true);
            drawLine(canvas, heartPauseDatas, true, mYLeft[0], mYLeft[5], true);
        }
    }

    private void drawLine(Canvas canvas, ArrayList<LinkedHashMap<Integer, Integer>> arrayDatas, boolean isPause, int maxValue, int middleValue, boolean isBezier) {
        // 使用path勾勒分割线路径
        float startX = 0, startY = 0, stopX, stopY, yValue;
        int xValue, index;
        // Horizontal pixels per sample slot: a width of 660 with a margin of 30 gives 600 / 300 =
        // 2, so index 150 lands at x = 330.
        float pre = (mWidth - marginWidth * 2) / dataLength;

        Path path = new Path();
        // All runs share one Path, and each run starts with its own moveTo, so separate runs are
        // never joined to each other.
        for (LinkedHashMap<Integer, Integer> lineDatas : arrayDatas) {
            // A single point cannot form a segment, so shorter runs are skipped.
            if (lineDatas.size() >= 2) {
                Iterator iter = lineDatas.entrySet().iterator();
                Map.Entry entry;
                index = 0;
                while (iter.hasNext()) {
                    entry = (Map.Entry) iter.next();
                    xValue = (int) entry.getKey();
                    yValue = (int) entry.getValue();
                    stopX = marginWidth + xValue * pre;
                    // The lowest zone maps 0..middleValue linearly, and higher values spread over
                    // the five upper zones up to maxValue. yValue is a float, so the ratios are
                    // not truncated. Example: mHeight 330, preRectHeight 50, max 200, middle 100
                    // and value 150 give 330 - 50 - 250 * 0.5 = 155.
                    if (yValue <= middleValue) {
                        stopY = mHeight - preRectHeight * (yValue / middleValue);
                    } else {
                        stopY = mHeight - preRectHeight - preRectHeight * 5 * ((yValue - middleValue) / (maxValue - middleValue));
                    }

                    // The first point of a run only records startX and startY; the path begins at
                    // the second point, once a previous point is known.
                    if (index >= 1) {
                        if (index == 1) {
                            path.moveTo(startX, startY);//第一个值只moveto, 之后再畫
                        }
                        if (isBezier) {
                            // Uses the previous point as the control point and the midpoint as the
                            // end, so each run's curve ends at the midpoint of its last two
                            // points.
                            path.quadTo(startX, startY, (startX + stopX) / 2, (startY + stopY) / 2);
                        } else {
                            path.lineTo(stopX, stopY);
                        }
                    }
                    startX = stopX;
                    startY = stopY;
                    index++;
                }
            }

        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(Color.parseColor("#ffffff"));
        if (isPause) {
            paint.setColor(Color.parseColor("#00000000"));
        }
        paint.setStrokeWidth(dip2px(mContext, 1));
        canvas.drawPath(path, paint);

    }

    /**
     * Drops the oldest sample and appends value at index 299, then rebuilds both run lists from
     * scratch and requests a redraw; passing 0 records a gap.
     */
    public void setCurrentHeartData(int value) {
        dataList.remove(0);
        dataList.add(value);
        heartNormalDatas = new ArrayList<LinkedHashMap<Integer, Integer>>();
        heartPauseDatas = new ArrayList<LinkedHashMap<Integer, Integer>>();
        handleData(dataList,heartNormalDatas,heartPauseDatas);
        invalidate();

    }

    /**
     * Single pass that tracks the previous value. A non-zero value after a non-zero one extends
     * the current run. A zero after a non-zero closes the run into normalDatas and seeds a new map
     * with the last value. A non-zero after zeros closes that seeded map into pauseDatas together
     * with the new point, then starts a fresh run. Example: [0,80,80,0,0,90] yields normal
     * {1:80,2:80} and pause {2:80,5:90}.
     */
    private void handleData(List<Integer> heartValuesArray, ArrayList<LinkedHashMap<Integer, Integer>> normalDatas, ArrayList<LinkedHashMap<Integer, Integer>> pauseDatas) {

        int lastValue = 0;
        LinkedHashMap<Integer, Integer> datas = new LinkedHashMap<Integer, Integer>();
        int length = heartValuesArray.size();
        for (int i = 0; i < length; i++) {
            int value = heartValuesArray.get(i);
            //第一个值
            if (i==0) {
                // A leading zero leaves datas empty, and the isEmpty checks below rely on that to
                // avoid adding an empty run or a bridge with no start.
                if (value > 0) datas.put(i, value);
            } else {

                //新值为暂停状态
                if (value == 0) {
                    //老值为连续的值
                    if (lastValue != 0) {
                        if (!datas.isEmpty()) normalDatas.add(datas);//正常连续的值加入 normal线
                        datas = new LinkedHashMap<Integer, Integer>();
                        datas.put(i-1, lastValue);//老的暂停前的值加入新数组 与 pause线连起来
                    }
                } else {
                    //老值为暂停状态
                    if (lastValue == 0) {
                        // An empty datas means there is no earlier value to bridge from, so no
                        // pause map is produced.
                        if (!datas.isEmpty()) {
                            datas.put(i, value); //老的暂停前的值加入数组 与 normal线连起来
                            pauseDatas.add(datas);
                        }
                        datas = new LinkedHashMap<Integer, Integer>();
                        datas.put(i, value);//老的暂停后的值加入新数组
                    } else {
                        //新的一个值 等于前面的值 v -> v
                        if (value == lastValue) {
                            datas.put(i, value);//添加新的数据
                        } else {
                            //新的一个值 不等于前值的值 数值上升跟 数值下降
                            datas.put(i, value);
                        }
                        //最后一个没有新的数值  只针对非暂停的状态
                        if (i == length - 1) normalDatas.add(datas);
                    }
                }
            }
            lastValue = value;
        }
    }

    /**
     * Stores the caller's array itself, so later changes to it show on the next draw.
     */
    public void setHeartArea(int[] mYLeft) {
        this.mYLeft = mYLeft;
        this.invalidate();
    }


    private void drawRectBackground(Canvas canvas) {
        Paint rectPaint = new Paint();
        rectPaint.setStyle(Paint.Style.FILL);
        Paint textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dip2px(mContext, 10));
        textPaint.setStrokeWidth(dip2px(mContext, 0.5f));
        textPaint.setAntiAlias(true);
        /* 计算textsize */
        int textPadding = dip2px(mContext, 2);
        String text = "000";
        Rect textBoundsLift = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBoundsLift);
        int ysizeLift = textBoundsLift.height();
        // Label height plus padding leaves room at the top for the first zone's label, and the
        // width of "000" plus padding reserves room for three-digit labels on each side.
        baseHeight = textPadding + ysizeLift;
        marginWidth = (int) (textPaint.measureText(text) + textPadding);

        float rectHeight = (mHeight - baseHeight);
        // Rounds to the nearest pixel: 300 px of chart height over 6 zones gives 50.
        preRectHeight = (int) (rectHeight / mZone + 0.5f);

        // Zone 0 is the top and zone 5 the bottom, and each zone gets the matching label from both
        // axes.
        for (int i = 0; i < mZone; i++) {
            switch (i) {
                case 0:
                    rectPaint.setColor(Color.parseColor("#88DC005C"));
                    break;
                case 1:
                    rectPaint.setColor(Color.parseColor("#88F8BE35"));
                    break;
                case 2:
                    rectPaint.setColor(Color.parseColor("#886DCC3A"));
                    break;
                case 3:
                    rectPaint.setColor(Color.parseColor("#884DC8EC"));
                    break;
                case 4:
                    rectPaint.setColor(Color.parseColor("#424545"));
                    break;
                case 5:
                    rectPaint.setColor(Color.parseColor("#66424545"));
                    break;
            }

            int currentLine = baseHeight + preRectHeight * i;
            int nextLine = baseHeight + preRectHeight * (i + 1);
            canvas.drawRect(marginWidth, currentLine, mWidth - marginWidth, nextLine, rectPaint);

            String textLeft = String.valueOf(mYLeft[i]);
            float sizeLeft = textPaint.measureText(textLeft);
            // The left label is right-aligned against the chart edge, and its baseline sits
            // textPadding above the zone's upper edge, so the label marks that boundary.
            canvas.drawText(textLeft, marginWidth - (textPadding + sizeLeft), preRectHeight * i + ysizeLift, textPaint);

            String textRight = String.valueOf(mYRight[i]);
            canvas.drawText(textRight, mWidth - marginWidth + textPadding, preRectHeight * i + ysizeLift, textPaint);

            //画竖分割线
            int count = (dataLength / 60);
            // 300 / 60 gives 5 columns, so dashed lines are drawn at the 4 inner column
            // boundaries, stopping at the top of the lowest zone.
            if (count > 1) {
                Paint effPaint = new Paint();
                effPaint.setStyle(Paint.Style.STROKE);
                effPaint.setColor(Color.parseColor("#44ffffff"));
                effPaint.setStrokeWidth(dip2px(mContext, 0.5f));
                effPaint.setAntiAlias(true);
                PathEffect effects = new DashPathEffect(new float[]{10, 15, 10, 15}, 1);
                effPaint.setPathEffect(effects);
                float pre = (mWidth - marginWidth * 2) / count;
                for (int j = 1; j < count; j++) {
                    float startX = j * pre + marginWidth;
                    float startY = baseHeight;
                    float stopY = mHeight - preRectHeight;
                    Path path = new Path();
                    path.moveTo(startX, startY);
                    path.lineTo(startX, stopY);
                    canvas.drawPath(path, effPaint);
                }



            }
        }
    }

    /**
     * Rounds to the nearest pixel: 1 dp at density 2.75 gives 3.25, which is truncated to 3.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

}
