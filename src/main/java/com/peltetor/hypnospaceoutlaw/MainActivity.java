/*
 * Hosts the game as a full-screen landscape WebView page served from the app's assets, and links
 * that page to native services. The page reaches native code in three ways: gscmd: navigations
 * handled in shouldOverrideUrlLoading, plain-text endpoints answered in shouldInterceptRequest,
 * and the NativeStorage and NativeHost JavaScript interfaces; native code answers by evaluating
 * JavaScript in the page. Play Games sign-in drives achievements and StorageBridge cloud sync, and
 * Play Billing keeps the set of owned products, persisted in preferences. A support flow zips a
 * logcat report on a worker thread and can upload it as multipart form data, and on Play Games on
 * PC gamepad input is mirrored into an injected standard gamepad.
 */
package com.peltetor.hypnospaceoutlaw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Single activity that owns the WebView, the billing client and the support-log dialog; it
 * registers itself with MyApplication during onCreateWork, and its package-visible methods are
 * entry points for other classes of the app.
 */
public class MainActivity extends Activity {
    /**
     * Created in onCreateWork and null before that, which is why the lifecycle, back-button and
     * gamepad paths check it before use.
     */
    private WebView mywebView;
    /**
     * Root container that receives the display-cutout padding, so the WebView inside it is laid
     * out only in the area free of the cutout.
     */
    private FrameLayout myRoot;
    /**
     * Built after the WebView client is installed but before the first page load in
     * startSyncAndLaunch, so the storage endpoints in shouldInterceptRequest can rely on it being
     * set once the page is running.
     */
    private StorageBridge storageBridge;

    /**
     * Passed to the StorageBridge constructor and logged at launch; 25000 ms is 25 seconds.
     */
    private static final long CLOUD_SYNC_TIMEOUT_MS = 25000L;

    /**
     * Fallback recipient when the sendlogs command names none; the upload-failure message always
     * shows this address, not the requested one.
     */
    private static final String SUPPORT_EMAIL = "support@studio.example";
    /**
     * One preferences file holds both the persisted owned-product set and the support install id.
     */
    private static final String PREF_NAME = "iap_prefs";
	/**
	 * Preferences key for a random UUID created the first time a support log is written and reused
	 * afterwards.
	 */
	private static final String KEY_SUPPORT_INSTALL_ID = "support_install_id";
	/**
	 * Default upload endpoint; postSupportLog lets the system property hypnos.supportReportUrl
	 * replace it.
	 */
	private static final String SUPPORT_REPORT_UPLOAD_URL = "https://reports.studio.example/mobilereport.php";
	/**
	 * Written on the UI thread by uploadSupportLog and read on worker threads when a log header is
	 * built, hence volatile; it starts empty, which the header shows as "(none)".
	 */
	private volatile String supportNote = "";
	/**
	 * Replaced by page JavaScript through NativeHost.setGlDiagnostics; the placeholder text
	 * appears in support logs until the page reports.
	 */
	private volatile String glDiagnostics = "(not reported)";

	// Viewport size in physical pixels, as measured by the WebView's layout listener. Written on
	// the UI thread inside that listener; read by NativeHost and the support log header.
	// 0 until the WebView is laid out.
	private volatile int viewportPxW = 0;
	private volatile int viewportPxH = 0;

	/**
	 * Immutable bundle of the zip on disk, its report id and the uncompressed text that went into
	 * it, so the dialog can copy the full log without reading the zip back.
	 */
	private static final class SupportLogFile {
		final File file;
		final String reportId;
		final String text;

		SupportLogFile(File file, String reportId, String text) {
			this.file = file;
			this.reportId = reportId;
			this.text = text;
		}
	}

	// Gamepad bridge: injects a standard-layout gamepad into the page and feeds it from Android
	// KeyEvents/MotionEvents. Active only on Google Play Games on PC.
	private boolean gpBridgeActive() { return isGooglePlayPC; }
	private static final boolean GPBRIDGE_FORCE = false;
	/**
	 * Set in onCreateWork from the Play Games on PC system feature; until then it is false, so the
	 * gamepad bridge stays off. It is also reported in the log header and the upload form.
	 */
	private boolean isGooglePlayPC;
	/**
	 * Effective button values sent to the page; each slot is the larger of the key-held value and
	 * any motion-derived value (triggers, hat).
	 */
	private final float[]    padButtons = new float[PAD_BUTTONS];      // 0..1, one slot per standard button
	private final float[]    padKeyButtons = new float[PAD_BUTTONS];   // buttons held by key events; motion keeps them pressed
	/**
	 * Order matches pad.axes in the injected script: left stick x, y, then right stick x, y.
	 */
	private final float[]    padAxes    = new float[PAD_AXES];       // lx, ly, rx, ry in -1..1
	/**
	 * Both sizes must match the arrays in installGamepadBridge (17 buttons, 4 axes); __npState
	 * copies only up to the shorter length, so a mismatch silently drops values.
	 */
	private static final int PAD_AXES = 4;
	private static final int PAD_BUTTONS = 17;

	// --- In-app purchases ----------------------------------------------------
	// Persisted "owned" product ids: written by the purchase query, read on cold start so
	// an entitlement restores immediately even before the async purchase query returns.
	private static final String KEY_OWNED_PRODUCTS = "owned_product_ids";
	/**
	 * Seeded in onCreateWork from preferences, copied into a new HashSet because the set returned
	 * by getStringSet must not be modified. Replaced wholesale by billingQueryPurchasesAsync,
	 * added to when an acknowledgement succeeds, and read by the /getVipStatus endpoint.
	 */
	private Set<String> billingOwnedProductIds;
	/**
	 * Created at the start of onCreateWork but not connected there; billingRefreshConnection
	 * starts the connection.
	 */
	private BillingClient billingClient;
	/**
	 * Set to true by the first successful product-details query and never reset in this class;
	 * billingPurchase refuses to start until it is true.
	 */
	private volatile boolean billingIsReady = false;
	/**
	 * Last offer whose price was handed to the page (or shown in the price-changed toast), keyed
	 * by product id; billingPurchase compares a fresh offer against it. It is written from the
	 * WebView request thread in billingGetPrice and from the UI thread in billingPurchase, hence
	 * the concurrent map.
	 */
	private final Map<String, BillingProduct> billingDisplayedProducts = new ConcurrentHashMap<>();
	/**
	 * Kept so abandonGameAudioFocus releases the same request object that requestGameAudioFocus
	 * registered.
	 */
	private AudioFocusRequest audioFocusRequest;

