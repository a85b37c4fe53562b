/*
 * Sets up VersionErrorActivity, which shows its alert dialog at once, then presses the positive
 * button and checks that a VIEW intent is sent to the store search for this package and that the
 * activity finishes.
 */
package jp.melvono.tomapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VersionErrorActivityTest {

	@Test
	public void theStoreButtonOpensTheStoreAndEndsTheNotice() {
		VersionErrorActivity activity = Robolectric.buildActivity(VersionErrorActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新について", shadowOf(dialog).getTitle().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's work runs before the started activity is read.
		Home.idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pname:jp.melvono.tomapps", store.getDataString());
		assertTrue(activity.isFinishing());
	}
}
