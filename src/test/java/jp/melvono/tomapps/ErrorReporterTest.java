/*
 * Checks the crash report's round trip. A crash passed to the installed handler leaves the report
 * file. The next screen's dialog mails it with the stack trace in the text, and the file is gone
 * afterwards. With no file, no dialog appears.
 */
package jp.melvono.tomapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
public class ErrorReporterTest {

	@Test
	public void aCrashIsKeptAndOfferedByMailAtTheNextScreen() {
		// A do-nothing handler becomes the earlier handler, so passing the crash on does not end
		// the test run.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> { });
		VersionErrorActivity crashed = Robolectric.buildActivity(VersionErrorActivity.class).create().get();
		ErrorReporter.setup(crashed);
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertTrue(crashed.getFileStreamPath(ErrorReporter.REPORT_FILE).exists());

		// Creating the next screen is what shows the dialog, so the latest dialog is read right
		// after it.
		WeatherActivity next = Robolectric.buildActivity(WeatherActivity.class).create().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("エラーレポート", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets any work posted by the click finish before the started mail intent is read.
		Home.idle();
		Intent mail = shadowOf(next).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
		assertFalse(next.getFileStreamPath(ErrorReporter.REPORT_FILE).exists());
	}

	@Test
	public void withoutACrashNothingIsOffered() {
		Robolectric.buildActivity(WeatherActivity.class).create();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
