/*
 * Saves an uncaught crash, as a version line plus stack trace, to a private file. The next
 * Activity that calls bugreport reads and deletes that file and offers to mail it. setup installs
 * one chained default handler per process, and that handler writes the file before passing the
 * crash on to the handler that was there before. The report file is the only state shared between
 * the crashing process and the later screen.
 */
package jp.melvono.tomapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Keeps an uncaught crash as a report in the app's files, and offers it by mail on the next screen
 * that starts.
 */
public class ErrorReporter {
	static final String REPORT_FILE = "bugreport.txt";

	/**
	 * Installs a handler that writes the crash's stack trace to the report file, then lets the
	 * handler that was there before end the process.
	 */
	public static void setup(Context context) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A second setup call would otherwise wrap this class's own handler and write the report
		// twice, so returning here keeps a single handler in the chain.
		if (previous instanceof Handler) {
			return;
		}
		// The application context is held because the default handler lives on after the screen
		// that installed it.
		Thread.setDefaultUncaughtExceptionHandler(new Handler(context.getApplicationContext(), previous));
	}

	static class Handler implements Thread.UncaughtExceptionHandler {
		final Context context;
		final Thread.UncaughtExceptionHandler previous;

		Handler(Context context, Thread.UncaughtExceptionHandler previous) {
			this.context = context;
			this.previous = previous;
		}

		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				FileOutputStream out = context.openFileOutput(REPORT_FILE, Context.MODE_PRIVATE);
				out.write(("Version: " + GetWeatherPageTask.getVersionNumber(context) + "\n" + trace).getBytes("UTF-8"));
				out.close();
			} catch (Exception e) {
			}
			// Reached even when writing the report failed, because the catch ignores the error, so
			// the earlier handler, if any, still receives the crash.
			if (previous != null) {
				previous.uncaughtException(thread, ex);
			}
		}
	}

	/**
	 * On a screen, offers a kept report and removes it: the positive button sends it by mail, the
	 * negative one drops it. Elsewhere, such as in the service, the report waits for a screen.
	 */
	public static void bugreport(final Context context) {
		File file = context.getFileStreamPath(REPORT_FILE);
		if (!(context instanceof Activity) || !file.exists()) {
			return;
		}
		final String report;
		try {
			FileInputStream in = new FileInputStream(file);
			// The buffer is sized from the file length, and a negative read count gives an empty
			// report through Math.max below.
			byte[] buf = new byte[(int) file.length()];
			int len = in.read(buf);
			in.close();
			report = new String(buf, 0, Math.max(len, 0), "UTF-8");
		} catch (Exception e) {
			return;
		} finally {
			// The finally deletes the file even when reading fails, so a kept report is offered at
			// most once.
			file.delete();
		}
		new AlertDialog.Builder(context)
			.setTitle(R.string.bug_report)
			.setMessage(R.string.bug_report_message)
			.setPositiveButton(R.string.bug_report_positive_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.bug_report));
					intent.putExtra(Intent.EXTRA_TEXT, report);
					context.startActivity(intent);
				}
			})
			.setNegativeButton(R.string.bug_report_negative_button, null)
			.show();
	}
}
