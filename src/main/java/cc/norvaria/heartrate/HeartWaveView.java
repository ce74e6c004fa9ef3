/*
 * Draws a scrolling heart-rate line over six coloured horizontal bands. Each setCurrentHeartData
 * call shifts a fixed 300-sample window left by one and appends the new reading. handleData then
 * splits the window into runs of non-zero readings plus bridges across zero gaps, and invalidate
 * triggers onDraw. onDraw runs drawRectBackground first, which sets the margins and band height
 * that drawLine then uses to place points, so the two must stay in that order. Nothing is drawn
 * until setHeartArea supplies the left labels, whose first and sixth entries also set the vertical
 * scale.
 */
package cc.norvaria.heartrate;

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

/**
 * Scrolling heart-rate chart. Six horizontal zones are drawn top to bottom. Left labels come from
 * setHeartArea and right labels from mYRight. Nothing is drawn until setHeartArea has been called.
 */
public class HeartWaveView extends View {
	/**
	 * Spec sizes captured in onMeasure; they are the drawing area for the bands, grid and line.
	 */
	private float mWidth;
	private float mHeight;
	private Context mContext;
	/**
	 * Each map is one drawable run: keys are window indices (0..299, in insertion order) and
	 * values are readings. Normal runs are stroked white; pause runs bridge a zero gap and are
	 * stroked fully transparent.
	 */
	private ArrayList<LinkedHashMap<Integer, Integer>> heartNormalDatas = new ArrayList<LinkedHashMap<Integer, Integer>>();
	private ArrayList<LinkedHashMap<Integer, Integer>> heartPauseDatas = new ArrayList<LinkedHashMap<Integer, Integer>>();

	//每次获取的数据量
	private int dataLength = 300;

	/**
	 * Sliding window that starts as 300 zeros. handleData treats zero as no reading, so nothing is
	 * plotted until two consecutive non-zero values have arrived at the end of the window.
	 */
	private ArrayList<Integer> dataList = new ArrayList<Integer>(Collections.nCopies(
			dataLength, 0));

	//左区域
	private int[] mYLeft;
	//右区域
	private int[] mYRight = {100,90,80,70,60,50,0};
	/**
	 * Set by drawRectBackground on every draw and read by drawLine afterwards. baseHeight is the
	 * top offset for labels, marginWidth the left and right inset, and preRectHeight the height of
	 * one band.
	 */
	private int baseHeight;
	private int marginWidth;
	private int preRectHeight;
	/**
	 * Number of bands. drawRectBackground indexes mYLeft and mYRight with 0..mZone-1, so both
	 * arrays need at least this many entries.
	 */
	private int mZone = 6;


	public HeartWaveView(Context context) {
		super(context);
		mContext = context;
	}

