/*
 * An activity that shows bundled HTML pages in a WebView and routes links that the WebView should
 * not load itself to other apps. onCreate configures the WebView, attaches GeoChromeClient for
 * storage quota and geolocation prompts and UrlWebViewClient for link routing, load errors and
 * page progress, then picks the start page. The clients and the activity share currentUrl, loading
 * and resumed, which drive the refresh item, the retry dialog and refresh. A geolocation prompt
 * that needs runtime permission parks its callback in geoCallback and geoOrigin, and
 * onRequestPermissionsResult or the rationale dialog answers it later.
 */
package com.torsatro.rumusmatematikasma;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html40020 extends AndromoActivity {
	WebView webView;

	MenuItem refreshItem;
	/**
	 * URL of the last page that started loading, excluding about:blank, so it still names the real
	 * page after an error swaps in the blank placeholder; retry and refresh reload it.
	 */
	private String currentUrl;
	/**
	 * -1 marks the color as not yet set; onCreate fills it from ThemeColors only while it still
	 * holds -1.
	 */
	int customWindowColor = -1;
	private int pendingRequest = -1;
	/**
	 * True between onResume and onPause; the retry dialog is shown only while this is true.
	 */
	private boolean resumed;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still
	 * show the refresh item expanded.
	 */
	private boolean loading = false;
	/**
	 * While false, every geolocation prompt is denied and the WebView's geolocation setting is
	 * left unchanged.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomSupported = true;

	/**
	 * Pending geolocation request, held until the permission result or the rationale dialog
	 * answers it; a newer prompt overwrites an older one.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both location permissions are requested together, always with request code 1.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION};

	final class GeoChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5,000,000 bytes yields a quota
			// of 10,000,000.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html40020.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html40020.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
								PackageManager.PERMISSION_GRANTED) {
					// The third argument is the retain flag; passing false means the grant is not
					// remembered for later prompts.
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html40020.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html40020.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// The system asks for a rationale, so a dialog explains the request before
						// the permission prompt appears.
						String msg = getString(R.string.location_permission_request);

						final DialogInterface.OnClickListener btnHandler = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Denies the page's request outright.
										geoCallback.invoke(geoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The answer arrives in onRequestPermissionsResult under
										// request code 1, which then invokes the stored callback.
										ActivityCompat.requestPermissions(Html40020.this,
												locationPermissions, 1);
								}
							}
						};

						new AlertDialog.Builder(Html40020.this)
								.setMessage(msg)
								.setPositiveButton(android.R.string.ok, btnHandler)
								.setNegativeButton(android.R.string.cancel, btnHandler)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public final void onCancel(DialogInterface dialog) {
										// Dismissing the dialog by back or an outside tap also
										// denies, so the page gets an answer.
										geoCallback.invoke(geoOrigin, false, false);
									}
								})
								.create().show();
					} else {
						// No rationale is needed, so the system permission prompt is shown
						// directly.
						ActivityCompat.requestPermissions(Html40020.this, locationPermissions, 1);
					}
				}
			} else {
				// Geolocation is disabled for this activity, so the page is denied.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class UrlWebViewClient extends WebViewClient {
		/**
		 * Last URL routed or loaded; when the page asks for about:blank, handleUrl uses this to
		 * decide what to reopen.
		 */
		String lastUrl = "";

		/**
		 * Reacts only to failures of the main page, i.e. when the failing URL equals currentUrl.
		 * The failed page is replaced by about:blank, and the dialog is skipped while the activity
		 * is paused or finishing. Retry reloads currentUrl, which still holds the failed URL
		 * because onPageStarted ignores about:blank.
		 */
		private void showRetryDialog(final WebView view, final String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(Html40020.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is consumed (returns true) so the WebView does not try to load
			// it.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		/**
		 * Returns true when the link is handled here and the WebView must not load it, false to
		 * let the WebView load it. The checks run in a set order: app links, tel, sms or smsto,
		 * then mailto, geo, market and vnd.youtube, then the native-handler block, the asset root,
		 * the about:blank replay, and finally an ordinary in-WebView load.
		 */
		private boolean handleUrl(final WebView view, final Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();
			if (UriInspector.isAppLink(uri)) {
				if (!LinkLauncher.openAppLink(Html40020.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.describe(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			// tel links go to the dialer whatever useNativeHandlers holds.
			if ("tel".equals(scheme)) {
				startActionIntent(Intent.ACTION_DIAL, UriRewriter.rewrite(UriInspector.normalize(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// useNativeHandlers starts false and nothing in this class assigns it, so sms and
			// smsto links always take this branch.
			if (!useNativeHandlers &&
					("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUriIntent(UriRewriter.rewrite(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startActionIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Web URIs stay in the WebView, and anything else is converted and opened in a
			// browser. On any exception the toast describes the best URI available, the converted
			// one if conversion succeeded.
			if (useNativeHandlers) {
				String fallbackUrl = null;
				Uri altUri = null;
				try {
					if (UriInspector.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					altUri = UriRewriter.toExternal(uri);
					fallbackUrl = altUri.toString();
					try {
						LinkLauncher.openInBrowser(view.getContext(), fallbackUrl);
					} catch (final ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallbackUrl;
					return true;
				} catch (final Exception e) {
					if (UriInspector.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.shorten(UriInspector.describe(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					}

					if (altUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.describe(altUri)), Toast.LENGTH_SHORT).show();
						lastUrl = fallbackUrl;
						return true;
					}

					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.describe(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			}
			if ("file:///android_asset/webkit/".equals(url))
				return false;

			// Replays lastUrl. For example, after a tel link lastUrl is "tel:…", its scheme is in
			// the list, so handleUrl sends it to the dialer again; any other lastUrl is loaded
			// straight into the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				final Uri redirectUri = Uri.parse(lastUrl);
				boolean handleLastUrl = false;
				if (redirectUri != null) {
					final String lastScheme = redirectUri.getScheme();
					handleLastUrl = "andromo".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme);
				}

				if (handleLastUrl) {
					handleUrl(view, redirectUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}

			// An ordinary link is recorded and left to the WebView.
			lastUrl = url;
			return false;
		}

		/**
		 * lastUrl is recorded before the attempt, so it updates even when no activity is found. A
		 * zero errorMessage suppresses the toast. handleUrl ignores the result and returns true
		 * either way.
		 */
		private boolean startActionIntent(final String action, final Uri uri, final int errorMessage) {
			lastUrl = uri.toString();
			try {
				startActivity(new Intent(action, uri));
				return true;
			} catch (final Exception e) {
				if (errorMessage != 0)
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Like startActionIntent, but LinkLauncher.createIntent builds the intent from the URI and
		 * scheme, and failure always shows the same toast.
		 */
		private boolean launchUriIntent(final Uri uri, final String scheme) {
			lastUrl = uri.toString();
			try {
				final Intent intent = LinkLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (final Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}


		/**
		 * Newer error callback; both overloads pass the failing URL to showRetryDialog.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Blank loads are skipped so currentUrl keeps the real page for retry and refresh.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			// The refresh item is expanded for the length of the load and collapsed again in
			// onPageFinished.
			updateRefreshItem();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}
			// Flushes cookies set by the page to storage after each load.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clearing history after the blank placeholder makes canGoBack false, so the back
				// key in onKeyDown falls through to the activity rather than stepping back to the
				// blank page.
				view.clearHistory();
			}
		}

		@TargetApi(Build.VERSION_CODES.O)
		@Override
		public final boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the framework the app handled the lost renderer. The dead
			// WebView is destroyed and nulled, and the other methods null-check webView before
			// using it.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true; // prevents app from crashing
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. Missing methods and
	 * failed calls are ignored, and nothing happens when webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				final Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (final NoSuchMethodException e) {
				// Ignore this exception.
			} catch (final IllegalAccessException e) {
				// Ignore this exception.
			} catch (final InvocationTargetException e) {
				// Ignore this exception.
			}
		}
	}

	private boolean useNativeHandlers = false;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html40020_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}


	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Expanding the refresh action view serves as the progress indicator while a page loads.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu may be built after a load has already started, so the loading state is applied
		// here.
		if (loading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.refresh) {
			if (webView != null) {
				// currentUrl is preferred because after an error the WebView holds about:blank,
				// and reload() would reload only the blank page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (customWindowColor == -1) {
			customWindowColor = ThemeColors.getWindowColor(Html40020.this);
		}
		setToolbarTitle(R.string.Html40020_activity_title);

		// CookieSyncManager.getInstance throws unless createInstance has run, and onPageFinished,
		// onResume and onPause all call getInstance.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new GeoChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new UrlWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		// Storage.
		//noinspection deprecation
		webView.getSettings().setDatabaseEnabled(true);
		// Places the WebView's database storage under this app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);


		// Cookies, etc.
		{
			CookieManager.getInstance().setAcceptCookie(true);
			CookieManager.getInstance();
			CookieManager.setAcceptFileSchemeCookies(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Allows mixed HTTP content on HTTPS pages in compatibility mode, and accepts
				// third-party cookies, both on API 21 and newer.
				webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
				CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
			}

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
				webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			}
		}

		// Zooming.
		webView.getSettings().setBuiltInZoomControls(zoomSupported);
		// Zoom gestures follow zoomSupported while the on-screen zoom buttons stay hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomSupported);
		webView.getSettings().setLoadWithOverviewMode(zoomSupported);
		webView.getSettings().setUseWideViewPort(zoomSupported);

		// Downloads.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url,
										final String userAgent,
										final String contentDisposition,
										final String mimetype,
										final long contentLength) {
				// Hands the download to any app that can view that URL and MIME type; if none
				// exists, the URL opens in a browser.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (final ActivityNotFoundException anfe) {

					LinkLauncher.openInBrowser(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		final Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.torsatro.rumusmatematikasma.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			final String startUrl = "file:///android_asset/Html40020" + navigationPage;
			webView.loadUrl(startUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html40020_webview_content));
		}

		findViewById(R.id.contentAdLayout);
		AdLoader.load();

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdLoader.load();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back first walks the WebView's history and leaves the activity only when there is
		// nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie syncing and clears resumed so no retry dialog appears
		// while in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}


	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
			@NonNull final int[] grantResults) {
		// Answers only the stored geolocation request under code 1. It is accepted only when
		// results exist and all are granted, so an empty result, as from an interrupted request,
		// denies. The pending pair is then cleared so it is answered only once.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean accepted = false;
			if (grantResults.length > 0) {
				accepted = true;
				for (final int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						accepted = false;
						break;
					}
				}
			}
			geoCallback.invoke(geoOrigin, accepted, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView, restarts cookie syncing and re-enables the retry
		// dialog.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the WebView's history so onCreate can restore it when no navigation extra is
			// given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
