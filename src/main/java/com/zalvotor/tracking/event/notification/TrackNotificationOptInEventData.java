/*
 * Payload of an opt-in event: one of three prompt outcomes, added to the base data under the event
 * key.
 */
package com.zalvotor.tracking.event.notification;

import com.zalvotor.tracking.event.TrackEventData;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackNotificationOptInEventData extends TrackEventData {

  public enum OptInEvent {
    OPENS,
    ALLOW,
    DENY
  }

  private final OptInEvent event;

  public TrackNotificationOptInEventData(OptInEvent event) {
    this.event = event;
  }

  /**
   * The event is written in lower case, e.g. "allow".
   */
  @Override
  public JSONObject getJsonObject() throws JSONException {
    JSONObject ret = super.getJsonObject();
    // Locale.ROOT keeps the lowering independent of the device locale; a null event throws
    // NullPointerException at name().
    ret.put("event", event.name().toLowerCase(Locale.ROOT));
    return ret;
  }
}
