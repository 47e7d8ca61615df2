package solnono.uk.venuecheckin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.time.Instant;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before public void setUp() throws Exception {
    TestApp.start();
  }

  @After public void tearDown() {
    ShadowCamera.clearCameraInfo();
  }

  @Test public void startSchedulesTheThreeWorks() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup();
    WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
    for (String name : new String[] {"clearOldData", "staleDataNotification", "riskyVenues"}) {
      List<WorkInfo> works = workManager.getWorkInfosForUniqueWork(name).get();
      assertEquals(name, 1, works.size());
      assertEquals(name, WorkInfo.State.ENQUEUED, works.get(0).getState());
    }
  }

  @Test public void scannedVenueIsCheckedIn() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    TestApp.await(() -> text(main, R.id.activeCheckIn).equals(main.getString(R.string.main_not_checked_in)));

    main.findViewById(R.id.scan).performClick();
    ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    ScanActivity scanActivity = Robolectric.buildActivity(ScanActivity.class, scan.intent).setup().get();
    shadowOf(TestApp.camera(scanActivity)).invokePreviewCallback(TestApp.frame(TestApp.BARNARD_CASTLE));
    TestApp.await(() -> text(scanActivity, R.id.info).equals("Barnard Castle"));
    scanActivity.findViewById(R.id.positive).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(scanActivity).getResultCode());

    shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanActivity).getResultIntent());
    TestApp.await(() -> text(main, R.id.activeCheckIn).equals("Checked in at Barnard Castle"));
    assertEquals(View.VISIBLE, main.findViewById(R.id.checkOut).getVisibility());
  }

  @Test public void checkOutEndsTheCheckIn() throws Exception {
    Venue venue = Venue.fromCode(TestApp.FACE_OF_BEAUTY);
    TestApp.background(() -> {
      TestApp.dao().checkIn(venue, Instant.now().getEpochSecond());
      return null;
    });
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    TestApp.await(() -> main.findViewById(R.id.checkOut).getVisibility() == View.VISIBLE);

    main.findViewById(R.id.checkOut).performClick();
    TestApp.await(() -> text(main, R.id.activeCheckIn).equals(main.getString(R.string.main_not_checked_in)));
    assertEquals(View.GONE, main.findViewById(R.id.checkOut).getVisibility());
    assertTrue(TestApp.background(() -> TestApp.dao().getCheckInHistorySynchronously()[0].getManualCheckOut()));
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
