/*
 * Measures named spans: a start stamp is kept until the span is closed, then replaced by a
 * whole-second duration that stays readable until it is removed. Every method locks the instance,
 * so no call sees a half-done update of the two maps.
 */
package com.zalvotor.tracking.time;

import java.util.HashMap;
import java.util.Map;

/**
 * Times activities by name, in whole seconds as the events' clientTm.
 */
public class ActivityWatcher {

  private final Map<String, Long> startTimes = new HashMap<String, Long>();
  private final Map<String, Long> durations = new HashMap<String, Long>();

  public synchronized void watchActivity(String name) {
    startTimes.put(name, System.currentTimeMillis());
  }

  public synchronized void unwatchActivity(String name) {
    Long start = startTimes.remove(name);
    if (start != null) {
      // Integer division truncates, e.g. 1999 ms gives 1; closing a name that was never started
      // keeps any earlier duration.
      durations.put(name, (System.currentTimeMillis() - start) / 1000L);
    }
  }

  /**
   * 0 for a name that was never watched.
   */
  public synchronized long getActivityDuration(String name) {
    Long duration = durations.get(name);
    return duration == null ? 0 : duration;
  }

  public synchronized void removeActivity(String name) {
    startTimes.remove(name);
    durations.remove(name);
  }
}
