package com.torsatro.rumusmatematikasma;

final class AdConfig {
	static final class ContentAd {
		/** Where the content ad sits: 0, in contentAdLayout below the page. */
		static final int placement = 0;
	}
}
