/*
 * Holds the library's runtime settings as a lazily created, process-wide single instance. On first
 * access the tracking and notification hosts and paths are read from JVM system properties, each
 * falling back to its BuildConfig constant, while every other value is copied straight from
 * BuildConfig. After that only the two hosts can change, through their setters. Because all
 * callers share the one instance, such a change is seen everywhere.
 */
package com.zalvotor.tracking.config;

import com.zalvotor.tracking.BuildConfig;

public final class TrackerConfig {

  /**
   * Null until the first getInstance call creates it.
   */
  private static TrackerConfig instance;

  private String trackingHost;
  private final String trackingPath;
  private String notificationsHost;
  private final String notificationsPath;
  private final int eventVersion;
  private final String preferencesName;
  private final String userConsentTrackingKey;
  private final String userConsentNotificationsKey;
  private final String notificationTokenKey;
  private final String disabledKey;
  private final int maxChunkCount;
  private final int maxChunkLines;
  private final int maxAttempts;
  private final int minErrorDelay;
  private final int maxErrorDelay;
  private final String logTag;
  private final String lineSeparator;
  private final String charset;
  private final int defaultTimeInterval;

  /**
   * System properties are read only here, so a property set after the first getInstance call has
   * no effect. For example, with com.zalvotor.trackingHost unset, trackingHost equals
   * BuildConfig.TRACKING_HOST. The Integer constants unbox into the int fields.
   */
  private TrackerConfig() {
    this.trackingHost = System.getProperty("com.zalvotor.trackingHost", BuildConfig.TRACKING_HOST);
    this.trackingPath = System.getProperty("com.zalvotor.trackingPath", BuildConfig.TRACKING_PATH);

    this.notificationsHost =
        System.getProperty("com.zalvotor.notificationsHost", BuildConfig.NOTIFICATIONS_HOST);
    this.notificationsPath =
        System.getProperty("com.zalvotor.notificationsPath", BuildConfig.NOTIFICATIONS_PATH);

    this.eventVersion = BuildConfig.EVENT_VERSION;
    this.preferencesName = BuildConfig.PREFERENCES_NAME;
    this.userConsentTrackingKey = BuildConfig.USER_CONSENT_TRACKING_KEY;
    this.userConsentNotificationsKey = BuildConfig.USER_CONSENT_NOTIFICATIONS_KEY;
    this.notificationTokenKey = BuildConfig.NOTIFICATION_TOKEN_KEY;
    this.disabledKey = BuildConfig.DISABLED_KEY;
    this.maxChunkCount = BuildConfig.MAX_CHUNK_COUNT;
    this.maxChunkLines = BuildConfig.MAX_CHUNK_LINES;
    this.maxAttempts = BuildConfig.MAX_ATTEMPTS;
    this.minErrorDelay = BuildConfig.MIN_ERROR_DELAY;
    this.maxErrorDelay = BuildConfig.MAX_ERROR_DELAY;
    this.logTag = BuildConfig.LOG_TAG;
    this.lineSeparator = BuildConfig.LINE_SEPARATOR;
    this.charset = BuildConfig.CHARSET;
    this.defaultTimeInterval = BuildConfig.DEFAULT_TIME_INTERVAL;
  }

  /**
   * Creates the instance on the first call and returns that same object on every later call.
   */
  public static TrackerConfig getInstance() {
    if (instance == null) {
      instance = new TrackerConfig();
    }
    return instance;
  }

  public String getTrackingHost() {
    return trackingHost;
  }

  /**
   * Replaces the host chosen at construction, including one given by system property; the tracking
   * path is final and stays as it was.
   */
  public void setTrackingHost(String host) {
    trackingHost = host;
  }

  public String getTrackingPath() {
    return trackingPath;
  }

  public String getNotificationsHost() {
    return notificationsHost;
  }

  /**
   * Replaces the notifications host for every caller of the shared instance; the notifications
   * path is final and cannot be changed after construction.
   */
  public void setNotificationsHost(String host) {
    notificationsHost = host;
  }

  public String getNotificationsPath() {
    return notificationsPath;
  }

  public int getEventVersion() {
    return eventVersion;
  }

  public String getPreferencesName() {
    return preferencesName;
  }

  public String getUserConsentTrackingKey() {
    return userConsentTrackingKey;
  }

  public String getUserConsentNotificationsKey() {
    return userConsentNotificationsKey;
  }

  public String getNotificationTokenKey() {
    return notificationTokenKey;
  }

  public String getDisabledKey() {
    return disabledKey;
  }

  public int getMaxChunkCount() {
    return maxChunkCount;
  }

  public int getMaxChunkLines() {
    return maxChunkLines;
  }

  public int getMaxAttempts() {
    return maxAttempts;
  }

  public int getMinErrorDelay() {
    return minErrorDelay;
  }

  public int getMaxErrorDelay() {
    return maxErrorDelay;
  }

  public String getLogTag() {
    return logTag;
  }

  public String getLineSeparator() {
    return lineSeparator;
  }

  public String getCharset() {
    return charset;
  }

  public int getDefaultTimeInterval() {
    return defaultTimeInterval;
  }
}
