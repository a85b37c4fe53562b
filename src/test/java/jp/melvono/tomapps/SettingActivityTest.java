/*
 * Checks the launcher's settings screen. With a placed widget, the list shows one row of point,
 * kind with size, and widget id, and the help area is hidden. A row click opens that widget's
 * settings, and the update button sends a forced fetch to the service. With no widgets, the list
 * is empty, the help area and notice show, and the add button opens a web page.
 */
package jp.melvono.tomapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Rule
	public ExternalResource stub = Home.stubRule();

	SettingActivity open() {
		// setup takes the activity through create and resume; the idle then runs work they posted,
		// before the list is read.
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		Home.idle();
		return activity;
	}

	@Test
	public void listShowsEachPlacedWidgetWithPointKindAndSize() {
		int id = Home.place(WeatherWidgetProvider1x6.class);
		SettingActivity activity = open();

		ListView list = (ListView) activity.findViewById(R.id.listView_widget_list);
		assertEquals(1, list.getAdapter().getCount());
		// Builds the row straight from the adapter, with no view to recycle, so its three fields
		// can be read without a layout pass.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("大阪市 [大阪]", ((TextView) row.findViewById(R.id.PointName)).getText().toString());
		assertEquals("3時間ごとの天気3x1", ((TextView) row.findViewById(R.id.widgetID)).getText().toString());
		assertEquals("WidgetID: " + id, ((TextView) row.findViewById(R.id.SettingID)).getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.linearLayout_Web_Doc).getVisibility());

		// a row opens that widget's settings, and "update" asks the service for a fetch
		list.performItemClick(row, 0, 0);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(WidgetPreference.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// Clears the starts left over from placing the widget, so the next started service is the
		// one the update button sent.
		shadowOf(Home.app()).clearStartedServices();
		activity.findViewById(R.id.button_setting_update).performClick();
		assertEquals(WidgetTest.FORCE_START, shadowOf(Home.app()).getNextStartedService().getAction());
	}

	@Test
	public void withoutWidgetsTheHelpLinksAndNoticeShow() {
		SettingActivity activity = open();

		assertEquals(0, ((ListView) activity.findViewById(R.id.listView_widget_list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_Web_Doc).getVisibility());
		assertEquals("ウィジェットが一つもありません。以下のWebマニュアルを参考にウィジェットを追加してください。",
				((TextView) activity.findViewById(R.id.textView_settinglayout)).getText().toString());
		// The add button must open the help page through ACTION_VIEW, and the test pins the exact
		// address it carries.
		activity.findViewById(R.id.button_setting_addwidget).performClick();
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://helpsite.example/2011/08/blog-post.html", help.getDataString());
	}
}
