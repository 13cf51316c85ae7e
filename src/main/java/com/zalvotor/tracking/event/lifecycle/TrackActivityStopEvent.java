/*
 * Pairs TrackActivityStopEventData with the APP_STOP type; the version goes straight through to
 * TrackEvent.
 */
package com.zalvotor.tracking.event.lifecycle;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

public class TrackActivityStopEvent extends TrackEvent<TrackActivityStopEventData> {

  public TrackActivityStopEvent(int version) {
    super(TrackEventType.APP_STOP, version);
  }
}
