/*
 * Application entry point for the React Native app, and a static hub for process-wide state.
 * onCreate registers device and version request headers, loads native libraries, installs cookie
 * and HTTP configuration, and schedules the upload of queued data. Static fields track the current
 * activity, foreground flag, pause time and a deferred permission request. Lifecycle hooks use
 * these to restart the app after a long pause and to issue a permission request once an activity
 * exists. Helpers expose shared preferences, analytics counters, a named Firebase instance and the
 * version from the installed CodePush package.
 */
package com.lanmetra.thechurchapp;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import http.Header;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.microsoft.codepush.react.CodePush;
import com.microsoft.codepush.react.CodePushUpdateManager;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.media.MediaPlayer;
import com.lanmetra.thechurchapp.valleyfamilychurch.R;
import com.lanmetra.util.ActivityTracker;
import com.lanmetra.util.AppInfo;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DebugLog;
import com.lanmetra.util.DeviceInfo;
import com.lanmetra.util.JsonUtils;
import com.lanmetra.util.RequestHeaders;
import com.lanmetra.util.ResourceManager;
import com.lanmetra.util.SessionMonitor;


import com.google.firebase.FirebaseOptions;
import com.google.firebase.FirebaseApp;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class TheChurchApp extends Application implements ReactApplication {

	public static ArrayList<ActionHandler> handlers = new ArrayList<ActionHandler>();

	/**
	 * Bundle loading goes through CodePush so an installed update replaces the packaged
	 * JavaScript, and developer support is always off.
	 */
	private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
		@Override
		public boolean getUseDeveloperSupport() {
			return false;
		}

		@Override
		protected String getJSMainModuleName() {
			return "index";
		}

		@Override
		protected String getJSBundleFile() {
			return CodePush.getJSBundleFile();
		}

		@Override
		protected List<ReactPackage> getPackages() {
			// Pins the version CodePush uses to match updates before the package list is built.
			CodePush.overrideAppVersion("5.19.0");
			List<ReactPackage> packages = new PackageList(this).getPackages();
			packages.add(new PlatformBridgePackage());
			return packages;
		}
	};

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installs secondary dex files as early as possible, before onCreate or any class from
		// them is needed.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Runs first in onCreate; it relies on the constructor having already set instance, which
		// getAppVersion and the installer lookup use.
		sendAppHeaders();

		SoLoader.init(this, false);

		SessionMonitor.INSTANCE.initialize();

		// Installs a process-wide default CookieManager for java.net connections, separate from
		// the OkHttp cookie jar.
		CookieHandler.setDefault(new CookieManager());

		// configure the HTTP client used by React Native
		NetworkConfigurator.install();

		// Send the queued items after a delay.
		Handler h = new Handler();
		// The Handler is created on the main thread, so the upload runs on the main looper 30 000
		// ms after start-up.
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				AsyncDataUploader.transmitQueuedItems();
			}
		}, 30000); // 30 seconds
	}

	private void sendAppHeaders() {

		RequestHeaders.add(new Header("sap-app-version", "5.19.0"));

		RequestHeaders.add(new Header("sap-omni-version", this.getAppVersion()));

		RequestHeaders.add(new Header("sap-device-language", Locale.getDefault().toString()));

		// device model
		RequestHeaders.add(new Header("sap-device-model", Build.MODEL));

		RequestHeaders.add(new Header("sap-device-os", "Android"));

		// Android release version, example: "11"
		RequestHeaders.add(new Header("sap-device-os-version", Build.VERSION.RELEASE));

		// device type hint
		RequestHeaders.add(new Header("sap-device-type", DeviceInfo.getDeviceType()));

		RequestHeaders.add(new Header("sap-device-timezone-offset", DeviceInfo.getTimezoneOffset()));

		RequestHeaders.add(new Header("sap-user-install-id", AppInfo.getInstallId()));

		// A rough device resolution hint
		RequestHeaders.add(new Header("sap-device-resolution", DeviceInfo.getResolution()));

		// provide some hint about where this app came from
		String packageSource = TheChurchApp.getInstance().getPackageManager().getInstallerPackageName(TheChurchApp.getInstance().getPackageName());
		if (packageSource == null) {
			packageSource = "undefined";
		}
		
		RequestHeaders.add(new Header("sap-package-source", packageSource));
		
		// headers carrying debug configuration values
		sendDebugHeaders();
	}

	private void sendDebugHeaders() {

		boolean isDebug = ApiConfig.isDebugApp();
		// The debug header is added only for debug builds, so release builds send no
		// sap-app-debug-apputility at all.
		if (isDebug) {
			RequestHeaders.add(new Header("sap-app-debug-apputility", isDebug ? "1" : "0"));
		}

		// provide version information
		if (JsonUtils.isNotEmpty("release-5.19.0")) {
			RequestHeaders.add(new Header("sap-app-debug-branch", "HEAD"));
			RequestHeaders.add(new Header("sap-app-debug-commit", "release-5.19.0"));
		}
	}

	public static void incrementLaunchCount() {
		DebugLog.log("TCA", "Incrementing application launches");

		SharedPreferences prefs = TheChurchApp.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		// Read-increment-write on the stored counter; the first launch reads the default 0 and
		// stores 1.
		int launchCount = prefs.getInt("analytics_launch_count", 0) + 1;
		editor.putInt("analytics_launch_count", launchCount);

		// persist counters to disk immediately
		editor.commit();
	}

	private static String launchTimestamp = null;

	/**
	 * Starts true so the process counts as foreground before any lifecycle callback arrives.
	 */
	private static boolean inForeground = true;

	/**
	 * Zero means not paused; onSessionPause sets it, and onSessionResume clears it.
	 */
	private static long sessionPauseTime = 0;

	public static boolean isTestMode() {
		return false;
	}

	public static Context getAppContext() {
		return instance;
	}

	public static FirebaseAnalytics getFirebaseAnalytics() {
		return FirebaseAnalytics.getInstance(getAppContext());
	}

	public static FirebaseApp getFirebaseApp() {
		FirebaseApp firebaseApp = null;

		// try accessing the manually configured firebase instance
		try {
			// FirebaseApp.getInstance throws when no app with that name exists, so the exception
			// just means it is not created yet.
			firebaseApp = FirebaseApp.getInstance("sap");
		} catch (Exception ex) {
		}

		// configure new custom firebase instance if one hasn't been created yet
		if (firebaseApp == null) {
			FirebaseOptions options =
					new FirebaseOptions.Builder().
							setApiKey("YOUR_API_KEY").
							setApplicationId("YOUR_APPLICATION_ID").
							setProjectId("YOUR_PROJECT_ID").
							setGcmSenderId("YOUR_GCM_SENDER_ID").
							build();

			// initialize a new Firebase instance with custom configuration options
			FirebaseApp.initializeApp(getAppContext(), options, "sap");
		}

		// return custom firebase instance
		try {
			// Looked up again because initializeApp's return value is not kept; a failure here
			// returns null.
			firebaseApp = FirebaseApp.getInstance("sap");
		} catch (Exception ex) {
		}

		return firebaseApp;
	}

	public static TheChurchApp getInstance() {
		return instance;
	}

	public static void setInForeground() {
		inForeground = true;
	}

	public static void updateLaunchTimestamp() {
		launchTimestamp = Long.toString(System.currentTimeMillis());
	}

	public static void setInBackground() {
		inForeground = false;
	}

	public static boolean isInForeground() {
		return inForeground;
	}

	private static void checkSessionTimeout(Context context) {
		// 12 × 60 × 60 × 1000 = 43 200 000 ms. A pause longer than this restarts the app;
		// otherwise device status metrics are uploaded.
		long sessionTime = 12 * 60 * 60 * 1000; // 12 hours
		if (sessionPauseTime > 0 && AppInfo.currentTime() - sessionPauseTime > sessionTime) {
			// reset our timer 
			sessionPauseTime = 0;
			restartApp(context);
		} else {
			AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();
		}
	}

	public static void clearMediaCache() {
		MediaPlayer.clearCache();
	}

	public static void onActivityResume(Context context) {
		if (context instanceof Activity) {
			currentActivity = (Activity) context;
			ActivityTracker.INSTANCE.onActivityResumed();

			// request a permission that was asked for while no activity was available
			if (pendingPermission != null) {
				// Request code 1 marks fine location, 0 anything else, matching
				// requestPermissionIfNeeded.
				int requestCode = 0;
				if (ACCESS_FINE_LOCATION.equalsIgnoreCase(pendingPermission)) {
					requestCode = 1;
				}

				requestPermission(currentActivity, pendingPermission, requestCode);
				// Cleared after one attempt, so a deferred request is issued once at most, on the
				// first activity resume.
				pendingPermission = null;
			}
		}
	}

	public static void onSessionPause() {
		currentActivity = null;
		sessionPauseTime = AppInfo.currentTime();
		SessionMonitor.INSTANCE.onSessionPause();
		ActivityTracker.INSTANCE.onActivityPaused();
	}

	public static void requestPermission(Activity activity, String permission, int requestCode) {
		String[] permissions;

		if (ACCESS_FINE_LOCATION.equals(permission)) {
			// A fine location request also asks for coarse location in the same dialog.
			permissions = new String[] { permission, ACCESS_COARSE_LOCATION };
		} else {
			permissions = new String[] { permission };
		}

		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	public static void onSessionResume(Context context) {
		if (context != null) {
			if (context instanceof Activity) {
				currentActivity = (Activity) context;
			}
		}

		// check for session timeout period
		if (sessionPauseTime > 0) {
			// Resumes within 700 ms of the pause, such as a quick activity switch, skip the
			// timeout check entirely; the pause time is cleared either way.
			if (AppInfo.currentTime() - sessionPauseTime > 700) {
				checkSessionTimeout(context);
			}
		}

		// clear timer
		sessionPauseTime = 0;
	}

	public static List<Header> addAuthorizationHeader(List<Header> requestHeaders) {
		// The list comes back unchanged when it already has an Authorization header or no guest
		// token exists. Otherwise a new list holds the given headers plus "Bearer <token>", and
		// the caller's list is not modified. A null input with a token yields a one-element list.
		if (!hasAuthorizationHeader(requestHeaders) && ApplicationInstance.getRootInstance().getGuestToken() != null) {
			String authorizationValue = String.format("Bearer %s", ApplicationInstance.getRootInstance().getGuestToken());
			Header authorizationHeader = new Header("Authorization", authorizationValue);
			ArrayList<Header> expandedHeaders = new ArrayList<>();
			if (requestHeaders != null) {
				expandedHeaders.addAll(requestHeaders);
			}
			expandedHeaders.add(authorizationHeader);
			requestHeaders = expandedHeaders;
		}

		return requestHeaders;
	}

	public static boolean requestPermissionIfNeeded(String permission) {
		int requestCode = 0;

		if (ACCESS_FINE_LOCATION.equalsIgnoreCase(permission)) {
			requestCode = 1;
		}

		// Returns whether the permission is already granted, not the outcome of any request, which
		// arrives later through the activity.
		return ensurePermission(permission, requestCode);
	}

	public static boolean hasPermission(String permission) {
		boolean hasPermission = false;
		Context ctx = TheChurchApp.getAppContext();

		int permissionCode = ContextCompat.checkSelfPermission(ctx, permission);
		if (permissionCode == PackageManager.PERMISSION_GRANTED) {
			hasPermission = true;
		}

		return hasPermission;
	}

	public static boolean ensurePermission(String permission, int requestCode) {
		boolean hasPermission = false;
		hasPermission = hasPermission(permission);
		if (!hasPermission) {
			// With no resumed activity, the permission is remembered and requested in
			// onActivityResume. A later call overwrites an earlier pending one.
			if (getCurrentActivity() != null) {
				requestPermission(getCurrentActivity(), permission, requestCode);
			} else {
				pendingPermission = permission;
			}
		}

		return hasPermission;
	}

	private static String pendingPermission;

	private static Activity currentActivity = null;

	private static TheChurchApp instance;

	public TheChurchApp() {
		instance = this;
	}

	public static int getLaunchCount() {
		// set test mode value
		int launchCount = 0;
		if (TheChurchApp.isTestMode()) {
			// Test mode reports a large launch count; isTestMode is hard-wired to false here.
			launchCount = 9999;
		} else {
			launchCount = getPreferences().getInt("analytics_launch_count", 0);
		}
		return launchCount;
	}

	public static String getLaunchTimestamp() {
		// Lazily set on first read, so the timestamp is the time of first access unless
		// updateLaunchTimestamp ran earlier.
		if (TheChurchApp.launchTimestamp == null) {
			updateLaunchTimestamp();
		}
		return launchTimestamp;
	}

	public static void clearAnalyticsSessionPrefs() {
		SharedPreferences prefs = TheChurchApp.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();

		// Only these session keys are removed; the launch count and push token are kept.
		String[] allKeys = new String[] { "analytics_session_start", "analytics_session_end", "analytics_last_pause", "analytics_event_history", "analytics_log_post" };

		// remove each key from preferences
		for (String key : allKeys) {
			if (prefs.contains(key)) {
				editor.remove(key);
			}
		}

		// commit changes
		editor.commit();
	}

	public static void addAnalyticsPairs(List<Pair<String, String>> analyticsPairs) {
		SharedPreferences prefs = TheChurchApp.getPreferences();

		analyticsPairs.add(Pair.create("analytics_launch_count", Integer.toString(prefs.getInt("analytics_launch_count", 0))));
		// Reports "none" when no push token has been stored.
		analyticsPairs.add(Pair.create("PushDeviceToken", prefs.getString("PushDeviceToken", "none")));
	}

	public static SharedPreferences getPreferences() {
		return getPreferencesFor(getAppContext());
	}

	public static SharedPreferences getPreferencesFor(Context context) {
		// The preferences file name comes from a string resource, so every caller shares the same
		// file.
		return context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPlaylistPreferences() {
		Context context = getAppContext();
		String preferenceKey = context.getString(R.string.preferences_playlist_items);
		return context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
	}

	public static SharedPreferences getNoBackupPreferences() {
		Context appContext = getAppContext();
		String preferenceKey = appContext.getString(R.string.preferences_without_auto_backup);
		return appContext.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE);
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	public static boolean hasAuthorizationHeader(List<Header> requestHeaders) {
		boolean hasAuthorizationHeader = false;

		if (requestHeaders != null) {
			for (Header header : requestHeaders) {
				// Matches the name exactly and case-sensitively, so "authorization" is not treated
				// as present.
				if ("Authorization".equals(header.getName())) {
					hasAuthorizationHeader = true;
					break;
				}
			}
		}

		return hasAuthorizationHeader;
	}

	public static String getAppVersion() {
		String appVersion = "5.19.0";
		// The CodePush package description is parsed as JSON, and a non-empty "version" there
		// overrides the built-in version. Any parse failure or missing package keeps the default.
		String info = readCodePushMetadata();
		try {
			Gson gson = new GsonBuilder().create();
			JsonObject metadataJson = gson.fromJson(info, JsonObject.class);
			String version = JsonUtils.getString(metadataJson, "version");
			if (JsonUtils.isNotEmpty(version)) {
				appVersion = version;
			}
		} catch (Exception ex) {
		}

		return appVersion;
	}

	public static String readCodePushMetadata() {
		// description of the currently installed CodePush package, if any
		String info = null;
		CodePushUpdateManager local = new CodePushUpdateManager(TheChurchApp.getAppContext().getApplicationContext().getFilesDir().getAbsolutePath());
		// Returns null when no CodePush package is installed or it has no description.
		if (local.getCurrentPackage() != null) {
			JSONObject metadata = local.getCurrentPackage();
			info = metadata.optString("description", null);
			return info;

		} else
			return info;
	}

	public static void restartApp(Context context) {
		// Marks the app foreground and runs the resume logic before clearing cached resources and
		// resetting the launch timestamp.
		TheChurchApp.inForeground = true;
		TheChurchApp.onSessionResume(context);

		// clear cached resources
		ResourceManager.getInstance().clearAll();

		// update launch timestamp
		updateLaunchTimestamp();

		/* Restart the app */
		Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (mStartActivity != null) {
			// CLEAR_TASK removes the existing activities so the launcher activity starts fresh; if
			// the package has no launch intent nothing is started.
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(mStartActivity);
		}

		return;
	}

	@Override
	public ReactNativeHost getReactNativeHost() {
		return reactNativeHost;
	}
}
