package com.torsatro.rumusmatematikasma;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class LinkLauncher {
	static final String NAVIGATION_PAGE = "com.torsatro.rumusmatematikasma.NAVIGATION_PAGE";

	/**
	 * Starts the activity that an app link names by its host, with the link's path as the page:
	 * andromo://Html40020/page.html gives Html40020 the page /page.html. False when no such
	 * activity exists.
	 */
	static boolean openAppLink(Activity activity, Uri uri) {
		final Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		activity.startActivity(intent.putExtra(NAVIGATION_PAGE, uri.getPath()));
		return true;
	}

	static void openInBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** The messaging intent for an sms: or smsto: link; both schemes take ACTION_SENDTO. */
	static Intent createIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}
}
