/*
 * Robolectric tests that drive the Html40020 web-page activity and check it through shadows. The
 * WebView's shadow covers loaded URLs, history and listeners, the activity's shadow covers started
 * intents, and ShadowLog, ShadowToast and ShadowAlertDialog cover logs, toasts and dialogs. Each
 * test builds a fresh activity with a launch helper, which runs it through setup and drains the
 * main looper, so posted work has run before any assertion. Link handling is tested by calling the
 * WebViewClient's callbacks directly with chosen URLs rather than by loading real pages.
 */
package com.torsatro.rumusmatematikasma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebViewClient;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class Html40020Test {
	/**
	 * The start page inside the app's assets; the first test also opens it through the
	 * AssetManager, so a missing asset fails the test.
	 */
	private static final String START = "file:///android_asset/Html40020/index.html";

	private static ActivityController<Html40020> launch(Intent intent) {
		ActivityController<Html40020> controller = Robolectric.buildActivity(Html40020.class, intent).setup();
		// Runs tasks posted to the main looper, such as the runnable that AndromoActivity.onCreate
		// posts to call onDelayedAdLoad; without this, the second AdLoader log line that
		// delayedAdLoadRequestsTheAdAgain counts would not exist yet.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The manifest's launcher activity, started as the launcher starts it. */
	private static Html40020 launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails unless the manifest makes Html40020 the launcher activity; a null launch intent
		// would already fail here with a NullPointerException.
		assertEquals(Html40020.class.getName(), intent.getComponent().getClassName());
		return launch(intent).get();
	}

	private static ShadowWebView web(Html40020 activity) {
		return shadowOf(activity.webView);
	}

	private static WebViewClient client(Html40020 activity) {
		return web(activity).getWebViewClient();
	}

	private static Intent started(Html40020 activity) {
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// start, or null once none is left; tests call it to consume a start before checking the
		// next one.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startShowsTitleAndStartPageAndRequestsAnAd() throws Exception {
		Html40020 activity = launch();
		assertEquals("Rumus Matematika SMA", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		assertEquals(START, web(activity).getLastLoadedUrl());
		assertNotNull(activity.getAssets().open(START.substring("file:///android_asset/".length())));
		// At least one AdLoader log line shows that an ad was requested during startup.
		assertFalse(ShadowLog.getLogsForTag("AdLoader").isEmpty());
	}

	@Test
	public void appLinkOpensThePageInTheActivityItNames() throws Exception {
		Html40020 activity = launch();
		// The extra key checked below is the value of LinkLauncher.NAVIGATION_PAGE, and the link's
		// path /index.html must arrive in it; launching that intent must then load START again.
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "andromo://Html40020/index.html"));
		Intent intent = started(activity);
		assertEquals("/index.html", intent.getStringExtra("com.torsatro.rumusmatematikasma.NAVIGATION_PAGE"));
		assertEquals(START, web(launch(intent).get()).getLastLoadedUrl());

		// A host that names no activity still returns true, as handled, but starts nothing and
		// shows a failure toast instead.
		assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "andromo://Nowhere/a.html"));
		assertNull(started(activity));
		assertEquals("Failed to open andromo://Nowhere/a.html", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restartWithoutPageRestoresSavedState() throws Exception {
		// An empty intent carries no page extra, so the second activity has only the saved bundle
		// to go by.
		ActivityController<Html40020> first = launch(new Intent());
		web(first.get()).pushEntryToHistory("file:///android_asset/Html40020/b.html");
		Bundle state = new Bundle();
		first.saveInstanceState(state);
		Html40020 second = Robolectric.buildActivity(Html40020.class).setup(state).get();
		assertEquals("file:///android_asset/Html40020/b.html", second.webView.getUrl());
	}

	@Test
	public void linksGoToOtherApps() throws Exception {
		Html40020 activity = launch();
		WebViewClient client = client(activity);
		// Each row holds the clicked URL, the expected action and the expected data. For tel:0812
		// 34-5, spaces and dashes are dropped, as UriInspector.normalize does, giving tel:0812345.
		// The sms and smsto schemes both take ACTION_SENDTO, and the other schemes pass unchanged
		// with ACTION_VIEW.
		String[][] cases = {
				{"tel:0812 34-5", Intent.ACTION_DIAL, "tel:0812345"},
				{"sms:0812", Intent.ACTION_SENDTO, "sms:0812"},
				{"smsto:0812", Intent.ACTION_SENDTO, "smsto:0812"},
				{"mailto:a@b.c", Intent.ACTION_VIEW, "mailto:a@b.c"},
				{"geo:0,0?q=x", Intent.ACTION_VIEW, "geo:0,0?q=x"},
				{"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
				{"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"}};
		for (String[] c : cases) {
			assertTrue(c[0], client.shouldOverrideUrlLoading(activity.webView, c[0]));
			Intent intent = started(activity);
			assertEquals(c[0], c[1], intent.getAction());
			assertEquals(c[0], c[2], intent.getDataString());
		}
		// Web and asset URLs return false, so the WebView loads them itself; an empty URL returns
		// true yet starts nothing, which the null check confirms.
		assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://example.com/"));
		assertFalse(client.shouldOverrideUrlLoading(activity.webView, START));
		assertTrue(client.shouldOverrideUrlLoading(activity.webView, ""));
		assertNull(started(activity));

		// checkActivities(true) makes startActivity throw ActivityNotFoundException when no
		// activity resolves the intent, so with no map app the geo link must end in the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(activity.webView, "geo:0,0");
		assertEquals("No app found to open the map location", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutBlankResendsTheLastUrl() throws Exception {
		Html40020 activity = launch();
		WebViewClient client = client(activity);
		client.shouldOverrideUrlLoading(activity.webView, "tel:123");
		// Consumes the dial intent so that the next call sees only what about:blank starts.
		started(activity);
		// about:blank after a non-web link starts that link again, here tel:123.
		assertTrue(client.shouldOverrideUrlLoading(activity.webView, "about:blank"));
		assertEquals("tel:123", started(activity).getDataString());

		client.shouldOverrideUrlLoading(activity.webView, "https://example.com/");
		// After a web URL, about:blank loads that URL into the WebView instead of starting an
		// activity.
		assertTrue(client.shouldOverrideUrlLoading(activity.webView, "about:blank"));
		assertEquals("https://example.com/", web(activity).getLastLoadedUrl());
	}

	@Test
	public void failedMainPageOffersRetry() throws Exception {
		Html40020 activity = launch();
		client(activity).onPageStarted(activity.webView, START, null);
		// While START is loading, an error for another resource, such as an image, raises no
		// dialog.
		client(activity).onReceivedError(activity.webView, -2, "x", "https://example.com/a.png");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// An error for the page in progress replaces it with about:blank and shows the connection
		// dialog.
		client(activity).onReceivedError(activity.webView, -2, "x", START);
		assertEquals("about:blank", web(activity).getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Internet connection", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs any work the click posted before the reloaded URL is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(START, web(activity).getLastLoadedUrl());

		client(activity).onReceivedError(activity.webView, -2, "x", START);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void refreshShowsLoadingAndReloads() throws Exception {
		Html40020 activity = launch();
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertEquals("Refresh", refresh.getTitle());
		// The refresh item's action view is expanded while a page loads and collapsed when it
		// finishes.
		client(activity).onPageStarted(activity.webView, START, null);
		assertTrue(refresh.isActionViewExpanded());
		client(activity).onPageFinished(activity.webView, START);
		assertFalse(refresh.isActionViewExpanded());

		// With about:blank showing, refresh must load START rather than reload the blank page.
		activity.webView.loadUrl("about:blank");
		assertTrue(activity.onMenuItemSelected(0, refresh));
		assertEquals(START, web(activity).getLastLoadedUrl());
	}

	@Test
	public void backWalksHistoryThenLeaves() throws Exception {
		Html40020 activity = launch();
		// Two entries let one back press return to START; once no history is left, the next press
		// finishes the activity.
		web(activity).pushEntryToHistory(START);
		web(activity).pushEntryToHistory("file:///android_asset/Html40020/b.html");
		back(activity);
		assertEquals(START, activity.webView.getUrl());
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}

	private static void back(Html40020 activity) {
		// Both down and up events are sent, as a real key press delivers both.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void downloadOpensAViewerElseTheBrowser() throws Exception {
		Html40020 activity = launch();
		String url = "https://example.com/f.pdf";
		// A type that some app views gives ACTION_VIEW with both the URL and the MIME type.
		web(activity).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1);
		Intent intent = started(activity);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
		assertEquals("application/pdf", intent.getType());

		// With activity checks on and only a browser registered for https, a type that no app
		// views falls back to a plain view of the URL with no type.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("browser", "browser.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
		web(activity).getDownloadListener().onDownloadStart(url, "", "", "application/x-none", 1);
		intent = started(activity);
		assertEquals(url, intent.getDataString());
		assertNull(intent.getType());
	}

	@Test
	public void geolocationIsDenied() throws Exception {
		Html40020 activity = launch();
		String[] answer = new String[1];
		web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://x",
				(origin, allow, retain) -> answer[0] = origin + allow + retain);
		assertEquals("https://xfalsefalse", answer[0]);
		activity.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals("https://xfalsefalse", answer[0]);
	}

	@Test
	public void exceededQuotaGetsTwiceTheEstimate() throws Exception {
		Html40020 activity = launch();
		AtomicLong quota = new AtomicLong();
		// After the URL and database name come the current quota 1, the estimated size 5000 and
		// the total quota 1; the updater must receive 2 × 5000 = 10000.
		web(activity).getWebChromeClient().onExceededDatabaseQuota("u", "d", 1, 5000, 1, quota::set);
		assertEquals(10000, quota.get());
	}

	@Test
	public void rendererGoneDestroysTheWebView() throws Exception {
		Html40020 activity = launch();
		ShadowWebView web = web(activity);
		// True marks the renderer crash as handled; the WebView is destroyed and the field set to
		// null, and back must still finish the activity without the view.
		assertTrue(client(activity).onRenderProcessGone(activity.webView, null));
		assertTrue(web.wasDestroyCalled());
		assertNull(activity.webView);
		back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseAndResumeFollowTheActivity() throws Exception {
		ActivityController<Html40020> controller = launch(new Intent());
		ShadowWebView web = web(controller.get());
		// Pausing and resuming the activity must reach the WebView's onPause and onResume.
		controller.pause();
		assertTrue(web.wasOnPauseCalled());
		controller.resume();
		assertTrue(web.wasOnResumeCalled());
	}

	@Test
	public void upIsHiddenWithoutAParent() throws Exception {
		Html40020 activity = launch();
		// A null icon means AndromoActivity.onCreate passed false to setDisplayHomeAsUpEnabled, so
		// Html40020 must be neither a detail activity nor have a reachable parent.
		assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
	}

	@Test
	public void delayedAdLoadRequestsTheAdAgain() throws Exception {
		launch();
		// Exactly two requests: one during startup and one from onDelayedAdLoad, which the looper
		// idle in launch has run.
		assertEquals(2, ShadowLog.getLogsForTag("AdLoader").size());
	}

	@Test
	public void screenIsReported() throws Exception {
		launch();
		// The first Analytics line comes from AndromoActivity.onCreate as type - title, so
		// Html40020 must report HTML Archive and the app title.
		assertEquals("screen: HTML Archive - Rumus Matematika SMA", ShadowLog.getLogsForTag("Analytics").get(0).msg);
	}
}