	public HeartWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = MeasureSpec.getSize(heightMeasureSpec);

	}

	@Override
	public void onDraw(Canvas canvas) {
		// Only the non-empty check is made here, yet drawRectBackground reads mYLeft[0..5].
		// drawLine uses mYLeft[0] as the top of the scale and mYLeft[5] as the boundary of the
		// bottom band.
		if (mYLeft != null && mYLeft.length>0){
			//画背景
			drawRectBackground(canvas);
			//画线
			drawLine(canvas, heartNormalDatas, false, mYLeft[0], mYLeft[5], true);
			drawLine(canvas, heartPauseDatas, true, mYLeft[0], mYLeft[5], true);
		}
	}


	/**
	 * 画线
	 *
	 * @param canvas
	 * @param arrayDatas
	 * @param isPause
	 *            是否暂停
	 * @param maxValue
	 *            最大值
	 * @param middleValue
	 *            中点值
	 */
	private void drawLine(Canvas canvas,
						  ArrayList<LinkedHashMap<Integer, Integer>> arrayDatas, boolean isPause,
						  int maxValue, int middleValue, boolean isBezier) {

		float y;
		Path path = new Path();
		// Horizontal step per window slot. For example, width 1080 with marginWidth 40 gives
		// 1000/300 ≈ 3.33 px, so index 299 sits just left of the right margin.
		float xOffset = (mWidth - marginWidth * 2) / dataLength;
		for (LinkedHashMap<Integer, Integer> lineDatas : arrayDatas) {
			// A single point cannot form a segment, so such runs are skipped.
			if (lineDatas.size() < 2) {
				continue;
			}
			int index = 0;
			float x1 = 0, y1 = 0;
			Iterator<Map.Entry<Integer, Integer>> iterator = lineDatas.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, Integer> entry = iterator.next();
				int key = entry.getKey();
				float x = marginWidth + (key * xOffset);

				float value = entry.getValue();

				// 2区间
				if (value <= middleValue) {
					// Readings up to middleValue are scaled into the bottom band alone; above it,
					// the excess is scaled across the five upper bands. With middle 100, max 200,
					// preRectHeight 50 and height 320, a reading of 50 maps to y 295 and 150 maps
					// to 320 − 50 − 250·0.5 = 145.
					y = mHeight
							- (preRectHeight * (value / middleValue));

				} else {
					//将中点以上的数值按比例映射到上面5个区域
					y = mHeight
							- preRectHeight
							- (5 * preRectHeight * ((value - middleValue) / (maxValue - middleValue)));
				}

				// The first point of a run only seeds x1/y1. At the second point the path moves to
				// it, so each run starts a fresh sub-path inside the shared Path.
				if (index >= 1) {

					// 因为点是连续的，需要从包含两个点以上时才开始连线的方式，所以第一个点不连线
					if (index == 1) {
						path.moveTo(x1, y1);
					}

					if (isBezier) {
						// Quadratic mode uses the previous point as control and ends at the
						// midpoint between it and the current point, so each run's curve ends
						// halfway between its last two points.
						path.quadTo(x1, y1, (x1 + x) / 2, (y1 + y) / 2);
					} else {
						path.lineTo(x, y);
					}
				}
				index++;
				x1 = x;
				y1 = y;
			}

		}
		// All runs were collected into one Path, so a single stroke draws them together. The pause
		// colour has zero alpha, so pause bridges leave no visible mark.
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);// 设置空心
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#ffffff"));
		if (isPause) {
			paint.setColor(Color.parseColor("#00000000"));
		}
		paint.setStrokeWidth(dip2px(mContext, 1));
		canvas.drawPath(path, paint);

	}


	/**
	 * 设置一个心率值,内部会组装整个心率值的数组，然后进行下一步处理
	 *
	 */
	public void setCurrentHeartData(int value) {
		//往左边移
		dataList.remove(0);

		// Together with removing index 0 above, this keeps the window at exactly 300 entries with
		// the newest at index 299. Every older reading therefore moves one xOffset to the left on
		// the next draw.
		dataList.add(value);
		// Fresh lists are created because handleData rebuilds every run from the whole window on
		// each call.
		heartNormalDatas = new ArrayList<>();
		heartPauseDatas = new ArrayList<>();

		handleData(dataList, heartNormalDatas, heartPauseDatas);
		this.invalidate();
	}

	/**
	 * 区分正常数据和停歇数据
	 *
	 * @param heartValuesArray
	 *            心率值数组
	 * @param normalDatas
	 *            正常
	 * @param pauseDatas
	 *            暂停
	 */
	private void handleData(List<Integer> heartValuesArray,
							ArrayList<LinkedHashMap<Integer, Integer>> normalDatas,
							ArrayList<LinkedHashMap<Integer, Integer>> pauseDatas) {
		// 处理数据，注意停歇情况，需要区分是正常绘制还是暂停情况绘制。
		int lastValue = 0;
		// Trace for [70, 72, 0, 0, 75, 76]: normal gets {0:70, 1:72}, and at the first zero a new
		// map is seeded with {1:72}. When 75 arrives that map becomes pause {1:72, 4:75}. The
		// final run {4:75, 5:76} is added as normal because it reaches the last index.
		LinkedHashMap<Integer, Integer> datas = new LinkedHashMap<>();

		int length = heartValuesArray.size();
		for (int i = 0; i < length; i++) {
			int value = heartValuesArray.get(i);

			// 如果取得的数据不为0，并且index 是0，往这个点上添加数据
			if (i == 0) {
				if (value > 0) {
					datas.put(i, value);

				}
			} else {
				if (value == 0) {
					// 上一个值为0，现在值为0，不处理；上一个值不为0，现在值为0，添加到集合中
					if (lastValue != 0) {
						if (!datas.isEmpty()) {
							normalDatas.add(datas);
						}
						datas = new LinkedHashMap<>();
						// 保证线条的连续，需要重新添加上一个点的值
						datas.put(i - 1, lastValue);
					}

				} else {
					// 上一个值为0，现在不为0，将值插入到空集合中，否则是直接添加到集合中
					if (lastValue == 0) {
						// An empty map here means only zeros came before, so no bridge is emitted.
						if (!datas.isEmpty()) {
							datas.put(i, value);
							pauseDatas.add(datas);
						}
						datas = new LinkedHashMap<>();
						// The new run starts at the first reading after the gap; the bridge above
						// ends at the same point, so the two join.
						datas.put(i, value);
					} else {
						if (value == lastValue) {
							datas.put(i, value);
						} else {
							datas.put(i, value);

						}
						//如果是最后一个了
						if (i == length - 1) {
							// A run still open at the end is only emitted here, when the last
							// reading continues it. A one-point run after a gap, or the seed map
							// after a trailing zero, is not added.
							normalDatas.add(datas);
						}

					}

				}

			}
			lastValue = value;
		}

	}

	/**
	 * Stores the array itself, so later changes to it show on the next draw. It must hold at least
	 * six values, top band first.
	 */
	public void setHeartArea(int []array) {
		mYLeft = array;
		this.invalidate();
	}

	/**
	 * 绘制背景
	 *
	 * @param canvas
	 */
	private void drawRectBackground(Canvas canvas) {
		Paint mPain = new Paint();
		mPain.setStyle(Paint.Style.FILL);// 填充
		Paint mPainText = new Paint();
		mPainText.setStyle(Paint.Style.FILL);
		mPainText.setColor(Color.WHITE);// 白色

		// 心率字体大小
		float textSize = dip2px(mContext, 10);
		mPainText.setTextSize(textSize);
		mPainText.setStrokeWidth(dip2px(mContext, 0.5f));
		mPainText.setAntiAlias(true);// 是否消除锯齿

		float rectleft = 0;
		float recttop = 0;
		float rectright = mWidth;
		float rectbottom = 0;

		int textPaddingLeft = dip2px(mContext, 2);

		// Three digits are measured to size both the side margin and the label height, so the
		// margin fits three-digit labels.
		String textLowest = "000";
		Rect rectLift = new Rect();
		mPainText.getTextBounds(textLowest, 0, textLowest.length(), rectLift);
		int ysizeLift = rectLift.height();
		baseHeight = ysizeLift + textPaddingLeft;

		int textWidth = (int) mPainText.measureText(textLowest);
		// 设置矩形左右边距
		marginWidth = textWidth + textPaddingLeft;

		float preHeight = (mHeight - baseHeight);
		// 每一块高度
		preRectHeight = (int) (preHeight / mZone + 0.5f);
		for (int i = 0; i < mZone; i++) {
			recttop = baseHeight + preRectHeight * i;
			switch (i) {
				case 0:
					mPain.setColor(Color.parseColor("#88DC005C"));
					break;
				case 1:
					mPain.setColor(Color.parseColor("#88F8BE35"));
					break;
				case 2:
					mPain.setColor(Color.parseColor("#886DCC3A"));
					break;
				case 3:
					mPain.setColor(Color.parseColor("#884DC8EC"));
					break;
				case 4:
					mPain.setColor(Color.parseColor("#424545"));
					break;
				case 5:
					mPain.setColor(Color.parseColor("#66424545"));
					break;
				default:
					break;
			}

			rectbottom = baseHeight + (i+1) * preRectHeight;
			canvas.drawRect(rectleft + marginWidth, recttop, rectright
					- marginWidth, rectbottom, mPain);

			// 左面字体
			String textLeft = String.valueOf(mYLeft[i]);
			float textwidthLeft = mPainText.measureText(textLeft);
			// Left labels are right-aligned to end textPaddingLeft before the chart. Their
			// baseline, preRectHeight·i plus the text height, lies just above band i's top edge,
			// which is offset by the padding as well.
			canvas.drawText(textLeft, rectleft + marginWidth - textPaddingLeft
					- textwidthLeft, preRectHeight * i + ysizeLift, mPainText);

			// 右面字体
			String textRight = String.valueOf(mYRight[i]);
			// Only mYRight[0..5] are read, one per band.
			canvas.drawText(textRight, rectright - marginWidth + textPaddingLeft, preRectHeight*i+ ysizeLift,
					mPainText);

			// 画表格(一个60s)
			int pre = dataLength/60;
			// With 300 samples pre is 5, so four dashed lines split the width into five 60-sample
			// columns. The lines stop at the top of the bottom band.
			if (pre>1){
			Paint mPainLine = new Paint();
			mPainLine.setStyle(Paint.Style.STROKE);// 设置空心
			mPainLine.setColor(Color.parseColor("#44ffffff"));
			mPainLine.setStrokeWidth(dip2px(mContext, 0.5f));
			mPainLine.setAntiAlias(true);// 是否消除锯齿

			PathEffect effects = new DashPathEffect(new float[] { 10, 15, 10,
					15 }, 1);
			mPainLine.setPathEffect(effects);

			float preLength = (mWidth - marginWidth*2) / pre;
			for (int j = 1; j < pre; j++) {
				float startX = marginWidth + j*preLength;
				float startY = baseHeight;
				float endY = mHeight - preRectHeight;

				Path pathLine = new Path();
				pathLine.moveTo(startX, startY);
				pathLine.lineTo(startX, endY);
				canvas.drawPath(pathLine, mPainLine);
			}}
		}
	}


	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px
	 */
	private int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;

		// Adds 0.5 before truncating to round to the nearest pixel; for example, 0.5 dp at density
		// 1.5 gives 1 px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px 的单位 转成为 dp
	 */
	private int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds the same way; for example, 45 px at density 3 gives 15 dp.
		return (int) (pxValue / scale + 0.5f);
	}

}
