/*
 * Exercises the forecast screen that a widget opens. It covers the flipper of today/tomorrow,
 * weekly and radar pages, the graph toggle buttons, the fallbacks when data is missing, the
 * settings menu, the radar image cache and downloads, and the zooming radar view. Each test places
 * a widget through Home, against the stub server that the rule starts on stubs/data. It opens the
 * screen with that widget's id and idles the main looper before reading views. Tests that need
 * other responses stop the server and start a new one on a folder made by Pages.
 */
package jp.melvono.tomapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 8: the forecast screen a widget opens, and its radar page. */
@RunWith(RobolectricTestRunner.class)
public class ForecastScreenTest {
	/**
	 * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7, so index 0 is an unused
	 * blank.
	 */
	static final String[] WEEKDAY = { "", "(日)", "(月)", "(火)", "(水)", "(木)", "(金)", "(土)" };

	@Rule
	public ExternalResource stub = Home.stubRule();

	/**
	 * Passes the widget id as EXTRA_APPWIDGET_ID, then idles so that work posted during setup has
	 * run before any view is read.
	 */
	static WeatherActivity open(int id) {
		WeatherActivity screen = Robolectric.buildActivity(WeatherActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		Home.idle();
		return screen;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(WeatherActivity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/**
	 * Gives the resource id that Robolectric's shadow records for the drawable, so images can be
	 * compared by id rather than by object.
	 */
	static int resource(android.graphics.drawable.Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	static MyFlipper flipper(WeatherActivity screen) {
		return (MyFlipper) screen.findViewById(R.id.myFlipper1);
	}

	/** Lets the page scroll run to its end, as the frames drawn meanwhile would. */
	static int pageShown(WeatherActivity screen) {
		// computeScroll is normally driven by drawing, so calling it by hand after a second of
		// looper time brings the flipper to where its scroll ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		flipper(screen).computeScroll();
		return flipper(screen).getDisplayedChild();
	}

	static String dayLabel(Calendar day) {
		// Month and day without padding, then the weekday mark; for example, March 5 on a Tuesday
		// gives 3/5 followed by WEEKDAY[3].
		return new SimpleDateFormat("M/d").format(day.getTime()) + WEEKDAY[day.get(Calendar.DAY_OF_WEEK)];
	}

	@Test
	public void forecastScreenShowsTodayTomorrowWeeklyAndRadarPagesAndMovesBetweenThem() {
		int id = Home.place(WeatherWidgetProvider1x4.class);
		WeatherActivity screen = open(id);

		// With default settings there are three pages: today/tomorrow at 0, weekly at 1 and radar
		// at 2.
		assertEquals(3, flipper(screen).getChildCount());
		assertEquals("大阪市", text(screen, R.id.Act_textView_pointname));
		assertEquals("今日明日の天気", text(screen, R.id.Act_textView_name));
		View today = flipper(screen).getChildAt(0);
		ViewGroup slots = (ViewGroup) today.findViewById(R.id.linearLayout_wether_list);
		// Worked for slot 2: 14 entries are expected, the first labelled 6 and showing 7℃, so the
		// list starts at the current slot and shrinks by one entry for each slot already passed.
		int slot = WidgetTest.slotNow();
		assertEquals(16 - slot, slots.getChildCount());
		assertEquals(String.valueOf(slot * 3), text(slots.getChildAt(0), R.id.Act_TextView_time));
		assertEquals((5 + slot) + "℃", text(slots.getChildAt(0), R.id.Act_TextView_temp));
		Calendar day = GetWeatherPageTask.getJapanCalendarInstance();
		assertEquals(dayLabel(day), text(today, R.id.textView_date_today));
		// Tomorrow is today's calendar moved on by one day, so month and year ends roll over as
		// well.
		day.add(Calendar.DATE, 1);
		assertEquals(dayLabel(day), text(today, R.id.textView_date_tommrow));

		// the weekly page from the point page: a column a day from the day after tomorrow
		View weekly = flipper(screen).getChildAt(1);
		ViewGroup days = (ViewGroup) weekly.findViewById(R.id.linearLayout_weekly_list);
		// Six columns here, against eight in the weekly-from-today layout checked in
		// screenFallsBackWhenDataIsMissing.
		assertEquals(6, days.getChildCount());
		assertEquals("12", text(days.getChildAt(0), R.id.Act_TextView_temp_H));
		assertEquals("3", text(days.getChildAt(0), R.id.Act_TextView_temp_L));
		// The second column carries separate left and right icons, while the fifth shows the
		// single centre arrow.
		ImageView left = (ImageView) days.getChildAt(1).findViewById(R.id.Act_image_weathL_A);
		ImageView right = (ImageView) days.getChildAt(1).findViewById(R.id.Act_image_weathR_B);
		assertEquals(R.drawable.croud, resource(left.getDrawable()));
		assertEquals(R.drawable.sun, resource(right.getDrawable()));
		ImageView centre = (ImageView) days.getChildAt(4).findViewById(R.id.Act_image_weathC);
		assertEquals(R.drawable.arrow_weekly, resource(centre.getDrawable()));

		// Parallel arrays: each button press must set the matching title and move the flipper to
		// page 1, 2 and then back to 0, walking forward and returning to the start.
		int[] buttons = { R.id.button_weekly, R.id.button_amedas, R.id.button_today_tommorow_wether };
		String[] titles = { "週間天気　[大阪]", "アメダス・レーダー", "今日明日の天気" };
		int[] pages = { 1, 2, 0 };
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			assertEquals(titles[i], text(screen, R.id.Act_textView_name));
			// Read through pageShown, since the scroll needs looper time and a computeScroll call
			// before the displayed child changes.
			assertEquals(pages[i], pageShown(screen));
		}
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void graphButtonsToggleTheirSeries() {
		WeatherActivity screen = open(Home.place(WeatherWidgetProvider1x4.class));
		View today = flipper(screen).getChildAt(0);
		View temp = today.findViewById(R.id.button_act_temp);
		ImageView graph = (ImageView) today.findViewById(R.id.imageView_graph_wether);
		// The drawable from before the click, kept to prove that the graph is redrawn as a new
		// drawable.
		Object drawn = graph.getDrawable();

		// One click turns the temperature series off: the button shows uncheck, the flag is false
		// and a new graph drawable is set. A second click turns it back on.
		temp.performClick();
		assertEquals(R.drawable.uncheck, resource(temp.getBackground()));
		assertNotSame(drawn, graph.getDrawable());
		assertFalse(screen.wetherview.check_graph_temp);
		temp.performClick();
		assertEquals(R.drawable.check, resource(temp.getBackground()));

		// The weekly rain toggle sits on page 1 and flips the weekly view's own flag, separate
		// from the today page's flags.
		View rain = flipper(screen).getChildAt(1).findViewById(R.id.button_act_weekly_rain);
		rain.performClick();
		assertEquals(R.drawable.uncheck, resource(rain.getBackground()));
		assertFalse(screen.weekView.check_graph_weekly_rain);

		// the rain text of the first two days is half the size of the others
		ViewGroup days = (ViewGroup) flipper(screen).getChildAt(1).findViewById(R.id.linearLayout_weekly_list);
		// Sizes are compared in pixels with a small tolerance, because getTextSize returns a
		// scaled float.
		float small = ((TextView) days.getChildAt(0).findViewById(R.id.Act_TextView_rain)).getTextSize();
		assertEquals(small * 2, ((TextView) days.getChildAt(2).findViewById(R.id.Act_TextView_rain)).getTextSize(), 0.01f);
	}

	@Test
	public void screenFallsBackWhenDataIsMissing() throws Exception {
		// weekly from today: the area page alone, so weekly comes first and radar second
		int id = Home.place(WeatherWidgetProvider1x4.class);
		// Changed through the widget's settings screen, whose pause and the service run that
		// follows apply the choice before the forecast screen opens.
		Home.settings(id, pref -> Home.setList(pref, R.string.key_list_which_weather, "週間天気（当日から）"));
		WeatherActivity screen = open(id);
		assertEquals(2, flipper(screen).getChildCount());
		assertEquals("週間天気　[大阪]", text(screen, R.id.Act_textView_name));
		// The today/tomorrow button is disabled because that page is absent from this layout.
		assertFalse(screen.findViewById(R.id.button_today_tommorow_wether).isEnabled());
		// Eight daily columns here, against six when the weekly page follows the point page.
		assertEquals(8, ((ViewGroup) flipper(screen).getChildAt(0).findViewById(R.id.linearLayout_weekly_list)).getChildCount());

		// a point page that said it has no weekly forecast: a placeholder page, its button off
		Home.stopStub();
		// The server is swapped for one serving a folder whose point page lacks the weekly table;
		// the rule's after then stops this latest server.
		Home.startStub(Pages.withoutWeekly());
		// Placed only after the swap, so its setup runs against the new folder.
		int noWeekly = Home.place(WeatherWidgetProvider1x2.class);
		screen = open(noWeekly);
		assertEquals(3, flipper(screen).getChildCount());
		// The page count stays three; the weekly page is present but holds no columns.
		assertEquals(0, ((ViewGroup) flipper(screen).getChildAt(1).findViewById(R.id.linearLayout_weekly_list)).getChildCount());
		assertFalse(screen.findViewById(R.id.button_weekly).isEnabled());

		// nothing to show: the notice, and the last fetch time is cleared for the next start
		Home.app().deleteFile("d-p-27-81-27100.html");
		// Deleting the file named above from the app's files is what leaves this open with nothing
		// to show.
		screen = open(noWeekly);
		assertEquals("天気予報を表示できません。戻るボタンを押し、再度開いてください。", ShadowToast.getTextOfLatestToast());
		// Reading 0 rather than the -1 default shows that the key was written back as zero, not
		// removed.
		assertEquals(0, WidgetTest.settings().getLong("key_pref_last_get_wether_time", -1));
		assertEquals(1, flipper(screen).getChildCount());
	}

	@Test
	public void listStartsAtNowEvenWhenTheLastFetchTimeWasCleared() {
		int id = Home.place(WeatherWidgetProvider1x4.class);
		// Clearing the last fetch time before opening must not shift the start: the list still
		// begins at the current slot and the date label at today.
		GetWeatherPageTask.ClearLastGetTime(Home.app());
		View today = flipper(open(id)).getChildAt(0);
		assertEquals(16 - WidgetTest.slotNow(), ((ViewGroup) today.findViewById(R.id.linearLayout_wether_list)).getChildCount());
		assertEquals(dayLabel(GetWeatherPageTask.getJapanCalendarInstance()), text(today, R.id.textView_date_today));
	}

	@Test
	public void menuOpensTheWidgetsSettingsAndTheCommonSettings() {
		int id = Home.place(WeatherWidgetProvider1x4.class);
		// Built through a controller rather than open, so the same screen can be paused and
		// resumed later.
		ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		Home.idle();
		WeatherActivity screen = controller.get();
		// Menu item ids 1 and 2 open, in turn, this widget's own settings carrying its id and then
		// the common settings.
		shadowOf(screen).clickMenuItem(1);
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(WidgetPreference.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		shadowOf(screen).clickMenuItem(2);
		assertEquals(WidgetPreferenceAll.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// the screen stays under the settings and shows the new choice on return; Home ends it
		controller.userLeaving().pause();
		// Both leaves look the same to the screen, but only the first comes right after the menu
		// started a screen, and only that one keeps the screen alive.
		assertFalse(screen.isFinishing());
		Home.settings(id, pref -> Home.setList(pref, R.string.key_list_which_weather, "週間天気（当日から）"));
		// Resuming with the changed preference must rebuild the pages, giving the weekly title and
		// two pages.
		controller.resume();
		Home.idle();
		assertEquals("週間天気　[大阪]", text(screen, R.id.Act_textView_name));
		assertEquals(2, flipper(screen).getChildCount());
		controller.userLeaving().pause();
		assertTrue(screen.isFinishing());
	}

	static Spinner spinner(WeatherActivity screen, int id) {
		return (Spinner) screen.findViewById(id);
	}

	/**
	 * Idles after selecting, so any work the selection posted has run before the test looks at
	 * files.
	 */
	static void choose(WeatherActivity screen, int spinner, int position) {
		spinner(screen, spinner).setSelection(position);
		Home.idle();
	}

	@Test
	public void radarPageDownloadsTheChosenImageAndKeepsItUntilItsNextUpdate() throws Exception {
		// A private copy of the samples, so a file can be added without touching stubs/data.
		File images = Pages.copyOfSamples();
		// Serves the same sample bytes as area 000, which spinner position 0 requests.
		Files.copy(new File(images, "images/radar-211.png").toPath(), new File(images, "images/radar-000.png").toPath());
		Home.stopStub();
		Home.startStub(images);
		WeatherActivity screen = open(Home.place(WeatherWidgetProvider1x4.class));
		byte[] sample = Files.readAllBytes(new File(images, "images/radar-211.png").toPath());

		// the widget's area 81 is radar area 211, position 11
		assertEquals(11, spinner(screen, R.id.spinner_area).getSelectedItemPosition());
		// Images are stored per spinner position, as radar-<position>.png in the app's files, not
		// per area code.
		File radar = screen.getFileStreamPath("radar-11.png");
		assertArrayEquals(sample, Files.readAllBytes(radar.toPath()));

		// position 0 asks for the whole country as area 000
		choose(screen, R.id.spinner_area, 0);
		assertArrayEquals(sample, Files.readAllBytes(screen.getFileStreamPath("radar-0.png").toPath()));

		// a cached radar image is kept until the next 5-minute step, then fetched again
		Files.write(radar.toPath(), "kept".getBytes());
		choose(screen, R.id.spinner_area, 11);
		assertArrayEquals("kept".getBytes(), Files.readAllBytes(radar.toPath()));
		// Six minutes back always crosses at least one 5-minute boundary, whatever the current
		// minute, so the next selection must fetch again.
		radar.setLastModified(System.currentTimeMillis() - 6 * 60 * 1000);
		// Choosing 0 first makes the selection of 11 a real change, since a Spinner does not
		// report reselecting the item already chosen.
		choose(screen, R.id.spinner_area, 0);
		choose(screen, R.id.spinner_area, 11);
		assertArrayEquals(sample, Files.readAllBytes(radar.toPath()));

		// an image the server lacks (404) leaves the cached one
		File rain = screen.getFileStreamPath("rain-11.png");
		Files.write(rain.toPath(), "old".getBytes());
		// 2 * 3600 * 1000 ms is two hours, so age alone calls for a fetch; the 404 must then leave
		// the old bytes in place.
		rain.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000);
		// Type position 1 uses rain-<position>.png, and the area choice must stay at 11 across the
		// type change.
		choose(screen, R.id.spinner_type, 1);
		assertEquals(11, spinner(screen, R.id.spinner_area).getSelectedItemPosition());
		assertArrayEquals("old".getBytes(), Files.readAllBytes(rain.toPath()));

		// a download broken off partway leaves no image behind
		try (ServerSocket cut = new ServerSocket(0)) {
			// Each connection gets a chunked reply that announces a 0x100, or 256-byte, chunk but
			// sends three bytes before the socket closes, which breaks the download partway.
			new Thread(() -> {
				while (!cut.isClosed()) {
					try (Socket socket = cut.accept()) {
						// Reads up to 8 KB of the request before replying; its content is ignored.
						socket.getInputStream().read(new byte[8192]);
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\nPNG".getBytes());
					} catch (IOException e) {
					}
				}
			}).start();
			System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
			// Ages the cached radar file past the step, so the type change below triggers a
			// download.
			radar.setLastModified(System.currentTimeMillis() - 6 * 60 * 1000);
			choose(screen, R.id.spinner_type, 0);
			// The broken download must leave no radar file at all, neither the earlier image nor a
			// partial one.
			assertFalse(radar.exists());
		}
	}

	@Test
	public void radarImagePansWithOneFingerAndZoomsWithTwo() {
		WeatherActivity screen = open(Home.place(WeatherWidgetProvider1x4.class));
		ZoomImageView image = (ZoomImageView) screen.findViewById(R.id.imageView_amedas);
		// an image of 2000 x 2000 in a 400 x 400 view
		image.setImageResource(R.drawable.sun);
		// The size fields are set by hand, so fitcenter works from a 2000-pixel image whatever the
		// drawable's real size.
		image.m_imagewidth = 2000;
		image.m_imageheight = 2000;
		image.layout(0, 0, 400, 400);
		// The fit scale is read back from the matrix, so the later checks are relative to it
		// rather than to an assumed value.
		image.fitcenter(screen);
		float fit = values(image)[Matrix.MSCALE_X];

		long t = SystemClock.uptimeMillis();
		touch(image, MotionEvent.ACTION_DOWN, t, new float[][] { { 200, 200 } });
		// The second finger's index goes in the action's pointer-index bits. The fingers start 100
		// apart and move to 200 apart, so the scale must double.
		touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, new float[][] { { 150, 200 }, { 250, 200 } });
		touch(image, MotionEvent.ACTION_MOVE, t, new float[][] { { 100, 200 }, { 300, 200 } });
		assertEquals(fit * 2, values(image)[Matrix.MSCALE_X], 0.001f);
		touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, new float[][] { { 100, 200 }, { 300, 200 } });
		touch(image, MotionEvent.ACTION_UP, t, new float[][] { { 100, 200 } });

		float before = values(image)[Matrix.MTRANS_X];
		touch(image, MotionEvent.ACTION_DOWN, t, new float[][] { { 200, 200 } });
		touch(image, MotionEvent.ACTION_MOVE, t, new float[][] { { 170, 200 } });
		// Moving from 200 to 170 must pan the image 30 pixels to the left.
		assertEquals(before - 30, values(image)[Matrix.MTRANS_X], 0.001f);
		// a pan past the image's edge stops at it
		touch(image, MotionEvent.ACTION_MOVE, t, new float[][] { { 5000, 200 } });
		// The translation clamps at 0, where the image's left edge meets the view's left edge.
		assertEquals(0, values(image)[Matrix.MTRANS_X], 0.001f);

		// the glide ticks stop when the image leaves the screen
		assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		((ViewGroup) image.getParent()).removeView(image);
		// getNextScheduledTaskTime is Duration.ZERO when nothing is queued, so the check before
		// the removal shows that a tick was pending after the pan.
		Home.idle();
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	static float[] values(ImageView image) {
		float[] values = new float[9];
		// The nine values come in Matrix order and are read through MSCALE_X and MTRANS_X.
		image.getImageMatrix().getValues(values);
		return values;
	}

	/**
	 * Builds an event whose pointer ids run from 0 to n-1 at the given points, with the same down
	 * and event time, and calls the view's touch handler directly.
	 */
	static void touch(ZoomImageView image, int action, long time, float[][] points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		// Meta and button state are 0, x and y precision are 1, and device, edge flags, source and
		// flags are all 0.
		image.onTouch(image, MotionEvent.obtain(time, time, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
