package com.torsatro.rumusmatematikasma;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's activities: layout, toolbar, Up navigation, delayed ads and analytics.
 */
public abstract class AndromoActivity extends Activity {

	/**
	 * Finds an activity's parent in getParentClassNamesArray(), which lists the app's activity
	 * classes from its root down: the entry before the activity's own class.
	 */
	public static class NavigationHelper {
		String getParentClassName(AndromoActivity activity) {
			final String[] classes = activity.getParentClassNamesArray();
			final int index = Arrays.asList(classes).indexOf(activity.getClass().getName());
			return index > 0 ? classes[index - 1] : null;
		}

		/** "material", the app's only navigation style, reaches any parent that exists. */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			return getParentClassName(activity) != null;
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (getHandleCustomWindowColor()) {
			getWindow().setBackgroundDrawable(new ColorDrawable(ThemeColors.getWindowColor(this)));
		}
		if (isToolbarEnabled()) {
			setActionBar(findViewById(R.id.toolbar));
			getActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
		// Analytics stand-in: the screen is reported as one log line.
		Log.i("Analytics", "screen: " + getActivityTypeForAnalytics() + " - " + getActivityTitleForAnalytics());
		// Runs once the window is attached and laid out.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Called once after the start, for ads that load later than the page. */
	public void onDelayedAdLoad() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			final String parent = new NavigationHelper().getParentClassName(this);
			if (parent != null) {
				startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
