/*
 * Payload of a topics event: one string, e.g. "news,sport", copied as given onto the base data.
 */
package com.zalvotor.tracking.event.notification;

import com.zalvotor.tracking.event.TrackEventData;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackNotificationTopicsEventData extends TrackEventData {

  private final String topics;

  public TrackNotificationTopicsEventData(String topics) {
    this.topics = topics;
  }

  @Override
  public JSONObject getJsonObject() throws JSONException {
    JSONObject ret = super.getJsonObject();
    // No splitting or checking happens here; a null topics value leaves the key out.
    ret.put("topics", topics);
    return ret;
  }
}
