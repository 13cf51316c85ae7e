/*
 * Consent states; a new Tracker reports Unknown until one is set.
 */
package com.zalvotor.tracking;

/**
 * The user's consent; its constant names are what Tracker stores in the preferences.
 */
public enum UserConsent {
  Unknown,
  Granted,
  Denied
}
