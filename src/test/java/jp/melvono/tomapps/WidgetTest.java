/*
 * Tests of the widgets from placing to drawing, driven through Home. Home.place creates a widget
 * and runs its setup, startService and runServices deliver intents to the widget service, and view
 * and text read what was last drawn. The expected numbers follow the pages served in the run, as
 * traced in the tests below, and also the current three-hour slot in Japan time, so several checks
 * work out the first shown slot from slotNow. A second fetch within two minutes of
 * key_pref_proc_start_time does nothing, and laterThanTwoMinutes moves that time back to allow the
 * next fetch.
 */
package jp.melvono.tomapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 6, 13 and 14: the widgets from placing to drawing, paging and opening. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * Also used by SettingsScreensTest to recognise a fetch request.
	 */
	static final String FORCE_START = "jp.melvono.tomapps.GetWeatherPageTask.ForceStart";
	/**
	 * The point URL /p/27/81/27100.html with every slash turned into a dash. The copy with a "d"
	 * prefix holds the data that the weekly view reads.
	 */
	static final String POINT_FILE = "-p-27-81-27100.html";

	@Rule
	public ExternalResource stub = Home.stubRule();

	/**
	 * Only ViewGroup children are forecast columns. The other children lie between them, so eight
	 * columns make a row of fifteen children, as checked in the three-hour test.
	 */
	static List<View> columns(int id) {
		ViewGroup row = (ViewGroup) Home.view(id).findViewById(R.id.linearLayout_weather);
		List<View> columns = new ArrayList<View>();
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i) instanceof ViewGroup) {
				columns.add(row.getChildAt(i));
			}
		}
		return columns;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int image(View view, int id) {
		// The shadow reports which drawable resource the image was created from.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The 3-hour slot of now (0 to 7) that a widget's first page starts from. */
	static int slotNow() {
		// Integer division maps hours 0 to 23 onto slots 0 to 7, so 14:00 gives slot 4.
		return GetWeatherPageTask.getJapanCalendarInstance().get(Calendar.HOUR_OF_DAY) / 3;
	}

	static SharedPreferences settings() {
		return DBAccess.getSettingSharedPreferences(Home.app());
	}

	/** Moves the last fetch's start back, as if more than two minutes had passed. */
	static void laterThanTwoMinutes() {
		// Three minutes back is enough to be past the two-minute limit on repeated fetches.
		settings().edit().putLong("key_pref_proc_start_time", System.currentTimeMillis() - 3 * 60 * 1000).commit();
	}

	@Test
	public void placingEachSizeAcceptsItAndShowsTheForecastInItsColumns() {
		int[] sizes = { 2, 4, 6, 8 };
		Class<?>[] providers = { WeatherWidgetProvider1x2.class, WeatherWidgetProvider1x4.class,
				WeatherWidgetProvider1x6.class, WeatherWidgetProvider1x8.class };
		for (int i = 0; i < sizes.length; i++) {
			@SuppressWarnings("unchecked")
			int id = Home.place((Class<? extends WeatherWidgetProvider>) providers[i]);

			// The setup screen must have been opened as a new setting for this id, and it must
			// have returned RESULT_OK with the same id.
			assertTrue(Home.lastSetupScreen.getBooleanExtra("NewSetting", false));
			assertEquals(id, Home.lastSetupScreen.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			assertEquals(Activity.RESULT_OK, shadowOf(Home.lastSetup).getResultCode());
			assertEquals(id, shadowOf(Home.lastSetup).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
			List<View> columns = columns(id);
			assertEquals(sizes[i], columns.size());
			// The pages hold sixteen slots, so a widget of width w can start no later than slot 16
			// - w. slotNow is at most 7 and 16 - 8 is 8, so for these sizes the first slot is
			// always slotNow.
			int first = Math.min(slotNow(), 16 - sizes[i]);
			// The slot times three gives the hour, so slot 5 shows 15時. The temperature is 5 plus
			// the slot and the rain is the slot mod 4.
			assertEquals((first * 3 % 24) + "時", text(columns.get(0), R.id.TextView_time));
			assertEquals((5 + first) + "℃", text(columns.get(0), R.id.TextView_temp));
			assertEquals((first % 4) + "mm", text(columns.get(0), R.id.TextView_rain));
		}
	}

	@Test
	public void forceStartFetchesEveryWidgetsPageCachesItAndRecordsTheUpdate() {
		int id = Home.place(WeatherWidgetProvider1x2.class);
		// deleteFile returns true only for a file that existed, which shows that placing had
		// already cached both files.
		assertTrue(Home.app().deleteFile(POINT_FILE));
		assertTrue(Home.app().deleteFile("d" + POINT_FILE));
		laterThanTwoMinutes();

		Home.startService(FORCE_START, false);

		assertTrue(Home.app().getFileStreamPath(POINT_FILE).exists());
		assertTrue(Home.app().getFileStreamPath("d" + POINT_FILE).exists());
		// Each fetched file name in the list ends with a colon.
		assertEquals(POINT_FILE + ":", settings().getString("key_update_file_list", ""));
		assertTrue(System.currentTimeMillis() - settings().getLong("key_pref_last_get_wether_time", 0) < 60000);
		assertEquals(POINT_FILE, DBAccess.getWidgetSharedPreferences(Home.app(), id).getString("key_point_filename", ""));
		assertTrue(Home.text(id, R.id.textView_point).contains("大阪市"));
	}

	@Test
	public void fetchErrorsLeaveTheWidgetAsItWas() throws Exception {
		int id = Home.place(WeatherWidgetProvider1x4.class);

		// a second start within two minutes does nothing
		Home.app().deleteFile(POINT_FILE);
		Home.startService(FORCE_START, false);
		assertFalse(Home.app().getFileStreamPath(POINT_FILE).exists());
		// and the widget then marks its update time as not renewed
		Home.startService("jp.melvono.tomapps.WeatherWidgetProvider.INTENT_VIEWUPDATE", false);
		// A date text starting with "." marks that the update time was not renewed.
		assertTrue(Home.text(id, R.id.textView_date).startsWith("."));

		// a page the stand-in doesn't hold gives no file, and a new widget is never drawn: the
		// host keeps its initial layout
		Home.stopStub();
		Home.startStub(new File("src/test")); // holds no pages
		int other = Home.place(WeatherWidgetProvider1x6.class);
		assertFalse(Home.app().getFileStreamPath(POINT_FILE).exists());
		assertNull(Home.view(other));
	}

	@Test
	public void threeHourWidgetDrawsItsChosenTextsIconsColoursAndArrows() {
		int id = Home.place(WeatherWidgetProvider1x8.class);
		Home.settings(id, screen -> {
			Home.setList(screen, R.string.key_list_contents_a, "湿度");
			Home.setList(screen, R.string.key_list_contents_b, "風速");
			Home.setList(screen, R.string.key_list_font_color, "赤");
			Home.setList(screen, R.string.key_list_clear_font, "70％");
			Home.setList(screen, R.string.key_list_back_color, "青");
			Home.setList(screen, R.string.key_list_clear, "30％");
		});
		View widget = Home.view(id);
		// 青 with 30％ selects the blue background drawable at 30.
		assertEquals(R.drawable.back_blue_30, image(widget, R.id.imageView1));
		String date = String.valueOf(GetWeatherPageTask.getJapanCalendarInstance().get(Calendar.DATE));
		assertEquals("  大阪市 " + date + "日の天気", Home.text(id, R.id.textView_point));

		// one page right always ends on the second day's eight slots, 0時 to 21時
		widget.findViewById(R.id.button_right).performClick();
		Home.runServices();
		widget = Home.view(id);
		List<View> columns = columns(id);
		assertEquals(8, columns.size());
		// Eight columns plus the seven children between them make fifteen.
		assertEquals(15, ((ViewGroup) widget.findViewById(R.id.linearLayout_weather)).getChildCount());
		int[] icons = { R.drawable.croud, R.drawable.snow_d, R.drawable.rainsnow, R.drawable.snow_w,
				R.drawable.hevy_rain2, R.drawable.sun, R.drawable.moon_star, R.drawable.unknown };
		for (int i = 0; i < 8; i++) {
			View column = columns.get(i);
			assertEquals((i * 3) + "時", text(column, R.id.TextView_time));
			assertEquals(icons[i], image(column, R.id.Image_weather));
			// The second page shows slots 8 to 15. Humidity is 50 plus three times the slot, so
			// the first column shows 74%, and wind is 1 plus the slot mod 5, so it shows 4m/s.
			assertEquals((50 + (8 + i) * 3) + "%", text(column, R.id.TextView_rain));
			assertEquals((1 + (8 + i) % 5) + "m/s", text(column, R.id.TextView_temp));
		}
		// A font transparency of 70％ gives alpha 178, as 255 × 0.7 = 178.5 is truncated.
		assertEquals(Color.argb(178, 255, 0, 0), ((TextView) columns.get(0).findViewById(R.id.TextView_time)).getCurrentTextColor());
		assertEquals(R.drawable.arrow, image(widget, R.id.imageView_arrow_L));
		// On the last page the right arrow is cleared and the left arrow is shown.
		assertEquals(R.drawable.clear, image(widget, R.id.imageView_arrow_R));
	}

	@Test
	public void weeklyWidgetsShowTheAreaOrPointDaysOrTheirNotices() throws Exception {
		int id = Home.place(WeatherWidgetProvider1x4.class);
		Home.settings(id, screen -> Home.setList(screen, R.string.key_list_which_weather, "週間天気（当日から）"));
		List<View> columns = columns(id);
		// The weekly layout of the 1x4 widget shows three day columns, not four.
		assertEquals(3, columns.size());
		assertTrue(text(columns.get(0), R.id.TextView_time_weekly).startsWith("15"));
		assertEquals("--/10/20/0", text(columns.get(0), R.id.TextView_rain_weekly));
		assertEquals("12,4", text(columns.get(0), R.id.TextView_temp_weekly));
		assertEquals(R.drawable.sun, image(columns.get(0), R.id.image_weathL_A));
		assertEquals(R.drawable.croud, image(columns.get(0), R.id.image_weathR_B));
		assertEquals(R.drawable.arrow_weekly, image(columns.get(1), R.id.image_weathC));

		Home.settings(id, screen -> Home.setList(screen, R.string.key_list_which_weather, "週間天気（明後日から）"));
		columns = columns(id);
		assertTrue(text(columns.get(0), R.id.TextView_time_weekly).startsWith("17"));
		assertEquals("10%", text(columns.get(0), R.id.TextView_rain_weekly));
		assertEquals("12,3", text(columns.get(0), R.id.TextView_temp_weekly));

		// data that can't be read gives the loading view
		Home.app().deleteFile("d" + POINT_FILE);
		Home.startService("jp.melvono.tomapps.WeatherWidgetProvider.INTENT_VIEWUPDATE", false);
		assertEquals(0, columns(id).size());

		// a point page without a weekly table gives the notice
		Home.stopStub();
		Home.startStub(Pages.withoutWeekly());
		// Moving the start time back lets this fetch run, so the weekly notice comes from the new
		// page.
		laterThanTwoMinutes();
		Home.startService(FORCE_START, false);
		assertEquals("当日からの週間天気に変更してください。", Home.text(id, R.id.textView_point));
	}

	@Test
	public void arrowButtonsPageTheWidgetByItsWidthWithinBounds() {
		int id = Home.place(WeatherWidgetProvider1x4.class);
		// Right moves by the widget's width of 4 up to slot 12, which is 16 - 4, and left never
		// goes before the first page. With slotNow 2 the first columns are slots 6, 10, 6, 2, 2.
		int[] expected = { Math.min(slotNow() + 4, 12), Math.min(slotNow() + 8, 12), Math.min(slotNow() + 4, 12), slotNow(), slotNow() };
		int[] buttons = { R.id.button_right, R.id.button_right, R.id.Button_left, R.id.Button_left, R.id.Button_left };
		for (int i = 0; i < buttons.length; i++) {
			Home.view(id).findViewById(buttons[i]).performClick();
			Home.runServices();
			assertEquals((5 + expected[i]) + "℃", text(columns(id).get(0), R.id.TextView_temp));
		}

		// the weekly widget pages its eight days the same way
		Home.settings(id, screen -> Home.setList(screen, R.string.key_list_which_weather, "週間天気（当日から）"));
		String[] days = { "17日", "18日", "17日", "15日", "15日" };
		for (int i = 0; i < buttons.length; i++) {
			Home.view(id).findViewById(buttons[i]).performClick();
			Home.runServices();
			assertTrue(text(columns(id).get(0), R.id.TextView_time_weekly).startsWith(days[i]));
		}
	}

	@Test
	public void centreButtonOpensTheForecastScreenOnlyWhenEnabled() {
		int id = Home.place(WeatherWidgetProvider1x4.class);
		// Activities started by placing are cleared first, so the next started activity is the one
		// opened by the centre button.
		shadowOf(Home.app()).clearNextStartedActivities();
		Home.view(id).findViewById(R.id.Button_center).performClick();
		Home.runServices();
		Intent opened = shadowOf(Home.app()).getNextStartedActivity();
		assertEquals(WeatherActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		Home.settings(id, screen -> ((android.preference.CheckBoxPreference) screen
				.findPreference(screen.getString(R.string.key_check_activity))).setChecked(false));
		shadowOf(Home.app()).clearNextStartedActivities();
		Home.view(id).findViewById(R.id.Button_center).performClick();
		Home.runServices();
		// With the activity option unchecked, the click starts nothing.
		assertNull(shadowOf(Home.app()).getNextStartedActivity());
	}

	@Test
	public void screenOnFetchesOnlyWhenTheNextSlotHasPassed() {
		int id = Home.place(WeatherWidgetProvider1x4.class);
		Home.app().deleteFile(POINT_FILE);
		laterThanTwoMinutes();
		// Showing humidity makes the first column reveal the data it was drawn from: 50 plus three
		// times the slot.
		DBAccess.getWidgetSharedPreferences(Home.app(), id).edit().putString("key_list_contents_a", "湿度").commit();
		Home.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Home.runServices();
		// The last fetch time is recent from placing, so turning the screen on redraws without
		// fetching, even though the two-minute limit has passed.
		assertFalse(Home.app().getFileStreamPath(POINT_FILE).exists());
		assertEquals((50 + Math.min(slotNow(), 12) * 3) + "%", text(columns(id).get(0), R.id.TextView_rain));

		// Four hours back is more than a three-hour slot, so the next turn-on must fetch.
		settings().edit().putLong("key_pref_last_get_wether_time", System.currentTimeMillis() - 4 * 3600 * 1000).commit();
		Home.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Home.runServices();
		assertTrue(Home.app().getFileStreamPath(POINT_FILE).exists());
		assertEquals(4, columns(id).size());
	}

	@Test
	public void turningTheScreenRedrawsEveryWidget() {
		int first = Home.place(WeatherWidgetProvider1x2.class);
		int second = Home.place(WeatherWidgetProvider1x8.class);
		for (int id : new int[] { first, second }) {
			DBAccess.getWidgetSharedPreferences(Home.app(), id).edit().putString("key_list_contents_b", "風向").commit();
		}
		RuntimeEnvironment.setQualifiers("+land");
		// The service is told of the change directly, and the redraw must cover both widgets.
		Home.service().get().onConfigurationChanged(Home.app().getResources().getConfiguration());
		String[] directions = { "北", "北東", "東", "南東", "南", "南西", "西", "北西" };
		// Wind direction goes round eight steps with the slot. The first shown slot is capped at
		// 16 - 2 = 14 for the 1x2 widget and at 8 for the 1x8 widget.
		assertEquals(directions[Math.min(slotNow(), 14) % 8], text(columns(first).get(0), R.id.TextView_temp));
		assertEquals(directions[Math.min(slotNow(), 8) % 8], text(columns(second).get(0), R.id.TextView_temp));
	}

	@Test
	public void twoWidgetsInOneAreaEachShowTheirOwnPoint() throws Exception {
		Home.stopStub();
		// The second point's page is served with its values raised by 20, so its temperature reads
		// 25 plus the slot instead of 5 plus the slot.
		Home.startStub(Pages.withPoint("p/27/81/27140.html", 20));
		int osaka = Home.place(WeatherWidgetProvider1x4.class);
		int sakai = Home.place(WeatherWidgetProvider1x4.class);
		int osakaAgain = Home.place(WeatherWidgetProvider1x4.class);
		String[] points = { "/p/27/81/27100.html", "/p/27/81/27140.html", "/p/27/81/27100.html" };
		int[] ids = { osaka, sakai, osakaAgain };
		for (int i = 0; i < ids.length; i++) {
			DBAccess.getWidgetSharedPreferences(Home.app(), ids[i]).edit()
					.putString("key_point_url", points[i]).putString("key_area_url", "/area/27/81.html").commit();
		}
		laterThanTwoMinutes();

		Home.startService(FORCE_START, false);

		int first = Math.min(slotNow(), 12);
		assertEquals((5 + first) + "℃", text(columns(osaka).get(0), R.id.TextView_temp));
		assertEquals((25 + first) + "℃", text(columns(sakai).get(0), R.id.TextView_temp));
		// Both widgets at the same point share one cached file.
		assertEquals(POINT_FILE, DBAccess.getWidgetSharedPreferences(Home.app(), osakaAgain).getString("key_point_filename", ""));
		// Each file appears once in the list even though three widgets were fetched.
		assertEquals(POINT_FILE + ":-p-27-81-27140.html:", settings().getString("key_update_file_list", ""));
	}
}
