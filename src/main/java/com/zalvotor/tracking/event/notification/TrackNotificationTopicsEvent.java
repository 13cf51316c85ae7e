/*
 * Pairs TrackNotificationTopicsEventData with the NOTIFICATION_TOPICS type and passes the caller's
 * version straight to TrackEvent.
 */
package com.zalvotor.tracking.event.notification;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

public class TrackNotificationTopicsEvent extends TrackEvent<TrackNotificationTopicsEventData> {

  public TrackNotificationTopicsEvent(int version) {
    super(TrackEventType.NOTIFICATION_TOPICS, version);
  }
}
