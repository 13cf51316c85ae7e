/*
 * Payload of a stop event: the base event data plus one duration in whole seconds.
 */
package com.zalvotor.tracking.event.lifecycle;

import com.zalvotor.tracking.event.TrackEventData;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackActivityStopEventData extends TrackEventData {

  private long duration;

  /**
   * @param duration seconds the activity was watched
   */
  public void setDuration(long duration) {
    this.duration = duration;
  }

  @Override
  public JSONObject getJsonObject() throws JSONException {
    JSONObject ret = super.getJsonObject();
    // An unset duration is written as 0 and never left out, since a long field starts at 0.
    ret.put("duration", duration);
    return ret;
  }
}
