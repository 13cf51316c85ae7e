/*
 * Base payload for events, serialised as a JSON object with the client snapshot under
 * "client_info".
 */
package com.zalvotor.tracking.event;

import com.zalvotor.tracking.client.ClientInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TrackEventData {

  private ClientInfo clientInfo;

  public void setClientInfo(ClientInfo clientInfo) {
    this.clientInfo = clientInfo;
  }

  /**
   * Needs setClientInfo to have been called first, since clientInfo is dereferenced without a
   * check.
   */
  public JSONObject getJsonObject() throws JSONException {
    JSONObject ret = new JSONObject();
    ret.put("client_info", clientInfo.getJSONObject());
    return ret;
  }
}
