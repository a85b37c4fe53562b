/*
 * Acts as launcher and system for the widget app under Robolectric. It starts the stub server and
 * routes HTTP through it, allocates and binds widget ids, and sends the update broadcast. It
 * drives the configure activity and its settings screen to a result, and feeds queued service
 * starts into one long-lived service. Static fields carry state between calls: the server, the
 * service controller, the last widget and configure screen, and the id counter. place must follow
 * startStub, and lastId only grows, so ids differ across one JVM run.
 */
package jp.melvono.tomapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.WeatherStubServer;

/**
 * Plays the home screen's and Android's part: places widgets through the widget host, lets the
 * provider, the configure activity and the service run, and reads what the widgets show.
 */
public class Home {
	static WeatherStubServer stub;
	static ServiceController<ServicePinpointWidget> service;
	static Application serviceApp;
	/** The configure activity of the last widget placed, with the result it gave the host. */
	static WidgetConfigureSender lastSetup;
	static Intent lastSetupScreen;
	/**
	 * Incremented before each allocation, so the first widget placed gets id 1.
	 */
	static int lastId = 0;

	/** Starts the forecast stand-in on a free port and points the JVM's HTTP proxy at it. */
	public static void startStub(File folder) throws IOException {
		// Port 0 lets the server pick a free port, which is read back through port().
		stub = new WeatherStubServer(folder, 0);
		// Connections that honour the JVM proxy properties then reach the stub whatever host they
		// name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.port()));
		// Background work runs in the calling thread, so each step's result can be read at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static void stopStub() {
		stub.stop();
	}

	/** Runs the stand-in on stubs/data around each test. */
	public static org.junit.rules.ExternalResource stubRule() {
		return new org.junit.rules.ExternalResource() {
			@Override
			protected void before() throws IOException {
				startStub(new File("stubs/data"));
			}

			@Override
			protected void after() {
				stopStub();
			}
		};
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The service, created once for each test's application as Android keeps one instance. */
	static ServiceController<ServicePinpointWidget> service() {
		// Robolectric makes a fresh application for each test, so a changed application marks a
		// new test and forces a new service.
		if (serviceApp != app()) {
			service = Robolectric.buildService(ServicePinpointWidget.class).create();
			serviceApp = app();
		}
		return service;
	}

	/** Runs every service start that is waiting, as Android would. */
	public static void runServices() {
		idle();
		Intent intent;
		// Loops until the queue is empty, because a started service may start further ones; every
		// start uses flags 0 and start id 1.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			service().withIntent(intent).startCommand(0, 1);
			idle();
		}
	}

	/** Sends the service an action, as the app's screens do. */
	public static void startService(String action, boolean startProcTimeclear) {
		app().startService(new Intent(app(), ServicePinpointWidget.class).setAction(action)
				.putExtra("StartProcTimeclear", startProcTimeclear));
		runServices();
	}

	/** Places a widget of the provider's size, runs its setup to the end and returns its id. */
	public static int place(Class<? extends WeatherWidgetProvider> provider) {
		AppWidgetManager manager = AppWidgetManager.getInstance(app());
		// Binding without a user prompt needs this flag on the shadow manager.
		shadowOf(manager).setAllowedToBindAppWidgets(true);
		// A widget shows what its last RemoteViews describe, as after the host rebuilds it.
		shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
		AppWidgetHost host = new AppWidgetHost(app(), 1);
		// The shadow host hands out exactly the id set here, so widget ids follow lastId.
		shadowOf(host).setAppWidgetIdToAllocate(++lastId);
		int id = host.allocateAppWidgetId();
		ComponentName component = new ComponentName(app(), provider);
		manager.bindAppWidgetIdIfAllowed(id, component);
		AppWidgetProviderInfo info = manager.getAppWidgetInfo(id);

		// The update broadcast a launcher sends on placement, aimed at this provider only; the
		// receivers and the services they start run before configuration.
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(component).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		runServices();

		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(new ComponentName(app(), WidgetConfigureSender.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// The sender starts WidgetPreference for a result. That screen is built from the exact
		// intent and paused, then the result code and intent it set are delivered back to the
		// sender.
		ActivityController<WidgetConfigureSender> sender = Robolectric.buildActivity(WidgetConfigureSender.class, configure).setup();
		lastSetup = sender.get();
		Intent prefIntent = shadowOf(sender.get()).getNextStartedActivityForResult().intent;
		lastSetupScreen = prefIntent;
		ActivityController<WidgetPreference> pref = Robolectric.buildActivity(WidgetPreference.class, prefIntent).setup();
		pref.pause();
		shadowOf(sender.get()).receiveResult(prefIntent, shadowOf(pref.get()).getResultCode(), shadowOf(pref.get()).getResultIntent());
		// Runs any services that the result handling started, so the widget is complete when place
		// returns.
		runServices();
		return id;
	}

	/** Opens a widget's settings screen, lets the change act on it, and leaves the screen. */
	public static void settings(int id, java.util.function.Consumer<WidgetPreference> change) {
		ActivityController<WidgetPreference> pref = Robolectric.buildActivity(WidgetPreference.class,
				new Intent(app(), WidgetPreference.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
		change.accept(pref.get());
		// Pausing is what a user leaving the screen does; runServices then carries out anything
		// the screen started.
		pref.pause();
		runServices();
	}

	public static void setList(WidgetPreference screen, int key, String value) {
		((android.preference.ListPreference) screen.findPreference(screen.getString(key))).setValue(value);
	}

	public static View view(int id) {
		// The view the shadow manager built from the widget's RemoteViews; with recreation set in
		// place, it reflects the latest update.
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	public static String text(int id, int viewId) {
		return ((TextView) view(id).findViewById(viewId)).getText().toString();
	}
}
