/*
 * Pairs TrackNotificationEventData with the NOTIFICATION type; the caller's version goes unchanged
 * to TrackEvent.
 */
package com.zalvotor.tracking.event.notification;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

public class TrackNotificationEvent extends TrackEvent<TrackNotificationEventData> {

  public TrackNotificationEvent(int version) {
    super(TrackEventType.NOTIFICATION, version);
  }
}
