/*
 * Pairs TrackOrderEventData with the ORDER type; the version goes unchanged to TrackEvent.
 */
package com.zalvotor.tracking.event.order;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

public class TrackOrderEvent extends TrackEvent<TrackOrderEventData> {

  public TrackOrderEvent(int version) {
    super(TrackEventType.ORDER, version);
  }
}
