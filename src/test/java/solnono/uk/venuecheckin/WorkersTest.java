/*
 * Tests the app's three background workers by building each one through WorkManager's default
 * factory and calling doWork on a background thread, against the app's real database and default
 * shared preferences. Each test starts the app through TestApp.start and a local HTTPS server that
 * serves a temporary JSON file. The risky-venue tests write that file to control what the worker
 * fetches and seed check-ins through the DAO. Every test then checks the posted notifications, the
 * notified flag on history entries and the last-updated preference.
 */
package solnono.uk.venuecheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import solnono.uk.venuecheckin.database.CheckIn;

import stubs.RiskyVenuesServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The three workers, created and run as WorkManager does, on the app's database and preferences. */
@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
  /**
   * A Robolectric shadow of the real notification manager, so size() counts what the workers post
   * and drops anything cancelled.
   */
  private final ShadowNotificationManager notifications = shadowOf(context.getSystemService(NotificationManager.class));
  private Path venuesFile;
  private HttpsServer server;

  @Before public void setUp() throws Exception {
    TestApp.start();
    // The file starts empty, and the server answers 404 for an empty body until a test writes a
    // list.
    venuesFile = Files.createTempFile("risky-venues", ".json");
    server = RiskyVenuesServer.start(venuesFile);
  }

  @After public void tearDown() {
    // Stops the server at once so the next setUp can bind port 443 again.
    server.stop(0);
  }

  @Test public void riskyVenueOverlappingACheckInNotifiesOnce() throws Exception {
    // The first visit starts an hour ago, and the second starts 60 seconds later at another venue.
    long start = checkIn(TestApp.BARNARD_CASTLE, Instant.now().getEpochSecond() - 3600);
    checkIn(TestApp.FACE_OF_BEAUTY, start + 60);
    // The risky window ends exactly at the first visit's start, so touching at that instant counts
    // as an overlap; the next test moves until to start - 1 and gets no match.
    serveWindow("5Y3V42M5", start - 3600, start);

    assertEquals(ListenableWorker.Result.success(), run(RiskyVenuesWorker.class));
    assertEquals(1, notifications.size());
    assertEquals("Risky venue", title(notifications.getAllNotifications().get(0)));
    // Only one of the two history entries is marked notified, the one whose venue is listed.
    assertTrue(history()[0].getNotified());
    assertFalse(history()[1].getNotified());
    assertTrue(preferences.getLong(RiskyVenuesWorker.RISKY_VENUES_LAST_UPDATED_PREFERENCE_KEY, 0) > 0);

    // After the notification is cleared, a second run with the same list must post nothing,
    // because that visit is already flagged.
    context.getSystemService(NotificationManager.class).cancelAll();
    run(RiskyVenuesWorker.class);
    assertEquals(0, notifications.size());

    // The other visit's venue is listed later.
    serveWindow("5V9PWV9R", start, start + 60);
    // The window now runs from start to start + 60 and names the second venue, so one new
    // notification appears for that visit.
    run(RiskyVenuesWorker.class);
    assertEquals(1, notifications.size());
  }

  @Test public void riskyVenueListWithoutAMatchOnlyStoresTheTime() throws Exception {
    long start = checkIn(TestApp.BARNARD_CASTLE, Instant.now().getEpochSecond() - 3600);
    serveWindow("5Y3V42M5", start - 3600, start - 1);

    run(RiskyVenuesWorker.class);
    assertEquals(0, notifications.size());
    assertFalse(history()[0].getNotified());
    assertTrue(preferences.getLong(RiskyVenuesWorker.RISKY_VENUES_LAST_UPDATED_PREFERENCE_KEY, 0) > 0);
  }

  @Test public void unreachableServerOrMalformedListChangesNothing() throws Exception {
    checkIn(TestApp.BARNARD_CASTLE, Instant.now().getEpochSecond() - 3600);
    // Four failure cases: unparseable text, no venues key, a venue without riskyWindow, and null,
    // which stops the server so the fetch cannot connect. null comes last because the server is
    // not restarted.
    String[] lists = {"not json", "{\"risky\": []}", "{\"venues\": [{\"id\": \"5Y3V42M5\"}]}", null};
    for (String list : lists) {
      if (list == null) {
        server.stop(0);
      } else {
        Files.write(venuesFile, list.getBytes());
      }
      assertEquals(list, ListenableWorker.Result.success(), run(RiskyVenuesWorker.class));
      assertEquals(list, 0, notifications.size());
      assertFalse(list, history()[0].getNotified());
      // contains(), not getLong() > 0, so storing any value at all would fail the test.
      assertFalse(list, preferences.contains(RiskyVenuesWorker.RISKY_VENUES_LAST_UPDATED_PREFERENCE_KEY));
    }
  }

  @Test public void staleDataNotifiesOncePerDayAndNewDataRemovesIt() throws Exception {
    // Without a stored last-updated time, the worker posts no stale-data notice.
    run(StaleDataNotificationWorker.class);
    assertEquals(0, notifications.size());

    long yesterdayMidnight = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    // One second before yesterday's local midnight counts as stale.
    preferences.edit().putLong(RiskyVenuesWorker.RISKY_VENUES_LAST_UPDATED_PREFERENCE_KEY, yesterdayMidnight - 1).commit();
    run(StaleDataNotificationWorker.class);
    assertEquals(1, notifications.size());
    assertEquals("Risky venue data is out of date", title(notifications.getAllNotifications().get(0)));

    // Exactly yesterday's midnight counts as fresh, and the earlier notice is expected to be gone.
    preferences.edit().putLong(RiskyVenuesWorker.RISKY_VENUES_LAST_UPDATED_PREFERENCE_KEY, yesterdayMidnight).commit();
    run(StaleDataNotificationWorker.class);
    assertEquals(0, notifications.size());

    // Stale again on the same day: already notified today.
    preferences.edit().putLong(RiskyVenuesWorker.RISKY_VENUES_LAST_UPDATED_PREFERENCE_KEY, yesterdayMidnight - 1).commit();
    run(StaleDataNotificationWorker.class);
    assertEquals(0, notifications.size());
  }

  @Test public void oldHistoryIsCleared() throws Exception {
    // The cutoff is local midnight 21 days ago. A visit one second earlier must be deleted, and
    // one at the cutoff must be kept.
    long cutoff = LocalDate.now().minusDays(21).atTime(LocalTime.MIDNIGHT).atZone(ZoneId.systemDefault()).toEpochSecond();
    checkIn(TestApp.BARNARD_CASTLE, cutoff - 1);
    checkIn(TestApp.FACE_OF_BEAUTY, cutoff);

    run(ClearOldHistoryWorker.class);
    CheckIn[] left = history();
    assertEquals(1, left.length);
    assertEquals(cutoff, left[0].getStart());
  }

  /**
   * Returns start so callers can derive other times from it, as the first test does with start +
   * 60.
   */
  private static long checkIn(String code, long start) throws Exception {
    Venue venue = Venue.fromCode(code);
    TestApp.background(() -> {
      TestApp.dao().checkIn(venue, start);
      return null;
    });
    return start;
  }

  private static CheckIn[] history() throws Exception {
    return TestApp.background(() -> TestApp.dao().getCheckInHistorySynchronously());
  }

  /**
   * Rewrites the whole file with a single venue, so any venue served earlier drops out of the
   * list.
   */
  private void serveWindow(String venueId, long from, long until) throws Exception {
    Files.write(venuesFile, ("{\"venues\": [{\"id\": \"" + venueId + "\", \"riskyWindow\": {\"from\": \"" + offsetTime(from)
        + "\", \"until\": \"" + offsetTime(until) + "\"}}]}").getBytes());
  }

  /**
   * Writes times with a +01:00 offset, so the same instant is not in UTC. For example, epoch 0
   * becomes "1970-01-01T01:00+01:00".
   */
  private static String offsetTime(long epochSecond) {
    return OffsetDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneOffset.ofHours(1)).toString();
  }

  private static String title(Notification notification) {
    return notification.extras.getString(Notification.EXTRA_TITLE);
  }

  /** Creates the worker through WorkManager's default factory and runs it off the main thread. */
  private ListenableWorker.Result run(Class<? extends Worker> type) throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // Uses a random id, empty input data, no tags and a run-attempt count of 0, with one executor
    // as both the background and task executor.
    WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
        new WorkerParameters.RuntimeExtras(), 0, executor, new WorkManagerTaskExecutor(executor),
        WorkerFactory.getDefaultWorkerFactory(), null, null);
    // The default factory has no custom mapping, so it falls back to reflectively constructing the
    // named class with (Context, WorkerParameters).
    Worker worker = (Worker) WorkerFactory.getDefaultWorkerFactory()
        .createWorkerWithDefaultFallback(context, type.getName(), parameters);
    // doWork runs synchronously on TestApp's background thread, and its Result is compared with
    // equals by the tests.
    return TestApp.background(worker::doWork);
  }
}
