/*
 * Tests Tracker from the outside against a local HttpServer. Each test builds trackers through
 * helpers that record them for teardown, tracks events, forces a send with flush or waits on the
 * interval, then parses the captured multipart requests. Requests flow from the server thread into
 * a blocking queue that the test drains in arrival order, while a second queue scripts the
 * response statuses. Some tests also poll the library's private pending and sending folders to
 * learn when a chunk has been written or a send has finished.
 */
package com.zalvotor.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.zalvotor.tracking.client.ClientInfo;
import com.zalvotor.tracking.client.GeoPosition;
import com.zalvotor.tracking.config.TrackerConfig;
import com.zalvotor.tracking.order.Order;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives Tracker as an app does, against an HTTP server on 127.0.0.1 that records each request
 * (method, path, body) and answers the statuses queued in {@link #statuses}, else 200.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

  /**
   * Account key for every started tracker; it comes back as the et part and inside the
   * subscriptions path.
   */
  private static final String KEY = "KEY";

  /**
   * Written on the server thread and read on the test thread, hence a blocking queue; JUnit makes
   * a new instance per test, so leftovers never leak into the next test.
   */
  private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
  /**
   * One status per incoming request, consumed in order; add them before tracking, e.g. 500 alone
   * means the first send fails and the retry gets 200.
   */
  private final Queue<Integer> statuses = new ConcurrentLinkedQueue<>();
  /**
   * Every tracker a test creates, so tearDown can stop each one even after a failed assertion.
   */
  private final List<Tracker> trackers = new ArrayList<>();
  private HttpServer server;
  private String host;
  private Context context;

  /**
   * Port 0 lets the OS pick a free port; the port read back builds one host for both TrackerConfig
   * endpoints, so tracking and notification requests reach the same recorder.
   */
  @Before
  public void setUp() throws IOException {
    context = RuntimeEnvironment.getApplication();
    serve(0);
    host = "http://127.0.0.1:" + server.getAddress().getPort();
    TrackerConfig.getInstance().setTrackingHost(host);
    TrackerConfig.getInstance().setNotificationsHost(host);
  }

  /**
   * Takes the port as a parameter so a test can stop the server and rebind the exact port the
   * trackers already point at.
   */
  private void serve(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      requests.add(new String[] {exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body});
      Integer status = statuses.poll();
      // A length of -1 sends no response body.
      exchange.sendResponseHeaders(status == null ? 200 : status, -1);
      exchange.close();
    });
    server.start();
  }

  /**
   * Runs after failures too; a tracker not made through tracker() must be added to trackers by
   * hand, as the getInstance test does.
   */
  @After
  public void tearDown() {
    for (Tracker tracker : trackers) {
      tracker.stopTracker();
    }
    server.stop(0);
  }

  private Tracker tracker() {
    Tracker tracker = new Tracker(context);
    trackers.add(tracker);
    return tracker;
  }

  /** A new Tracker with tracking consent, started with no interval, so only flush() sends. */
  private Tracker started() {
    return started(0);
  }

  /**
   * Grants tracking consent first, since events tracked while consent is Unknown are dropped;
   * interval goes to startTracker unchanged, and the timed tests pass 1.
   */
  private Tracker started(int interval) {
    Tracker tracker = tracker();
    tracker.setUserConsentTracking(UserConsent.Granted);
    tracker.startTracker(KEY, interval);
    return tracker;
  }

  /**
   * Waits up to 10 s for a background send; the message tells a missing request apart from a wrong
   * one.
   */
  private String[] request() throws InterruptedException {
    String[] request = requests.poll(10, TimeUnit.SECONDS);
    assertNotNull("no request reached the server", request);
    return request;
  }

  /**
   * Only a one-second window: a request arriving later would go unnoticed.
   */
  private void assertNoRequest() throws InterruptedException {
    assertNull(requests.poll(1, TimeUnit.SECONDS));
  }

  /**
   * Pulls one multipart field out of the raw body: the name must end its header line, exactly one
   * more header line follows, then a blank line and a value without a carriage return. E.g.
   * name="et", CRLF, one header line, CRLF CRLF, KEY, CRLF gives KEY.
   */
  private static String part(String[] request, String name) {
    Matcher m = Pattern.compile("name=\"" + name + "\"\r\n[^\r]*\r\n\r\n([^\r]*)\r\n").matcher(request[2]);
    assertTrue("no part " + name, m.find());
    return m.group(1);
  }

  /**
   * Asserts the next request is the tracking POST; because requests are taken in order, two calls
   * read two successive chunks.
   */
  private JSONArray events() throws Exception {
    String[] request = request();
    assertEquals("POST", request[0]);
    assertEquals("/api/v6/tracking/events", request[1]);
    return new JSONArray(part(request, "events"));
  }

  /** The payload of the only event the next request holds, after checking its type. */
  private JSONObject onlyEvent(String type) throws Exception {
    JSONArray events = events();
    // Exactly one, so a call that should have been ignored, such as an empty name, fails here.
    assertEquals(1, events.length());
    return payload(events, 0, type);
  }

  /**
   * Each event holds its payload under a key equal to its eventType, e.g. eventType "order" with
   * the data under "order"; every type is expected at version 1.
   */
  private static JSONObject payload(JSONArray events, int index, String type) throws Exception {
    JSONObject event = events.getJSONObject(index);
    assertEquals(type, event.getString("eventType"));
    assertEquals(1, event.getInt("eventVersion"));
    return event.getJSONObject(type);
  }

  /** Waits until the send in progress has removed the sending folder. */
  private void awaitSent() throws InterruptedException {
    File sending = new File(context.getDir("com.zalvotor.tracking", Context.MODE_PRIVATE), "sending");
    // Polls every 50 ms for up to 100 tries, about 5 s; if the folder never existed, the loop ends
    // at once.
    for (int i = 0; i < 100 && sending.exists(); i++) {
      Thread.sleep(50);
    }
    assertFalse(sending.exists());
  }

  /** Waits until an event is written to the first chunk in the pending folder. */
  private static void awaitChunk(File pending) throws InterruptedException {
    File chunk = new File(pending, "000000000");
    // File.length() is 0 for a missing file too, so this waits for creation and the first write
    // alike.
    for (int i = 0; i < 100 && chunk.length() == 0; i++) {
      Thread.sleep(50);
    }
    assertTrue(chunk.length() > 0);
  }

  @Test
  public void start_getInstanceSendsKeyUserIdAndClientInfo() throws Exception {
    Tracker tracker = Tracker.getInstance(context);
    // Added by hand because it bypasses tracker(); otherwise tearDown would not stop it.
    trackers.add(tracker);
    assertSame(tracker, Tracker.getInstance(context));
    tracker.setUserConsentTracking(UserConsent.Granted);
    tracker.startTracker(KEY, "App", "2.0");
    tracker.trackScreenView("Home");
    tracker.flush();

    String[] request = request();
    assertEquals(KEY, part(request, "et"));
    assertTrue(part(request, "user_id").matches("[0-9a-f]{32}"));
    JSONObject clientInfo = payload(new JSONArray(part(request, "events")), 0, "screen_view")
        .getJSONObject("client_info");
    assertEquals("App", clientInfo.getString("app_name"));
    assertEquals("2.0", clientInfo.getString("app_version"));
    // lib_version is hard-coded here, so this line fails whenever the library version changes.
    assertEquals("1.0.0", clientInfo.getString("lib_version"));
    assertEquals("Android", clientInfo.getString("os"));
  }

  @Test
  public void start_emptyKeyThrowsAndSecondStartDoesNothing() throws Exception {
    Tracker tracker = tracker();
    tracker.setUserConsentTracking(UserConsent.Granted);
    assertThrows(IllegalArgumentException.class, () -> tracker.startTracker(""));
    tracker.startTracker(KEY);
    tracker.startTracker("OTHER", 0);
    tracker.trackScreenView("Home");
    tracker.flush();
    assertEquals(KEY, part(request(), "et"));
  }

  @Test
  public void trackScreenView() throws Exception {
    Tracker tracker = started();
    // An empty name produces no event, so the single event is the second call's.
    tracker.trackScreenView("");
    tracker.trackScreenView("Home", "top,bottom");
    tracker.flush();
    JSONObject view = onlyEvent("screen_view");
    assertEquals("Home", view.getString("name"));
    assertEquals("top,bottom", view.getString("areas_list"));
  }

  @Test
  public void trackUserDefined() throws Exception {
    Tracker tracker = started();
    // An empty category and a null action are both ignored, leaving three of five events; the
    // shorter overloads leave their missing fields out of the JSON.
    tracker.trackUserDefined("", "click");
    tracker.trackUserDefined("button", null);
    tracker.trackUserDefined("button", "click");
    tracker.trackUserDefined("button", "click", "buy", "3");
    tracker.trackUserDefined("button", "click", "buy", "3", "Cart", "footer");
    tracker.flush();

    JSONArray events = events();
    assertEquals(3, events.length());
    JSONObject two = payload(events, 0, "custom_event");
    assertEquals("click", two.getString("action"));
    assertFalse(two.has("object"));
    JSONObject four = payload(events, 1, "custom_event");
    assertEquals("buy", four.getString("object"));
    assertFalse(four.has("screen"));
    JSONObject six = payload(events, 2, "custom_event");
    assertEquals("button", six.getString("category"));
    assertEquals("3", six.getString("value"));
    assertEquals("Cart", six.getString("screen"));
    assertEquals("footer", six.getString("screen_areas"));
  }

  @Test
  public void trackOrder() throws Exception {
    Tracker tracker = started();
    tracker.trackOrder(null);
    tracker.trackOrder(new Order("o-1", 9.5, "EUR"));
    tracker.flush();
    JSONObject order = onlyEvent("order").getJSONObject("order");
    assertEquals("o-1", order.getString("order_id"));
    assertEquals(9.5, order.getDouble("value"), 0);
    assertEquals("EUR", order.getString("currency"));
  }

  @Test
  public void trackActivityStartAndStop() throws Exception {
    Tracker tracker = started();
    // setup() takes the Activity through create, start and resume.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    tracker.trackActivityStart(activity);
    // Just over a second, so the whole-second duration is at least 1 even after truncation.
    Thread.sleep(1100);
    tracker.trackActivityStop(activity);
    tracker.flush();
    JSONArray events = events();
    assertEquals(2, events.length());
    payload(events, 0, "app_start");
    assertTrue(payload(events, 1, "app_stop").getLong("duration") >= 1);
  }

  @Test
  public void trackNotificationOptIn() throws Exception {
    Tracker tracker = started();
    tracker.trackNotificationOptInOpens();
    tracker.trackNotificationOptInAllow();
    tracker.trackNotificationOptInDeny();
    tracker.flush();
    // Events in a chunk keep call order, so index i is the i-th call.
    JSONArray events = events();
    assertEquals("opens", payload(events, 0, "signalizeOptIn").getString("event"));
    assertEquals("allow", payload(events, 1, "signalizeOptIn").getString("event"));
    assertEquals("deny", payload(events, 2, "signalizeOptIn").getString("event"));
  }

  @Test
  public void trackNotificationTopics() throws Exception {
    Tracker tracker = started();
    // An empty topics string produces no event.
    tracker.trackNotificationTopics("");
    tracker.trackNotificationTopics("news,sport");
    tracker.flush();
    assertEquals("news,sport", onlyEvent("signalizeInterest").getString("topics"));
  }

  @Test
  public void trackNotificationShownAndClicked() throws Exception {
    Tracker tracker = started();
    // An empty title is ignored, leaving three events.
    tracker.trackNotificationShown("m1", "");
    tracker.trackNotificationShown("m1", "Sale");
    tracker.trackNotificationClicked("m1", "Sale");
    // The Intent form reads id and title from extras stored under the Tracker constants.
    tracker.trackNotificationClicked(new Intent()
        .putExtra(Tracker.NOTIFICATION_MESSAGE_ID, "m2")
        .putExtra(Tracker.NOTIFICATION_MESSAGE_TITLE, "News"));
    tracker.flush();

    JSONArray events = events();
    assertEquals(3, events.length());
    JSONObject shown = payload(events, 0, "signalizeNotification");
    assertEquals("m1", shown.getString("message_id"));
    assertEquals("Sale", shown.getString("message_title"));
    assertEquals("shown", shown.getString("action"));
    assertEquals("clicked", payload(events, 1, "signalizeNotification").getString("action"));
    JSONObject fromIntent = payload(events, 2, "signalizeNotification");
    assertEquals("m2", fromIntent.getString("message_id"));
    assertEquals("News", fromIntent.getString("message_title"));
  }

  @Test
  public void send_fullChunkStartsANewOne() throws Exception {
    Tracker tracker = started();
    for (int i = 0; i <= 100; i++) {
      tracker.trackScreenView("Screen " + i);
    }
    tracker.flush();
    assertEquals(100, events().length());
    JSONArray last = events();
    assertEquals(1, last.length());
    assertEquals("Screen 100", payload(last, 0, "screen_view").getString("name"));
  }

  @Test
  public void send_failedChunkIsRetriedUntilAccepted() throws Exception {
    statuses.add(500);
    Tracker tracker = started();
    tracker.trackScreenView("First");
    tracker.flush();
    assertEquals("First", onlyEvent("screen_view").getString("name"));
    tracker.trackScreenView("Second");
    tracker.flush();
    assertEquals("First", onlyEvent("screen_view").getString("name"));
  }

  @Test
  public void send_badRequestDropsTheChunk() throws Exception {
    statuses.add(400);
    Tracker tracker = started();
    tracker.trackScreenView("First");
    tracker.flush();
    assertEquals("First", onlyEvent("screen_view").getString("name"));
    // Waiting for the sending folder to go makes sure the 400 was handled before Second is
    // tracked.
    awaitSent();
    tracker.trackScreenView("Second");
    tracker.flush();
    assertEquals("Second", onlyEvent("screen_view").getString("name"));
  }

  @Test
  public void send_goneDisablesForGoodForbiddenForThisTrackerOnly() throws Exception {
    statuses.add(403);
    Tracker forbidden = started();
    forbidden.trackScreenView("First");
    forbidden.flush();
    onlyEvent("screen_view");
    awaitSent();
    forbidden.trackScreenView("Dropped");
    forbidden.flush();
    // The gone tracker below still sends, so the 403 did not outlast its tracker.
    assertNoRequest();

    statuses.add(410);
    Tracker gone = started();
    gone.trackScreenView("Second");
    gone.flush();
    assertEquals("Second", onlyEvent("screen_view").getString("name"));
    awaitSent();

    // Consent is not set here; it is read back from the stored Granted of earlier trackers, so the
    // silence comes from the 410 alone.
    Tracker later = tracker();
    later.startTracker(KEY, 0);
    later.trackScreenView("Third");
    later.flush();
    assertNoRequest();
  }

  @Test
  public void send_onTheIntervalAfterAQuietSpell() throws Exception {
    Tracker tracker = started(1);
    tracker.trackScreenView("First");
    assertEquals("First", onlyEvent("screen_view").getString("name"));
    Thread.sleep(5000);
    tracker.trackScreenView("Second");
    assertEquals("Second", onlyEvent("screen_view").getString("name"));
  }

  @Test
  public void send_retriedOnTheIntervalWhileTheServerIsUnreachable() throws Exception {
    // Kept so serve() can rebind the port the tracker's host string names; First must then arrive
    // by the interval retry, ahead of Second and in its own request.
    int port = server.getAddress().getPort();
    server.stop(0);
    Tracker tracker = started(1);
    tracker.trackScreenView("First");
    Thread.sleep(3000);
    serve(port);
    tracker.trackScreenView("Second");
    assertEquals("First", onlyEvent("screen_view").getString("name"));
    assertEquals("Second", onlyEvent("screen_view").getString("name"));
  }

  @Test
  public void consent_unknownTracksNothingAndIsStored() throws Exception {
    Tracker tracker = tracker();
    assertEquals(UserConsent.Unknown, tracker.getUserConsentTracking());
    tracker.startTracker(KEY, 0);
    tracker.trackScreenView("Unknown");
    tracker.setUserConsentTracking(UserConsent.Granted);
    tracker.trackScreenView("Granted");
    tracker.flush();
    assertEquals("Granted", onlyEvent("screen_view").getString("name"));
    assertEquals(UserConsent.Granted, tracker().getUserConsentTracking());

    // setUserConsent also blocks tracking, and its value is stored for new trackers as well.
    tracker.setUserConsent(UserConsent.Denied);
    assertEquals(UserConsent.Denied, tracker.getUserConsent());
    assertEquals(UserConsent.Denied, tracker().getUserConsent());
    tracker.trackScreenView("Denied");
    tracker.flush();
    assertNoRequest();
  }

  @Test
  public void setEnabledFalseStopsTracking() throws Exception {
    Tracker tracker = started();
    tracker.setEnabled(false);
    assertFalse(tracker.isEnabled());
    tracker.trackScreenView("Disabled");
    tracker.setEnabled(true);
    tracker.trackScreenView("Enabled");
    tracker.flush();
    assertEquals("Enabled", onlyEvent("screen_view").getString("name"));
  }

  @Test
  public void notificationToken_sentWithConsentAndRevoked() throws Exception {
    Tracker notStarted = tracker();
    notStarted.setUserConsentNotifications(UserConsent.Granted);
    notStarted.sendNotificationToken("token-0");
    notStarted.revokeNotificationToken();
    notStarted.setUserConsentNotifications(UserConsent.Denied);
    // No request under Denied consent, yet token-1 is stored, since a different tracker later
    // sends it through the no-argument overload.
    started().sendNotificationToken("token-1");
    assertNoRequest();

    Tracker tracker = started();
    tracker.setUserConsentNotifications(UserConsent.Granted);
    tracker.sendNotificationToken();
    String[] put = request();
    assertEquals("PUT", put[0]);
    assertEquals("/v1/accounts/KEY/app/subscriptions", put[1]);
    JSONObject body = new JSONObject(put[2]);
    assertEquals("token-1", body.getString("deviceToken"));
    assertEquals("android", body.getString("os"));

    tracker.revokeNotificationToken();
    String[] delete = request();
    assertEquals("DELETE", delete[0]);
    // The DELETE path ends with the clientId that the PUT body carried.
    assertEquals(put[1] + "/" + body.getString("clientId"), delete[1]);
  }

  @Test
  public void stop_keepsChunksForTheNextStartUntilCleared() throws Exception {
    File pending = new File(context.getDir("com.zalvotor.tracking", Context.MODE_PRIVATE), "pending");
    Tracker first = started();
    first.trackScreenView("Kept");
    awaitChunk(pending);
    // Stopped before any flush, so nothing goes out now.
    first.stopTracker();
    assertNoRequest();

    Tracker second = started();
    // No flush here: starting sends the kept chunk by itself.
    assertEquals("Kept", onlyEvent("screen_view").getString("name"));
    awaitSent();
    second.trackScreenView("Cleared");
    awaitChunk(pending);
    second.stopTracker();
    second.clearPendingEvents();
    assertFalse(pending.exists());

    // A flush with no pending events sends nothing.
    started().flush();
    assertNoRequest();
  }

  @Test
  public void settings_hostsFromSystemProperties() throws Exception {
    Field instance = TrackerConfig.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    System.setProperty("com.zalvotor.trackingHost", host);
    System.setProperty("com.zalvotor.notificationsHost", host);
    try {
      Tracker tracker = started();
      tracker.trackScreenView("Home");
      tracker.flush();
      onlyEvent("screen_view");
      tracker.setUserConsentNotifications(UserConsent.Granted);
      tracker.sendNotificationToken("token-1");
      assertEquals("PUT", request()[0]);
    } finally {
      // Cleared in finally so the properties never reach later tests, whose setUp sets the hosts
      // directly.
      System.clearProperty("com.zalvotor.trackingHost");
      System.clearProperty("com.zalvotor.notificationsHost");
    }
  }

  @Test
  public void clientInfo_withAndWithoutGeoPosition() throws Exception {
    ClientInfo info = new ClientInfo.ClientInfoBuilder().appName("App").screenWidth(320).build();
    JSONObject json = info.getJSONObject();
    assertEquals("App", json.getString("app_name"));
    assertEquals(320, json.getInt("screen_width"));
    assertFalse(json.has("model"));
    assertFalse(json.has("geo_position"));

    JSONObject geo = new ClientInfo.ClientInfoBuilder(info).geoPosition(new GeoPosition(52.5, 13.4))
        .build().getJSONObject();
    assertEquals("App", geo.getString("app_name"));
    assertEquals(52.5, geo.getJSONObject("geo_position").getDouble("latitude"), 0);
    assertEquals(13.4, geo.getJSONObject("geo_position").getDouble("longitude"), 0);
  }
}
