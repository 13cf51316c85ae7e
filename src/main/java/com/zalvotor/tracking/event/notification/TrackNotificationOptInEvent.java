/*
 * Pairs TrackNotificationOptInEventData with the NOTIFICATION_OPTIN type and passes the caller's
 * version straight to TrackEvent.
 */
package com.zalvotor.tracking.event.notification;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

public class TrackNotificationOptInEvent extends TrackEvent<TrackNotificationOptInEventData> {

  public TrackNotificationOptInEvent(int version) {
    super(TrackEventType.NOTIFICATION_OPTIN, version);
  }
}