	// Shows the stack trace in a dialog that can be copied or used to exit.
	private void showFatalError(Throwable e) {
		ScrollView sv = new ScrollView(this);
		TextView tv = new TextView(this) ;
		tv.setText(Log.getStackTraceString(e));
		tv.setPadding(32, 32, 32, 32);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(Color.BLACK);
		sv.addView(tv);
		// The dialog cannot be cancelled by back or an outside tap, so the user must choose: Exit
		// ends the process with status 1, Copy puts the stack trace on the clipboard.
		new AlertDialog.Builder(this)
				.setTitle("Fatal Error")
				.setView(sv)
				.setPositiveButton("Exit", MainActivity::exitOnFatalError)
				.setNegativeButton("Copy", (d, i)->{
					((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Error", tv.getText()));
					Toast.makeText(this,"Copied to clipboard",Toast.LENGTH_SHORT).show();
				})
				.setCancelable(false)
				.show();
	}
	/**
	 * Method-reference target for the Exit button; both dialog arguments are ignored.
	 */
	static void exitOnFatalError(DialogInterface d, int i){
		System.exit(1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All setup runs inside this try, so any Throwable from onCreateWork, including from
		// super.onCreate, shows the error dialog instead of crashing silently.
		try {
			onCreateWork(savedInstanceState);
		} catch(Throwable t){
			showFatalError(t);
		}
	}

	/**
	 * Same effect as exitOnFatalError: ends the process with status 1.
	 */
	private static void exitProcess(DialogInterface dialogInterface, int i) {
		System.exit(1);
	}


	/**
	 * Order matters here: billing state and client first, window flags and back callback before
	 * super.onCreate, then views, WebView clients and JavaScript bridges, then audio focus and
	 * Play Games initialization, and only last startSyncAndLaunch, which loads the page that
	 * depends on all of them.
	 */
	protected void onCreateWork(Bundle savedInstanceState)  throws Exception {

		// Restore the owned products as of the last session; the async query confirms/refreshes it.
		billingOwnedProductIds = new HashSet<>(getSharedPreferences(PREF_NAME, MODE_PRIVATE).getStringSet(KEY_OWNED_PRODUCTS, new HashSet<String>()));
		// Creating the client here ensures later billing calls find a non-null client, though it
		// stays disconnected until billingRefreshConnection runs.
		billingCreateClient();
		MyApplication.setMainActivity(this);

		// Keep the screen on
		Window win = getWindow();
		View decorView = win.getDecorView();
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Hide the system bars; they reappear transiently on swipe
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
			// On Android 11 and later the window draws edge to edge and the compat controller
			// hides both status and navigation bars; a swipe shows them temporarily.
			win.setDecorFitsSystemWindows(false);
			final WindowInsetsControllerCompat windowInsetsController =
					new WindowInsetsControllerCompat(win, decorView);
			windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
			windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.
					BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		} else {
			// Older versions use the deprecated visibility flags; IMMERSIVE_STICKY makes swiped-in
			// bars hide again by themselves.
			int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(flags);
		}
		// Sensor landscape allows either landscape direction; onResume requests it again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// On Android 13 and later back arrives through OnBackInvokedDispatcher, so this callback
		// sends it to the page as a DOM event instead of finishing the activity; older versions go
		// through the onBackPressed override.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					OnBackInvokedDispatcher.PRIORITY_DEFAULT,
					() -> {
						Log.d("HypnOS.app", "OnBack hooked; routing to WebView");
						dispatchBackButtonToWebView();
					}
			);
		}

		// Called only after the window has been configured above.
		super.onCreate(savedInstanceState);

		// Play Games on PC advertises this system feature; the result gates the whole gamepad
		// bridge.
		isGooglePlayPC = getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
		// Diag.
		Log.d("HypnOS.gpbridge", "isGooglePlayPC=" + isGooglePlayPC + " bridge=" + (gpBridgeActive() ? "ON" : "off"));

		// One LayoutParams instance is shared by the WebView and the root, both filling their
		// parent.
		FrameLayout.LayoutParams matchParent = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mywebView = new WebView(this);
		mywebView.setLayoutParams(matchParent);
		mywebView.setBackgroundColor(Color.BLACK);

		myRoot = new FrameLayout(this);
		myRoot.setLayoutParams(matchParent);
		myRoot.setBackgroundColor(Color.BLACK);
		myRoot.addView(mywebView);
		setContentView(myRoot);

		// Pads the root by the display cutout only; system-bar insets are not applied because the
		// bars are hidden. Returning CONSUMED stops the insets from reaching the WebView, so it is
		// not padded twice. Example: an 80 px cutout on the left in landscape gives the root 80 px
		// left padding, and the layout listener then reports a WebView 80 px narrower.
		ViewCompat.setOnApplyWindowInsetsListener(myRoot, (v, windowInsets) -> {
			Insets cutoutInsets=windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

			int top = cutoutInsets.top;
			int left = cutoutInsets.left;
			int right = cutoutInsets.right;
			int bottom = cutoutInsets.bottom;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				WindowInsets rawInsets = myRoot.getRootWindowInsets();
				if (rawInsets != null) {
					RoundedCorner tl=rawInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
					RoundedCorner tr=rawInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
					RoundedCorner br=rawInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
					RoundedCorner bl=rawInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
					int topLeftRadius = (tl!=null)?Math.max(0,tl.getRadius()):0;
					int topRightRadius = (tr!=null)?Math.max(0,tr.getRadius()):0;
					int radius = Math.max(topLeftRadius, (bl!=null)?Math.max(topLeftRadius,bl.getRadius()):0);
					radius = Math.max(radius, (br!=null)?Math.max(topRightRadius,br.getRadius()):0);
					// Not used; only the display cutout is applied as padding.
				}
			}
			v.setPadding(left, top, right, bottom);
			return WindowInsetsCompat.CONSUMED;
		});


