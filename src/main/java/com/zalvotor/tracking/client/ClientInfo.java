/*
 * Captures a snapshot of app, device, locale and OS details and turns it into a JSON object.
 * Instances are immutable and are made only through the nested builder, whose setters chain and
 * whose build copies the builder's current values. The builder's copy constructor starts from an
 * existing snapshot, so a few fields can be changed and a new snapshot built. getJSONObject maps
 * every field to a snake_case key and nests the optional geo position.
 */
package com.zalvotor.tracking.client;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientInfo {

  private final String appName;
  private final String appVersion;
  private final String manufacturer;
  private final String model;
  private final String libVersion;
  private final int screenWidth;
  private final int screenHeight;
  private final String systemLanguage;
  private final String systemCountry;
  private final String os;
  private final String osVersion;

  private final GeoPosition geoPosition;

  /**
   * Copies the builder's values once, so later setter calls on the same builder do not change this
   * instance.
   */
  private ClientInfo(ClientInfoBuilder builder) {
    appName = builder.appName;
    appVersion = builder.appVersion;
    manufacturer = builder.manufacturer;
    model = builder.model;
    libVersion = builder.libVersion;
    screenWidth = builder.screenWidth;
    screenHeight = builder.screenHeight;
    systemLanguage = builder.systemLanguage;
    systemCountry = builder.systemCountry;
    os = builder.os;
    osVersion = builder.osVersion;
    geoPosition = builder.geoPosition;
  }

  /**
   * Builds a fresh object on each call. Screen sizes never set on the builder come out as 0, and a
   * null string field drops out of the output, since org.json's put removes the key when given
   * null.
   */
  public JSONObject getJSONObject() throws JSONException {
    JSONObject ret = new JSONObject();
    ret.put("app_name", appName);
    ret.put("app_version", appVersion);
    ret.put("manufacturer", manufacturer);
    ret.put("model", model);
    ret.put("lib_version", libVersion);
    ret.put("screen_width", screenWidth);
    ret.put("screen_height", screenHeight);
    ret.put("system_language", systemLanguage);
    ret.put("system_country", systemCountry);
    ret.put("os", os);
    ret.put("os_version", osVersion);

    // The geo position is optional; without it the "geo_position" key is absent rather than
    // present with a null value.
    if (geoPosition != null) {
      ret.put("geo_position", geoPosition.getJSONObject());
    }

    return ret;
  }

  /**
   * Setters return the builder itself so calls chain, e.g. new
   * ClientInfoBuilder().appName(n).screenWidth(1080).build(); fields never set stay null or 0.
   */
  public static class ClientInfoBuilder {

    private String appName;
    private String appVersion;
    private String manufacturer;
    private String model;
    private String libVersion;
    private int screenWidth;
    private int screenHeight;
    private String systemLanguage;
    private String systemCountry;
    private String os;
    private String osVersion;

    private GeoPosition geoPosition;

    public ClientInfoBuilder() {}

    /**
     * Starts from an existing snapshot so only the changed fields need setting; the GeoPosition
     * reference is shared with the source, not copied.
     */
    public ClientInfoBuilder(ClientInfo clientInfo) {
      appName = clientInfo.appName;
      appVersion = clientInfo.appVersion;
      manufacturer = clientInfo.manufacturer;
      model = clientInfo.model;
      libVersion = clientInfo.libVersion;
      screenWidth = clientInfo.screenWidth;
      screenHeight = clientInfo.screenHeight;
      systemLanguage = clientInfo.systemLanguage;
      systemCountry = clientInfo.systemCountry;
      os = clientInfo.os;
      osVersion = clientInfo.osVersion;
      geoPosition = clientInfo.geoPosition;
    }

    public ClientInfoBuilder appName(String appName) {
      this.appName = appName;
      return this;
    }

    public ClientInfoBuilder appVersion(String appVersion) {
      this.appVersion = appVersion;
      return this;
    }

    public ClientInfoBuilder manufacturer(String manufacturer) {
      this.manufacturer = manufacturer;
      return this;
    }

    public ClientInfoBuilder model(String model) {
      this.model = model;
      return this;
    }

    public ClientInfoBuilder libVersion(String libVersion) {
      this.libVersion = libVersion;
      return this;
    }

    public ClientInfoBuilder screenWidth(int screenWidth) {
      this.screenWidth = screenWidth;
      return this;
    }

    public ClientInfoBuilder screenHeight(int screenHeight) {
      this.screenHeight = screenHeight;
      return this;
    }

    public ClientInfoBuilder systemLanguage(String systemLanguage) {
      this.systemLanguage = systemLanguage;
      return this;
    }

    public ClientInfoBuilder systemCountry(String systemCountry) {
      this.systemCountry = systemCountry;
      return this;
    }

    public ClientInfoBuilder os(String os) {
      this.os = os;
      return this;
    }

    public ClientInfoBuilder osVersion(String osVersion) {
      this.osVersion = osVersion;
      return this;
    }

    public ClientInfoBuilder geoPosition(GeoPosition geoPosition) {
      this.geoPosition = geoPosition;
      return this;
    }

    /**
     * Can be called more than once; each call yields a separate instance holding the builder's
     * values at that moment.
     */
    public ClientInfo build() {
      return new ClientInfo(this);
    }
  }
}
