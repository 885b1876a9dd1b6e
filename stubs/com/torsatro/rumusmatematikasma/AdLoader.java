// Stand-in for the ad network: it logs each ad request and loads no real ad.
package com.torsatro.rumusmatematikasma;

import android.util.Log;

final class AdLoader {
	static void load() {
		Log.i("AdLoader", "content ad requested (stand-in: no ad is loaded)");
	}
}
