/*
 * Places one widget through Home against the stub server on stubs/data, so that the provider, the
 * configure screen and the service all run, then prints two of its text views. It then opens the
 * launcher screen and prints the three fields of each row in its list. The server is started
 * before anything is placed and stopped at the end, which frees its port.
 */
package jp.melvono.tomapps;

import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (not part of the test suite): does the home screen's part. It places a 2x1 widget
 * through the widget host with the forecast stand-in serving stubs/data, lets Android's own calls
 * run, opens the launcher screen and prints what its list shows.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Home.startStub(new File("stubs/data"));
		int id = Home.place(WeatherWidgetProvider1x4.class);
		System.out.println("Widget " + id + " shows:" + Home.text(id, R.id.textView_point) + "| " + Home.text(id, R.id.textView_date));

		SettingActivity launcher = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Runs the tasks that the screen's setup posted to the main looper, before its views are
		// read.
		Home.idle();
		System.out.println("Launcher: " + ((TextView) launcher.findViewById(R.id.textView_settinglayout)).getText());
		ListView list = (ListView) launcher.findViewById(R.id.listView_widget_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built straight from the adapter, with no recycled view, so every printed
			// row is a fresh view.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.PointName)).getText()
					+ " / " + ((TextView) row.findViewById(R.id.widgetID)).getText()
					+ " / " + ((TextView) row.findViewById(R.id.SettingID)).getText());
		}
		Home.stopStub();
	}
}
