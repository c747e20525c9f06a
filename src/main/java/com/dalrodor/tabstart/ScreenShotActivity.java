/*
 * Gets the screen capture consent that TabStartService needs for a one-time screenshot and gives
 * the resulting MediaProjection to the service. The consent result intent is kept in a static
 * field, so later screenshots reuse it without asking again. If reuse throws, the cache is dropped
 * and the consent dialog is shown again. The capture itself is done by startOneTimeScreenCapture
 * on the service.
 */
package com.dalrodor.tabstart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class ScreenShotActivity extends Activity {

	private static final int REQUEST_MEDIA_PROJECTION = 1;
	/**
	 * Static, so it outlives each activity instance. It is set only after an OK result and cleared
	 * when reuse fails.
	 */
	private static Intent savedata = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no running service, nothing is requested here.
		if (TabStartService.instance != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Stored on the service so that onActivityResult and the service use the same
				// manager.
				TabStartService.instance.mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				// Reuse the previously granted capture result if there is one.
				if (savedata != null) {
					try {
						// getMediaProjection accepts the saved data only with RESULT_OK.
						TabStartService.instance.mMediaProjection = TabStartService.instance.mMediaProjectionManager.getMediaProjection(RESULT_OK, savedata);
						TabStartService.instance.startOneTimeScreenCapture();
						finish();
					} catch (Exception e) {
						// Any failure while reusing clears the cache, so this request and later
						// ones go through the consent dialog.
						savedata = null;
						try {
							startActivityForResult(TabStartService.instance.mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
						} catch (NullPointerException ne) {
							Worker.log(ne.getMessage());
						}
					}
				} else {
					try {
						startActivityForResult(TabStartService.instance.mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
					} catch (NullPointerException e) {
						Worker.log(e.getMessage());
					}
				}
			} else {
				// Below API 21 there is no media projection, so the activity only shows a toast
				// and closes.
				Toast.makeText(this, getString(R.string.screen_shot_need_android_m), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == REQUEST_MEDIA_PROJECTION) {
			if (resultCode != RESULT_OK) {
				Worker.log("Screen capture request result is not OK");
				finish();
				return;
			}
			// The service may have stopped while the consent dialog was showing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && TabStartService.instance != null) {
				// Kept so that later instances of this activity can reuse it in onCreate.
				savedata = data;

				TabStartService.instance.mMediaProjection =
						TabStartService.instance.mMediaProjectionManager.getMediaProjection(resultCode, data);
				TabStartService.instance.startOneTimeScreenCapture();
			}
		}
		// Also reached for other request codes and after a successful capture start.
		finish();
	}
}
