package solnono.uk.venuecheckin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
  @After public void tearDown() {
    ShadowCamera.clearCameraInfo();
  }

  @Test public void cameraPermissionIsAskedForAndAGrantOpensTheBackCamera() throws Exception {
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
    ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_warning).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.cancel).getVisibility());
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);

    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_warning).getVisibility());
    assertNull(TestApp.camera(activity));
    TextureView preview = activity.findViewById(R.id.preview);
    preview.getSurfaceTextureListener().onSurfaceTextureSizeChanged(new SurfaceTexture(0), 300, 400);

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(View.GONE, activity.findViewById(R.id.permission_warning).getVisibility());
    assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    assertTrue(shadowOf(TestApp.camera(activity)).isPreviewing());
  }

  @Test public void withoutABackCameraCamera0Opens() {
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Robolectric.buildActivity(ScanActivity.class).setup();
    assertEquals(0, ShadowCamera.getLastOpenedCameraId());
  }

  @Test public void failingCodesShowTheirErrorAndCloseCancels() throws Exception {
    String badSignature = TestApp.withCharacterChanged(TestApp.BARNARD_CASTLE, TestApp.BARNARD_CASTLE.length() - 20);
    String[][] cases = {
        {"https://example.org/menu", "This is not a venue check-in code."},
        {badSignature, "This venue code is not genuine."}};
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    for (String[] codeAndError : cases) {
      ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
      shadowOf(TestApp.camera(activity)).invokePreviewCallback(TestApp.frame(codeAndError[0]));
      TestApp.await(() -> ((TextView) activity.findViewById(R.id.info)).getText().toString().equals(codeAndError[1]));
      assertEquals("Close", ((TextView) activity.findViewById(R.id.negative)).getText().toString());
      assertEquals(View.GONE, activity.findViewById(R.id.positive).getVisibility());

      activity.findViewById(R.id.negative).performClick();
      assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
      assertTrue(activity.isFinishing());
    }
  }

  @Test public void aCodeReadAsTheScreenStopsIsDroppedAndScanningResumes() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
    shadowOf(TestApp.camera(controller.get())).invokePreviewCallback(TestApp.frame(TestApp.BARNARD_CASTLE));
    while (shadowOf(Looper.getMainLooper()).isIdle()) {
      Thread.sleep(10);
    }
    controller.pause().stop();
    shadowOf(Looper.getMainLooper()).idle();

    controller.start().resume();
    assertTrue(shadowOf(TestApp.camera(controller.get())).isPreviewing());
    assertEquals(View.GONE, controller.get().findViewById(R.id.bottom).getVisibility());
  }

  @Test public void cancelButtonCancels() {
    ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
    activity.findViewById(R.id.cancel).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  private static void addCamera(int id, int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    ShadowCamera.addCameraInfo(id, info);
  }
}
