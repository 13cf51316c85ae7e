/*
 * Shows the call order a host Activity follows: both consents before startTracker, the token after
 * it, and each onStart and onStop pair framing one start event and one stop event.
 */
package com.zalvotor.tracking.example;

import android.app.Activity;
import android.os.Bundle;

import com.zalvotor.tracking.Tracker;
import com.zalvotor.tracking.UserConsent;

/**
 * An Activity as a host app writes it: consent and start in onCreate, the lifecycle events in
 * onStart and onStop.
 */
public class ExampleActivity extends Activity {

  private Tracker tracker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tracker = Tracker.getInstance(getApplicationContext());
    tracker.setUserConsentTracking(UserConsent.Granted);
    tracker.setUserConsentNotifications(UserConsent.Granted);
    tracker.startTracker("EXAMPLE-KEY");
    // TrackerTest shows that a token sent before start, or without notification consent, produces
    // no request.
    tracker.sendNotificationToken("example-token");
  }

  @Override
  protected void onStart() {
    super.onStart();
    tracker.trackActivityStart(this);
    tracker.trackScreenView("Home");
  }

  @Override
  protected void onStop() {
    super.onStop();
    tracker.trackActivityStop(this);
  }
}
