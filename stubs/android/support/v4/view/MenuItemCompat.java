// Stand-in for the support library's MenuItemCompat (served only as an AAR, which Maven puts on
// no class path): expanding a menu item's action view shows its loading state, collapsing ends it.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
	public static boolean expandActionView(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean collapseActionView(MenuItem item) {
		return item.collapseActionView();
	}
}
