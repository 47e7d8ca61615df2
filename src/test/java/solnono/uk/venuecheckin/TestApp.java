package solnono.uk.venuecheckin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import solnono.uk.venuecheckin.database.AppDatabase;
import solnono.uk.venuecheckin.database.CheckInDao;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Test helpers: the app's start as Android does it, and waits for its background threads. */
final class TestApp {
  // Real venue codes, as printed on venue posters (../shared/venue-codes.txt).
  static final String BARNARD_CASTLE = "UKC19TRACING:1:eyJhbGciOiJFUzI1NiIsImtpZCI6IllycWVMVHE4ei1vZkg1bnpsYVNHbllSZkI5YnU5eVBsV1lVXzJiNnFYT1EifQ.eyJpZCI6IjVZM1Y0Mk01Iiwib3BuIjoiQmFybmFyZCBDYXN0bGUiLCJ2dCI6IjAwMCIsInBjIjoiREwxMjhQUiJ9.gINSi7vSZ3hnYceo1BvKF2TLeQHcCpiYbBxn6MvljICKGEfamrT6E1anNpyJl7kAhV0QYO6pQEFsJvPUhE91Iw";
  static final String FACE_OF_BEAUTY = "UKC19TRACING:1:eyJhbGciOiJFUzI1NiIsImtpZCI6IllycWVMVHE4ei1vZkg1bnpsYVNHbllSZkI5YnU5eVBsV1lVXzJiNnFYT1EifQ.eyJpZCI6IjVWOVBXVjlSIiwib3BuIjoiRmFjZSBvZiBCZWF1dHkiLCJ2dCI6IjAwNCIsInBjIjoiTEUxMDBOVyJ9.oAG0uAqZh4BY622xscKd7j3hQOh6R6nziNnrA491LMp_YuKcMYY_VgkLeRgDhizAkjke63CURxZZ8SE4b0lARg";

  /** The code with its character at index changed, to another that base64url allows. */
  static String withCharacterChanged(String code, int index) {
    return code.substring(0, index) + (code.charAt(index) == 'A' ? 'B' : 'A') + code.substring(index + 1);
  }

  /**
   * Drops the database and WorkManager that an earlier test in this sandbox left, then creates the
   * manifest's WorkManager initializer provider, as Android does when the app starts.
   */
  static void start() throws Exception {
    AppDatabase database = (AppDatabase) setStatic(AppDatabase.class, "instance", null);
    if (database != null) {
      database.close();
    }
    setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
    setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
    Robolectric.setupContentProvider(WorkManagerInitializer.class, "solnono.uk.venuecheckin.workmanager-init");
  }

  static CheckInDao dao() {
    return AppDatabase.getInstance(RuntimeEnvironment.getApplication()).checkInDao();
  }

  /** Runs off the main thread, where Room allows queries. */
  static <T> T background(Callable<T> callable) throws Exception {
    return Executors.newSingleThreadExecutor().submit(callable).get();
  }

  /** Runs the main looper until the condition holds, as background results arrive. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(10);
    }
    fail("condition not met within 5 s");
  }

  /** A 640x480 NV21 camera frame, the preview size ScanActivity picks, showing a QR code of text. */
  static byte[] frame(String text) throws Exception {
    BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
    byte[] nv21 = new byte[640 * 480 * 3 / 2];
    Arrays.fill(nv21, (byte) 128);
    for (int y = 0; y < 480; y++) {
      for (int x = 0; x < 640; x++) {
        boolean dark = x >= 120 && x < 520 && y >= 40 && y < 440 && code.get(x - 120, y - 40);
        nv21[y * 640 + x] = (byte) (dark ? 0 : 255);
      }
    }
    return nv21;
  }

  /** The camera that ScanActivity opened. */
  static Camera camera(ScanActivity activity) throws Exception {
    Field field = ScanActivity.class.getDeclaredField("mCamera");
    field.setAccessible(true);
    return (Camera) field.get(activity);
  }

  private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    Object old = field.get(null);
    field.set(null, value);
    return old;
  }
}
