package com.torsatro.rumusmatematikasma;

import android.net.Uri;

/** rewrite's n names the caller's kind of link (5432, 5418, 5383) and leaves the link as it is. */
final class UriRewriter {
	static Uri rewrite(Uri uri, int n) {
		return uri;
	}

	/** A link that no app took, as a web address (its host and path under https). */
	static Uri toExternal(Uri uri) {
		return uri.buildUpon().scheme("https").build();
	}
}
