package com.obsarel.common;

import android.content.Context;

public class DisplayUtil {
	/**
	 * Converts density-independent pixels to pixels, rounded to the nearest whole pixel.
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest; e.g. 11 dip at density 1.5 is 16.5, giving
		// 17.
		return (int) (dipValue * scale + 0.5f);
	}
}
