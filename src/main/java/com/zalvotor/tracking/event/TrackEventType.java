/*
 * Lists the event kinds, each with the wire name used both as eventType and as the payload key. It
 * dispatches to a handler through per-constant handle overrides, so a caller gets one callback per
 * kind without a switch.
 */
package com.zalvotor.tracking.event;

public enum TrackEventType {

  USER_DEFINED("custom_event") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.userDefined();
    }
  },

  SCREEN_VIEW("screen_view") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.screenView();
    }
  },

  ORDER("order") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.order();
    }
  },

  /**
   * This constant and the next two all call notification(), so a handler cannot tell the three
   * notification kinds apart from the callback alone.
   */
  NOTIFICATION_OPTIN("signalizeOptIn") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.notification();
    }
  },

  NOTIFICATION("signalizeNotification") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.notification();
    }
  },

  NOTIFICATION_TOPICS("signalizeInterest") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.notification();
    }
  },

  APP_START("app_start") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.appStart();
    }
  },

  APP_STOP("app_stop") {
    @Override
    void handle(TrackEventTypeHandler handler) {
      handler.appStop();
    }
  },
  ;

  private String name;

  TrackEventType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Package-private, so only code in this package can dispatch; any added constant must implement
   * it.
   */
  abstract void handle(TrackEventTypeHandler handler);

  public interface TrackEventTypeHandler {
    void screenView();

    void order();

    void userDefined();

    void notification();

    void appStart();

    void appStop();
  }
}
