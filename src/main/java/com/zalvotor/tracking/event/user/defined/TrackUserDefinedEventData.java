/*
 * Payload for an event the host app describes itself: six free strings, none of them required at
 * this level, copied onto the base data. The keys match the field names, except screenAreas, which
 * is written as screen_areas.
 */
package com.zalvotor.tracking.event.user.defined;

import com.zalvotor.tracking.event.TrackEventData;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackUserDefinedEventData extends TrackEventData {

  private final String category;
  private final String action;
  private final String object;
  private final String value;
  private final String screen;
  private final String screenAreas;

  public TrackUserDefinedEventData(String category, String action, String object, String value,
                                   String screen, String screenAreas) {
    this.category = category;
    this.action = action;
    this.object = object;
    this.value = value;
    this.screen = screen;
    this.screenAreas = screenAreas;
  }

  /**
   * Null values are left out, as in ClientInfo.
   */
  @Override
  public JSONObject getJsonObject() throws JSONException {
    JSONObject ret = super.getJsonObject();
    // A put with null removes the key, so an event built without screen data has neither a screen
    // nor a screen_areas key.
    ret.put("category", category);
    ret.put("action", action);
    ret.put("object", object);
    ret.put("value", value);
    ret.put("screen", screen);
    ret.put("screen_areas", screenAreas);
    return ret;
  }
}
