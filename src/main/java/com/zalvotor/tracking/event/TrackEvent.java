/*
 * Base of all tracked events. It holds a type, client timestamp, version and typed payload, and
 * serialises them into one JSON string whose payload sits under a key equal to the type's name.
 */
package com.zalvotor.tracking.event;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TrackEvent<T extends TrackEventData> {

  private long time;
  private TrackEventType type;
  private int version;

  private T eventData;

  /**
   * Leaves version and time at 0 until their setters are called.
   */
  public TrackEvent(TrackEventType type) {
    this.type = type;
  }

  public TrackEvent(TrackEventType type, int version) {
    this.type = type;
    this.version = version;
  }

  public long getTime() {
    return time;
  }

  public TrackEventType getType() {
    return type;
  }

  public int getVersion() {
    return version;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public T getEventData() {
    return eventData;
  }

  public void setEventData(T trackEventData) {
    eventData = trackEventData;
  }

  public boolean hasEventData() {
    return eventData != null;
  }

  /**
   * Needs event data to be set, since it is dereferenced without a check; hasEventData can test
   * this first. For example, an ORDER event with version 1 gives keys clientTm, eventType "order",
   * eventVersion 1, and "order" holding the payload.
   */
  public String toJsonString() throws JSONException {
    JSONObject event = new JSONObject();

    String eventType = getType().getName();

    event.put("clientTm", getTime());
    event.put("eventType", eventType);
    event.put("eventVersion", getVersion());
    event.put(eventType, getEventData().getJsonObject());

    return event.toString();
  }
}
