/*
 * Answers an outside app's pick-image request through two starts of the same activity. On the
 * first start it opens the splash screen with the intent-filter flag, so the user picks an emoji
 * in the packs screens. When it comes back to the front, it reads the sticky FileHolder posted
 * there, turns the file into a result intent (or RESULT_CANCELED) and finishes. The
 * imRequestHandled flag tells the two starts apart, and a recreated instance counts as returning.
 */
package com.galrivia.ochatbasic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galrivia.ochatbasic.holder.FileHolder;
import com.galrivia.ochatbasic.helper.LogUtils;
import com.galrivia.ochatbasic.sharing.ImageSharingHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

public class PickImageRequestActivity extends AppCompatActivity {

	private static final String TAG = LogUtils.truncateTag(PickImageRequestActivity.class.getSimpleName());
	private boolean imRequestHandled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before the superclass call. A restored instance skips launching the splash screen
		// again and goes straight to building the response.
		imRequestHandled = savedInstanceState != null;

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (imRequestHandled) {
			prepareImagePickResponse();
			LogUtils.logVerbose(TAG, "Activity is done and should be closed");
			finish();
		} else {
			imRequestHandled = true;

			Intent packsIntent = new Intent(this, SplashScreenActivity.class);
			packsIntent.putExtra("im_mode_pick_image_request_from_intent_filter", true);
			startActivity(packsIntent);
		}
	}

	private void prepareImagePickResponse() {
		LogUtils.logDebug(TAG, "prepareImagePickResponse() called");
		// The sticky event is removed once read, so a later request cannot reuse the same file.
		final FileHolder fileHolder = EventBus.getDefault().getStickyEvent(FileHolder.class);
		if (fileHolder == null) {
			LogUtils.logDebug(TAG, "Event is null, set RESULT_CANCELED");
			setResult(RESULT_CANCELED);
		} else {
			EventBus.getDefault().removeStickyEvent(fileHolder);
			final File file = fileHolder.getFile();
			if (file == null) {
				LogUtils.logDebug(TAG, "File is null, set RESULT_CANCELED");
				setResult(RESULT_CANCELED);
			} else {
				LogUtils.logDebug(TAG, "File is " + file.getAbsolutePath());
				// A null intent from the helper is reported as a cancelled pick rather than an
				// empty success.
				final Intent responseIntent = ImageSharingHelper.createDirectShareIntent(file);

				if (responseIntent == null) {
					LogUtils.logDebug(TAG, "Intent is null, set RESULT_CANCELED");
					setResult(RESULT_CANCELED);
				} else {
					LogUtils.logDebug(TAG, "Set RESULT_OK and intent");
					setResult(RESULT_OK, responseIntent);
				}
			}
		}
	}
}
