/*
 * Payload of a screen view: a screen name plus an areas list kept as one free string, e.g.
 * "top,bottom", both added to the base data.
 */
package com.zalvotor.tracking.event.screen.view;

import com.zalvotor.tracking.event.TrackEventData;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackScreenViewEventData extends TrackEventData {

  private final String name;
  private final String areasList;

  public TrackScreenViewEventData(String name, String areasList) {
    this.name = name;
    this.areasList = areasList;
  }

  @Override
  public JSONObject getJsonObject() throws JSONException {
    JSONObject ret = super.getJsonObject();
    ret.put("name", name);
    // A null areas list leaves areas_list out, since put drops null values.
    ret.put("areas_list", areasList);
    return ret;
  }
}
