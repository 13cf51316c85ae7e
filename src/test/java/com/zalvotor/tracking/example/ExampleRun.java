/*
 * Runs ExampleActivity through create, start, pause and stop, tracks two more events and flushes,
 * then polls the tracker's storage folders until the queued chunks are gone before it stops the
 * tracker.
 */
package com.zalvotor.tracking.example;

import com.zalvotor.tracking.Tracker;
import com.zalvotor.tracking.order.Order;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host app: drives ExampleActivity through its lifecycle and tracks a few events. The
 * hosts come from the system properties com.zalvotor.trackingHost and
 * com.zalvotor.notificationsHost; see the README. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

  @Test
  public void run() throws InterruptedException {
    ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
    Tracker tracker = Tracker.getInstance(activity.get());
    tracker.trackUserDefined("button", "click", "buy", "1");
    tracker.trackOrder(new Order("order-1", 19.99, "EUR"));
    activity.pause().stop();
    tracker.flush();

    // stopTracker drops queued work, so wait (at most 10 s) until the chunks are sent.
    File base = activity.get().getDir("com.zalvotor.tracking", 0);
    File pending = new File(base, "pending");
    File sending = new File(base, "sending");
    // seen keeps the loop going until the send has begun: it breaks only once chunks were observed
    // and then vanished.
    boolean seen = false;
    // 200 polls of 50 ms cap the wait near 10 s, and the full time runs if nothing is ever seen.
    for (int i = 0; i < 200; i++) {
      // list() gives null while the folder is missing, which counts as no chunks.
      String[] chunks = pending.list();
      boolean waiting = (chunks != null && chunks.length > 0) || sending.exists();
      seen |= waiting;
      if (seen && !waiting) {
        break;
      }
      Thread.sleep(50);
    }
    tracker.stopTracker();
  }
}
