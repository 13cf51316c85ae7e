/*
 * Payload for one notification interaction: the message id, title and action are fixed at
 * construction and added to the base data under snake_case keys.
 */
package com.zalvotor.tracking.event.notification;

import com.zalvotor.tracking.event.TrackEventData;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackNotificationEventData extends TrackEventData {

  private final String messageId;
  private final String messageTitle;
  private final String action;

  /**
   * @param action "shown" or "clicked"
   */
  public TrackNotificationEventData(String messageId, String messageTitle, String action) {
    this.messageId = messageId;
    this.messageTitle = messageTitle;
    this.action = action;
  }

  @Override
  public JSONObject getJsonObject() throws JSONException {
    JSONObject ret = super.getJsonObject();
    // org.json drops a key whose value is null, so a null id, title or action is simply absent.
    ret.put("message_id", messageId);
    ret.put("message_title", messageTitle);
    ret.put("action", action);
    return ret;
  }
}
