/*
 * Pairs TrackUserDefinedEventData with the USER_DEFINED type and hands the caller's version to
 * TrackEvent.
 */
package com.zalvotor.tracking.event.user.defined;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

public class TrackUserDefinedEvent extends TrackEvent<TrackUserDefinedEventData> {

  public TrackUserDefinedEvent(int version) {
    super(TrackEventType.USER_DEFINED, version);
  }
}
