/*
 * Pairs TrackActivityStartEventData with the APP_START type and passes the caller's version number
 * unchanged to TrackEvent.
 */
package com.zalvotor.tracking.event.lifecycle;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

public class TrackActivityStartEvent extends TrackEvent<TrackActivityStartEventData> {

  public TrackActivityStartEvent(int version) {
    super(TrackEventType.APP_START, version);
  }
}