		// Forwards page console output to logcat with its line number and source; returning true
		// marks the message handled.
		mywebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.d("HypnOS.app (js)",
						  consoleMessage.message() + " -- From line "
						+ consoleMessage.lineNumber() + " of "
						+ consoleMessage.sourceId() );
				return true;
			}
		});

		// Maps path "/" of the loader's default domain to the app's assets folder, so the start
		// page path HypnOS/index.html is read from assets/HypnOS/index.html.
		WebViewAssetLoader.Builder assetLoaderBuilder = new WebViewAssetLoader.Builder();
		assetLoaderBuilder.addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this));

		final WebViewAssetLoader assetLoader = assetLoaderBuilder.build();
		mywebView.setWebViewClient(new WebViewClient() {
			private static final String HARDCODE_PERMIT_ALL_VIP = "1";
			// When non-null, /getVipStatus returns this string instead of the real ownership; it
			// is null here, so billingOwnedProductIds decides.
			private String debugHardcodeEntitlement = null;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				if (uri.getScheme() != null && uri.getScheme().equals("gscmd")) {
					// Both gscmd:name?… and gscmd://name?… become gscmd://name?…: the command is the host.
					uri = Uri.parse("gscmd://" + uri.getEncodedSchemeSpecificPart().replaceFirst("^//", ""));
					// Commands not listed fall through without action, but still return true
					// below, so the navigation is cancelled either way.
					switch (uri.getHost()) {
						case "popAchievement" ->{
							popAchievement(uri.getQueryParameter("id"));
						}
						 case "resetAchievement" ->{
							 resetAchievement(uri.getQueryParameter("id"));
							 Log.d("HypnOS.app", ":- TBD");
						 }
						 // Starts the Play Games sign-in check that leads into cloud sync or the
						 // offline fallback.
						 case "cloudlogin" -> cloudLogin();
						 case "finishExit" -> finishAndExit();
						 case "purchase" -> startBillingPurchase(uri.getQueryParameter("productId"));
						 case "sendlogs" -> { sendLogs(uri); }
					}
					// Returning true cancels the navigation, so the current page stays loaded
					// after a command.
					return true;
				}
				// Non-gscmd URLs are only logged (and only for schemes other than http, https and
				// local) and then loaded by the WebView itself.
				logWebViewScheme("shouldOverrideUrlLoading(request)", uri, request);
				return false;
			}

			// Removes the task from the recent-apps list, then ends the process with status 0.
			private void finishAndExit() {
				finishAndRemoveTask();
				System.exit(0);
			}

			private void startBillingPurchase(String productId) {
				billingPurchase(productId);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				logWebViewScheme("shouldOverrideUrlLoading(url)", uri, null);
				return false;
			}

			// Native endpoints for the page; everything else is served from the app assets.
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// Runs on a WebView background thread, so a blocking endpoint such as
				// /getProductPrice does not freeze the UI. Endpoints match by path prefix
				// regardless of host and always answer through stringWebResponse as plain text.
				Uri uri = request.getUrl();
				String path = uri.getPath();
				// Returns "1" when the product id "unlock" is in the owned set, otherwise "0".
				if (path != null && path.startsWith("/getVipStatus")) {
					if (debugHardcodeEntitlement != null)
						return stringWebResponse(debugHardcodeEntitlement);
					return stringWebResponse(billingOwnedProductIds.contains("unlock") ? "1" : "0");
				}
				// Blocks this request thread for up to 10 seconds while billingGetPrice fetches
				// fresh product details on the UI thread.
				if (path != null && path.startsWith("/getProductPrice")) {
					String productId = uri.getQueryParameter("productId");
					return stringWebResponse(billingGetPrice(productId));
				}
				// The remaining endpoints delegate to StorageBridge, which supplies the cloud
				// status, the offline error, save-file dates and the conflict resolution actions.
				if (path != null && path.startsWith("/getCloudStatus"))
					return stringWebResponse(storageBridge.getCloudStatusForUrl());
				if (path != null && path.startsWith("/getOfflineError"))
					return stringWebResponse(storageBridge.getOfflineErrorForUrl());
				if (path != null && path.startsWith("/getSaveFileDates"))
					return stringWebResponse(storageBridge.getSaveFileDatesForUrl());
				if (path != null && path.startsWith("/resolveConflictPush"))
					return stringWebResponse(storageBridge.resolveConflictPush());
				if (path != null && path.startsWith("/resolveConflictPull"))
					return stringWebResponse(storageBridge.resolveConflictPull());
				// Anything else goes to the asset loader, which returns null for URLs outside its
				// domain so the WebView loads them normally.
				return assetLoader.shouldInterceptRequest(uri);
			}

			// Runs after every page load; the __npInstalled guard in the script makes a repeat
			// call within the same document a no-op, while a new document gets a fresh bridge.
			@Override
			public void onPageFinished(WebView view, String url) {
				if (gpBridgeActive()) {
					installGamepadBridge(view);
				}
			}

			// Only logs main-frame failures for schemes other than http, https and local.
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				Uri uri = request.getUrl();
				if (request.isForMainFrame() && shouldLogScheme(uri == null ? null : uri.getScheme())) {
					Log.d("HypnOS.app", "Ignored main-frame load failure for custom URL " + uri);
				}
			}
		});
		WebSettings webSettings = mywebView.getSettings();
		// File access, JavaScript and DOM storage are enabled for the bundled page, and autoplay
		// without a user gesture lets game audio start on its own.
		webSettings.setAllowFileAccess(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		// With overview mode and wide viewport off, the page's viewport is the WebView's own width
		// in CSS pixels instead of a zoomed-out desktop layout.
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setUseWideViewPort(false);
		// Focusable in touch mode so key events still reach the WebView after the user touches the
		// screen.
		mywebView.setFocusable(true);
		mywebView.setFocusableInTouchMode(true);
		// The same bridge instance serves the NativeStorage JavaScript interface and the storage
		// endpoints in shouldInterceptRequest.
		storageBridge = new StorageBridge(this, CLOUD_SYNC_TIMEOUT_MS);
		mywebView.addJavascriptInterface(storageBridge, "NativeStorage");
		mywebView.addJavascriptInterface(new NativeHost(), "NativeHost");

		// Track the WebView's real viewport size in physical pixels (window insets already excluded).
		// Page JS reads it via NativeHost.getViewportWidthPx()/getViewportHeightPx() or receives it
		// through window.__setHostViewportPx.
		mywebView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
			// Width and height come from the new bounds. Example: left 80 and right 2400 give w
			// 2320. Only positive sizes that differ from the last report are sent, so repeated
			// layout passes with the same size do not re-run JavaScript. The call checks that
			// __setHostViewportPx exists, so a layout before the page defines it does nothing and
			// the page can read NativeHost instead.
			int w = r - l, h = b - t;
			if (w > 0 && h > 0 && (w != viewportPxW || h != viewportPxH)) {
				viewportPxW = w;
				viewportPxH = h;
				Log.d("HypnOS.viewport", "webview " + w + "x" + h + " px  density="
						+ getResources().getDisplayMetrics().density + "  (page reads this via NativeHost / __setHostViewportPx)");
				mywebView.evaluateJavascript("window.__setHostViewportPx && window.__setHostViewportPx(" + w + "," + h + ")", null);
			}
		});

		// Audio focus is requested once at startup, and later focus changes are ignored.
		requestGameAudioFocus();
		// Play Games must be initialized before the PlayGames clients used by achievements and
		// cloud login.
		PlayGamesSdk.initialize(this);

			startSyncAndLaunch();

	}

	/**
	 * Starts cloud sync before the page load so both proceed together; the page follows sync
	 * progress through /getCloudStatus.
	 */
	private void startSyncAndLaunch() {
			String start = "https://appassets.androidplatform.net/HypnOS/index.html";
			Log.d("HypnOS.storage", "startSyncAndLaunch timeoutMs=" + CLOUD_SYNC_TIMEOUT_MS + " url=" + start);
			storageBridge.beginCloudSync();
			mywebView.loadUrl(start);
	}

	/**
	 * Releases the stored focus request, or falls back to the legacy abandonAudioFocus call when
	 * no request was created.
	 */
	private void abandonGameAudioFocus() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioFocusRequest != null) { audioManager.abandonAudioFocusRequest(audioFocusRequest); }
		else{
			audioManager.abandonAudioFocus(null);
		}
	}

	/**
	 * Requests permanent focus (AUDIOFOCUS_GAIN) for game audio without delayed gain; the request
	 * result is not checked.
	 */
	private void requestGameAudioFocus() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
		audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(audioAttributes)
				.setAcceptsDelayedFocusGain(false)
				.setOnAudioFocusChangeListener(change->{ // focus changes are ignored
				})
				.build();
		audioManager.requestAudioFocus(audioFocusRequest);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Sticky-immersive reapply: re-hide the system bars whenever the window regains focus.
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs each time the window regains focus, for example after a dialog or the shade closes,
		// so the bars hidden in onCreateWork do not stay visible.
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
				getWindow().getInsetsController().hide(
						WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
				getWindow().getInsetsController().setSystemBarsBehavior(
						WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			} else {
				// Older versions fall back to FLAG_FULLSCREEN, which hides only the status bar.
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/**
	 * Logging helper for both shouldOverrideUrlLoading overloads; request is null from the
	 * deprecated overload.
	 */
	private void logWebViewScheme(String source, Uri uri, WebResourceRequest request) {
		String scheme = uri == null ? null : uri.getScheme();
		if (!shouldLogScheme(scheme)) return;
		Log.d("HypnOS.app", source
				+ " scheme=" + scheme
				+ " uri=" + uri
				+ " details=" + webResourceRequestDetails(request));
	}

	/**
	 * True for a null scheme or any scheme other than http, https and local. Example: "gscmd"
	 * gives true, "https" gives false.
	 */
	private static boolean shouldLogScheme(String scheme) {
		return scheme == null
				|| (!scheme.equals("http")
				&& !scheme.equals("https")
				&& !scheme.equals("local"));
	}

	/**
	 * Returns "request=null" when called from the deprecated overload, which has no request
	 * object.
	 */
	private static String webResourceRequestDetails(WebResourceRequest request) {
		if (request == null) return "request=null";
		return "method=" + request.getMethod()
				+ " mainFrame=" + request.isForMainFrame()
				+ " hasGesture=" + request.hasGesture()
				+ " redirect=" + request.isRedirect();
	}

	/**
	 * Wraps a string as a 200 text/plain UTF-8 response; the wildcard CORS header lets page
	 * scripts read the body even when the request comes from another origin.
	 */
	private WebResourceResponse stringWebResponse(String body) {
		ByteArrayInputStream stream = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
		Map<String, String> headers = new HashMap<>();
		headers.put("Access-Control-Allow-Origin", "*");
		return new WebResourceResponse("text/plain", "UTF-8", 200, "OK", headers, stream);
	}

	/**
	 * The recipient is resolved on the calling thread, while the logcat dump and zip run on a
	 * worker thread because they block; the dialog is then opened back on the UI thread. Any
	 * failure ends in a toast instead of the dialog.
	 */
	private void sendLogs(Uri uri) {
		String email = supportEmailFor(uri);
		new Thread(() -> {
			try {
				SupportLogFile log = writeSupportLogFile();
				runOnUiThread(() -> openSupportLogDialog(email, log));
			} catch (Throwable t) {
				Log.e("HypnOS.app", "sendlogs failed", t);
				runOnUiThread(() -> Toast.makeText(this, "Could not prepare logs", Toast.LENGTH_LONG).show());
			}
		}, "HypnOS-sendlogs").start();
	}

	/**
	 * Precedence: a "to" query parameter containing "@", then a host containing "@", then
	 * SUPPORT_EMAIL. Values are trimmed.
	 */
	private String supportEmailFor(Uri uri) {
		String requested = uri.getQueryParameter("to");
		if (requested != null && requested.contains("@")) return requested.trim();
		String host = uri.getHost();
		if (host != null && host.contains("@")) return host.trim();
		return SUPPORT_EMAIL;
	}

	/**
	 * Overload that generates a new report id.
	 */
	private SupportLogFile writeSupportLogFile() throws IOException, InterruptedException {
		return writeSupportLogFile(null);
	}

	/**
	 * Builds the whole text in memory first, then writes it as a single entry in a zip under the
	 * cache directory. A new report id is a timestamp, a hyphen and the first eight characters of
	 * a random UUID; passing an existing id overwrites that report's zip, since the file is opened
	 * without append.
	 */
	private SupportLogFile writeSupportLogFile(String reportIdOverride) throws IOException, InterruptedException {
		File outputDir = new File(getCacheDir(), "support_logs");
		// Creates the folder on first use; a failure throws, which sendLogs turns into a toast.
		if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
			throw new IOException("could not create support log dir: " + outputDir.getAbsolutePath());
		}
		String reportId = reportIdOverride != null ? reportIdOverride :
				new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date())
						+ "-" + UUID.randomUUID().toString().substring(0, 8);
		File zipFile = new File(outputDir, "hypnospace-android-log-" + reportId + ".zip");
		StringWriter stringWriter = new StringWriter();
		writeSupportLogContent(stringWriter, reportId);
		String txtName = "hypnospace-android-log-" + reportId + ".txt";
		// Closing the ZipOutputStream finishes the archive. The OutputStreamWriter is never closed
		// itself, so its flush is what moves the buffered characters into the entry before
		// closeEntry.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile, false))) {
			zip.putNextEntry(new ZipEntry(txtName));
			OutputStreamWriter zipWriter = new OutputStreamWriter(zip, StandardCharsets.UTF_8);
			zipWriter.write(stringWriter.toString());
			zipWriter.flush();
			zip.closeEntry();
		}
		Log.d("HypnOS.app", "sendlogs wrote zipped log " + zipFile.getAbsolutePath()
				+ " reportId=" + reportId
				+ " bytes=" + zipFile.length());
		// The plain text is kept so "Copy Full Log" does not have to unzip the file.
		return new SupportLogFile(zipFile, reportId, stringWriter.toString());
	}

	/**
	 * Sections in order: header, StorageBridge boot diagnostics, then a logcat dump limited to
	 * this process's pid.
	 */
	private void writeSupportLogContent(Writer writer, String reportId)
			throws IOException, InterruptedException {
		writeSupportLogHeader(writer, reportId);
		writer.write("\n===== boot diagnostics =====\n");
		if (storageBridge != null) {
			writer.write(storageBridge.getBootDiagnostics());
		} else {
			writer.write("(storage bridge not constructed)\n");
		}
		writer.write("\n===== logcat current process =====\n");
		// "-d" makes logcat dump the current buffer and exit instead of streaming, so the read
		// loop in appendCommandOutput ends.
		appendCommandOutput(writer, new String[]{"logcat", "-d", "--pid=" + android.os.Process.myPid(), "-v", "time"});
	}

	/**
	 * Each device value goes through safeSupportValue, so every header field stays on one line;
	 * copySupportLogSummary reuses this header.
	 */
	private void writeSupportLogHeader(Writer writer, String reportId) throws IOException {
		writer.write("Hypnospace Outlaw Android Support Log\n");
		writer.write("Report ID: " + reportId + "\n");
		writer.write("User Note: " + supportNoteForHeader() + "\n");
		writer.write("Generated: " + new Date() + "\n");
		writer.write("Package: " + getPackageName() + "\n");
		writer.write("Version: " + appVersionString() + "\n");
		writer.write("Android: " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT + "\n");
		writer.write("Android Device Name: " + androidDeviceName() + "\n");
		writer.write("Support Install ID: " + supportInstallId() + "\n");
		writer.write("Android ID Hash: " + androidIdHash() + "\n");
		writer.write("Play Games on PC: " + isGooglePlayPC + "\n");
		writer.write("Device: " + safeSupportValue(Build.MANUFACTURER) + " " + safeSupportValue(Build.MODEL) + "\n");
		writer.write("Build Brand: " + safeSupportValue(Build.BRAND) + "\n");
		writer.write("Build Device: " + safeSupportValue(Build.DEVICE) + "\n");
		writer.write("Build Product: " + safeSupportValue(Build.PRODUCT) + "\n");
		writer.write("Build Hardware: " + safeSupportValue(Build.HARDWARE) + "\n");
		writer.write("Build Fingerprint: " + safeSupportValue(Build.FINGERPRINT) + "\n");
		writer.write("WebView Viewport: " + viewportPxW + "x" + viewportPxH + " px  density="
				+ getResources().getDisplayMetrics().density + "  densityDpi="
				+ getResources().getDisplayMetrics().densityDpi + "\n");
		writer.write("GL Precision: " + glDiagnostics + "\n");
		writer.write("Process PID: " + android.os.Process.myPid() + "\n");
		if (storageBridge != null) {
			writer.write("Cloud Status: " + storageBridge.getCloudStatusForUrl() + "\n");
			writer.write("Offline Error: " + storageBridge.getOfflineErrorForUrl() + "\n");
		}
	}

	/**
	 * Line breaks are flattened so the note stays on one header line, and long notes are cut.
	 * Example: a 350-character note becomes its first 300 characters plus " [truncated]"; null,
	 * empty or whitespace-only notes give "(none)".
	 */
	private String supportNoteForHeader() {
		String currentNote = supportNote;
		if (currentNote == null) return "(none)";
		String note = currentNote.replace('\r', ' ').replace('\n', ' ').trim();
		if (note.isEmpty()) return "(none)";
		if (note.length() > 300) note = note.substring(0, 300) + " [truncated]";
		return note;
	}

	/**
	 * Stderr is merged into stdout, and the output is read to end of stream before waitFor, so the
	 * child cannot block on a full pipe. The exit code is appended, labelled as logcat whatever
	 * command was run.
	 */
	private void appendCommandOutput(Writer writer, String[] command)
			throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				writer.write(line);
				writer.write('\n');
			}
		}
		int exit = process.waitFor();
		writer.write("\nlogcat exitCode=" + exit + "\n");
	}

	/**
	 * Reads the user-visible device name from global settings; any exception gives "unavailable".
	 */
	private String androidDeviceName() {
		try {
			return safeSupportValue(Settings.Global.getString(getContentResolver(), "device_name"));
		} catch (Throwable t) {
			return "unavailable";
		}
	}

	/**
	 * Created lazily and stored with apply, so the write finishes asynchronously; later calls
	 * return the stored value. It is called from worker threads while logs are written and
	 * uploaded.
	 */
	private String supportInstallId() {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		String existing = prefs.getString(KEY_SUPPORT_INSTALL_ID, null);
		if (existing != null && !existing.isEmpty()) return existing;
		String created = UUID.randomUUID().toString();
		prefs.edit().putString(KEY_SUPPORT_INSTALL_ID, created).apply();
		return created;
	}

	/**
	 * Only the first 16 hex characters of the SHA-256 of ANDROID_ID are reported, not the id
	 * itself; a missing id or any exception gives "unavailable".
	 */
	private String androidIdHash() {
		try {
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId == null || androidId.isEmpty()) return "unavailable";
			return sha256Prefix(androidId, 16);
		} catch (Throwable t) {
			return "unavailable";
		}
	}

	/**
	 * SHA-256 yields 32 bytes, which become 64 lowercase hex characters; the result is the first
	 * min(hexChars, 64). Example: hexChars 16 keeps the hex of the first 8 bytes.
	 */
	private static String sha256Prefix(String value, int hexChars) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b & 0xff));
			return hex.substring(0, Math.min(hexChars, hex.length()));
		} catch (Throwable t) {
			return "unavailable";
		}
	}

	/**
	 * Null, empty or whitespace-only values become "unavailable"; line breaks become spaces.
	 */
	private static String safeSupportValue(String value) {
		if (value == null) return "unavailable";
		String trimmed = value.replace('\n', ' ').replace('\r', ' ').trim();
		return trimmed.isEmpty() ? "unavailable" : trimmed;
	}

	/**
	 * Formats as "versionName (versionCode)"; returns "unknown" if the package lookup fails.
	 */
	private String appVersionString() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			long code = info.getLongVersionCode();
			return info.versionName + " (" + code + ")";
		} catch (PackageManager.NameNotFoundException e) {
			return "unknown";
		}
	}

	/**
	 * Must run on the UI thread (sendLogs posts it there). It builds a scrolling two-column
	 * layout, information and note field on the left and action buttons on the right, each column
	 * taking half the width through weight 1.
	 */
	private void openSupportLogDialog(String email, SupportLogFile log) {
		Log.d("HypnOS.app", "sendlogs prepared support log zip=" + log.file.getAbsolutePath()
				+ " reportId=" + log.reportId
				+ " bytes=" + log.file.length());
		// Dimensions are in dp and converted through supportDialogDp, so the layout scales with
		// screen density.
		int pad = supportDialogDp(20);
		int gap = supportDialogDp(12);
		ScrollView scrollView = new ScrollView(this);
		scrollView.setVerticalScrollBarEnabled(true);
		scrollView.setScrollbarFadingEnabled(false);
		scrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		scrollView.setPadding(0, 0, supportDialogDp(8), 0);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setPadding(pad, pad, pad, 0);
		scrollView.addView(content, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout infoColumn = new LinearLayout(this);
		infoColumn.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
				0,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				1f);
		infoParams.setMargins(0, 0, gap, 0);
		content.addView(infoColumn, infoParams);
		LinearLayout buttonColumn = new LinearLayout(this);
		buttonColumn.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams buttonColumnParams = new LinearLayout.LayoutParams(
				0,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				1f);
		content.addView(buttonColumn, buttonColumnParams);
		TextView message = new TextView(this);
		message.setText("A support log was prepared. You can review yourself or upload it for support to review.\n\nReport ID");
		message.setTextColor(Color.WHITE);
		infoColumn.addView(message);
		TextView reportId = new TextView(this);
		reportId.setText(log.reportId);
		reportId.setTextColor(Color.WHITE);
		reportId.setTextSize(18);
		reportId.setTextIsSelectable(true);
		LinearLayout.LayoutParams reportIdParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		reportIdParams.setMargins(0, supportDialogDp(4), 0, gap);
		infoColumn.addView(reportId, reportIdParams);
		TextView userNoteLabel = new TextView(this);
		userNoteLabel.setText("What went wrong? (optional)");
		userNoteLabel.setTextColor(Color.WHITE);
		infoColumn.addView(userNoteLabel);
		EditText userNote = new EditText(this);
		userNote.setSingleLine(true);
		userNote.setHint("e.g. problem with X on screen Y");
		userNote.setTextColor(Color.BLACK);
		userNote.setHintTextColor(Color.GRAY);
		LinearLayout.LayoutParams userNoteParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		userNoteParams.setMargins(0, supportDialogDp(4), 0, gap * 2);
		infoColumn.addView(userNote, userNoteParams);
		Button uploadReport = new Button(this);
		uploadReport.setText("Upload Report");
		LinearLayout.LayoutParams uploadParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		uploadParams.setMargins(0, 0, 0, supportDialogDp(6));
		buttonColumn.addView(uploadReport, uploadParams);
		// Hidden until an upload starts; uploadSupportLog shows it and hides it again when the
		// upload ends.
		ProgressBar uploadProgress = new ProgressBar(this);
		uploadProgress.setIndeterminate(true);
		uploadProgress.setVisibility(ProgressBar.GONE);
		buttonColumn.addView(uploadProgress);
		Button copyId = new Button(this);
		copyId.setText("Copy ID to Clipboard");
		copyId.setOnClickListener(v -> copyTextToClipboard(
				"Hypnospace Outlaw report ID", log.reportId, "Report ID copied"));
		LinearLayout.LayoutParams copyIdParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		copyIdParams.setMargins(0, gap, 0, 0);
		buttonColumn.addView(copyId, copyIdParams);
		Button copySummary = new Button(this);
		copySummary.setText("Copy Summary to Clipboard");
		copySummary.setOnClickListener(v -> copySupportLogSummary(log));
		LinearLayout.LayoutParams copySummaryParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		copySummaryParams.setMargins(0, supportDialogDp(6), 0, gap);
		buttonColumn.addView(copySummary, copySummaryParams);
		Button copyFull = new Button(this);
		copyFull.setText("Copy Full Log to Clipboard");
		copyFull.setOnClickListener(v -> copyTextToClipboard(
				"Hypnospace Outlaw support log", log.text, "Full log copied"));
		LinearLayout.LayoutParams copyFullParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		copyFullParams.setMargins(0, 0, 0, gap);
		buttonColumn.addView(copyFull, copyFullParams);
		// Starts empty; uploadSupportLog writes upload progress and the result here.
		TextView instructions = new TextView(this);
		instructions.setText("");
		instructions.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams instructionParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		instructionParams.setMargins(0, supportDialogDp(4), 0, gap);
		infoColumn.addView(instructions, instructionParams);
		// A blank note asks for confirmation first: OK uploads without a note, Cancel moves focus
		// back to the note field.
		uploadReport.setOnClickListener(v -> {
			String note = userNote.getText().toString();
			if (note.trim().isEmpty()) {
				new AlertDialog.Builder(this)
						.setMessage("Send without a note?")
						.setPositiveButton("OK", (d, w) -> uploadSupportLog(
								log, note, uploadReport, uploadProgress, instructions))
						.setNegativeButton("Cancel", (d, w) -> userNote.requestFocus())
						.show();
			} else {
				uploadSupportLog(log, note, uploadReport, uploadProgress, instructions);
			}
		});
		TextView contactInfo = new TextView(this);
		contactInfo.setText("Contact: " + email + "\nIf you contact support separately, include the Report ID.");
		contactInfo.setTextColor(Color.WHITE);
		infoColumn.addView(contactInfo);
		TextView dialogTitle = new TextView(this);
		dialogTitle.setText("Support Logs");
		dialogTitle.setTextColor(Color.WHITE);
		dialogTitle.setTextSize(14);
		dialogTitle.setPadding(pad, supportDialogDp(12), pad, 0);
		// OK only dismisses. setCanceledOnTouchOutside blocks closing by an outside tap, while
		// back still cancels the dialog.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setCustomTitle(dialogTitle)
				.setView(scrollView)
				.setPositiveButton("OK", null)
				.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Runs on the UI thread: it disables the button, shows progress and stores the note in the
	 * shared supportNote field, which later headers also use. On a worker thread it rewrites the
	 * log under the same report id when a note was given, so the uploaded header carries it; if
	 * that rewrite fails, the original zip is uploaded. Success leaves the button disabled and
	 * relabelled, while failure enables it again for a retry.
	 */
	private void uploadSupportLog(SupportLogFile initialLog, String note, Button uploadButton,
								  ProgressBar uploadProgress, TextView instructions) {
		uploadButton.setEnabled(false);
		uploadProgress.setVisibility(ProgressBar.VISIBLE);
		instructions.setText("Uploading report " + initialLog.reportId + "...");
		supportNote = note == null ? "" : note;
		new Thread(() -> {
			SupportLogFile log = initialLog;
			if (!supportNoteForHeader().equals("(none)")) {
				try {
					log = writeSupportLogFile(initialLog.reportId);
				} catch (Throwable t) {
					Log.w("HypnOS.app", "sendlogs could not rewrite log with the user note; uploading the original reportId=" + initialLog.reportId, t);
					log = initialLog;
				}
			}
			try {
				String responseText = postSupportLog(log);
				Log.d("HypnOS.app", "sendlogs upload ok reportId=" + initialLog.reportId + " response=" + responseText);
				runOnUiThread(() -> {
					uploadProgress.setVisibility(ProgressBar.GONE);
					uploadButton.setText("Uploaded");
					instructions.setText("Uploaded. Report ID: " + initialLog.reportId);
					Toast.makeText(this, "Report uploaded", Toast.LENGTH_LONG).show();
				});
			} catch (Throwable t) {
				Log.e("HypnOS.app", "sendlogs upload failed reportId=" + initialLog.reportId, t);
				runOnUiThread(() -> {
					uploadProgress.setVisibility(ProgressBar.GONE);
					uploadButton.setEnabled(true);
					instructions.setText("Upload failed. Copy the Report ID and contact " + SUPPORT_EMAIL + ".");
					Toast.makeText(this, "Could not upload report", Toast.LENGTH_LONG).show();
				});
			}
		}, "HypnOS-upload-log").start();
	}

	/**
	 * Sends one multipart/form-data POST: text fields for the report id, package, version, install
	 * id, ANDROID_ID hash, PC flag and device, then the zip as a file part, then the closing
	 * boundary. The boundary is random per request, so it cannot appear in the content by
	 * accident. Connect timeout is 15 s and read timeout 45 s; any non-2xx status throws an
	 * IOException carrying the code and body.
	 */
	private String postSupportLog(SupportLogFile log) throws IOException {
		String boundary = "HypnospaceBoundary" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("hypnos.supportReportUrl", SUPPORT_REPORT_UPLOAD_URL)).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(45000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Accept", "application/json, text/plain, */*");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			try (OutputStream output = connection.getOutputStream()) {
				writeMultipartField(output, boundary, "report_id", log.reportId);
				writeMultipartField(output, boundary, "package", getPackageName());
				writeMultipartField(output, boundary, "version", appVersionString());
				writeMultipartField(output, boundary, "support_install_id", supportInstallId());
				writeMultipartField(output, boundary, "android_id_hash", androidIdHash());
				writeMultipartField(output, boundary, "play_games_pc", isGooglePlayPC ? "1" : "0");
				writeMultipartField(output, boundary, "device",
						safeSupportValue(Build.MANUFACTURER) + " " + safeSupportValue(Build.MODEL));
				writeMultipartFile(output, boundary, "log", log.file, "application/zip");
				// The closing delimiter is the boundary with a trailing "--", which ends the
				// multipart body.
				writeUtf8(output, "--" + boundary + "--\r\n");
			}
			int code = connection.getResponseCode();
			// For codes of 400 and above the body comes from the error stream, since
			// getInputStream throws for those codes.
			String body = readConnectionBody(connection, code >= 400);
			if (code < 200 || code >= 300) {
				throw new IOException("upload failed HTTP " + code + ": " + body);
			}
			return body;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Writes one text part: delimiter line, Content-Disposition with the field name, a blank line,
	 * then the value, where null becomes empty, followed by CRLF.
	 */
	private void writeMultipartField(OutputStream out, String boundary, String name, String value)
			throws IOException {
		writeUtf8(out, "--" + boundary + "\r\n");
		writeUtf8(out, "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
		writeUtf8(out, value == null ? "" : value);
		writeUtf8(out, "\r\n");
	}

	/**
	 * Like writeMultipartField but adds a filename and a Content-Type, then streams the file in 8
	 * KB chunks instead of loading it into memory.
	 */
	private void writeMultipartFile(OutputStream out, String boundary, String name, File file, String contentType)
			throws IOException {
		writeUtf8(out, "--" + boundary + "\r\n");
		writeUtf8(out, "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"\r\n");
		writeUtf8(out, "Content-Type: " + contentType + "\r\n\r\n");
		try (FileInputStream input = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
		writeUtf8(out, "\r\n");
	}

	private void writeUtf8(OutputStream out, String value) throws IOException {
		out.write(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Joins lines with "\n" and drops the trailing newline; a null stream, which getErrorStream
	 * can return, gives "".
	 */
	private String readConnectionBody(HttpURLConnection connection, boolean error) throws IOException {
		InputStream stream = error ? connection.getErrorStream() : connection.getInputStream();
		if (stream == null) return "";
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				if (text.length() > 0) text.append('\n');
				text.append(line);
			}
			return text.toString();
		}
	}

	/**
	 * The header is rebuilt now rather than taken from the stored text, so the generation time and
	 * note reflect the moment of copying; the zip name and size are appended.
	 */
	private void copySupportLogSummary(SupportLogFile log) {
		try {
			StringWriter summary = new StringWriter();
			writeSupportLogHeader(summary, log.reportId);
			summary.write("Zip File: " + log.file.getName() + "\n");
			summary.write("Zip Bytes: " + log.file.length() + "\n");
			String text = summary.toString();
			copyTextToClipboard("Hypnospace Outlaw support log summary", text, "Log summary copied");
			Log.d("HypnOS.app", "sendlogs copied PC support summary to clipboard chars=" + text.length());
		} catch (Throwable t) {
			Log.e("HypnOS.app", "sendlogs copy summary failed", t);
			Toast.makeText(this, "Could not copy summary", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Replaces the primary clip and confirms with a long toast.
	 */
	private void copyTextToClipboard(String label, String text, String doneMessage) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
		Toast.makeText(this, doneMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Example: 20 dp at density 2.75 gives Math.round(55.0) = 55 px.
	 */
	private int supportDialogDp(int dp) {
		float density = getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}
	
	/**
	 * Checks authentication first and unlocks at once if the player is signed in; otherwise, or if
	 * the check itself fails, it runs the sign-in flow and unlocks from its success listener.
	 * unlock is fire and forget, so its outcome is not reported back to the page.
	 */
	void unlockAch(Activity activity, String id) {
		Log.d("HypnOS.app", "PGS: unlockAch for " + id);
		PlayGames.getGamesSignInClient(activity)
				.isAuthenticated()
				.addOnSuccessListener(isAuthenticatedResult -> {
					Log.d("HypnOS.app", "PGS: isAuthenticated success for " + id);
					if (isAuthenticatedResult.isAuthenticated()) {
						Log.d("HypnOS.app", "PGS: isAuthenticated TRUE for " + id);
						Log.d("HypnOS.app", "PGS: calling unlock() [1] for " + id);
						PlayGames.getAchievementsClient(activity).unlock(id);
					} else {
						Log.d("HypnOS.app", "PGS: isAuthenticated FALSE for " + id);
						PlayGames.getGamesSignInClient(activity)
								.signIn()
								.addOnSuccessListener(signInResult -> {
									Log.d("HypnOS.app", "PGS: signIn() success for " + id);
									Log.d("HypnOS.app", "PGS: calling unlock() [2] for " + id);
									PlayGames.getAchievementsClient(activity).unlock(id);
								})
								.addOnFailureListener(e ->
										Log.e("HypnOS.app", "PGS: signIn() failed; not unlocking. for " + id, e)
								);
					}
				})
				.addOnFailureListener(e -> {
					PlayGames.getGamesSignInClient(activity)
							.signIn()
							.addOnSuccessListener(result -> PlayGames.getAchievementsClient(activity).unlock(id))
							.addOnFailureListener(e2 -> Log.e("HypnOS.app", "PGS: Auth check + sign-in failed; not unlocking for " + id, e2));
				});
	}

	/**
	 * Private helper that requests sign-in without unlocking or syncing anything afterwards.
	 */
	private void trySignIn() {
		GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(this);
		gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
			// Sign in only when the check succeeded and reported no signed-in player.
			if (task.isSuccessful() && !task.getResult().isAuthenticated()) {
				gamesSignInClient.signIn();
			}
		});
	}
	
	/**
	 * Marks storage busy before any callback, so the page sees a login in progress. A failed
	 * authentication check counts as not signed in and leads to signIn; a signed-in player syncs
	 * at once, and a failed signIn settles storage in the offline state.
	 */
	private void cloudLogin() {
		Log.d("HypnOS.storage", "cloudLogin start");
		storageBridge.markBusyForLogin();
		GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(this);
		gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
			Log.d("HypnOS.storage", "cloudLogin auth callback success=" + task.isSuccessful());
			if (!task.isSuccessful()) {
				Log.w("HypnOS.storage", "cloudLogin auth check failed; attempting signIn()", task.getException());
			}
			// Is the player already signed in?
			boolean isAuthenticated = task.isSuccessful()
					&& task.getResult().isAuthenticated();
			Log.d("HypnOS.storage", "cloudLogin auth result authenticated=" + isAuthenticated);
			if (isAuthenticated) {
				Log.d("HypnOS.app", "PGS: cloudlogin already authenticated; syncing");
				Log.d("HypnOS.storage", "cloudLogin already authenticated; beginCloudSync");
				storageBridge.beginCloudSync();
			} else {
				Log.d("HypnOS.storage", "cloudLogin signIn start");
				gamesSignInClient.signIn()
						.addOnSuccessListener(this::onCloudSignInSuccess)
						.addOnFailureListener(e -> {
							Log.e("HypnOS.app", "PGS: cloudlogin signIn() failed; luddite", e);
							Log.e("HypnOS.storage", "cloudLogin signIn failed; settling luddite", e);
							storageBridge.settleAfterFailedLogin();
						});
			}
		});
	}

	/**
	 * Reached from signIn's success listener; success of the task alone is not enough, the result
	 * must also report authenticated, otherwise storage falls back to the offline state.
	 */
	void onCloudSignInSuccess(AuthenticationResult result){
		Log.d("HypnOS.storage", "cloudLogin signIn success authenticated=" + result.isAuthenticated());
		if (result.isAuthenticated()) {
			Log.d("HypnOS.app", "PGS: cloudlogin signIn() success; syncing");
			Log.d("HypnOS.storage", "cloudLogin signIn authenticated; beginCloudSync");
			storageBridge.beginCloudSync();
		} else {
			// Player declined / error. Luddite mode.
			Log.d("HypnOS.app", "PGS: cloudlogin signIn() not authenticated; luddite");
			Log.d("HypnOS.storage", "cloudLogin signIn returned unauthenticated; settling luddite");
			storageBridge.settleAfterFailedLogin();
		}
	}

	private void resetAchievement(String achievementId) {
	}

	/**
	 * Pop an achievement
	 * */
	private void popAchievement(String id) { unlockAch(this, id); }

	/**
	 * Completion hook for billing operations; it only logs.
	 */
	void billingOpDone(boolean success){
		Log.d("billing", "billingOpDone: " + success);
	}
	/**
	 * Only purchased, unacknowledged purchases are acknowledged; pending or already acknowledged
	 * ones return here and are picked up by billingQueryPurchasesAsync instead. Products join the
	 * owned set only after the acknowledgement succeeds, and they are not persisted here, so
	 * preferences are updated on the next purchase query.
	 */
	private void billingHandlePurchase(Purchase purchase) {
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged())
			return;
		AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();
		AcknowledgePurchaseResponseListener ackListener = result -> {
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				billingOwnedProductIds.addAll(purchase.getProducts());
				billingOpDone(true);
			} else {
				billingOpDone(false);
			}
		};
		billingClient.acknowledgePurchase(ackParams, ackListener);
	}

	/**
	 * The billingCallback field is initialized when the activity object is constructed, so it is
	 * already set when this runs inside onCreateWork. Pending purchases are enabled for one-time
	 * products.
	 */
	void billingCreateClient() {
		PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
		billingClient = BillingClient.newBuilder(MainActivity.this)
				.setListener(billingCallback)
				.enablePendingPurchases(pendingParams)
				.build();
	}

	/**
	 * The callback rebuilds the owned set from PURCHASED purchases only, leaving pending ones out,
	 * and stores it in preferences so the next cold start sees it at once.
	 */
	private void billingQueryPurchasesAsync() {
		QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
		PurchasesResponseListener queryCB = (billingResult, purchases) -> {
			Log.d("billing", "queryPurchasesAsync queryCB");
			billingOwnedProductIds.clear();
			for (Purchase purchase : purchases)
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
					billingOwnedProductIds.addAll(purchase.getProducts());
			SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
			prefs.edit().putStringSet(KEY_OWNED_PRODUCTS, billingOwnedProductIds).apply();
		};
		Log.d("billing", "queryPurchasesAsync");
		billingClient.queryPurchasesAsync(queryParams, queryCB);
	}

	// Query product details for the one-time "unlock" product. Callers re-select the offer
	// right before launching the billing flow.
	void billingFetchProducts() {
		// Overload without a callback, used for background refreshes.
		billingFetchProducts(null);
	}

	/**
	 * Queries details for the single product id "unlock". On OK each product's offer is chosen by
	 * BillingProduct.select at the current time, and products without a usable offer are left out,
	 * so the callback may get an empty map; on an error it gets null. Only an OK response sets
	 * billingIsReady.
	 */
	private void billingFetchProducts(Consumer<Map<String, BillingProduct>> onProducts) {
		QueryProductDetailsParams.Product unlock = QueryProductDetailsParams.Product.newBuilder()
				.setProductId("unlock")
				.setProductType(BillingClient.ProductType.INAPP)
				.build();
		List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
		productList.add(unlock);
		QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
		ProductDetailsResponseListener productDetailsResponseListener = (billingResult, queryResult) -> {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				for (UnfetchedProduct unfetchedProduct : queryResult.getUnfetchedProductList()) {
					Log.d("billing", "unfetched product: " + unfetchedProduct.getProductId() + " status=" + unfetchedProduct.getStatusCode());
				}
				Map<String, BillingProduct> fetched = new HashMap<>();
				long now = System.currentTimeMillis();
				for (ProductDetails productDetails : queryResult.getProductDetailsList()) {
					BillingProduct product = BillingProduct.select(productDetails, now);
					if (product != null) {
						fetched.put(productDetails.getProductId(), product);
						Log.d("billing", "selected product: " + productDetails.getProductId() + " option=" + product.offer.getPurchaseOptionId() + " offer=" + product.offer.getOfferId() + " price=" + product.offer.getFormattedPrice());
					}
				}
				billingIsReady = true;
				if (onProducts != null) onProducts.accept(fetched);
			} else {
				Log.d("billing", "queryProductDetailsAsync response=" + billingResult.getResponseCode() + " message=" + billingResult.getDebugMessage());
				if (onProducts != null) onProducts.accept(null);
			}
		};
		billingClient.queryProductDetailsAsync(queryParams, productDetailsResponseListener);
	}

	/**
	 * Called from the WebView request thread. Without a product id or a ready client it returns
	 * "N/A" at once and reconnects on the UI thread, so a later poll can succeed. Otherwise it
	 * fetches on the UI thread, waits up to 10 s, re-selects the offer at the current time and
	 * records it as the displayed product that billingPurchase will compare against.
	 */
	private String billingGetPrice(String productId) {
		if (productId == null || billingClient == null || !billingClient.isReady()) {
			runOnUiThread(() -> billingRefreshConnection());
			return "N/A";
		}
		CompletableFuture<Map<String, BillingProduct>> productsFuture = new CompletableFuture<>();
		runOnUiThread(() -> billingFetchProducts(productsFuture::complete));
		try {
			Map<String, BillingProduct> products = productsFuture.get(10, TimeUnit.SECONDS);
			BillingProduct product = products == null ? null : products.get(productId);
			if (product != null) product = BillingProduct.select(product.details, System.currentTimeMillis());
			if (product == null) return "N/A";
			billingDisplayedProducts.put(productId, product);
			return product.displayPrice();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see the interruption.
			Thread.currentThread().interrupt();
			return "N/A";
		} catch (ExecutionException | TimeoutException e) {
			Log.d("billing", "price query failed or timed out", e);
			return "N/A";
		}
	}

	/**
	 * If connected, it refreshes product details and purchases at once; otherwise it starts a
	 * connection and refreshes only when setup reports OK. A service disconnect is ignored here,
	 * and the next call reconnects.
	 */
	private void billingRefreshConnection() {
		Log.d("billing", "billingRefreshConnection");
		if (billingClient == null) { Log.d("billing", "Yuck, billingClient was not initialized yet"); return; }
		if (billingClient.isReady()) {
			billingFetchProducts();
			billingQueryPurchasesAsync();
			return;
		}
		BillingClientStateListener stateListener = new BillingClientStateListener() {
			@Override public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					billingFetchProducts();
					billingQueryPurchasesAsync();
				}
			}
			@Override public void onBillingServiceDisconnected() {}
		};
		billingClient.startConnection(stateListener);
	}

	// Launch the buy flow only when the freshly fetched price is the same as or lower than the
	// price last shown; otherwise remember and show the new price so the user can tap again.
	void billingPurchase(String productId) {
		// Runs on the UI thread from a gscmd navigation. An unready billing state starts a
		// reconnect and returns, so the user must tap again. Otherwise the offer is fetched fresh
		// and the flow launches only when a price was shown before and the fresh one is not
		// higher. Example: shown 4.99 and fresh 4.99 launches; fresh 5.99 records 5.99 and shows
		// the toast, and the next tap launches at 5.99. With no earlier price, the first tap also
		// only records and shows it.
		Log.d("billing", "billingPurchase");
		if (!billingIsReady) { Log.d("billing", "!billingIsReady"); billingRefreshConnection(); return; }
		if (!billingClient.isReady()) { Log.d("billing", "!billingClient.isReady()"); billingRefreshConnection(); return; }
		final BillingProduct shownProduct = productId == null ? null : billingDisplayedProducts.get(productId);
		billingFetchProducts(products -> runOnUiThread(() -> {
			if (!billingClient.isReady() || products == null || productId == null) return;
			BillingProduct product = products.get(productId);
			if (product != null) product = BillingProduct.select(product.details, System.currentTimeMillis());
			if (product == null) { Log.d("billing", "no available offer for checkout"); return; }
			if (shownProduct != null && product.isSameOrLowerPriceThan(shownProduct)) {
				BillingFlowParams flowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(Collections.singletonList(product.purchaseParams())).build();
				BillingResult result = billingClient.launchBillingFlow(MainActivity.this, flowParams);
				Log.d("billing", "launchBillingFlow response=" + result.getResponseCode() + " message=" + result.getDebugMessage());
				return;
			}
			Log.d("billing", "price changed; purchase not launched");
			billingDisplayedProducts.put(productId, product);
			Toast.makeText(MainActivity.this, "The price has changed to " + product.offer.getFormattedPrice() + ". Tap Buy again to continue.", Toast.LENGTH_LONG).show();
		}));
	}
	/**
	 * Cancellations and error codes are dropped without a callback. An OK result with no purchase
	 * list counts as done, and each purchase in a list goes through billingHandlePurchase.
	 */
	private final PurchasesUpdatedListener billingCallback = (billingResult, purchases) -> {
		int responseCode = billingResult.getResponseCode();
		Log.d("billing", "purchasesUpdatedListener response=" + responseCode + " message=" + billingResult.getDebugMessage());
		if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			return;
		}
		if (responseCode != BillingClient.BillingResponseCode.OK) {
			return;
		}

		if (purchases == null) {
			billingOpDone(true);
			return;
		}

		for (Purchase purchase : purchases) {
			billingHandlePurchase(purchase);
		}

	};
	/**
	 * Requests landscape again and resumes the WebView paused in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		if (mywebView != null) mywebView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mywebView != null) mywebView.onPause();
	}

	// ======================================================================
	// Android gamepad -> virtual standard gamepad for navigator.getGamepads().
	// Gated on gpBridgeActive() (Play Games on PC feature). The injected pad is fed from
	// Activity.dispatchKeyEvent / dispatchGenericMotionEvent; pushPadState() pokes the JS
	// via window.__npState on change.
	// ======================================================================

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		// Consumes only down and up events of mapped buttons from gamepad, joystick or D-pad
		// sources; other actions, unmapped keys and other devices go to super and on to the
		// WebView. Held-key repeats re-send the same state.
		if (gpBridgeActive() && isGamepadSource(ev.getSource())) {
			int btn = padButtonForKeyCode(ev.getKeyCode());
			if (btn >= 0) {
				int action = ev.getAction();
				if (action == KeyEvent.ACTION_DOWN)  {
					// Both arrays are set, so motion events, which take the larger of the two,
					// keep the button pressed while the key is held.
					padButtons[btn] = padKeyButtons[btn] = 1f;
					Log.d("HypnOS.gpbridge", "key DOWN idx=" + btn + " code=" + ev.getKeyCode()); 
					pushPadState(); 
					return true;
				}
				if (action == KeyEvent.ACTION_UP)   {
					padButtons[btn] = padKeyButtons[btn] = 0f; 
					Log.d("HypnOS.gpbridge", "key UP idx=" + btn + " code=" + ev.getKeyCode());
					pushPadState();

					return true;
				}
			}
		}
		return super.dispatchKeyEvent(ev);
	}

	// Joystick motion: sticks, analog triggers and the hat are mapped onto the standard pad.
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		// Only joystick MOVE events are taken over. X/Y feed the left stick and Z/RZ the right;
		// each trigger is the larger of its trigger axis and BRAKE or GAS, since devices report
		// one or the other.
		if (gpBridgeActive() && (ev.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
					   && ev.getAction() == MotionEvent.ACTION_MOVE) {
			InputDevice dev = ev.getDevice();
			padAxes[0] = normAxis(ev, dev, MotionEvent.AXIS_X);
			padAxes[1] = normAxis(ev, dev, MotionEvent.AXIS_Y);
			padAxes[2] = normAxis(ev, dev, MotionEvent.AXIS_Z);
			padAxes[3] = normAxis(ev, dev, MotionEvent.AXIS_RZ);
			// Triggers become analog buttons 6 (left) and 7 (right).
			float lt = Math.max(ev.getAxisValue(MotionEvent.AXIS_LTRIGGER), ev.getAxisValue(MotionEvent.AXIS_BRAKE));
			float rt = Math.max(ev.getAxisValue(MotionEvent.AXIS_RTRIGGER), ev.getAxisValue(MotionEvent.AXIS_GAS));
			padButtons[6] = Math.max(padKeyButtons[6], clamp01(lt));
			padButtons[7] = Math.max(padKeyButtons[7], clamp01(rt));
			// Some hats arrive as a ranged axis (no discrete KEYCODE_DPAD_*) -- synthesize
			// the standard D-pad buttons 12..15 from HAT_X / HAT_Y.
			float hatX = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
			float hatY = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
			// A hat value past half range presses the D-pad button; otherwise the button falls
			// back to its key-held state. Example: HAT_Y -1.0 presses button 12 (up), while HAT_Y
			// 0 leaves button 12 as padKeyButtons[12].
			padButtons[12] = hatY < -0.5f ? 1f : padKeyButtons[12];
			padButtons[13] = hatY > 0.5f ? 1f : padKeyButtons[13];
			padButtons[14] = hatX < -0.5f ? 1f : padKeyButtons[14];
			padButtons[15] = hatX > 0.5f ? 1f : padKeyButtons[15];
			// Diag: raw event + normalized result.
			Log.d("HypnOS.gpbridge",
					"stickX raw=" + ev.getAxisValue(MotionEvent.AXIS_X) + " " + rangeStr(dev, MotionEvent.AXIS_X, ev.getSource())
							+ " norm[lx=" + padAxes[0] + " ly=" + padAxes[1] + " rx=" + padAxes[2] + " ry=" + padAxes[3] + "]"
							+ " lt=" + lt + " rt=" + rt);
			pushPadState();
			return true;
		}
		return super.dispatchGenericMotionEvent(ev);
	}

	// Normalize one axis to [-1,1] using the device's reported per-axis range, then apply a
	// small deadzone. Without a usable range the raw value is only clamped.
	private static float normAxis(MotionEvent ev, InputDevice dev, int axis) {
		// Maps the device range onto -1..1 around its midpoint. Example: range 0..255 has mid
		// 127.5 and half 127.5, so raw 255 gives 1.0 and raw 128 gives about 0.004, which the
		// deadzone turns into 0.
		float raw = ev.getAxisValue(axis);
		if (dev != null) {
			InputDevice.MotionRange r = dev.getMotionRange(axis, ev.getSource());
			if (r != null && r.getMax() > r.getMin()) {
				float mid  = (r.getMin() + r.getMax()) * 0.5f;
				float half = (r.getMax() - r.getMin()) * 0.5f;
				raw = (raw - mid) / half;
			}
		}
		if (raw < -1f) raw = -1f; else if (raw > 1f) raw = 1f;
		if (Math.abs(raw) < 0.06f) return 0f;
		return raw;
	}

	/**
	 * Diagnostic text for the log line only; it does not affect normalization.
	 */
	private static String rangeStr(InputDevice dev, int axis, int source) {
		if (dev == null) return "range=noDevice";
		InputDevice.MotionRange r = dev.getMotionRange(axis, source);
		if (r == null) return "range=null";
		return "range[min=" + r.getMin() + " max=" + r.getMax() + " flat=" + r.getFlat() + "]";
	}

	// Push the full pad state into the injected JS sink.
	private void pushPadState() {
		// Sends the full state on every handled event as a call like
		// __npState([0.0,1.0,…],[0.0,…]), using Java's float formatting. The guard makes the call
		// do nothing until installGamepadBridge has defined the sink.
		if (mywebView == null) return;
		StringBuilder sb = new StringBuilder(160);
		sb.append('[');
		for (int i = 0; i < PAD_BUTTONS; i++) { if (i > 0) sb.append(','); sb.append(padButtons[i]); }
		sb.append("],[");
		for (int i = 0; i < PAD_AXES; i++) { if (i > 0) sb.append(','); sb.append(padAxes[i]); }
		sb.append(']');
		String js = "window.__npState&&window.__npState(" + sb + ")";
		mywebView.evaluateJavascript(js, null);
	}

	/**
	 * Replaces navigator.getGamepads and webkitGetGamepads with a function returning four slots,
	 * the first holding the virtual pad once it is connected. The pad connects, and dispatches
	 * gamepadconnected, on the first __npState call; a button counts as pressed at 0.5 or more and
	 * touched above 0. Each getGamepads call returns fresh snapshot objects, and defineProperty is
	 * tried before plain assignment.
	 */
	private void installGamepadBridge(WebView webView) {
		String js =
				"(function(){"
				+ "  if (window.__npInstalled) return; window.__npInstalled=true;"
				+ "  var TAG='[GPBRIDGE]';"
				+ "  var pad={connected:false,timestamp:0,buttons:[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],axes:[0,0,0,0]};"
				+ "  function snap(){return {"
				+ "id:'Hypnospace Native Bridge (STANDARD GAMEPAD)',"
				+ "index:0,connected:pad.connected,mapping:'standard',"
				+ "timestamp:pad.timestamp,"
				+ "axes:pad.axes.slice(),"
				+ "buttons:pad.buttons.map(function(v){return {pressed:v>=0.5,touched:v>0,value:v};})};}"
				+ "  var GP=function(){return [pad.connected?snap():null,null,null,null];};"
				+ "  try{Object.defineProperty(navigator,'getGamepads',{configurable:true,writable:true,value:GP});}catch(e){try{navigator.getGamepads=GP;}catch(e2){}}"
				+ "  try{Object.defineProperty(navigator,'webkitGetGamepads',{configurable:true,writable:true,value:GP});}catch(e){try{navigator.webkitGetGamepads=GP;}catch(e2){}}"
				+ "  window.__npState=function(buttons,axes){"
				+ "var i;for(i=0;i<buttons.length&&i<pad.buttons.length;i++)pad.buttons[i]=buttons[i];"
				+ "for(i=0;i<axes.length&&i<pad.axes.length;i++)pad.axes[i]=axes[i];"
				+ "pad.timestamp=(window.performance&&performance.now)?performance.now():Date.now();"
				+ "if(!pad.connected){pad.connected=true;var e=new Event('gamepadconnected');e.gamepad=snap();window.dispatchEvent(e);console.log(TAG+' connected (native bridge)');}"
				+ "};"
				+ "  window.__npDisconnect=function(){if(!pad.connected)return;pad.connected=false;var e=new Event('gamepaddisconnected');e.gamepad=snap();window.dispatchEvent(e);console.log(TAG+' disconnected');};"
				+ "  console.log(TAG+' installed; navigator.getGamepads overridden');"
				+ "})();";
		webView.evaluateJavascript(js, null);
	}

	void onAppBackgrounded() {
	}

	/**
	 * Refreshes the billing connection, product details and owned purchases.
	 */
	void onAppForegrounded() {
		// Refresh billing state
		billingRefreshConnection();
	}

	@Override
	public void onBackPressed() {
		Log.d("HypnOS.app", "onBackPressed() hooked; routing to WebView");
		dispatchBackButtonToWebView();
	}

	/**
	 * Fires a DOM "backbutton" event on the document for the page to handle.
	 */
	private void dispatchBackButtonToWebView() {
		if (mywebView == null) return;
		mywebView.evaluateJavascript(
				"(function(){document.dispatchEvent(new Event('backbutton'));})();",
				null);
	}

	/**
	 * Keeps trigger values within 0..1 even if a device reports slightly outside that range.
	 */
	private static float clamp01(float value) {
		if (value < 0f) return 0f;
		if (value > 1f) return 1f;
		return value;
	}

	/**
	 * A source counts as a gamepad when its bits include any of the gamepad, joystick or D-pad
	 * source classes.
	 */
	private static boolean isGamepadSource(int source) {
		return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				|| (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
				|| (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
	}

	// Standard-gamepad button index per Android keycode, or -1 (routed onward, never consumed).
	private static int padButtonForKeyCode(int keyCode) {
		// Indices follow the 'standard' layout the injected pad declares: face buttons 0–3,
		// bumpers 4–5, triggers 6–7, select/start 8–9, stick clicks 10–11, D-pad 12–15, mode 16.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BUTTON_A: return 0;
			case KeyEvent.KEYCODE_BUTTON_B: return 1;
			case KeyEvent.KEYCODE_BUTTON_X: return 2;
			case KeyEvent.KEYCODE_BUTTON_Y: return 3;
			case KeyEvent.KEYCODE_BUTTON_L1: return 4;
			case KeyEvent.KEYCODE_BUTTON_R1: return 5;
			case KeyEvent.KEYCODE_BUTTON_L2: return 6;
			case KeyEvent.KEYCODE_BUTTON_R2: return 7;
			case KeyEvent.KEYCODE_BUTTON_SELECT: return 8;
			case KeyEvent.KEYCODE_BUTTON_START: return 9;
			case KeyEvent.KEYCODE_BUTTON_THUMBL: return 10;
			case KeyEvent.KEYCODE_BUTTON_THUMBR: return 11;
			case KeyEvent.KEYCODE_DPAD_UP: return 12;
			case KeyEvent.KEYCODE_DPAD_DOWN: return 13;
			case KeyEvent.KEYCODE_DPAD_LEFT: return 14;
			case KeyEvent.KEYCODE_DPAD_RIGHT: return 15;
			case KeyEvent.KEYCODE_BUTTON_MODE: return 16;
			default: return -1;
		}
	}

	// Exposed to page JavaScript as "NativeHost".
	public class NativeHost {
		/**
		 * Returns 0 until the WebView is first laid out.
		 */
		@JavascriptInterface
		public int getViewportWidthPx() { return viewportPxW; }

		@JavascriptInterface
		public int getViewportHeightPx() { return viewportPxH; }

		/**
		 * Null or empty input is ignored, so an earlier report is kept; line breaks are flattened
		 * so the value fits on one support-log header line.
		 */
		@JavascriptInterface
		public void setGlDiagnostics(String diagnostics) {
			if (diagnostics == null || diagnostics.isEmpty()) return;
			glDiagnostics = diagnostics.replace('\r', ' ').replace('\n', ' ').trim();
			Log.d("HypnOS.viewport", "GL: " + glDiagnostics);
		}
	}
}
