/*
 * Answers two layout questions from a Context's resources: whether the configured screen size
 * class is large or bigger, and the reference width in pixels.
 */
package com.gartatix.sheeran;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen measures for layouts that adapt to large screens.
 */
public final class ScreenUtils {

	/**
	 * The width of a phone screen in dp, which layouts on larger screens scale from.
	 */
	private static final int REFERENCE_WIDTH_DP = 400;

	static boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits of screenLayout, so LARGE and XLARGE both pass, while
		// an undefined size, 0, and NORMAL do not.
		final int screenSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The reference width in pixels; 1200 at a density of 3.
	 */
	static int getReferenceWidth(Context context) {
		return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
	}

}
