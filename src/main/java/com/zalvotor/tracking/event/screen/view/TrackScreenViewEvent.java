/*
 * Pairs TrackScreenViewEventData with the SCREEN_VIEW type and hands the caller's version to
 * TrackEvent.
 */
package com.zalvotor.tracking.event.screen.view;

import com.zalvotor.tracking.event.TrackEvent;
import com.zalvotor.tracking.event.TrackEventType;

public class TrackScreenViewEvent extends TrackEvent<TrackScreenViewEventData> {

  public TrackScreenViewEvent(int version) {
    super(TrackEventType.SCREEN_VIEW, version);
  }
}
