/*
 * Scans QR codes from the camera preview and returns the decoded Venue to the calling activity.
 * onCreate wires the TextureView listener and asks for camera permission; onStart or the
 * permission result then call startCamera, which opens a back facing camera (or camera 0), works
 * out rotation and mirroring, picks the largest preview size and installs a preview callback. Each
 * frame is decoded with ZXing on a background thread, at most one at a time, and the first
 * successful read is passed to Venue.fromCode on the UI thread, which shows an accept or reject
 * screen. mCamera is shared by the lifecycle methods, the surface callbacks and
 * setPreviewTransformation, and onStop nulls it so they skip camera work.
 */
package solnono.uk.venuecheckin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Animatable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

public class ScanActivity extends AppCompatActivity
{
	/**
	 * Key under which the confirmed Venue is stored in the result Intent; Venue is Serializable,
	 * so callers read it back as a Serializable extra.
	 */
	public static final String EXTRA_VENUE = "venue";
	/**
	 * Matched in onRequestPermissionsResult to recognise the answer to the camera request.
	 */
	private static final int CAMERA_PERMISSION_REQUEST_CODE = 1;

	/**
	 * Null before startCamera and after onStop releases the camera; every user checks for null
	 * first.
	 */
	private Camera mCamera;
	/**
	 * Display orientation in degrees, one of 0, 90, 180 or 270; setPreviewTransformation uses it
	 * to decide whether the preview's width and height swap on screen.
	 */
	private int mCameraRotation;
	/**
	 * True only for a front facing camera, which makes setPreviewTransformation flip the image
	 * horizontally.
	 */
	private boolean mCameraMirrored;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scan_activity);

		// Keep the screen on while scanning
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Attach the camera to the preview surface when it
		// becomes available and detach it when it goes away
		((TextureView)findViewById(R.id.preview)).setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
		{
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
			{
				if (mCamera != null)
				{
					try
					{
						// The surface can arrive after startCamera has already started the preview
						// without a target, so the camera is attached and the scale computed here;
						// if the surface came first, startCamera attaches it instead.
						mCamera.setPreviewTexture(surfaceTexture);

						setPreviewTransformation();
					}
					catch (IOException e)
					{
						// Ignore
					}
				}
			}

			@Override
			public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height)
			{
				// The aspect-fill scale depends on the view size, so it must be recomputed after a
				// resize. Without a camera there is no preview to scale.
				if (mCamera != null)
				{
					setPreviewTransformation();
				}
			}

			@Override
			public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture)
			{
				if (mCamera != null)
				{
					// The preview is stopped before the texture is detached and started again
					// afterwards.
					mCamera.stopPreview();
					try
					{
						mCamera.setPreviewTexture(null);
					} catch (IOException e)
					{
						// Ignore
					}
					mCamera.startPreview();
				}

				// Returning true lets the TextureView release the SurfaceTexture itself.
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture)
			{
			}
		});
		((TextureView) findViewById(R.id.preview)).setOpaque(false);

		// Handle cancellation
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// User cancelled out without choosing a venue
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		// Without permission the warning and cancel button let the user leave; the camera is
		// started later by onRequestPermissionsResult or the next onStart.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			findViewById(R.id.permission_warning).setVisibility(View.VISIBLE);
			findViewById(R.id.cancel).setVisibility(View.VISIBLE);

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Also runs when the activity comes back to the foreground, reopening the camera that
		// onStop released.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
		{
			startCamera();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (mCamera != null)
		{
			// The callback is cleared before release so no more frames start decodes, and mCamera
			// is nulled so the surface callbacks and a pending result runnable skip the camera.
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// An empty grantResults array is ignored; a denial leaves the warning and cancel button
		// showing.
		if (requestCode == CAMERA_PERMISSION_REQUEST_CODE && grantResults.length > 0)
		{
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				findViewById(R.id.permission_warning).setVisibility(View.GONE);

				startCamera();
			}
		}
	}

	private void startCamera()
	{
		// Already open when both onStart and the permission result start it
		if (mCamera != null)
		{
			return;
		}

		// Hides the result icon and button bar from an earlier scan, so reopening in onStart
		// returns the screen to the scanning state.
		findViewById(R.id.icon).setVisibility(View.GONE);
		findViewById(R.id.bottom).setVisibility(View.GONE);
		findViewById(R.id.cancel).setVisibility(View.VISIBLE);

		// Find a back facing camera
		int cameraID = 0;
		final Camera.CameraInfo info = new Camera.CameraInfo();
		// Stops at the first back facing camera, or runs to the camera count if there is none;
		// info then holds data for the last camera checked.
		for (; cameraID < Camera.getNumberOfCameras(); ++cameraID)
		{
			Camera.getCameraInfo(cameraID, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				break;
			}
		}

		// No back facing camera, just find out which
		// direction the first camera is facing
		if (cameraID == Camera.getNumberOfCameras())
		{
			// Example: two front cameras end the loop at 2, so the ID resets to 0 and info is
			// reloaded to match the camera actually opened.
			cameraID = 0;
			Camera.getCameraInfo(0, info);
		}

		mCamera = Camera.open(cameraID);

		final int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int rotationDegrees = 0;
		switch (rotation)
		{
			case Surface.ROTATION_90: rotationDegrees = 90; break;
			case Surface.ROTATION_180: rotationDegrees = 180; break;
			case Surface.ROTATION_270: rotationDegrees = 270; break;
		}
		// Example: back camera with orientation 90 on a display at ROTATION_90 gives (90 - 90 +
		// 360) % 360 = 0; front camera with orientation 270 at ROTATION_0 gives (360 - 270) % 360
		// = 90.
		mCameraRotation = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ?
				(360 - (info.orientation + rotationDegrees) % 360) % 360 :
				(info.orientation - rotationDegrees + 360) % 360;
		mCameraMirrored = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

		mCamera.setDisplayOrientation(mCameraRotation);

		Camera.Parameters parameters = mCamera.getParameters();

		// Continuous focus is set only if the device lists it; otherwise the default focus mode
		// stays.
		if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
		{
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}

		// getSupportedSceneModes can return null, so it is checked before contains.
		if (parameters.getSupportedSceneModes() != null &&
			parameters.getSupportedSceneModes().contains(Camera.Parameters.SCENE_MODE_BARCODE))
		{
			parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
		}

		Camera.Size previewSize = null;
		int maxArea = 0;
		// Example: 1920x1080 (2,073,600) beats 1280x960 (1,228,800); the strict comparison keeps
		// the first size on a tie.
		for (Camera.Size size : parameters.getSupportedPreviewSizes())
		{
			if (size.width * size.height > maxArea)
			{
				previewSize = size;
				maxArea = previewSize.width * previewSize.height;
			}
		}
		parameters.setPreviewSize(previewSize.width, previewSize.height);

		mCamera.setParameters(parameters);

		// Copied into finals for the callback, which reads each frame as a buffer of this size.
		final int preview_width = previewSize.width;
		final int preview_height = previewSize.height;
		mCamera.setPreviewCallback(new Camera.PreviewCallback()
		{
			// A fair single permit: while a decode runs, tryAcquire fails and new frames are
			// dropped rather than queued.
			private Semaphore lock = new Semaphore(1, true);
			// Volatile because it is set on the decode thread and read on the thread delivering
			// preview frames.
			private volatile boolean haveCode = false;

			@Override
			public void onPreviewFrame(final byte[] data, Camera camera)
			{
				if (haveCode)
				{
					return;
				}

				// The decode thread gets its own copy instead of sharing the array passed to this
				// callback.
				final byte[] copy = Arrays.copyOf(data, data.length);

				if (lock.tryAcquire())
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								// Try to decode a QR code from the image
								Result result;
								try
								{
									// Reads the luminance plane at the start of the frame over the
									// whole preview area, without flipping it, and binarizes it
									// for the reader.
									BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(copy, preview_width, preview_height, 0,0,preview_width,preview_height,false)));
									QRCodeReader reader = new QRCodeReader();
									result = reader.decode(bitmap);
								}
								catch (NotFoundException|FormatException|ChecksumException ex)
								{
									// No QR code found
									return;
								}

								// QR code found
								//
								// Only allow one, so stop any more frames going through here.
								haveCode = true;

								// Interpret the reading
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// Freezes the preview on the scanned frame while the
										// result is on screen. The camera is gone if onStop ran
										// first; onStart then opens it again and hides the result.
										if (mCamera != null)
										{
											mCamera.stopPreview();
										}

										// Each rejection type shows its own message in the info
										// view; a ClientException leaves that text as it was but
										// still shows the rejected screen.
										Venue venue;
										try
										{
											venue = Venue.fromCode(result.getText());
										} catch (Venue.IncorrectCodeTypeException e)
										{
											((TextView)findViewById(R.id.info)).setText(R.string.scan_error_unrecognised_format);
											venue = null;
										} catch (Venue.UnsupportedVersionException e)
										{
											((TextView)findViewById(R.id.info)).setText(R.string.scan_error_unsupported_version);
											venue = null;
										} catch (Venue.MalformedCodeException e)
										{
											((TextView)findViewById(R.id.info)).setText(R.string.scan_error_malformed_code);
											venue = null;
										} catch (Venue.InvalidSignatureException e)
										{
											((TextView)findViewById(R.id.info)).setText(R.string.scan_error_invalid_signature);
											venue = null;
										} catch (Venue.ClientException e)
										{
											// An error in the interpreting code
											venue = null;
										}

										// An accepted code offers confirm and cancel; a rejected
										// one offers only close.
										if (venue != null)
										{
											((ImageView)findViewById(R.id.icon)).setImageResource(R.drawable.code_accepted);
											((Animatable)((ImageView)findViewById(R.id.icon)).getDrawable()).start();

											findViewById(R.id.icon).setVisibility(View.VISIBLE);

											((TextView)findViewById(R.id.info)).setText(venue.name);

											((Button)findViewById(R.id.negative)).setText(R.string.cancel);
											findViewById(R.id.negative).setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View view)
												{
													setResult(Activity.RESULT_CANCELED);
													finish();
												}
											});
											findViewById(R.id.negative).setVisibility(View.VISIBLE);

											((Button)findViewById(R.id.positive)).setText(R.string.confirm);
											final Venue finalVenue = venue;
											findViewById(R.id.positive).setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View view)
												{
													// Pass the chosen venue back to the calling activity
													Intent intent = new Intent();
													// Only the confirm button returns RESULT_OK; every
													// other exit reports RESULT_CANCELED.
													intent.putExtra(EXTRA_VENUE, finalVenue);
													setResult(Activity.RESULT_OK, intent);
													finish();
												}
											});
											findViewById(R.id.positive).setVisibility(View.VISIBLE);

											// The bottom bar's buttons take over from the separate
											// cancel button while a result shows.
											findViewById(R.id.cancel).setVisibility(View.GONE);
											findViewById(R.id.bottom).setVisibility(View.VISIBLE);
										}
										else
										{
											((ImageView)findViewById(R.id.icon)).setImageResource(R.drawable.code_rejected);
											((Animatable)((ImageView)findViewById(R.id.icon)).getDrawable()).start();
											findViewById(R.id.icon).setVisibility(View.VISIBLE);

											((Button)findViewById(R.id.negative)).setText(R.string.close);
											findViewById(R.id.negative).setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View view)
												{
													setResult(Activity.RESULT_CANCELED);
													finish();
												}
											});

											findViewById(R.id.negative).setVisibility(View.VISIBLE);
											findViewById(R.id.positive).setVisibility(View.GONE);
											findViewById(R.id.cancel).setVisibility(View.GONE);
											findViewById(R.id.bottom).setVisibility(View.VISIBLE);
										}
									}
								});
							}
							finally
							{
								// Released in finally so the permit comes back whether or not a
								// code was found.
								lock.release();
							}
						}
					}).start();
				}
			}
		});

		// If the surface already exists, as when onStart reopens the camera,
		// onSurfaceTextureAvailable will not fire again, so the camera is attached here.
		if (((TextureView)findViewById(R.id.preview)).isAvailable())
		{
			try
			{
				mCamera.setPreviewTexture(((TextureView)findViewById(R.id.preview)).getSurfaceTexture());

				setPreviewTransformation();
			}
			catch (IOException e)
			{
				// Ignore
			}
		}

		// The preview starts even without a texture; the surface listener attaches one when it
		// appears.
		mCamera.startPreview();
	}

	/**
	 * Scales the TextureView content so the preview fills the view without distortion, cropping
	 * the overflow. Example: a 1920x1080 preview at rotation 90 has aspect 1080/1920 = 0.5625; a
	 * 1080x2160 view has 0.5, so x is scaled by 0.5625 / 0.5 = 1.125 and the sides are cut off.
	 * Needs an open camera and a laid-out view.
	 */
	private void setPreviewTransformation()
	{
		float previewAspect;
		Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
		previewAspect = (float)previewSize.width / (float)previewSize.height;
		// At 90 or 270 degrees the preview appears on screen with width and height swapped.
		if (mCameraRotation == 90 || mCameraRotation == 270)
		{
			previewAspect = 1.0f / previewAspect;
		}

		TextureView textureView = findViewById(R.id.preview);

		int viewWidth = textureView.getWidth();
		int viewHeight = textureView.getHeight();
		float viewAspect = (float)viewWidth / (float)viewHeight;

		Matrix matrix = new Matrix();
		if (viewAspect > previewAspect)
		{
			// Scaling about the view centre makes the crop equal on both edges.
			matrix.setScale(1.0f, viewAspect / previewAspect, viewWidth / 2.0f, viewHeight / 2.0f);
		}
		else
		{
			matrix.setScale(previewAspect / viewAspect, 1.0f, viewWidth / 2.0f, viewHeight / 2.0f);
		}
		if (mCameraMirrored)
		{
			// Mirrors about the vertical centre line so a front camera preview behaves like a
			// mirror.
			matrix.postScale(-1, 1, viewWidth / 2.0f, viewHeight / 2.0f);
		}
		textureView.setTransform(matrix);
	}
}
