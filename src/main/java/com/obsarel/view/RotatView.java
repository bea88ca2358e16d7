/*
 * Draws a volume knob and turns finger drags into value changes. onDraw paints a grey disc with a
 * dark rim, a pointer at START plus the value's share of SWEEP, and the value as text with one
 * decimal. A touch-down records the finger's angle and copies value into rawValue. Each move then
 * adds the angle change, scaled to the range, clamps and rounds to 0.1, and only when the rounded
 * value differs stores it through setValue and calls the listener.
 */
package com.obsarel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Volume knob: the value range is mapped onto a 270 degree sweep, and dragging a finger around the
 * centre turns it (clockwise raises the value) in steps of 0.1 dB.
 */
public class RotatView extends View {
	private static final float START = 135f;	//min的角度，0度为3点方向，顺时针
	private static final float SWEEP = 270f;	//min到max的角度
	private float value = 0f;
	private float minValue = -40f;
	private float maxValue = 0f;
	private float rawValue;	//未取整的拖动值，细小的角度变化会累积起来
	private float lastAngle;
	private MyValueChanged valueChanged;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface MyValueChanged {
		void OnMyValueChanged(View view);
	}

	public RotatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
		invalidate();
	}

	public float getMinValue() {
		return minValue;
	}

	public void setMinValue(float minValue) {
		this.minValue = minValue;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	public void setOnMyValueChanged(MyValueChanged valueChanged) {
		this.valueChanged = valueChanged;
	}

	//手指相对中心的角度，屏幕坐标y向下，所以顺时针角度增大
	private float angleOf(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float angle = angleOf(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastAngle = angle;
			// Starting from value makes a drag continue from whatever was set last, including a
			// setValue made between drags.
			rawValue = value;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			// Claiming the down event is what makes the view receive the moves that follow.
			return true;
		case MotionEvent.ACTION_MOVE:
			float delta = angle - lastAngle;
			//跨过±180度时取最短的转向
			if (delta > 180f)
				delta -= 360f;
			else if (delta < -180f)
				delta += 360f;
			lastAngle = angle;
			// Degrees to value: with the default range of -40 to 0, one degree is 40/270, about
			// 0.148 dB, so a 27 degree turn moves 4 dB.
			rawValue += delta * (maxValue - minValue) / SWEEP;
			rawValue = Math.max(minValue, Math.min(maxValue, rawValue));
			//设置一位小数点，四舍五入
			float temp = new BigDecimal(rawValue).setScale(1, RoundingMode.HALF_UP).floatValue();
			// Clamped again because rounding can step past a bound that has more than one decimal.
			temp = Math.max(minValue, Math.min(maxValue, temp));
			// Turns smaller than the rounding step change only rawValue, so the listener fires
			// only when the shown value changes.
			if (temp != value) {
				setValue(temp);
				if (valueChanged != null)
					valueChanged.OnMyValueChanged(this);
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float r = Math.min(cx, cy) * 0.9f;
		//旋钮
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, r, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r / 20);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(cx, cy, r, paint);
		//指针
		float fraction = maxValue > minValue ? (value - minValue) / (maxValue - minValue) : 0f;
		fraction = Math.max(0f, Math.min(1f, fraction));
		double rad = Math.toRadians(START + SWEEP * fraction);
		paint.setStrokeWidth(r / 10);
		paint.setStrokeCap(Paint.Cap.ROUND);
		canvas.drawLine(cx + (float) Math.cos(rad) * r * 0.55f, cy + (float) Math.sin(rad) * r * 0.55f,
				cx + (float) Math.cos(rad) * r * 0.85f, cy + (float) Math.sin(rad) * r * 0.85f, paint);
		//数值
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextSize(r / 4);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Shifting the baseline by half of ascent plus descent centres the text vertically on cy.
		canvas.drawText(String.format(Locale.US, "%.1f dB", value), cx, cy - (fm.ascent + fm.descent) / 2, paint);
	}
}
