package com.zalvotor.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.zalvotor.tracking.client.ClientInfo;
import com.zalvotor.tracking.config.TrackerConfig;
import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.lifecycle.TrackActivityStartEvent;
import com.zalvotor.tracking.event.lifecycle.TrackActivityStartEventData;
import com.zalvotor.tracking.event.lifecycle.TrackActivityStopEvent;
import com.zalvotor.tracking.event.lifecycle.TrackActivityStopEventData;
import com.zalvotor.tracking.event.notification.TrackNotificationEvent;
import com.zalvotor.tracking.event.notification.TrackNotificationEventData;
import com.zalvotor.tracking.event.notification.TrackNotificationOptInEvent;
import com.zalvotor.tracking.event.notification.TrackNotificationOptInEventData;
import com.zalvotor.tracking.event.notification.TrackNotificationTopicsEvent;
import com.zalvotor.tracking.event.notification.TrackNotificationTopicsEventData;
import com.zalvotor.tracking.event.order.TrackOrderEvent;
import com.zalvotor.tracking.event.order.TrackOrderEventData;
import com.zalvotor.tracking.event.screen.view.TrackScreenViewEvent;
import com.zalvotor.tracking.event.screen.view.TrackScreenViewEventData;
import com.zalvotor.tracking.event.user.defined.TrackUserDefinedEvent;
import com.zalvotor.tracking.event.user.defined.TrackUserDefinedEventData;
import com.zalvotor.tracking.order.Order;
import com.zalvotor.tracking.time.ActivityWatcher;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Issues track events
 */
public final class Tracker {

	/**
	 * Static, but assigned in the constructor. Static helpers that read it work only after
	 * getInstance has run once.
	 */
	private static TrackerConfig trackerConfig;

	private final Context context;

	private volatile UserConsent userConsentTracking;
	private volatile UserConsent userConsentNotifications;
	private volatile String notificationToken;
	private volatile boolean started;
	private volatile boolean enabled;
	private volatile boolean disabled;

	private int sendDelay;
	private int errorDelay;
	private int attempts;
	private String trackingUrl;
	private String notificationsUrl;
	private String et;
	private String uniqueId;
	private ClientInfo clientInfo;
	private String userAgent;
	private final String LOG_TAG;
	private ExecutorService operationQueue, sendingQueue;
	private ScheduledExecutorService scheduler;

	private int lineCountInLastChunk;
	private LinkedList<File> pendingChunks;

	private final ActivityWatcher activityWatcher;

	private static volatile Tracker instance = null;

    public static final String NOTIFICATION_MESSAGE_TITLE = "SignalizeMessageTitle";
    public static final String NOTIFICATION_MESSAGE_BODY = "SignalizeMessageBody";
    public static final String NOTIFICATION_MESSAGE_ID = "SignalizeMessageId";

