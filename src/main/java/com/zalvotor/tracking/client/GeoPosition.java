/*
 * Immutable coordinate pair that serializes itself as a JSON object with latitude and longitude
 * keys.
 */
package com.zalvotor.tracking.client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A position, written under "geo_position" in ClientInfo.
 */
public class GeoPosition {

  private final double latitude;
  private final double longitude;

  public GeoPosition(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  /**
   * Builds a fresh object on each call; org.json rejects a NaN or infinite coordinate with
   * JSONException.
   */
  public JSONObject getJSONObject() throws JSONException {
    JSONObject ret = new JSONObject();
    ret.put("latitude", latitude);
    ret.put("longitude", longitude);
    return ret;
  }
}
