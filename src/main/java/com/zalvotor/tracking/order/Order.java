/*
 * Value object for one purchase, serialized as a flat JSON object that TrackOrderEventData nests
 * under its order key.
 */
package com.zalvotor.tracking.order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A finished order, tracked with Tracker.trackOrder.
 */
public class Order {

  private final String orderId;
  private final double value;
  private final String currency;

  public Order(String orderId, double value, String currency) {
    this.orderId = orderId;
    this.value = value;
    this.currency = currency;
  }

  public JSONObject getJSONObject() throws JSONException {
    JSONObject ret = new JSONObject();
    ret.put("order_id", orderId);
    // value goes out as a JSON number, e.g. 9.5; NaN or infinity makes put throw.
    ret.put("value", value);
    ret.put("currency", currency);
    return ret;
  }
}