    private static byte[] encodeUTF8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Error(e); // impossible: UTF-8 is required
		}
	}

	private static String toHexString(byte[] bytes) {
		Formatter formatter = new Formatter();
		for (byte b : bytes)
			formatter.format("%02x", b);
		return formatter.toString();
	}

	/**
	 * Writes one multipart/form-data part: the "--boundary" line, headers, a blank line, then the
	 * value. A null contentType becomes text/plain. This reads the static trackerConfig, so a
	 * Tracker must have been constructed first.
	 */
	private static void appendParamToMultiPart(PrintWriter out, String boundary, String key, String value,
	                                           String contentType) {
		final String crlf = trackerConfig.getLineSeparator();

		out.append("--").append(boundary).append(crlf);
		out.append(String.format("Content-Disposition: form-data; name=\"%s\"", key)).append(crlf);
		out.append(String.format("Content-Type: %s; charset=%s",
				contentType == null ? "text/plain" : contentType, trackerConfig.getCharset())).append(crlf);
		out.append(crlf);
		out.append(value).append(crlf).flush();
	}

	/**
	 * Whole seconds since the epoch, e.g. 1500 ms gives 1.
	 */
	private static long time() {
		return System.currentTimeMillis() / 1000L;
	}


	/**
	 * Return the instance of this Tracker class.
	 *
	 * @param context caller context
	 * @return single Tracker instance
	 */
	public static Tracker getInstance(Context context) {
		// Double-checked locking; instance is volatile so the object is fully built before other
		// threads see it. Only the context from the first call is kept.
		Tracker r = instance;
		if (r == null) {
			synchronized (Tracker.class) {
				r = instance;
				if (r == null) {
					r = new Tracker(context);
					instance = r;
				}
			}
		}
		return r;
	}


	/**
	 * Consent and the disabled flag are restored from preferences. Stored consent strings must be
	 * UserConsent names, or valueOf throws IllegalArgumentException.
	 */
	protected Tracker(Context context) {
		this.context = context;
		trackerConfig = TrackerConfig.getInstance();
		this.activityWatcher = new ActivityWatcher();
		this.LOG_TAG = trackerConfig.getLogTag();

		SharedPreferences preferences =
				context.getSharedPreferences(trackerConfig.getPreferencesName(), Context.MODE_PRIVATE);
		userConsentTracking = UserConsent.valueOf(
				preferences.getString(
						trackerConfig.getUserConsentTrackingKey(),
						UserConsent.Unknown.name()));
		userConsentNotifications = UserConsent.valueOf(
				preferences.getString(
						trackerConfig.getUserConsentNotificationsKey(),
						UserConsent.Unknown.name()));
		notificationToken = preferences.getString(trackerConfig.getNotificationTokenKey(), "" );

		this.started = false;
		this.enabled = true;

		this.disabled = preferences.getBoolean(trackerConfig.getDisabledKey(), false);
	}


	/**
	 * Starts the Tracker.
	 *
	 * @param et Signalize zalvoTor Key
	 */
	public synchronized void startTracker(String et) {
		startTracker(et, trackerConfig.getDefaultTimeInterval());
	}


	/**
	 * Starts the Tracker, provide custom application name and version.
	 *
	 * @param et Signalize zalvoTor Key
	 * @param appName application name
	 * @param appVersion application version
	 */
	public synchronized void startTracker(final String et, String appName, String appVersion) {
		startTracker(et, trackerConfig.getDefaultTimeInterval(), appName, appVersion);
	}


	/**
	 * Starts the Tracker.
	 *
	 * @param et Signalize zalvoTor Key
	 * @param interval time between sending events to the server
	 */
	public synchronized void startTracker(String et, int interval) {
		_startTracker(et, interval, null, null);
	}


	/**
	 * Starts the Tracker, provide custom application name and version.
	 *
	 * @param et Signalize zalvoTor Key
	 * @param interval time between sending events to the server
	 * @param appName application name
	 * @param appVersion application version
	 */
	public synchronized void startTracker(String et, int interval, String appName, String appVersion) {
		_startTracker(et, interval, appName, appVersion);
	}

	private void _startTracker(final String et, int interval, String appName, String appVersion) {
		// A stored "disabled" flag from an earlier 410 response keeps the tracker from ever
		// starting, even on later launches.
		if (started || disabled) {
			return;
		}

		if (TextUtils.isEmpty(et)) {
			throw new IllegalArgumentException("appCode");
		}

		Log.d(LOG_TAG, "starting tracker...");

		if (interval <= 0) {
			interval = 0;
		}
		this.sendDelay = interval;
		this.errorDelay = trackerConfig.getMinErrorDelay();
		this.trackingUrl = trackerConfig.getTrackingHost() + trackerConfig.getTrackingPath();
		this.notificationsUrl = trackerConfig.getNotificationsHost() + trackerConfig.getNotificationsPath()
				.replace("{accountKey}", et);
		this.et = et;
		this.uniqueId = getUniqueId();
		this.clientInfo = getClientInfo(appName, appVersion);
		this.userAgent = System.getProperty("http.agent");
		// Both queues are single-threaded. Tasks on operationQueue run one at a time in submission
		// order, so pendingChunks and lineCountInLastChunk are changed only there. Network sends
		// run on sendingQueue without holding up event writes.
		this.sendingQueue = Executors.newSingleThreadExecutor();
		this.operationQueue = Executors.newSingleThreadExecutor();
		// The scheduler must exist before setupTracker, which schedules the periodic send.
		this.scheduler = Executors.newSingleThreadScheduledExecutor();
		// setupTracker is submitted before any event task can be, so pendingChunks is set up
		// before the first addEventData runs.
		this.operationQueue.submit(new Runnable() {
			@Override
			public void run() {
				setupTracker();
			}
		});

		// started is volatile and written last. A thread that sees true also sees the queues and
		// URLs assigned above.
		this.started = true;
	}

	/**
	 * If either name or version is missing, both are taken from the package manager. Lines of
	 * /version.txt are joined without separators. Returns null if the builder throws.
	 */
	private ClientInfo getClientInfo(String appName, String appVersion) {
		if (appName == null || appVersion == null) {
			Map<String, String> appNameVersion = getAppNameVersionFromPackageManager();
			appName = appNameVersion.get("app_name");
			appVersion = appNameVersion.get("app_version");
		}

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		StringBuilder libVersion = new StringBuilder("");
		BufferedReader streamReader = null;
		try {
			streamReader = new BufferedReader(
					new InputStreamReader(getClass().getResourceAsStream("/version.txt")));
			String currentLine;
			while ((currentLine = streamReader.readLine()) != null) {
				libVersion.append(currentLine);
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not read current version", e);
		} finally {
			if (streamReader != null) {
				try {
					streamReader.close();
				} catch (IOException e) {
				}
			}
		}

		ClientInfo.ClientInfoBuilder builder = new ClientInfo.ClientInfoBuilder();
		ClientInfo clientInfo = null;
		try {
			clientInfo = builder
					.appName(appName)
					.appVersion(appVersion)
					.manufacturer(Build.MANUFACTURER)
					.model(Build.MODEL)
					.libVersion(libVersion.toString())
					.screenWidth(screenWidth)
					.screenHeight(screenHeight)
					.systemLanguage(Locale.getDefault().getLanguage())
					.systemCountry(Locale.getDefault().getCountry())
					.os("Android")
					.osVersion(Build.VERSION.RELEASE)
					.build();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not create clientInfo", e);
		}

		return clientInfo;
	}

	/**
	 * Both values default to "Unknown" when the package manager or the application info is
	 * unavailable.
	 */
	private Map<String, String> getAppNameVersionFromPackageManager() {
		final String app_name = "app_name";
		final String app_version = "app_version";
		final String unknown = "Unknown";

		Map<String, String> ret = new HashMap<String, String>();
		ret.put(app_name, unknown);
		ret.put(app_version, unknown);

		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = context.getApplicationInfo();
			if (packageManager == null || applicationInfo == null) {
				return ret;
			}

			String packageName = applicationInfo.packageName;
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			String appVersion = packageInfo.versionName;
			String appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();

			ret.put(app_name, appName);
			ret.put(app_version, appVersion);
		} catch (PackageManager.NameNotFoundException e) {
			return ret;
		}

		return ret;
	}


	/**
	 * Returns 32 lowercase hex characters: the MD5 of the package name followed by ANDROID_ID. The
	 * result is stable for one app on one device. A null ANDROID_ID enters the hash as the text
	 * "null".
	 */
	private String getUniqueId() {
		final String appId = context.getPackageName();
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		StringBuilder uid = new StringBuilder(32);

		try {
			MessageDigest md5 = MessageDigest.getInstance("md5");
			for (byte b : md5.digest(encodeUTF8(appId + androidId))) {
				// Masking with 0xFF prints bytes as unsigned, e.g. -1 becomes "ff".
				uid.append(String.format("%02x", 0xFF & b));
			}
			return uid.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new Error(e);
		}
	}

	/**
	 * Stops the Tracker. Should be called in every {@link android.app.Activity#onStop()}.
	 */
	public synchronized void stopTracker() {
		if (!started) {
			return;
		}

		Log.d(LOG_TAG, "stopping tracker...");

		started = false;

		// The scheduler stops first so it cannot submit new flushes to operationQueue.
		// operationQueue stops next so it cannot hand new work to sendingQueue. shutdownNow
		// discards queued tasks, so events not yet written to a chunk are lost, while chunks
		// already on disk stay for the next start. Each wait lasts at most sendDelay seconds, and
		// none at all when sendDelay is 0.
		scheduler.shutdownNow();

		try {
			scheduler.awaitTermination(sendDelay, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.d(LOG_TAG, "Could not shutdown scheduler.");
		}

		scheduler = null;

		operationQueue.shutdownNow();

		try {
			operationQueue.awaitTermination(sendDelay, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.d(LOG_TAG, "Could not shutdown operation queue.");
		}

		operationQueue = null;

		sendingQueue.shutdownNow();

		try {
			sendingQueue.awaitTermination(sendDelay, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Log.d(LOG_TAG, "Could not shutdown sending queue.");
		}

		sendingQueue = null;

		trackingUrl = null;
        notificationsUrl = null;

		pendingChunks = null;

		Log.d(LOG_TAG, "tracker stopped");
	}

	/**
	 * Should be called in every {@link android.app.Activity#onStart()}.
	 *
	 * @param activity current activity
	 */
	public void trackActivityStart(Activity activity) {
		activityWatcher.watchActivity(activity.getLocalClassName());

		TrackActivityStartEvent event = new TrackActivityStartEvent(trackerConfig.getEventVersion());
		event.setEventData(new TrackActivityStartEventData());
		trackEvent(event);
	}


	/**
	 * Should be called in every {@link android.app.Activity#onStop()}.
	 *
	 * @param activity current activity
	 */
	public void trackActivityStop(Activity activity) {
		activityWatcher.unwatchActivity(getActivityName(activity));

		TrackActivityStopEvent event = new TrackActivityStopEvent(trackerConfig.getEventVersion());
		TrackActivityStopEventData trackEventData = new TrackActivityStopEventData();

		String name = getActivityName(activity);
		trackEventData.setDuration(activityWatcher.getActivityDuration(name));
		activityWatcher.removeActivity(name);

		event.setEventData(trackEventData);
		trackEvent(event);
	}

	private String getActivityName(Activity activity) {
		return activity.getLocalClassName();
	}

	/**
	 * Should be called every time when new screen was opened.
	 *
	 * @param name screen name
	 */
	public void trackScreenView(String name) {
		trackScreenView(name, null);
	}


	/**
	 * Should be called every time when new screen was opened.
	 *
	 * @param name screen name
	 * @param areasList list of screen areas
	 */
	public void trackScreenView(String name, String areasList) {
		if (TextUtils.isEmpty(name)) {
			return;
		}

		TrackScreenViewEvent event = new TrackScreenViewEvent(trackerConfig.getEventVersion());
		event.setEventData(new TrackScreenViewEventData(name, areasList));
		trackEvent(event);
	}


	/**
	 * Should be called every time when user action is happened.
	 *
	 * @param category category grouping event
	 * @param action action name
	 */
	public void trackUserDefined(String category, String action) {
		trackUserDefined(category, action, null, null, null, null);
	}


	/**
	 * Should be called every time when user action is happened.
	 *
	 * @param category category grouping event
	 * @param action action name
	 * @param object object name
	 * @param value an arbitrary value
	 */
	public void trackUserDefined(String category, String action, String object, String value) {
		trackUserDefined(category, action, object, value, null, null);
	}


	/**
	 * Should be called every time when user action is happened.
	 *
	 * @param category category grouping event
	 * @param action action name
	 * @param object object name
	 * @param value an arbitrary value
	 * @param screen screen name when user action happened
	 * @param screenAreas list of screen areas
	 */
	public void trackUserDefined(String category, String action, String object, String value,
								 String screen, String screenAreas) {
		if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action)) {
			return;
		}

		TrackUserDefinedEvent event = new TrackUserDefinedEvent(trackerConfig.getEventVersion());
		event.setEventData(new TrackUserDefinedEventData(
				category, action, object, value, screen, screenAreas));
		trackEvent(event);
	}


    /**
     * Should be called every time when order was finished.
     *
     * @param order order for tracking
     * @see com.zalvotor.tracking.order.Order
     */
    public void trackOrder(Order order) {
        if (order == null)
            return;

        TrackOrderEvent event = new TrackOrderEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackOrderEventData(order));
        trackEvent(event);
    }

    public void trackNotificationOptInOpens() {
        TrackNotificationOptInEvent event =
                new TrackNotificationOptInEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackNotificationOptInEventData(
                TrackNotificationOptInEventData.OptInEvent.OPENS));
        trackEvent(event);
    }

    public void trackNotificationOptInAllow() {
        TrackNotificationOptInEvent event =
                new TrackNotificationOptInEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackNotificationOptInEventData(
                TrackNotificationOptInEventData.OptInEvent.ALLOW));
        trackEvent(event);
    }

    public void trackNotificationOptInDeny() {
        TrackNotificationOptInEvent event =
                new TrackNotificationOptInEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackNotificationOptInEventData(
                TrackNotificationOptInEventData.OptInEvent.DENY));
        trackEvent(event);
    }

    public void trackNotificationTopics(String topics) {
        if (topics == null || topics.isEmpty()) {
            return;
        }

        TrackNotificationTopicsEvent event =
                new TrackNotificationTopicsEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackNotificationTopicsEventData(topics));
        trackEvent(event);
    }


    public void trackNotificationShown(String messageId, String messageTitle) {
        if (TextUtils.isEmpty(messageTitle)) {
            return;
        }

        TrackNotificationEvent event = new TrackNotificationEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackNotificationEventData(messageId, messageTitle, "shown"));
        trackEvent(event);
    }


    public void trackNotificationClicked(String messageId, String messageTitle) {
        if (TextUtils.isEmpty(messageTitle)) {
            return;
        }

        TrackNotificationEvent event = new TrackNotificationEvent(trackerConfig.getEventVersion());
        event.setEventData(new TrackNotificationEventData(messageId, messageTitle, "clicked"));
        trackEvent(event);
    }


    /**
     * Only intents carrying a message id are counted. A missing title makes getString return null,
     * and the event is then skipped by the empty-title check.
     */
    public void trackNotificationClicked(Intent intent) {

        Bundle extras = intent.getExtras();

        if (extras != null && extras.containsKey(NOTIFICATION_MESSAGE_ID)) {
            String messageId = extras.getString(NOTIFICATION_MESSAGE_ID);
            String messageTitle = extras.getString(NOTIFICATION_MESSAGE_TITLE);
            trackNotificationClicked(messageId, messageTitle);
        }
    }


	private boolean isUserConsentTrackingGranted() {
		if (userConsentTracking != UserConsent.Granted) {
			Log.d(LOG_TAG, "Tracking not granted. Ignoring event.");
			return false;
		}

		return true;
	}


	/**
	 * Started state, enabled state and consent are checked on the calling thread at call time.
	 * Client info and the timestamp are filled in later on operationQueue, so the time is when the
	 * event is written, not when it was tracked.
	 */
	private synchronized void trackEvent(final TrackEvent event) {
		if (!isTrackerStarted()) {
			return;
		}

		if (!isUserConsentTrackingGranted()){
			return;
		}

		if (!event.hasEventData()) {
			return;
		}

		operationQueue.submit(new Runnable() {
			@Override
			public void run() {
				// Each event gets its own ClientInfo built from the shared one.
				event.getEventData().setClientInfo(new ClientInfo.ClientInfoBuilder(clientInfo).build());

				// setting time just before adding to queue
				event.setTime(time());
				event.setVersion(trackerConfig.getEventVersion());
				try {
					String json = event.toJsonString();

					addEventData(json);
				} catch (JSONException e) {
					Log.d(LOG_TAG, "Cannot create screen view event json", e);
				}
			}
		});
	}

	private boolean isTrackerStarted() {
		if (!started || !enabled || disabled) {
			Log.d(LOG_TAG, "Tracker not started. Ignoring event.");
			return false;
		}

		return true;
	}


	/**
	 * Forces this Tracker to send pending data to server.
	 *
	 * Use this only when you know what are you doing.
	 */
	public synchronized void flush() {
		if (!started) {
			return;
		}

		this.operationQueue.submit(new Runnable() {
			@Override
			public void run() {
				flushEvents(false);
			}
		});
	}


	/**
	 * Deletes all not sent data.
	 *
	 * Use this only when you know what are you doing.
	 */
	public synchronized void clearPendingEvents() {
		if (!started) {
			File[] files = getPendingPath().listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
			getPendingPath().delete();

			files = getSendingPath().listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
			getSendingPath().delete();

			if (pendingChunks != null) {
				pendingChunks.clear();
			}
		}
	}

	/**
	 * Check if the tracking is enabled or disabled.
	 *
	 * @return true if enabled, false otherwise
	 */
	public boolean isEnabled() {
		return enabled;
	}


	/**
	 * Set the tracking state. If disabled than events will not be tracked.
	 *
	 * @param enabled tracking state
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	/**
	 * Check user consent tracking.
	 *
	 * @return user consent for tracking
	 */
	public UserConsent getUserConsentTracking() {
		return userConsentTracking;
	}


	/**
	 * Set user consent for tracking.
	 *
	 * @param userConsent user consent for tracking
	 */
	public void setUserConsentTracking(UserConsent userConsent) {
		this.userConsentTracking = userConsent;
		saveUserConsentTracking();
	}

	@Deprecated
	public UserConsent getUserConsent() {
		return userConsentTracking;
	}

	/**
	 * Set user consent for tracking.
	 *
	 * @param userConsent user consent for tracking
	 * @deprecated use {@link #setUserConsentTracking(UserConsent)} instead
	 */
	@Deprecated
	public void setUserConsent(UserConsent userConsent) {
		this.userConsentTracking = userConsent;
		saveUserConsentTracking();
	}


	/**
	 * Check user consent notifications.
	 *
	 * @return user consent for notifications
	 */
	public UserConsent getUserConsentNotifications() {
		return userConsentNotifications;
	}


	/**
	 * Set user consent for notifications.
	 *
	 * @param userConsent user consent for notifications
	 */
	public void setUserConsentNotifications(UserConsent userConsent) {
		this.userConsentNotifications = userConsent;
		saveUserConsentNotifications();
	}


	/**
	 * Set/confirm notification token of the user/client.
	 *
	 * Token is only uploaded to the server if the "user consent notification" is set to "granted".
	 * When the user consent notifications changes from {@link UserConsent#Denied} or
	 * {@link UserConsent#Unknown} to {@link UserConsent#Granted} , this method will upload the token
	 * to the server. So for the notification to work properly you have to keep a reference to the
	 * token so you can actually confirm/resend it once the consent was granted.
	 *
	 * If token is null, then the last used token is uploaded (if user consent notification has been set
	 * to {@link UserConsent#Granted} before).
	 *
	 * @param token your notifications token
	 */
	public void sendNotificationToken(String token) {
		// Null means reuse the stored token. The stored default is "", so with no token ever
		// stored nothing happens.
		if (token == null) {
			token = notificationToken;
		}

		if (token.isEmpty()) {
			return;
		}

		// The token is stored even without consent, so a later call can upload it once consent is
		// Granted. Changing consent does not upload it by itself.
		if (userConsentNotifications == UserConsent.Granted) {
			updateToken(token, true);
		}

        notificationToken = token;
		saveNotificationToken();
	}

	/**
	 * Confirm/resend notification token.
	 *
	 * Please note that this will only send the token when user consent notifications has been set
	 * to {@link UserConsent#Granted} before.
	 */
	public void sendNotificationToken() {
		sendNotificationToken(null);
	}

	/**
	 * Revoke the user's notifications consent on the server. If needed, notifications consent has
	 * to be re-granted immediately by calling {@link #sendNotificationToken(String)}.
	 */
	public void revokeNotificationToken() {
		// Revoking leaves the stored token and the consent value unchanged.
		if (notificationToken.isEmpty()) {
			return;
		}

		updateToken(notificationToken, false);
	}

	/**
	 * send = true PUTs clientId, token and "android" as JSON to notificationsUrl. send = false
	 * DELETEs notificationsUrl + "/" + uniqueId. Both run on operationQueue, after any events
	 * queued before them. While the tracker is not started nothing is sent.
	 */
	private synchronized void updateToken(final String token, final boolean send) {
		if (!started) {
			return;
		}

		operationQueue.submit(new Runnable() {
			@Override
			public void run() {
				PrintWriter out = null;
				try {
					URL url = new URL(notificationsUrl + (send ? "" : "/" + uniqueId));

					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(60000);

					if (send) {
						final JSONObject jsonData = new JSONObject();
						jsonData.put("clientId", uniqueId);
						jsonData.put("deviceToken", token);
						jsonData.put("os", "android");
						final String jsonString = jsonData.toString();

						//create body content
						conn.setDoOutput(true);
						conn.setRequestMethod("PUT");
						conn.setRequestProperty("Content-Type", "application/json");
						conn.setRequestProperty("Content-Length", String.valueOf(jsonString.getBytes().length));

						OutputStream os = conn.getOutputStream();
						out = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);

						out.append(jsonString);
						out.close();
					} else {
						conn.setRequestMethod("DELETE");
						conn.setRequestProperty("Content-Type", "application/json");
					}
					int httpStatusCode = conn.getResponseCode();
					Log.d(LOG_TAG, "Request " + (send ? "PUT" : "DELETE") + ", url " + notificationsUrl +
							", status " + httpStatusCode);

				} catch (Exception ex) {
					throw new Error("Error during " + (send ? "PUT" : "DELETE") + ", token " + token + ", url " + notificationsUrl, ex);
				} finally{
					if (out != null) {
						out.close();
					}
				}
			}
		});
	}

	private void setupTracker() {
		final File pendingPath = getPendingPath();

		if (!pendingPath.exists()) {
			if (!pendingPath.mkdirs()) {
				return;
			}
		}

		this.pendingChunks = getChunksInPath(pendingPath);

		// Chunks left from earlier runs are trimmed to the limit, oldest first. If a delete fails,
		// setup stops here and no periodic send is scheduled.
		while (pendingChunks.size() > trackerConfig.getMaxChunkCount()) {
			File chunk = pendingChunks.getFirst();
			if (!deleteChunk(chunk)) {
				return;
			}
			pendingChunks.removeFirst();
		}

		if (pendingChunks.size() > 0) {
			lineCountInLastChunk = getLineCountOfChunk(pendingChunks.getLast());
			// -1 means the last chunk could not be read. It is deleted, and setup starts over from
			// a fresh directory listing.
			if (lineCountInLastChunk < 0) {
				deleteChunk(pendingChunks.getLast());
				setupTracker();
				return;
			}
		} else {
			lineCountInLastChunk = 0;
		}

		Log.d(LOG_TAG, "tracker started");
		// Sends the chunks left from earlier runs. This runs on operationQueue already; flush()
		// would skip it while started is not yet set.
		flushEvents(false);

		scheduleSendChunksAfter(sendDelay, true);
	}

	private void addEventData(String data) {
		// A chunk holds at most getMaxChunkLines() events. A new file is started when the last one
		// is full or none exists yet.
		if (lineCountInLastChunk >= trackerConfig.getMaxChunkLines() || pendingChunks.size() == 0) {
			createNextPendingChunk();
		}
		try {
			FileOutputStream output = new FileOutputStream(pendingChunks.getLast(), true);
			try {
				byte[] bytes = encodeUTF8(data.replaceAll("\n", "\\\n"));
				output.write(bytes);
				output.write(encodeUTF8("\n"));
			} finally {
				output.close();
			}
			lineCountInLastChunk++;
		} catch (IOException e) {
			Log.d(LOG_TAG, "addEventData: " + e.getMessage(), e);
		}
	}

	private void flushEvents(final boolean repeat) {
		if (!movePendingToSending()) {
			// Nothing new to send: the periodic run still comes back after the interval.
			if (repeat) {
				scheduleSendChunksAfter(sendDelay, true);
			}
			return;
		}

		sendingQueue.submit(new Runnable() {
			@Override
			public void run() {
				sendChunks(repeat);
			}
		});
	}

	/**
	 * Runs on sendingQueue and sends the chunks in the sending folder oldest first, deleting each
	 * one once the server accepts it. After a failure it reschedules itself and returns. Once the
	 * retry limit is passed, it deletes every remaining chunk, including the failed one, so those
	 * events are dropped.
	 */
	private void sendChunks(final boolean repeat) {
		final File sendingPath = getSendingPath();
		LinkedList<File> chunks = getChunksInPath(sendingPath);
		while (chunks.size() > 0) {
			final File chunk = chunks.getFirst();
			Log.d(LOG_TAG, "sendChunks: sending " + chunk);
			if (!sendChunk(chunk)) {
				// sending failed - may be the server is unavailable
				Log.d(LOG_TAG, "sendChunks: attempt failed");
				// The attempt count spans chunks and is reset only after a successful send. It
				// therefore counts consecutive failures.
				attempts++;
				if (attempts <= trackerConfig.getMaxAttempts()) {
					if (errorDelay < trackerConfig.getMaxErrorDelay()) {
						// The compound assignment truncates back to int. With a start of 10 the
						// delays run 10, 15, 22, 33. The check comes before the multiply, so the
						// last step can end up above getMaxErrorDelay().
						errorDelay *= 1.5; // increase delay up to maximum value
					}

					Log.d(LOG_TAG, "sendChunks: waiting " + errorDelay + " seconds before retrying");
					scheduleSendChunksAfter(errorDelay, repeat);
					return;	// the chunk will be send later
				}
				Log.w(LOG_TAG, "sendChunks: reached maximum number of attempts. aborting...");
				break; // give up - the server is unavailable
			}

			Log.d(LOG_TAG, "sendChunks: deleting " + chunk);
			if (!deleteChunk(chunk)) {
				Log.e(LOG_TAG, "sendChunks: unable to delete " + chunk);
			}
			chunks.removeFirst();

			// chunk sent
			attempts = 0;
			errorDelay = trackerConfig.getMinErrorDelay(); // reset error delay
		}

		for (final File chunk : chunks) {
			if (!deleteChunk(chunk)) {
				Log.e(LOG_TAG, "sendChunks: unable to delete " + chunk);
			}
		}

		// The folder must be gone for the next movePendingToSending to rename pending onto it.
		if (!sendingPath.delete()) {
			Log.e(LOG_TAG, "sendChunks: unable to delete " + sendingPath);
		}

		// Only the periodic run started from setupTracker repeats, after the interval.
		if (repeat) {
			scheduleSendChunksAfter(sendDelay, true);
		}
	}

	private boolean sendChunk(File chunk) {
		// return false if event not sent to retry

		// return true if:
		// 1) event sent without any errors
		// "200 OK" status code - chunk successfully received
		// 2) event sent with errors, but this requests shouldn't be resent
		// "400 Bad Request" status code - error in request content formatting, no reason to resend

		if (disabled) {
			// While disabled, every chunk counts as delivered, so sendChunks deletes queued events
			// without sending them.
			return true; // discard sent events if disabled
		}

		BufferedReader br = null;
		StringBuilder events = new StringBuilder();
		events.append("[");
		try {
			String sCurrentLine;
			br = new BufferedReader(new FileReader(chunk));
			while ((sCurrentLine = br.readLine()) != null) {
				// The buffer starts as "[", so a length above 1 means one event is already
				// present. Each line of a chunk holds one event's JSON, and the result is a JSON
				// array such as [{...},{...}].
				if (events.length() > 1) {
					events.append(",");
				}
				events.append(sCurrentLine);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (br != null)br.close();
			} catch (IOException ex) {
			}
		}
		events.append("]");

		Log.d(LOG_TAG, events.toString());

		// The boundary is the current time in milliseconds written in hex.
		String boundary = Long.toHexString(System.currentTimeMillis());

		try {

			URL url = new URL(trackingUrl);
			Log.d(LOG_TAG, "sendChunk: POST " + url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(60000);

			conn.setDoOutput(true);
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			PrintWriter out = null;
			try {
				OutputStream os = conn.getOutputStream();
				out = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);

				// set parameters
				appendParamToMultiPart(out, boundary, "et", this.et, null);

				appendParamToMultiPart(out, boundary, "user_id", this.uniqueId, null);

				appendParamToMultiPart(out, boundary, "events", events.toString(), "application/json");

				// The closing delimiter is the boundary with a trailing "--".
				out.append("--").append(boundary).append("--").append(trackerConfig.getLineSeparator());
			} catch (Exception ex) {
				throw new IOException("Exception during sending data to " + url.toString(), ex);
			} finally {
				if (out != null) {
					out.close();
				}
			}

			int stat = conn.getResponseCode();
			Log.d(LOG_TAG, "sendChunk: status " + stat);

			// 410 turns tracking off for good: the flag is stored and read back in the
			// constructor. Returning true lets the chunk be deleted instead of retried.
			if (stat == HttpURLConnection.HTTP_GONE) {
				disabled = true;
				saveDisabled();
				return true;
			}

			// 403 turns tracking off only until the process restarts, because the flag is not
			// saved.
			if (stat == HttpURLConnection.HTTP_FORBIDDEN) {
				disabled = true;
				return true;
			}

			// Any other status, e.g. 500 or 503, returns false and goes through the retry path in
			// sendChunks.
			return (stat == HttpURLConnection.HTTP_BAD_REQUEST || stat == HttpURLConnection.HTTP_OK);

		} catch (SocketException e) {
			// This also turns tracking off for this process only, without persisting it.
			if ("Permission denied".equals(e.getMessage())) {
				disabled = true;
			}
			Log.d(LOG_TAG, "sendChunk: " + e.getMessage(), e);
			return false;
		} catch (IOException e) {
			Log.d(LOG_TAG, "sendChunk: " + e.getMessage(), e);
			return false;
		}
	}

	private File getPendingPath() {
		File base = context.getDir("com.zalvotor.tracking", Context.MODE_PRIVATE);
		return new File(base, "pending");
	}

	private File getSendingPath() {
		File base = context.getDir("com.zalvotor.tracking", Context.MODE_PRIVATE);
		return new File(base, "sending");
	}

	private boolean deleteChunk(File chunk) {
		return chunk.delete();
	}

	private boolean createNextPendingChunk() {
		// Drops the oldest chunks until one slot is free, so the folder never holds more than
		// getMaxChunkCount() chunks. The oldest events are the ones lost.
		while (pendingChunks.size() >= trackerConfig.getMaxChunkCount()) {
			File chunk = pendingChunks.getFirst();
			Log.d(LOG_TAG, "createNextPendingChunk: deleting surplus chunk " + chunk);
			if (!deleteChunk(chunk)) {
				Log.e(LOG_TAG, "createNextPendingChunk: deleting failed - panic");
				return false;
			}
			pendingChunks.removeFirst();
		}

		// Chunk files are named by a 9-digit zero-padded counter, so the next name is the last one
		// plus one, e.g. "000000009" is followed by "000000010". The list is empty right after
		// movePendingToSending, so numbering restarts at "000000000" in the fresh pending folder.
		final int nextId = pendingChunks.size() > 0 ? Integer.parseInt(pendingChunks.getLast().getName()) + 1 : 0;
		final File chunk = new File(getPendingPath(), String.format("%09d", nextId));
		Log.d(LOG_TAG, "createNextPendingChunk: creating new chunk " + chunk);

		try {
			if (!chunk.createNewFile()) {
				Log.e(LOG_TAG, "createNextPendingChunk: creating failed - panic");
				return false;
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "createNextPendingChunk: creating failed - panic", e);
			return false;
		}

		pendingChunks.add(chunk);
		lineCountInLastChunk = 0;
		return true;
	}

	/**
	 * Pending chunks reach the server only by renaming the whole pending folder to "sending". That
	 * hands the files over in one step, while new events keep going into a freshly made pending
	 * folder. It returns false when no pending chunk exists, so a leftover sending folder is only
	 * picked up once at least one new chunk has been written.
	 */
	private boolean movePendingToSending() {
		if (pendingChunks.size() == 0) {
			return false;
		}

		final File sendingPath = getSendingPath();
		// An existing sending folder still holds unsent chunks. Renaming onto it would fail or mix
		// batches, so it is sent as it is, and the current pending chunks wait for the next flush.
		if (sendingPath.exists()) {
			// do not overwrite a folder containing not sent chunks
			Log.d(LOG_TAG, "movePendingToSending: existing sending folder, nothing to do");
			return true;
		}

		final File pendingPath = getPendingPath();
		if (!pendingPath.renameTo(sendingPath)) {
			Log.e(LOG_TAG, "movePendingToSending: cannot rename " + pendingPath + " to " + sendingPath);
			return false;
		}

		// The pending folder must exist again before addEventData creates the next chunk file in
		// it.
		if (!pendingPath.mkdirs()) {
			Log.e(LOG_TAG, "movePendingToSending: cannot recreate " + pendingPath);
			return false;
		}

		// With the list emptied, the next addEventData call starts a new chunk, because the size
		// check there sees 0.
		pendingChunks.clear();
		lineCountInLastChunk = 0;
		return true;
	}

	private LinkedList<File> getChunksInPath(File path) {
		final File[] chunks = path.listFiles();

		if (chunks != null) {
			// Name order equals creation order only because names are zero-padded to the same
			// width. "000000010" sorts after "000000009", whereas unpadded "10" would sort before
			// "9".
			Arrays.sort(chunks, new Comparator<File>() {
				@Override
				public int compare(final File a, final File b) {
					return a.getName().compareTo(b.getName());
				}
			});
			return new LinkedList<File>(Arrays.asList(chunks));
		}

		return new LinkedList<File>();
	}

	/**
	 * Counts '\n' bytes, one per stored event. -1 signals a read error.
	 */
	private int getLineCountOfChunk(File chunk) {
		try {
			int count = 0;
			final InputStream input = new BufferedInputStream(new FileInputStream(chunk));
			try {
				for (int i = input.read(); i != -1; i = input.read()) {
					if (i == '\n') {
						count++;
					}
				}
			} finally {
				input.close();
			}
			return count;
		} catch (IOException e) {
			// some I/O problems - unable to read data
			Log.d(LOG_TAG, "getLineCountOfChunk: failed", e);

			return -1;
		}
	}

	private void scheduleSendChunksAfter(long delay, final boolean repeat) {
		// A delay of 0, which is what a non-positive interval becomes in _startTracker, schedules
		// nothing. Chunks are then sent only by flush().
		if (disabled || delay <= 0) {
			return;
		}

		scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				// Scheduled work is handed to operationQueue so all chunk-list and file changes
				// stay on that one thread.
				operationQueue.submit(new Runnable() {
					@Override
					public void run() {
						flushEvents(repeat);
					}
				});
			}
		}, delay, TimeUnit.SECONDS);
	}

	/**
	 * commit() writes synchronously on the calling thread.
	 */
	private void saveUserConsentTracking() {
		final SharedPreferences preferences =
				context.getSharedPreferences(trackerConfig.getPreferencesName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(trackerConfig.getUserConsentTrackingKey(), userConsentTracking.name());
		editor.commit();
	}

	private void saveUserConsentNotifications() {
		final SharedPreferences preferences =
				context.getSharedPreferences(trackerConfig.getPreferencesName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(trackerConfig.getUserConsentNotificationsKey(), userConsentNotifications.name());
		editor.commit();
	}

	private void saveNotificationToken() {
		final SharedPreferences preferences =
				context.getSharedPreferences(trackerConfig.getPreferencesName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(trackerConfig.getNotificationTokenKey(), notificationToken);
		editor.commit();
	}


	private void saveDisabled() {
		final SharedPreferences preferences =
				context.getSharedPreferences(trackerConfig.getPreferencesName(), Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(trackerConfig.getDisabledKey(), disabled);
		editor.commit();
	}
}
