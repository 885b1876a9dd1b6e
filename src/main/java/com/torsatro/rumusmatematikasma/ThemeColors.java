package com.torsatro.rumusmatematikasma;

import android.app.Activity;
import android.util.TypedValue;

final class ThemeColors {
	/** The colour that the activity's theme gives the window's background. */
	static int getWindowColor(Activity activity) {
		final TypedValue value = new TypedValue();
		activity.getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
		return value.data;
	}
}
