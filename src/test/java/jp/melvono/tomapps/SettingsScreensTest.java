/*
 * Robolectric tests that drive the settings screen of one widget (WidgetPreference) and the common
 * settings screen (WidgetPreferenceAll) by calling their preference click listeners and pressing
 * their dialogs, and then check the widget's SharedPreferences, the services and activities
 * started, and the redrawn widget. The two shadows in @Config replace two platform calls. The
 * geocoder answers every lookup with a list that each test sets. ImageView.setImageURI decodes the
 * file path directly and tags the view with the URI, so a test can read which image was drawn.
 * Each test starts from a new 1x4 widget placed in setUp. Gallery is registered only by the skin
 * test, where it answers the image picker's query with a chosen path.
 */
package jp.melvono.tomapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10, 11 and 12: a widget's settings, its point from the location, and the common skins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SettingsScreensTest.PlacedGeocoder.class, SettingsScreensTest.UriImages.class })
public class SettingsScreensTest {

	/** The device's geocoder, answering with the addresses the run gives it. */
	@Implements(Geocoder.class)
	public static class PlacedGeocoder {
		/**
		 * Static, so a list set by one test is still there in the next test unless that test
		 * replaces it. The shadow hands out this same object, so a later add or set on it changes
		 * what the next lookup returns.
		 */
		static List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// The coordinates and max are ignored, so the list alone decides the result, and it
			// may hold more than max entries. An empty list is the no-address case checked in
			// locationErrorsAreReported.
			return addresses;
		}
	}

	/** The host's image loading from a file: Robolectric's ImageDecoder can't read one. */
	@Implements(android.widget.ImageView.class)
	public static class UriImages extends org.robolectric.shadows.ShadowView {
		/**
		 * Robolectric injects the real ImageView that this shadow stands behind, so the method can
		 * act on the view itself.
		 */
		@org.robolectric.annotation.RealObject
		android.widget.ImageView image;

		@Implementation
		protected void setImageURI(Uri uri) {
			// The tag keeps the URI, so the skin test can read back which file path the widget was
			// given.
			image.setTag(uri);
			// BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves the
			// view with no bitmap instead of throwing.
			image.setImageBitmap(android.graphics.BitmapFactory.decodeFile(uri.getPath()));
		}
	}

	// JUnit makes a new test instance for each test method, so each test gets its own freshly
	// placed widget id.
	int id;

	@Rule
	public ExternalResource stub = Home.stubRule();

	@Before
	public void setUp() {
		// The id returned here is the widget that openSettings, widget() and the redraw assertions
		// all refer to.
		id = Home.place(WeatherWidgetProvider1x4.class);
	}

	ActivityController<WidgetPreference> openSettings() {
		// setup() takes the activity through create, start and resume, with the widget id in the
		// intent, just as the launcher would.
		ActivityController<WidgetPreference> controller = Robolectric.buildActivity(WidgetPreference.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		// The services started while the screen was set up are discarded, so that
		// getNextStartedService later returns only what the test's own actions started, such as
		// the fetch after pause.
		shadowOf(Home.app()).clearStartedServices();
		return controller;
	}

	static Preference click(PreferenceActivity screen, int key) {
		// The preference is found by the text of its string resource. It must exist and have a
		// click listener, or the next line throws a NullPointerException.
		Preference preference = screen.findPreference(screen.getString(key));
		// The listener is called directly rather than through a view click, so only the screen's
		// own handling runs.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		Home.idle();
		return preference;
	}

	static void pick(int item) {
		// The item index is 0-based into the list of the most recent alert dialog. Each pick opens
		// the next level's list, so successive picks walk down the lists.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Home.idle();
	}

	SharedPreferences widget() {
		// Each call reads the widget's preferences again, so assertions see values committed after
		// the previous read.
		return DBAccess.getWidgetSharedPreferences(Home.app(), id);
	}

	@Test
	public void pickingAPointFromTheListsStoresItAndFetchesOnLeaving() {
		ActivityController<WidgetPreference> controller = openSettings();
		WidgetPreference screen = controller.get();
		// The click opens the first list, and the three picks go from the prefecture to the region
		// to the city. Only the last pick stores values.
		Preference point = click(screen, R.string.key_point_sel);
		pick(0); // 北海道
		pick(3); // 北海道 石狩地方
		pick(0); // 札幌市

		assertEquals("札幌市", widget().getString("key_point_name", ""));
		assertEquals("/p/01/4/01100.html", widget().getString("key_point_url", ""));
		assertEquals("石狩地方", widget().getString("key_area_name", ""));
		assertEquals("/area/01/4.html", widget().getString("key_area_url", ""));
		// With a default of null, these two checks pass only when the keys are present and hold an
		// empty string, not when they are absent.
		assertEquals("", widget().getString("key_point_filename", null));
		assertEquals("", widget().getString("key_area_filename", null));
		assertEquals("札幌市 [エリア：石狩地方]", point.getSummary().toString());

		// Pausing counts as leaving the screen after a change of point, which starts a fetch that
		// clears the time and sets the result to RESULT_OK.
		controller.pause();
		Intent start = shadowOf(Home.app()).getNextStartedService();
		assertEquals(WidgetTest.FORCE_START, start.getAction());
		assertTrue(start.getBooleanExtra("StartProcTimeclear", false));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void listSettingsShowTheirValuesAndLeavingUnchangedOnlyRedrawsThisWidget() {
		ActivityController<WidgetPreference> controller = openSettings();
		WidgetPreference screen = controller.get();
		Preference updateEnable = screen.findPreference(screen.getString(R.string.key_check_point_update_enable));
		// The default background colour is shown as the summary, and the point-update switch
		// starts disabled under the default forecast type.
		assertEquals("黒", screen.findPreference(screen.getString(R.string.key_list_back_color)).getSummary().toString());
		assertFalse(updateEnable.isEnabled());
		Home.setList(screen, R.string.key_list_back_color, "ピンク");
		assertEquals("ピンク", screen.findPreference(screen.getString(R.string.key_list_back_color)).getSummary().toString());

		click(screen, R.string.key_pref_refresh);
		Intent refresh = shadowOf(Home.app()).getNextStartedService();
		assertEquals(WidgetTest.FORCE_START, refresh.getAction());
		// With a default of true, this check passes only if the extra is present and explicitly
		// false, so the refresh button fetches without clearing the time.
		assertFalse(refresh.getBooleanExtra("StartProcTimeclear", true));
		click(screen, R.string.key_pref_all_widget);
		assertEquals(WidgetPreferenceAll.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// under the common settings this screen stays open, and finishes when left after it
		controller.pause();
		assertFalse(screen.isFinishing());
		// Coming back from the common screen and then leaving again is what finishes this screen.
		controller.resume().pause();
		assertTrue(screen.isFinishing());
		Intent redraw = shadowOf(Home.app()).getNextStartedService();
		assertEquals("jp.melvono.tomapps.WeatherWidgetProvider.INTENT_VIEWUPDATE", redraw.getAction());
		// The default of -1 makes this check require the widget id in the extra.
		assertEquals(id, redraw.getIntExtra("PrefWidgetID", -1));

		// the point-update switch is only for the weekly forecast from today
		screen = openSettings().get();
		Home.setList(screen, R.string.key_list_which_weather, "週間天気（当日から）");
		assertTrue(screen.findPreference(screen.getString(R.string.key_check_point_update_enable)).isEnabled());
	}

	// The first address line is the country and the second line is the place. The one-line address
	// built in locationSetsThePointFromTheAddress is the contrast to this two-line form.
	static Address address(String line) {
		Address address = new Address(Locale.JAPAN);
		address.setAddressLine(0, "日本");
		address.setAddressLine(1, line);
		return address;
	}

	// Every provider gets the same coordinates. The geocoder shadow ignores them, so only
	// PlacedGeocoder.addresses decides which point is found.
	static Location location(String provider) {
		Location location = new Location(provider);
		location.setLatitude(34.70);
		location.setLongitude(135.50);
		return location;
	}

	static void press(Dialog dialog, int button) {
		// The button is looked up by its view id inside the dialog's own layout, then clicked, and
		// Home.idle runs before the next step.
		dialog.findViewById(button).performClick();
		Home.idle();
	}

	@Test
	public void locationSetsThePointFromTheAddress() {
		WidgetPreference screen = openSettings().get();
		LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		// A new list replaces any list left by an earlier test, because the field is static.
		PlacedGeocoder.addresses = new ArrayList<Address>();
		PlacedGeocoder.addresses.add(address("大阪府大阪市北区梅田"));

		// the last known position
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER));
		click(screen, R.string.key_point_location);
		press(ShadowDialog.getLatestDialog(), R.id.Button_last_location);
		// The confirm dialog shows the point and the area that were derived from the address line
		// before anything is stored.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("以下の位置情報を使用してもよろしいですか？\n\n大阪府大阪市 \nエリア : 大阪府 大阪", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Home.idle();
		assertEquals("大阪市", widget().getString("key_point_name", ""));
		assertEquals("/p/27/81/27100.html", widget().getString("key_point_url", ""));
		assertEquals("大阪", widget().getString("key_area_name", ""));

		// GPS: the position comes later, and the waiting dialog closes with it; a list browsed
		// before and an address given in one line don't change the point found
		click(screen, R.string.key_point_sel);
		pick(0); // 北海道
		pick(3); // 北海道 石狩地方
		// The negative button closes the browsed list without storing anything.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Address oneLine = new Address(Locale.JAPAN);
		oneLine.setAddressLine(0, "日本、〒060-0042 北海道札幌市中央区大通西");
		// This replaces the element of the list the shadow hands out, so the next lookup returns
		// only the one-line address.
		PlacedGeocoder.addresses.set(0, oneLine);
		click(screen, R.string.key_point_location);
		press(ShadowDialog.getLatestDialog(), R.id.Button_gps_location);
		// The fix is delivered to the listener that was registered when the GPS button was
		// pressed. Its handling then closes the waiting dialog and opens the confirm dialog that
		// is pressed next.
		shadowOf(locations).simulateLocation(location(LocationManager.GPS_PROVIDER));
		Home.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Home.idle();
		assertEquals("札幌市", widget().getString("key_point_name", ""));
		assertEquals("石狩地方", widget().getString("key_area_name", ""));
	}

	@Test
	public void locationErrorsAreReported() {
		ActivityController<WidgetPreference> controller = openSettings();
		WidgetPreference screen = controller.get();
		LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);

		// no last known position
		click(screen, R.string.key_point_location);
		press(ShadowDialog.getLatestDialog(), R.id.Button_last_location);
		// No last known location has been set in this run, so the network and last-location lookup
		// has nothing and shows the E09 toast.
		assertEquals("位置情報を取得できませんでした。E09", ShadowToast.getTextOfLatestToast());

		// the network provider is off
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		click(screen, R.string.key_point_location);
		press(ShadowDialog.getLatestDialog(), R.id.Button_network_location);
		// With the network provider disabled, the screen shows an alert instead of asking for a
		// position.
		assertEquals("ネットワークでの置情報取得が無効なため利用できません。設定を確認してください。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// no address comes back
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER));
		// A position is now known, but the geocoder returns an empty list, which is what the E10
		// toast reports.
		PlacedGeocoder.addresses = new ArrayList<Address>();
		click(screen, R.string.key_point_location);
		press(ShadowDialog.getLatestDialog(), R.id.Button_last_location);
		assertEquals("位置情報を取得できませんでした。E10", ShadowToast.getTextOfLatestToast());

		// an address with no known place name
		PlacedGeocoder.addresses.add(address("どこか遠く"));
		click(screen, R.string.key_point_location);
		press(ShadowDialog.getLatestDialog(), R.id.Button_last_location);
		assertEquals("地名が見つかりませんでした。E12", ShadowToast.getTextOfLatestToast());
		// The default equals the expected value, so this check passes whether the key is absent or
		// still holds 大阪市. It checks only that the unknown address stored no other point.
		assertEquals("大阪市", widget().getString("key_point_name", "大阪市"));

		// leaving while waiting for a GPS fix stops the updates
		click(screen, R.string.key_point_location);
		press(ShadowDialog.getLatestDialog(), R.id.Button_gps_location);
		// Pressing the GPS button registers exactly one location listener, and destroying the
		// activity must remove it.
		assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	/** The gallery: hands out the path of the image the run picked. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by pickImage before the result is delivered, because the screen queries this
		 * provider while it handles that result.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns one row with a single DATA column holding path, whatever the
			// URI, projection or selection. A null path gives a row whose value is null, which is
			// the unreadable-gallery case.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void pickImage(WidgetPreferenceAll screen, int key, String path) {
		click(screen, key);
		// The picker request is taken from the activities started for a result, and it is the same
		// intent that receiveResult later answers.
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		Gallery.path = path;
		// The content URI uses the authority "gallery" registered at the start of the skin test,
		// so the screen's query on it reaches Gallery.query.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
		Home.idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void skinsArePickedFromTheGalleryClearedAndDrawnOnTheWidget() throws Exception {
		// The provider is registered under the authority "gallery", which matches the URI that
		// pickImage returns.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		File dir = Files.createTempDirectory("gallery").toFile();
		File small = new File(dir, "night.png");
		// A real PNG from the app's resources is copied, so the shadowed setImageURI can decode it
		// when the widget is drawn.
		Files.copy(new File("src/main/res/drawable/moon_star.png").toPath(), small.toPath());
		File large = new File(dir, "large.png");
		// 40001 zero bytes is just over 40,000, enough to go over the size limit named in the
		// toast.
		Files.write(large.toPath(), new byte[40001]);

		WidgetPreferenceAll screen = Robolectric.buildActivity(WidgetPreferenceAll.class).setup().get();
		SharedPreferences common = android.preference.PreferenceManager.getDefaultSharedPreferences(screen);
		pickImage(screen, R.string.key_pref_skin_back, small.getPath());
		assertEquals("night.png", common.getString("key_pref_skin_back", ""));
		// The picked image is copied into the app's file storage under its own file name, and only
		// that name is stored in the preference.
		assertTrue(screen.getFileStreamPath("night.png").exists());
		assertEquals("night.png", screen.findPreference("key_pref_skin_back").getSummary().toString());

		pickImage(screen, R.string.key_pref_skin_sun, large.getPath());
		assertEquals("画像サイズが大きすぎます。40kbyte以下のファイルを使用してください", ShadowToast.getTextOfLatestToast());
		// A rejected image leaves the skin preference unset.
		assertEquals("", common.getString("key_pref_skin_sun", ""));
		// a gallery that gives no file path
		pickImage(screen, R.string.key_pref_skin_sun, null);
		assertEquals("画像を読み込めませんでした", ShadowToast.getTextOfLatestToast());
		assertEquals("", common.getString("key_pref_skin_sun", ""));

		// with the background skin on, the widget draws the skin instead of its colour
		((android.preference.CheckBoxPreference) screen.findPreference("key_pref_skin_enable_back")).setChecked(true);
		Home.startService("jp.melvono.tomapps.WeatherWidgetProvider.INTENT_VIEWUPDATE", false);
		android.widget.ImageView back = (android.widget.ImageView) Home.view(id).findViewById(R.id.imageView1);
		// The UriImages tag shows that the widget was given the stored copy in file storage, not
		// the gallery path.
		assertEquals(screen.getFileStreamPath("night.png").getPath(), ((Uri) back.getTag()).getPath());

		click(screen, R.string.key_pref_skin_clear);
		// Clearing sets the key to an empty string rather than removing it, since the null default
		// would otherwise be returned.
		assertEquals("", common.getString("key_pref_skin_back", null));
		assertEquals("", screen.findPreference("key_pref_skin_back").getSummary().toString());
		Home.startService("jp.melvono.tomapps.WeatherWidgetProvider.INTENT_VIEWUPDATE", false);
		back = (android.widget.ImageView) Home.view(id).findViewById(R.id.imageView1);
		// With the skin name cleared, the widget falls back to the drawable for the background
		// colour and transparency.
		assertEquals(R.drawable.back_black_70, shadowOf(back.getDrawable()).getCreatedFromResId());
	}
}
