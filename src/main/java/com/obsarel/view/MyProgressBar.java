/*
 * Shows a round connect button that spins while connecting and draws a status label on itself.
 * setLoading switches the background, spinner drawable and label together, and isLoading lets the
 * screen decide whether a tap stops or restarts the scan. onDraw sets up the shared Paint and
 * centers the label on every draw.
 */
package com.obsarel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.obsarel.common.DisplayUtil;
import com.obsarel.dp680.R;

public class MyProgressBar extends ProgressBar {
	/**
	 * Starts true, matching the pressed background and rotating drawable set by the constructor.
	 */
	private boolean Loading = true;
	private String _text = "连接设备";
	private Paint paint = new Paint();


	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		Drawable drawable = getContext().getResources().getDrawable(R.drawable.rotate_loading);
		setIndeterminateDrawable(drawable);
		setBackgroundResource(R.drawable.circlebtn_pressed);
	}

	public boolean isLoading() {
		return Loading;
	}

	public void setLoading(boolean loading) {
		this.Loading = loading;
		if (this.Loading) {
			this.setBackgroundResource(R.drawable.circlebtn_pressed);
			Drawable drawable = getContext().getResources().getDrawable(R.drawable.rotate_loading);
			setIndeterminate(true);
			setIndeterminateDrawable(drawable);
			// The same drawable is used as both the indeterminate and the progress drawable, so
			// either mode shows the same image.
			setProgressDrawable(drawable);
			_text = getResources().getString(R.string.ConnectingText);
		} else {
			this.setBackgroundResource(R.drawable.circlebtn_normal);
			Drawable drawable = getContext().getResources().getDrawable(R.drawable.rotate_stop);
			setIndeterminateDrawable(drawable);
			setProgressDrawable(drawable);
			_text = getResources().getString(R.string.ConnectText);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
		// The text size is 23 dip converted to pixels, so the label scales with screen density.
		int sp = DisplayUtil.dip2px(getContext(), 23);
		paint.setTextSize(sp);
		paint.setColor(Color.WHITE);
		Rect bounds = new Rect();
		paint.getTextBounds(_text, 0, _text.length(), bounds);
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		// Centers the text box vertically: with height 200 and font metrics top -30 and bottom 8,
		// (200 - 8 - 30) / 2 = 81, and subtracting top gives a baseline of 111.
		int baseline = (getMeasuredHeight() - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
		// The x start is half the width minus half the text width, which centers the label;
		// super.onDraw runs afterward, so the spinner is drawn over the text.
		canvas.drawText(_text, getMeasuredWidth() / 2 - bounds.width() / 2, baseline, paint);
		super.onDraw(canvas);//进度条绘图
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
