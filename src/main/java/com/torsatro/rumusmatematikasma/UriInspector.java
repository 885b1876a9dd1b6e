package com.torsatro.rumusmatematikasma;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

final class UriInspector {
	private static final int MAX_SHOWN = 60;

	/** The app's own links, such as andromo://Html40020/page.html. */
	static boolean isAppLink(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	static boolean isWebUri(Uri uri) {
		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
	}

	/** The link as a toast shows it. */
	static String describe(Uri uri) {
		return Uri.decode(uri.toString());
	}

	static String shorten(String text) {
		return text.length() <= MAX_SHOWN ? text : text.substring(0, MAX_SHOWN - 1) + "\u2026";
	}

	/** A tel: link with the number's separators dropped, as the dialer takes it. */
	static Uri normalize(Uri uri) {
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}
}
