// Stand-in for the support library's MenuItemCompat under its shrunk name (served by no
// registry): b shows a menu item's loading state by expanding its action view, a ends it.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
