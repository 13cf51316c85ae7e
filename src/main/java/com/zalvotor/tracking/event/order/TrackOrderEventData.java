/*
 * Payload of an order event: the Order's own JSON object is nested under the order key of the base
 * data.
 */
package com.zalvotor.tracking.event.order;

import com.zalvotor.tracking.event.TrackEventData;
import com.zalvotor.tracking.order.Order;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackOrderEventData extends TrackEventData {

  private final Order order;

  public TrackOrderEventData(Order order) {
    this.order = order;
  }

  @Override
  public JSONObject getJsonObject() throws JSONException {
    JSONObject ret = super.getJsonObject();
    // A null order throws NullPointerException at this call.
    ret.put("order", order.getJSONObject());
    return ret;
  }
}
