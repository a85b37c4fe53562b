/*
 * Tests of the app's settings content provider and of the upgrade that copies its rows into
 * per-widget preferences, all through the app's ContentResolver. row() inserts a name, a value in
 * valueA and the setting number in valueE, and value() reads valueA of the first row with a given
 * name. The first test checks the seeded rows and then inserts, updates and deletes; the second
 * links widget 5 to setting 2, runs APPWIDGET_UPDATE and checks the copied settings, the reset
 * timing values and the version markers.
 */
package jp.melvono.tomapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 15 and 16: the settings provider, and the upgrade that copies its old settings. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	/**
	 * Every provider call in this class goes through this authority URI.
	 */
	static final Uri PROVIDER = Uri.parse("content://jp.melvono.tomapps.WeatherWidgetProvider.provider");

	static ContentResolver resolver() {
		return Home.app().getContentResolver();
	}

	static Uri row(String name, String value, String setting) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("valueA", value);
		values.put("valueE", setting);
		return resolver().insert(PROVIDER, values);
	}

	/**
	 * Returns null when no row matches; try-with-resources closes the cursor on both paths.
	 */
	static String value(String name) {
		try (Cursor cursor = resolver().query(PROVIDER, new String[] { "valueA" }, "name = ?", new String[] { name }, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	@Test
	public void providerHoldsTheSeededRowsAndQueriesInsertsUpdatesAndDeletes() {
		// These rows are seeded by the provider itself; the test inserts nothing before reading
		// them.
		assertEquals("大阪市", value("point_name"));
		assertEquals("/p/27/81/27100.html", value("point_URL"));
		assertEquals("1", value("version"));
		// Names sort as text, so Weather9 comes before any two-digit name such as Weather15, and
		// Weather0 is last of the sixteen.
		try (Cursor weather = resolver().query(PROVIDER, new String[] { "name", "valueA", "valueB" }, "name LIKE 'Weather%'", null, "name DESC")) {
			assertEquals(16, weather.getCount());
			assertTrue(weather.moveToFirst());
			assertEquals("Weather9", weather.getString(0));
			assertTrue(weather.moveToLast());
			assertEquals("Weather0", weather.getString(0));
		}

		Uri added = row("widget_id_setting", "7", "0");
		// ContentUris.parseId takes the new row's id from the URI that insert returned, and the
		// query reads that row back by rowid.
		try (Cursor cursor = resolver().query(PROVIDER, new String[] { "name", "valueA" }, "rowid = ?", new String[] { String.valueOf(ContentUris.parseId(added)) }, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("widget_id_setting", cursor.getString(0));
			assertEquals("7", cursor.getString(1));
		}
		ContentValues setting = new ContentValues();
		setting.put("valueB", "3");
		assertEquals(1, resolver().update(PROVIDER, setting, "name = ?", new String[] { "widget_id_setting" }));
		// getSettingNumber finds the link row whose valueA is 7 and returns its valueB, which was
		// updated to 3. Widget 8 has no link row, giving -1.
		assertEquals(3, new DBAccess(Home.app()).getSettingNumber(Home.app(), 7));
		assertEquals(-1, new DBAccess(Home.app()).getSettingNumber(Home.app(), 8));

		row("widget_id_setting", "9", "0");
		// A second link row was added just above, so the delete by name removes two rows.
		assertEquals(2, resolver().delete(PROVIDER, "name = ?", new String[] { "widget_id_setting" }));
		assertEquals(null, value("widget_id_setting"));
	}

	@Test
	public void aNewVersionCopiesEachWidgetsOldSettingsOnce() {
		// a widget placed under the old version, whose settings are number 2 in the database
		AppWidgetManager manager = AppWidgetManager.getInstance(Home.app());
		// Binding id 5 to the 1x4 provider makes the widget exist for the upgrade, which then
		// finds its link row.
		shadowOf(manager).bindAppWidgetId(5, new ComponentName(Home.app(), WeatherWidgetProvider1x4.class));
		ContentValues link = new ContentValues();
		link.put("name", "widget_id_setting");
		link.put("valueA", "5");
		link.put("valueB", "2");
		resolver().insert(PROVIDER, link);
		row("point_name", "札幌市", "2");
		row("point_URL", "/p/01/4/01100.html", "2");
		row("area_name", "石狩地方", "2");
		row("area_URL", "/area/01/4.html", "2");
		row("back_color", "青", "2");
		row("key_check_slide", "false", "2");
		SharedPreferences common = DBAccess.getSettingSharedPreferences(Home.app());
		// Non-zero times are stored first, so the later checks show that the upgrade resets them
		// to 0.
		common.edit().putLong("key_pref_last_get_wether_time", 123L).putLong("key_pref_proc_start_time", 456L).commit();

		Home.startService("android.appwidget.action.APPWIDGET_UPDATE", false);

		SharedPreferences widget = DBAccess.getWidgetSharedPreferences(Home.app(), 5);
		assertEquals("札幌市", widget.getString("key_point_name", ""));
		assertEquals("/p/01/4/01100.html", widget.getString("key_point_url", ""));
		assertEquals("石狩地方", widget.getString("key_area_name", ""));
		assertEquals("/area/01/4.html", widget.getString("key_area_url", ""));
		assertEquals("青", widget.getString("key_list_back_color", ""));
		// No transparency row was seeded, so 70％ is the value the upgrade writes when the old
		// settings have none.
		assertEquals("70％", widget.getString("key_list_clear", ""));
		assertFalse(widget.getBoolean("key_check_slide", true));
		assertEquals(0, common.getLong("key_pref_last_get_wether_time", -1));
		assertEquals(0, common.getLong("key_pref_proc_start_time", -1));
		SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(Home.app());
		// The stored version and the conversion flag are what make a second update skip the copy.
		assertEquals(30, defaults.getInt("key_pref_version", 0));
		assertTrue(defaults.getBoolean("key_pref_convert_setting66", false));

		// the same version again leaves the widget's settings alone
		widget.edit().putString("key_point_name", "函館市").commit();
		Home.startService("android.appwidget.action.APPWIDGET_UPDATE", false);
		assertEquals("函館市", widget.getString("key_point_name", ""));
	}
}
