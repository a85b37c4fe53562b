/*
 * Keeps the home-screen weather widgets of four sizes drawn, turning stored forecast data and
 * per-widget settings into RemoteViews pushed through AppWidgetManager. onCreate registers a
 * screen-on receiver and saves an update minute. Each start command then reloads the widget id
 * arrays and preference fields, runs a one-time settings conversion after a version change, and
 * dispatches on the intent action. Redraw requests go through updateAllWeatherProc or
 * updateNextWeatherView to updatewehter, updateWeatherViewProc (sixteen three-hour slots) or
 * updateWeeklyViewProc (six days), while fetch requests start a GetWeatherPageTask. The drawing
 * methods read the id arrays and m_defaultsharedPreferences that onStart fills, so a redraw needs
 * a prior start command; arrow buttons carry the shown offset, and onStart pages from it.
 */
package jp.melvono.tomapps;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;

	/**
	 * サービスクラス
	 */
	public class ServicePinpointWidget extends Service {

		static final boolean D = false;
		static final boolean D_Inner = false;
		/**
		 * Log tag for the action logged at the top of onStart.
		 */
		static final String TAG = "ServicePinpointWidget";
		public static final int HEADERS_MAP_INDEX_VALUE = 1;

		/**
		 * 画面の向きが変わった場合に全ウィジェットを再描画する
		 */
		@Override
		public void onConfigurationChanged(Configuration newConfig) {

			super.onConfigurationChanged(newConfig);

			// Portrait and landscape both redraw every widget from the id arrays of the last start
			// command; an undefined orientation leaves the widgets as they are.
			switch (this.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				updateAllWeatherProc(ServicePinpointWidget.this);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				updateAllWeatherProc(ServicePinpointWidget.this);
				break;
			case Configuration.ORIENTATION_UNDEFINED: // ---未定義など不明
				break;
			}

		}

		@Override
		public IBinder onBind(Intent arg0) {

			// Returning null means clients cannot bind; the service only does work through start
			// commands.
			return null;
		}

		@Override
		public void onRebind(Intent intent) {

			super.onRebind(intent);
		}

		@Override
		public boolean onUnbind(Intent intent) {

			return super.onUnbind(intent);
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {

			return super.onStartCommand(intent, flags, startId);
		}

		@Override
		public void onDestroy() {

			// Unregisters through the application context, the same context onCreate registered
			// the receiver with.
			getApplicationContext().unregisterReceiver(mBroadcastReceiverWidget);
			super.onDestroy();

			// 強制的にガベージコレクタを実行
			try {
				// Any exception from the collection calls is ignored, so shutdown still completes.
				System.gc();
				System.runFinalization();
				System.gc();

			} catch (Exception e) {

			}
		}

		@Override
		public void onLowMemory() {

			super.onLowMemory();
		}

		/**
		 * Background drawables indexed as [colour][transparency]: the row comes from
		 * getBackColorID and the column from getBackClearID, whose fallback of 2 picks the third
		 * drawable of a row. There are six colour rows of four levels each, and the column order
		 * must follow the entries of the list_clear array.
		 */
		static final int[][] back_resourse = new int[][] {
				{ R.drawable.back_white_100, R.drawable.back_white_70,
						R.drawable.back_white_50, R.drawable.back_white_30 },
				{ R.drawable.back_black_100, R.drawable.back_black_70,
						R.drawable.back_black_50, R.drawable.back_black_30 },
				{ R.drawable.back_gray_100, R.drawable.back_gray_70,
						R.drawable.back_gray_50, R.drawable.back_gray_30 },
				{ R.drawable.back_blue_100, R.drawable.back_blue_70,
						R.drawable.back_blue_50, R.drawable.back_blue_30 },
				{ R.drawable.back_pink_100, R.drawable.back_pink_70,
						R.drawable.back_pink_50, R.drawable.back_pink_30 },
				{ R.drawable.back_orange_100, R.drawable.back_orange_70,
						R.drawable.back_orange_50, R.drawable.back_orange_30 } };
		int layout_Id = R.layout.main;
		Context parent = null;

		/**
		 * Screen-on receiver created in onCreate and unregistered in onDestroy, so one instance
		 * lives as long as the service.
		 */
		BroadcastReceiverWidget mBroadcastReceiverWidget = null;

		@Override
		public void onCreate() {

			super.onCreate();

			/*
			 * ------画面ONブロードキャストの処理の登録------
			 */
			mBroadcastReceiverWidget = new BroadcastReceiverWidget();
			// ACTION_SCREEN_ON reaches only receivers registered at runtime, so this receiver only
			// works while the service is alive.
			getApplicationContext().registerReceiver(mBroadcastReceiverWidget,
					new IntentFilter(Intent.ACTION_SCREEN_ON));

			/*
			 * --------更新する分を決めて保存する----------
			 */
			int min = GetWeatherPageTask.getJapanCalendarInstance().get(
					Calendar.MINUTE);

			// Minutes 0 to 4 of the current Japan-calendar hour are replaced by a random 5 to 29,
			// so the stored value falls in 5 to 59. Example: created at 10:42 stores 42; created
			// at 10:03 stores a value such as 17.
			if (min < 5) {
				Random rand = new Random();
				min = rand.nextInt(25) + 5;

			}
			// checkUpdateTime reads this minute back from the same settings preferences to place
			// the next screen-on fetch; commit writes it synchronously before onCreate returns.
			m_allsharedPreferences = DBAccess
					.getSettingSharedPreferences(ServicePinpointWidget.this);

			SharedPreferences.Editor editor = m_allsharedPreferences.edit();
			editor.putInt(this.getString(R.string.key_pref_user_update_time), min);

			editor.commit();

		}

		/**
		 * Target widget for INTENT_VIEWUPDATE and configuration-change redraws; -1 when the intent
		 * lacks the extra, which selects a redraw of every widget.
		 */
		int PrefWidgetID = -1;

		boolean bool_3HourTImer = false;

		@Override
		public void onStart(Intent intent, int startId) {
			super.onStart(intent, startId);

			ErrorReporter.setup(ServicePinpointWidget.this);
			ErrorReporter.bugreport(ServicePinpointWidget.this);
			try {
				// A null intent makes getAction throw here, and the early return keeps the rest of
				// onStart from running without one.
				Log.d(TAG, "onReceive " + intent.getAction());
			} catch (Exception e) {
				return;
			}
			// Only the button actions use this id; INVALID_APPWIDGET_ID is the fallback when the
			// extra is missing.
			int appWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			PrefWidgetID = intent.getIntExtra("PrefWidgetID", -1);
			// Both preference fields are reassigned on each start; the draw methods read skin
			// settings from m_defaultsharedPreferences and checkUpdateTime receives
			// m_allsharedPreferences.
			m_defaultsharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(ServicePinpointWidget.this);
			m_allsharedPreferences = DBAccess
					.getSettingSharedPreferences(ServicePinpointWidget.this);
			// バージョンアップ処理------------------------

			PackageInfo packageInfo = null;

			// Reads this package's own versionCode, which is compared below with the stored one.
			try {
				packageInfo = ServicePinpointWidget.this
						.getPackageManager().getPackageInfo(
								"jp.melvono.tomapps", PackageManager.GET_META_DATA);

			} catch (Exception e) {
			}
			// The id arrays are re-read from AppWidgetManager on every start, so widgets added or
			// removed since the last start are seen before dispatch; the provider class decides
			// the size 8, 6, 4 or 2 used for layout.
			ComponentName thisWidget = new ComponentName(
					ServicePinpointWidget.this, WeatherWidgetProvider1x8.class);
			appWidgetIds_1x8 = AppWidgetManager
					.getInstance(ServicePinpointWidget.this).getAppWidgetIds(
							thisWidget);

			ComponentName thisWidget1 = new ComponentName(
					ServicePinpointWidget.this, WeatherWidgetProvider1x6.class);
			appWidgetIds_1x6 = AppWidgetManager
					.getInstance(ServicePinpointWidget.this).getAppWidgetIds(
							thisWidget1);

			ComponentName thisWidget2 = new ComponentName(
					ServicePinpointWidget.this, WeatherWidgetProvider1x4.class);
			appWidgetIds_1x4 = AppWidgetManager
					.getInstance(ServicePinpointWidget.this).getAppWidgetIds(
							thisWidget2);

			ComponentName thisWidget3 = new ComponentName(
					ServicePinpointWidget.this, WeatherWidgetProvider1x2.class);
			appWidgetIds_1x2 = AppWidgetManager
					.getInstance(ServicePinpointWidget.this).getAppWidgetIds(
							thisWidget3);

			// Runs once per change of versionCode: the stored value defaults to 0, so a first run
			// also enters, and the installed code is written at the end so the next start skips
			// this block.
			if (packageInfo.versionCode != m_defaultsharedPreferences
					.getInt(this.getString(R.string.key_pref_version), 0)) {
				SharedPreferences.Editor edit = m_defaultsharedPreferences.edit();

				// The conversion has its own flag, the convert-setting key with the suffix "66",
				// so it runs at most once even across later version changes. For each widget of
				// every size, a setting number that differs from the widget id is handed to
				// DBAccess.ConvertSetting; matching ids are left alone.
				if (!m_defaultsharedPreferences.getBoolean(this
						.getString(R.string.key_pref_convert_setting) + "66", false)) {
					for (int id : appWidgetIds_1x8) {
						DBAccess dba = new DBAccess(ServicePinpointWidget.this);
						int setting_number = dba.getSettingNumber(
								ServicePinpointWidget.this, id);
						if (setting_number != id) {
							DBAccess.ConvertSetting(ServicePinpointWidget.this, id,
									setting_number);
						}
					}
					for (int id : appWidgetIds_1x6) {
						DBAccess dba = new DBAccess(ServicePinpointWidget.this);
						int setting_number = dba.getSettingNumber(
								ServicePinpointWidget.this, id);
						if (setting_number != id) {
							DBAccess.ConvertSetting(ServicePinpointWidget.this, id,
									setting_number);
						}
					}
					for (int id : appWidgetIds_1x4) {
						DBAccess dba = new DBAccess(ServicePinpointWidget.this);
						int setting_number = dba.getSettingNumber(
								ServicePinpointWidget.this, id);
						if (setting_number != id) {
							DBAccess.ConvertSetting(ServicePinpointWidget.this, id,
									setting_number);
						}
					}
					for (int id : appWidgetIds_1x2) {
						DBAccess dba = new DBAccess(ServicePinpointWidget.this);
						int setting_number = dba.getSettingNumber(
								ServicePinpointWidget.this, id);
						if (setting_number != id) {
							DBAccess.ConvertSetting(ServicePinpointWidget.this, id,
									setting_number);
						}
					}
					// After converting, the flag is set and GetWeatherPageTask's last-fetch and
					// start-process times are cleared, so the next fetch check starts with no
					// recorded times.
					edit.putBoolean(this.getString(R.string.key_pref_convert_setting)
							+ "66", true);
					GetWeatherPageTask.ClearLastGetTime(ServicePinpointWidget.this);
					GetWeatherPageTask.ClearStartProcTime(ServicePinpointWidget.this);
				}
				edit.putInt(this.getString(R.string.key_pref_version),
						packageInfo.versionCode);
				// commit writes the flag and the new version code together, synchronously.
				edit.commit();
			}

			// バージョンアップ処理------------------------

			if (intent
					.getAction()
					.equals("jp.melvono.tomapps.WeatherWidgetProvider.INTENT_VIEWUPDATE")
					|| intent.getAction().equals(
							Intent.ACTION_CONFIGURATION_CHANGED)) {
				// INTENT_VIEWUPDATE and configuration changes redraw from stored data: a
				// PrefWidgetID of 0 or more redraws only that widget at its first page (num 0, add
				// 0); otherwise every widget is redrawn.
				if (PrefWidgetID >= 0) {
					updateNextWeatherView(ServicePinpointWidget.this,
							PrefWidgetID, 0, 0);
				} else {
					updateAllWeatherProc(ServicePinpointWidget.this);
				}
			}

			else if (intent.getAction().equals(
					"jp.melvono.tomapps.WeatherWidgetProvider.BOTTUN_LEFT")) {

				// Left arrow: paging applies only while the widget's slide option is on (default
				// true). AddValue is the offset the widget was drawn at, and add -1 moves back one
				// page from it.
				SharedPreferences Sharedwidget = DBAccess.getWidgetSharedPreferences(
						ServicePinpointWidget.this, appWidgetId);

				if (Sharedwidget.getBoolean(
						this.getString(R.string.key_check_slide), true)) {

					int num = intent.getIntExtra("AddValue", 0);
					updateNextWeatherView(ServicePinpointWidget.this, appWidgetId,
							num, -1);
				}

			}

			else if (intent.getAction().equals(
					"jp.melvono.tomapps.WeatherWidgetProvider.BOTTUN_RIGHT")) {

				// Right arrow mirrors the left one with add +1, under the same slide option.
				SharedPreferences Sharedwidget = DBAccess.getWidgetSharedPreferences(
						ServicePinpointWidget.this, appWidgetId);

				if (Sharedwidget.getBoolean(
						this.getString(R.string.key_check_slide), true)) {
					int num = intent.getIntExtra("AddValue", 0);
					updateNextWeatherView(ServicePinpointWidget.this, appWidgetId,
							num, 1);
				}
			}

			else if (intent.getAction().equals(
					"jp.melvono.tomapps.WeatherWidgetProvider.BOTTUN_CENTER")) {
				// The centre button opens WeatherActivity for this widget when key_check_activity
				// is on (default true); FLAG_ACTIVITY_NEW_TASK is required because the start comes
				// from a Service, not an Activity.
				SharedPreferences Sharedwidget = DBAccess.getWidgetSharedPreferences(
						ServicePinpointWidget.this, appWidgetId);

				if (Sharedwidget.getBoolean(
						this.getString(R.string.key_check_activity), true)) {
					Intent weathintent = new Intent(ServicePinpointWidget.this,
							WeatherActivity.class);
					weathintent.putExtra("appWidgetId", appWidgetId);
					weathintent.addCategory(Intent.CATEGORY_LAUNCHER);
					weathintent.setAction(Intent.ACTION_MAIN);
					weathintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(weathintent);
				}
			}

			else if (intent.getAction().equals(
					AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				// ---全ウィジェットを一括処理する。

				updateAllWeatherProc(ServicePinpointWidget.this);
			}

			else if (intent.getAction().equals(
					"jp.melvono.tomapps.GetWeatherPageTask.ForceStart")) {
				// Forced fetch: the StartProcTimeclear extra (default false) is passed to
				// cheackUpdateStartEnable, whose answer decides whether a GetWeatherPageTask is
				// started; ParentService is assigned before execute runs it.
				boolean bstartclear = intent.getBooleanExtra("StartProcTimeclear",
						false);
				if (GetWeatherPageTask.cheackUpdateStartEnable(
						ServicePinpointWidget.this, bstartclear, true)) {
					GetWeatherPageTask task = new GetWeatherPageTask();
					task.ParentService = ServicePinpointWidget.this;
					try {
						// If the task's executor rejects it, the exception is dropped and nothing
						// is fetched or redrawn on this start.
						task.execute(ServicePinpointWidget.this);
					} catch (RejectedExecutionException ex) {
					}
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				// Screen on: a fetch starts only when the scheduled time has passed and
				// cheackUpdateStartEnable allows it; in every other case the widgets are redrawn
				// from stored data instead.
				if (checkUpdateTime(ServicePinpointWidget.this,
						m_allsharedPreferences)) {
					if (GetWeatherPageTask.cheackUpdateStartEnable(
							ServicePinpointWidget.this, false, false)) {

						GetWeatherPageTask task = new GetWeatherPageTask();
						task.ParentService = ServicePinpointWidget.this;
						try {
							task.execute(ServicePinpointWidget.this);
						} catch (RejectedExecutionException ex) {
						}
					} else {
						updateAllWeatherProc(ServicePinpointWidget.this);

					}

				} else {
					updateAllWeatherProc(ServicePinpointWidget.this);

				}

			}
		}

		/**
		 * Decides whether the scheduled fetch time has passed. The next time is the last fetch
		 * time moved to the stored update minute, then forward to the start of the next three-hour
		 * block; the random 5 to 29 is only the fallback when no minute was stored.
		 */
		private boolean checkUpdateTime(Context context,
				SharedPreferences sharedPreferences) {
			SimpleDateFormat dfm = new SimpleDateFormat("MM/dd HH:mm");

			Random rand = new Random();
			int min = rand.nextInt(25) + 5;

			min = sharedPreferences.getInt(
					this.getString(R.string.key_pref_user_update_time), min);

			Calendar cal_Now = GetWeatherPageTask.getJapanCalendarInstance();

			Calendar cal = GetWeatherPageTask.GetLastGetTimeCalendar(context);
			// Seconds and milliseconds are zeroed so the comparison is against an exact minute.
			cal.set(Calendar.MINUTE, min);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			// 次の3時間区切りまで進める
			int hour = cal.get(Calendar.HOUR_OF_DAY) / 3 * 3
					- cal.get(Calendar.HOUR_OF_DAY) + 3;
			// h/3*3 - h + 3 is the distance to the next multiple of three: hour 10 gives 9-10+3 =
			// 2 and hour 9 gives 3, both landing on 12. Example: last fetch 10:40 with stored
			// minute 17 gives 12:17; hours 21 to 23 roll into the next day at 0:17.
			cal.add(Calendar.HOUR_OF_DAY, hour);

			long next_update_msec = cal.getTimeInMillis();

			boolean bresult = false;

			// Strictly later only: at exactly the computed millisecond the answer is still false.
			if (cal_Now.getTimeInMillis() > next_update_msec) {
				bresult = true;
			}

			return bresult;
		}

		/**
		 * Widget ids per provider size, null until onStart fills them; updateAllWeatherProc walks
		 * them, and getWidgetsize searches them in the order 8, 6, 4, 2.
		 */
		int[] appWidgetIds_1x8 = null;
		int[] appWidgetIds_1x6 = null;
		int[] appWidgetIds_1x4 = null;
		int[] appWidgetIds_1x2 = null;

		/**
		 * Draws one widget according to its which_weather setting and returns whether its data
		 * file loaded; widgettype is the column count 8, 6, 4 or 2. Weekly-from-today reads the
		 * area file, while weekly-from-the-day-after-tomorrow and the hourly default read the
		 * point file. A failed load shows the loading view and returns false, and an hourly widget
		 * with no point file name draws nothing and also returns false.
		 */
		private boolean updatewehter(Context context, int appWidgetId,
				int widgettype) {
			boolean br = false;
			DBAccess dba = new DBAccess(context);
			SharedPreferences Sharedwidget = DBAccess.getWidgetSharedPreferences(
					context, appWidgetId);

			String whichWeather = Sharedwidget.getString(
					this.getString(R.string.key_list_which_weather), "");

			if (whichWeather.equals("週間天気（当日から）")) {
				String filename = Sharedwidget.getString(
						context.getString(R.string.key_area_filename), "");
				if (filename.length() > 0) {
					br = dba.getFile(context, filename);
				}

				if (!br) {
					updateLoadingView(context, appWidgetId);
					return false;
				} else {

					updateWeeklyViewProc(context, widgettype, 0, appWidgetId, dba);
				}

			} else if (whichWeather.equals("週間天気（明後日から）")) {
				String filename = Sharedwidget.getString(
						context.getString(R.string.key_point_filename), "");
				if (filename.length() > 0) {
					br = dba.getFile(context, filename);

				}
				// When the widget is flagged as having no weekly data, the not-found view replaces
				// the weekly one even if the file loaded, and the method returns whatever the load
				// gave.
				if (Sharedwidget.getBoolean(this.getString(R.string.key_not_have_weekly_weater),
						false)) {

					updateWeeklyNotFoundProc(context, appWidgetId);
				} else {
					if (!br) {
						updateLoadingView(context, appWidgetId);
						return false;
					} else {

						updateWeeklyViewProc(context, widgettype, 0, appWidgetId,
								dba);
					}
				}

			} else {
				String filename = Sharedwidget.getString(
						context.getString(R.string.key_point_filename), "");
				if (filename.length() > 0) {
					br = dba.getFile(context, filename);
					if (!br) {
						updateLoadingView(context, appWidgetId);
						return false;
					} else {

						updateWeatherViewProc(context, widgettype, 0,
								appWidgetId, dba);
					}
				}
			}
			return br;

		}

		/**
		 * Redraws every known widget of all four sizes and shows one toast for the whole pass if
		 * any widget returned false, rather than one toast per widget. The toast asks the user to
		 * open settings and run the weather update.
		 */
		private void updateAllWeatherProc(Context context) {
			boolean br = false;
			if (appWidgetIds_1x8 != null && appWidgetIds_1x8.length > 0) {
				for (int appWidgetId : appWidgetIds_1x8) {
					if (!updatewehter(context, appWidgetId, 8)) {
						br = true;
					}
				}
			}
			if (appWidgetIds_1x6 != null && appWidgetIds_1x6.length > 0) {
				for (int appWidgetId : appWidgetIds_1x6) {
					if (!updatewehter(context, appWidgetId, 6)) {
						br = true;
					}
				}
			}
			if (appWidgetIds_1x4 != null && appWidgetIds_1x4.length > 0) {
				for (int appWidgetId : appWidgetIds_1x4) {
					if (!updatewehter(context, appWidgetId, 4)) {
						br = true;
					}
				}
			}
			if (appWidgetIds_1x2 != null && appWidgetIds_1x2.length > 0) {
				for (int appWidgetId : appWidgetIds_1x2) {
					if (!updatewehter(context, appWidgetId, 2)) {
						br = true;
					}
				}
			}
			if (br) 
				Toast.makeText(this, "設定画面を開き、[天気情報更新]をしてください。",Toast.LENGTH_SHORT).show();
			
		}

		/*
		 * 次の表示へ
		 */
		private int updateNextWeatherView(Context context, int appWidgetId,
				int num, int add) {

			// Pages one widget: num is the offset it was last drawn at, and add is -1, 0 or +1
			// pages. The data file is loaded first, and an empty file name returns without
			// drawing; the result is 0 on every path.
			SharedPreferences Sharedwidget = DBAccess.getWidgetSharedPreferences(
					context, appWidgetId);

			String whichWeather = Sharedwidget.getString(
					this.getString(R.string.key_list_which_weather), "");
			DBAccess dba = new DBAccess(context);

			if (whichWeather.equals("週間天気（当日から）")) {
				String filename = Sharedwidget.getString(
						this.getString(R.string.key_area_filename), "");
				if (filename.length() > 0) {
					dba.getFile(ServicePinpointWidget.this, filename);
				} else {
					return 0;
				}

			} else {
				// The hourly view and weekly-from-the-day-after-tomorrow both load the point file;
				// only weekly-from-today uses the area file.
				String filename = Sharedwidget.getString(
						this.getString(R.string.key_point_filename), "");
				if (filename.length() > 0) {
					dba.getFile(ServicePinpointWidget.this, filename);
				} else {
					return 0;
				}
			}

			// The size comes from the id arrays of the current start. An id found in none gives 0,
			// which leaves the draw methods at their default column counts of 8 hourly and 6
			// weekly.
			int widgettype = getWidgetsize(appWidgetId);

			if (whichWeather.equals("週間天気（当日から）")
					|| whichWeather.equals("週間天気（明後日から）")) {
				// Weekly page step per size: 1, 2, 4 or 6 days for sizes 2, 4, 6 and 8, and 0 when
				// the size is unknown.
				int offset = 0;
				switch (widgettype) {
				case 2:
					offset = 1;
					break;
				case 4:
					offset = 2;
					break;
				case 6:
					offset = 4;
					break;
				case 8:
					offset = 6;
					break;
				}
				int offset_value = num + offset * add;
				// Clamped to 0..size-step with the upper bound first, so a list shorter than one
				// step ends at 0. Example: a size-6 widget (step 4) at num 0 going right gives 4,
				// capped to 6 - 4 = 2 when the list holds six days; updateWeeklyViewProc then caps
				// again at 6 minus its column count.
				if (offset_value > dba.weekly_weather.size() - offset) {
					offset_value = dba.weekly_weather.size() - offset;
				}
				if (offset_value < 0) {
					offset_value = 0;
				}
				updateWeeklyViewProc(context, widgettype, offset_value,
						appWidgetId, dba);

			} else {

				// Hourly pages move by a full widget width across 16 slots and are clamped to
				// 0..16-size. Example: size 4 at num 12 going right gives 16, capped to 12; at num
				// 4 going left gives 0.
				int offset_value = num + widgettype * add;
				if (offset_value < 0) {
					offset_value = 0;
				}
				if (offset_value > 16 - widgettype) {
					offset_value = 16 - widgettype;
				}
				updateWeatherViewProc(context, widgettype, offset_value,
						appWidgetId, dba);

			}
			return 0;
		}

		/**
		 * Preference handles assigned in onStart (m_allsharedPreferences also in onCreate); the
		 * draw methods and checkUpdateTime depend on them being set.
		 */
		SharedPreferences m_allsharedPreferences = null;
		SharedPreferences m_defaultsharedPreferences = null;

		/**
		 * ウィジュットのデータ作成部。
		 */
		private void updateWeatherViewProc(Context context, int viewlayout,
				int num, int appWidgetId, DBAccess dba) {

			// Builds and pushes the hourly view. dba's hourly lists hold 16 three-hour slots: 0 to
			// 7 are one day and 8 to 15 the next. The first column is the current slot plus num,
			// shifted by a day when the data was fetched on another date, and the buttons carry
			// num so the next page is computed from it.
			SharedPreferences Sharedwidget = DBAccess.getWidgetSharedPreferences(
					context, appWidgetId);
			// Names are compared exactly with dba.weather_array entries, and index j selects
			// weather_images, weather_images2 and SkinKeylist[j + 2], so the order must match
			// those arrays. An entry matching no name leaves the cell without an icon set.
			String[] weather_name = new String[8];
			weather_name[0] = "晴れ";
			weather_name[1] = "曇り";
			weather_name[2] = "雨で暴風を伴う";
			weather_name[3] = "雨";
			weather_name[4] = "雪";
			weather_name[5] = "湿雪";
			weather_name[6] = "みぞれ";
			weather_name[7] = "不明";

			// viewlayout doubles as the column count; any other value keeps 8.
			int columnsize = 8;

			switch (viewlayout) {
			case 8:
				columnsize = 8;
				break;
			case 6:
				columnsize = 6;
				break;
			case 4:
				columnsize = 4;
				break;
			case 2:
				columnsize = 2;
				break;
			}

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.main);
			int clear_id = getBackClearID(
					context,
					Sharedwidget.getString(
							this.getString(R.string.key_list_clear), ""));
			int color_id = getBackColorID(
					context,
					Sharedwidget.getString(
							this.getString(R.string.key_list_back_color), ""));
			boolean b_skin = false;
			b_skin = m_defaultsharedPreferences.getBoolean(
					this.getString(R.string.key_pref_skin_enable_back), false);
			boolean b_skin_exist = false;

			// A skin background file under the app's data directory wins when it is enabled, named
			// and present; otherwise a colour drawable is used, or the clear background when
			// getBackColorID finds no row.
			if (b_skin) {
				String filename = m_defaultsharedPreferences
						.getString(this.getString(R.string.key_pref_skin_back), "");

				File f = new File(getApplicationInfo().dataDir + "/files/"
						+ filename);
				if (f.exists()&&filename.length() > 0) {
					Uri uri = Uri.fromFile(f);
					remoteViews.setImageViewUri(R.id.imageView1, uri);
					b_skin_exist = true;
				}
			}

			if (!b_skin_exist) {

				if (color_id < 0) {
					remoteViews.setImageViewResource(R.id.imageView1,
							R.drawable.back_clear);
				} else {
					remoteViews.setImageViewResource(R.id.imageView1,
							back_resourse[color_id][clear_id]);
				}
			}
			// The left and right buttons carry num as AddValue, so onStart pages from the offset
			// drawn now. All three PendingIntents share the widget id as request code, their
			// different actions keep them distinct, and FLAG_UPDATE_CURRENT replaces the extras of
			// an existing one with the current num.
			Intent Buttonintent = new Intent();
			Buttonintent.setAction("jp.melvono.tomapps.WeatherWidgetProvider.BOTTUN_LEFT");
			Buttonintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			Buttonintent.putExtra("AddValue", num);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					appWidgetId, Buttonintent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.Button_left, pendingIntent);

			Intent Buttonintent1 = new Intent();
			Buttonintent1
					.setAction("jp.melvono.tomapps.WeatherWidgetProvider.BOTTUN_RIGHT");
			Buttonintent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			Buttonintent1.putExtra("AddValue", num);

			pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
					Buttonintent1, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.button_right, pendingIntent);

			Intent Buttonintent2 = new Intent();
			Buttonintent2
					.setAction("jp.melvono.tomapps.WeatherWidgetProvider.BOTTUN_CENTER");
			Buttonintent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
					Buttonintent2, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.Button_center, pendingIntent);

			int color_temp = Color.GRAY;

			color_temp = getStringtoColor(
					context,
					Sharedwidget.getString(
							this.getString(R.string.key_list_font_color), ""),
					R.array.list_font_color,
					Sharedwidget.getString(
							this.getString(R.string.key_list_clear_font), ""));

			Calendar cal = GetWeatherPageTask.getJapanCalendarInstance();

			int hour = cal.get(Calendar.HOUR_OF_DAY);
			hour = hour / 3;
			// Current three-hour slot: at 14:00, 14 / 3 = 4, so with num 0 the first column is
			// slot 4, the 12 o'clock block.
			int offset = (hour + num) % 16;

			Calendar cal_showtime = GetWeatherPageTask
					.GetShowGetTimeCalendar(context);
			Calendar cal_lastupdate = GetWeatherPageTask
					.GetLastGetTimeCalendar(context);

			boolean b_updateError = false;
			// When GetShowGetTimeCalendar and GetLastGetTimeCalendar differ, the date label later
			// gets a leading dot.
			if (cal_showtime.getTimeInMillis() != cal_lastupdate
					.getTimeInMillis()) {
				b_updateError = true;
			}

			// 取得日と今日が違えば翌日分へずらす
			if (cal_showtime.get(Calendar.DATE) != cal.get(Calendar.DATE)) {
				offset += 8;
			}
			// The cap keeps the last column inside the 16 slots. Example at 14:00 on the fetch
			// day: a 1x4 widget starts at slot 4 and shows 12, 15, 18 and 21 o'clock; a 1x8 widget
			// also starts at 4 (its cap is 8) and runs on to slot 11, 9 o'clock the next day.
			if (offset >= 16 - columnsize) {
				offset = 16 - columnsize;
			}

			SimpleDateFormat dfm = new SimpleDateFormat("MM/dd HH:mm");

			String titlestr = "  ";

			boolean b_CHEACK_NOW_TIME = true;

			// With the point name in the title, a two-column widget drops the date to save room;
			// the title always begins with two spaces.
			if (Sharedwidget.getBoolean(
					this.getString(R.string.key_cheak_pointname), true)) {
				titlestr += Sharedwidget.getString(
						this.getString(R.string.key_point_name), "");
				titlestr += " ";

				if (columnsize <= 2) {
					b_CHEACK_NOW_TIME = false;
				}

			}

			// The date is the day of the month followed by 日, with の天気 appended only above four
			// columns.
			if (Sharedwidget.getBoolean(
					this.getString(R.string.key_check_now_time), true)
					&& b_CHEACK_NOW_TIME) {
				titlestr += String.valueOf(cal.get(Calendar.DATE));
				titlestr += "日";
				if (columnsize > 4) {
					titlestr += "の天気";
				}
			}

			remoteViews.setTextColor(R.id.textView_point, color_temp);
			remoteViews.setTextViewText(R.id.textView_point, titlestr);
			remoteViews.setTextColor(R.id.textView_date, color_temp);
			// The update time appears only when it is enabled and the widget is wider than two
			// columns; the dot marks the mismatch found above.
			if (Sharedwidget.getBoolean(
					this.getString(R.string.key_check_updatetime), true)
					&& columnsize > 2) {
				if (b_updateError) {
					remoteViews.setTextViewText(R.id.textView_date, "."
							+ dfm.format(cal_showtime.getTime()) + "  ");
				} else {
					remoteViews.setTextViewText(R.id.textView_date,
							dfm.format(cal_showtime.getTime()) + "  ");
				}
			} else {
				remoteViews.setTextViewText(R.id.textView_date, "  ");
			}

			int weather_lays = R.id.linearLayout_weather;
			// removeAllViews clears the container's children before the cells are added, so only
			// the cells built below appear.
			remoteViews.removeAllViews(R.id.linearLayout_weather);

			// The weather-icon skin switch is read once here and reused for every cell.
			b_skin = m_defaultsharedPreferences
					.getBoolean(
							ServicePinpointWidget.this
									.getString(R.string.key_pref_skin_enable_weahter),
							false);
			for (int i = 0; i < columnsize; i++) {
				// Slot to clock hour: (offset + i) * 3, wrapped once at 24, so slot 9 shows 3
				// o'clock. The break keeps the index within the 16 slots.
				int offsetTime = (offset + i) * 3;
				if (offsetTime >= 24) {
					offsetTime = offsetTime - 24;
				}

				if ((offset + i) >= 16) {
					break;
				}

				RemoteViews remoteView_weather = new RemoteViews(
						context.getPackageName(), R.layout.inner_widget_weather);
				remoteView_weather.setTextColor(R.id.TextView_time, color_temp);
				String hourstr = String.valueOf(offsetTime);

				// The hour suffix 時 is added when key_check_hourtext is off, so turning that
				// option on hides the suffix.
				if (!Sharedwidget.getBoolean(
						this.getString(R.string.key_check_hourtext), false)) {
					hourstr += "時";

				}
				remoteView_weather.setTextViewText(R.id.TextView_time, hourstr);

				if (Sharedwidget.getBoolean(
						this.getString(R.string.key_check_weather_font), true)) {
					int color_temp2 = Color.GRAY;
					color_temp2 = getStringtoColor(
							context,
							Sharedwidget.getString(this
									.getString(R.string.key_list_weather_font_color),
									""),
							R.array.list_font_color,
							Sharedwidget.getString(
									this.getString(R.string.key_list_clear_font), ""));

					remoteView_weather.setTextColor(R.id.TextView_weather,
							color_temp2);
				} else {
					remoteView_weather.setTextColor(R.id.TextView_weather, color_temp);

				}

				// The text label shows the raw weather string only when key_weather_string is on;
				// otherwise it shows a single space.
				if (Sharedwidget.getBoolean(
						this.getString(R.string.key_weather_string), false)) {
					remoteView_weather.setTextViewText(R.id.TextView_weather,
							dba.weather_array.get(i + offset));
				} else {
					remoteView_weather.setTextViewText(R.id.TextView_weather, " ");

				}

				for (int j = 0; j < weather_name.length; j++) {
					if (weather_name[j].equals(dba.weather_array.get(i + offset))) {

						b_skin_exist = false;
						if (b_skin) {
							String filename = "";
							// 晴れは夜間なら夜の画像を使う
							if (((offset + i) % 8) >= 2
									&& ((offset + i) % 8) <= 5 || j != 0) {

								// && binds tighter than ||, so the non-night skin is taken for
								// slots 2 to 5 of a day (6 to 15 o'clock) or for any weather but
								// sunny; sunny in the other slots uses the night skin.
								filename = m_defaultsharedPreferences
										.getString(
												this.getString(DBAccess.SkinKeylist[j + 2]),
												"");

							} else {
								filename = m_defaultsharedPreferences.getString(
										this.getString(R.string.key_pref_skin_night),
										"");
							}
							// A named skin file that exists replaces the icon; otherwise the
							// built-in images below are used.
							File f = new File(getApplicationInfo().dataDir
									+ "/files/" + filename);
							if (f.exists()&&filename.length() > 0) {
								Uri uri = Uri.fromFile(f);
								remoteView_weather.setImageViewUri(
										R.id.Image_weather, uri);
								b_skin_exist = true;
							}
						}

						if (!b_skin_exist) {

							// Built-in icons: the old set ignores night, while the current set
							// swaps sunny for moon_star outside slots 2 to 5, using the same test
							// as the skin.
							if (Sharedwidget.getBoolean(
									this.getString(R.string.key_check_old_image), false)) {
								remoteView_weather.setImageViewResource(
										R.id.Image_weather, DBAccess.weather_images[j]);
							} else {
								if (((offset + i) % 8) >= 2
										&& ((offset + i) % 8) <= 5 || j != 0) {
									remoteView_weather.setImageViewResource(
											R.id.Image_weather,
											DBAccess.weather_images2[j]);
								} else {
									remoteView_weather.setImageViewResource(
											R.id.Image_weather, R.drawable.moon_star);
								}

							}

						}

						break;
					}
				}

				remoteView_weather.setTextColor(R.id.TextView_temp, color_temp);
				remoteView_weather.setTextColor(R.id.TextView_rain, color_temp);

				// The label order must match array_buttom_data. The widget's contents_a and
				// contents_b settings pick rows by label, with contents_a filling the rain view
				// and contents_b the temperature view whatever they hold; a setting that matches
				// no label leaves that line empty.
				String[] array_buttom = new String[] { "降水量", "気温", "湿度", "風向",
						"風速" };

				StringArrayList[] array_buttom_data = new StringArrayList[] {
						new StringArrayList(dba.rain_array),
						new StringArrayList(dba.temp_array),
						new StringArrayList(dba.humidity_array),
						new StringArrayList(dba.wind_direct_array),
						new StringArrayList(dba.wind_speed_array) };
				String buttomA = "";
				String buttomB = "";
				for (int j = 0; j < array_buttom.length; j++) {

					if (array_buttom[j].equals(Sharedwidget.getString(
							this.getString(R.string.key_list_contents_a), ""))) {
						buttomA = array_buttom_data[j].array.get(i + offset);
					}
					if (array_buttom[j].equals(Sharedwidget.getString(
							this.getString(R.string.key_list_contents_b), ""))) {
						buttomB = array_buttom_data[j].array.get(i + offset);
					}
				}

				remoteView_weather.setTextViewText(R.id.TextView_temp, buttomB);
				remoteView_weather.setTextViewText(R.id.TextView_rain, buttomA);
				remoteViews.addView(weather_lays, remoteView_weather);
				// Separators go only between cells, never after the last one, and only while
				// key_check_split_line is on (default true).
				if (i + 1 < columnsize) {
					if (Sharedwidget.getBoolean(
							this.getString(R.string.key_check_split_line), true)) {
						RemoteViews remoteView_sep = new RemoteViews(
								context.getPackageName(),
								R.layout.dummy_text_layout);
						remoteViews.addView(weather_lays, remoteView_sep);
					}
				}
			}

			// The left arrow shows when num is above 0, and the right arrow while slots remain
			// past the last column, that is while offset + columnsize < 16.
			if (Sharedwidget.getBoolean(
					this.getString(R.string.key_check_slide), true)) {
				if (num > 0) {
					remoteViews.setImageViewResource(R.id.imageView_arrow_L,
							R.drawable.arrow);
				} else {
					remoteViews.setImageViewResource(R.id.imageView_arrow_L,
							R.drawable.clear);
				}

				if (offset + columnsize < 16) {
					remoteViews.setImageViewResource(R.id.imageView_arrow_R,
							R.drawable.arrow_m);
				} else {
					remoteViews.setImageViewResource(R.id.imageView_arrow_R,
							R.drawable.clear);
				}
			} else {
				remoteViews.setImageViewResource(R.id.imageView_arrow_L,
						R.drawable.clear);
				remoteViews.setImageViewResource(R.id.imageView_arrow_R,
						R.drawable.clear);
			}

			// Negative ids skip the push.
			if (appWidgetId >= 0) {
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			}
		}

		private void updateWeeklyViewProc(Context context, int viewlayout,
				int num, int appWidgetId, DBAccess dba) {

			// Builds and pushes the weekly view across six days, starting from day num. Unlike the
			// hourly view there is no time-of-day shift, and cells with no entry in
			// dba.weekly_date are added empty.
			SharedPreferences Sharedwidget = DBAccess.getWidgetSharedPreferences(
					context, appWidgetId);
			// Matching is by substring, and the last entry in this order that matches wins, so a
			// storm beats plain rain or snow. The index j selects from SkinKeylistWeekly and
			// weekly_weather_images, so the order must match those arrays.
			String[] weekly_weather_name = new String[7];
			weekly_weather_name[0] = "晴";
			weekly_weather_name[1] = "曇";
			weekly_weather_name[2] = "雨";
			weekly_weather_name[3] = "雪";
			weekly_weather_name[4] = "暴風雨";
			weekly_weather_name[5] = "暴風雪";
			weekly_weather_name[6] = "不明";

			// Weekly columns per size: 6, 4, 3 or 1 for sizes 8, 6, 4 and 2; other values keep 6.
			int columnsize = 6;

			switch (viewlayout) {
			case 8:
				columnsize = 6;
				break;
			case 6:
				columnsize = 4;
				break;
			case 4:
				columnsize = 3;
				break;
			case 2:
				columnsize = 1;
				break;
			}
			// bWeekly is fixed true here, so the text-size emphasis below always applies to the
			// first two cells.
			boolean bWeekly = true;

			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.main);
			int clear_id = getBackClearID(
					context,
					Sharedwidget.getString(
							this.getString(R.string.key_list_clear), ""));
			int color_id = getBackColorID(
					context,
					Sharedwidget.getString(
							this.getString(R.string.key_list_back_color), ""));

			boolean b_skin = false;
			b_skin = m_defaultsharedPreferences.getBoolean(
					this.getString(R.string.key_pref_skin_enable_back), false);

			boolean b_skin_exist = false;

			if (b_skin) {
				String filename = m_defaultsharedPreferences
						.getString(this.getString(R.string.key_pref_skin_back), "");

				File f = new File(getApplicationInfo().dataDir + "/files/"
						+ filename);
				if (f.exists()&&filename.length() > 0) {
					Uri uri = Uri.fromFile(f);
					remoteViews.setImageViewUri(R.id.imageView1, uri);
					b_skin_exist = true;
				}
			}

			if (!b_skin_exist) {

				if (color_id < 0) {
					remoteViews.setImageViewResource(R.id.imageView1,
							R.drawable.back_clear);
				} else {
					remoteViews.setImageViewResource(R.id.imageView1,
							back_resourse[color_id][clear_id]);
				}
			}
			Intent Buttonintent = new Intent();
			Buttonintent.setAction("jp.melvono.tomapps.WeatherWidgetProvider.BOTTUN_LEFT");
			Buttonintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			Buttonintent.putExtra("AddValue", num);

			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					appWidgetId, Buttonintent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.Button_left, pendingIntent);

			Intent Buttonintent1 = new Intent();
			Buttonintent1.putExtra("AddValue", num);
			Buttonintent1
					.setAction("jp.melvono.tomapps.WeatherWidgetProvider.BOTTUN_RIGHT");
			Buttonintent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);

			pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
					Buttonintent1, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.button_right, pendingIntent);

			Intent Buttonintent2 = new Intent();
			Buttonintent2
					.setAction("jp.melvono.tomapps.WeatherWidgetProvider.BOTTUN_CENTER");
			Buttonintent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
					Buttonintent2, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.Button_center, pendingIntent);

			int color_temp = Color.GRAY;
			color_temp = getStringtoColor(
					context,
					Sharedwidget.getString(
							this.getString(R.string.key_list_font_color), ""),
					R.array.list_font_color,
					Sharedwidget.getString(
							this.getString(R.string.key_list_clear_font), ""));

			Calendar cal = GetWeatherPageTask.getJapanCalendarInstance();

			int offset = num;

			Calendar cal_showtime = GetWeatherPageTask
					.GetShowGetTimeCalendar(context);
			Calendar cal_lastupdate = GetWeatherPageTask
					.GetLastGetTimeCalendar(context);

			boolean b_updateError = false;
			if (cal_showtime.getTimeInMillis() != cal_lastupdate
					.getTimeInMillis()) {
				b_updateError = true;
			}

			// This is only an upper cap, because callers pass a num of 0 or more. Example: a 1x6
			// widget (4 columns) with num 3 is moved to 2 and shows days 2 to 5.
			if (offset >= 6 - columnsize) {
				offset = 6 - columnsize;
			}

			SimpleDateFormat dfm = new SimpleDateFormat("MM/dd HH:mm");

			String titlestr = "  ";
			boolean b_CHEACK_NOW_TIME = true;

			if (Sharedwidget.getBoolean(
					this.getString(R.string.key_cheak_pointname), true)) {
				titlestr += Sharedwidget.getString(
						this.getString(R.string.key_point_name), "");
				titlestr += " ";
				if (columnsize <= 2) {
					b_CHEACK_NOW_TIME = false;
				}

			}
			if (Sharedwidget.getBoolean(
					this.getString(R.string.key_check_now_time), true)
					&& b_CHEACK_NOW_TIME) {
				// 週間天気 is added only for the six-column widget; no date appears in the weekly
				// title.
				if (columnsize > 4) {
					titlestr += "週間天気";
				}
			}

			remoteViews.setTextColor(R.id.textView_point, color_temp);
			remoteViews.setTextViewText(R.id.textView_point, titlestr);
			remoteViews.setTextColor(R.id.textView_date, color_temp);
			if (Sharedwidget.getBoolean(
					this.getString(R.string.key_check_updatetime), true)
					&& columnsize > 2) {
				if (b_updateError) {
					remoteViews.setTextViewText(R.id.textView_date, "."
							+ dfm.format(cal_showtime.getTime()) + "  ");
				} else {
					remoteViews.setTextViewText(R.id.textView_date,
							dfm.format(cal_showtime.getTime()) + "  ");
				}

			} else {
				remoteViews.setTextViewText(R.id.textView_date, "  ");
			}
			int weather_lays = R.id.linearLayout_weather;
			remoteViews.removeAllViews(R.id.linearLayout_weather);

			b_skin = m_defaultsharedPreferences
					.getBoolean(
							ServicePinpointWidget.this
									.getString(R.string.key_pref_skin_enable_weahter),
							false);
			for (int i = 0; i < columnsize; i++) {

				RemoteViews remoteView_weather = new RemoteViews(
						context.getPackageName(), R.layout.inner_widget_weekly);

				// A missing date entry leaves this cell empty, but the cell is still added, so the
				// row keeps its column count.
				if (dba.weekly_date.size() > i + offset) {

					remoteView_weather.setTextColor(R.id.TextView_time_weekly,
							color_temp);
					// cal is reused as a scratch calendar for each day's millisecond value.
					cal.setTimeInMillis(dba.weekly_date.get(offset + i));

					// Date label: the day of the month, 日 unless key_check_hourtext is on, then a
					// weekday when the day option is on, either as a three-letter English form or
					// as a bracketed Japanese character.
					String datestr = String.valueOf(cal.get(Calendar.DATE));
					if (!Sharedwidget.getBoolean(
							this.getString(R.string.key_check_hourtext), false)) {
						datestr += "日";
					}
					if (Sharedwidget.getBoolean(
							this.getString(R.string.key_check_enable_day), true)) {
						datestr += " ";
						String dayofweekstr = "";
						if (Sharedwidget.getBoolean(
								this.getString(R.string.key_check_day_english), false)) {
							switch (cal.get(Calendar.DAY_OF_WEEK)) {
							case Calendar.SUNDAY:
								dayofweekstr = "sun";
								break;
							case Calendar.MONDAY:
								dayofweekstr = "mon";
								break;
							case Calendar.TUESDAY:
								dayofweekstr = "tue";
								break;
							case Calendar.WEDNESDAY:
								dayofweekstr = "wed";
								break;
							case Calendar.THURSDAY:
								dayofweekstr = "thu";
								break;
							case Calendar.FRIDAY:
								dayofweekstr = "fri";
								break;
							case Calendar.SATURDAY:
								dayofweekstr = "sat";
								break;
							}
						} else {
							switch (cal.get(Calendar.DAY_OF_WEEK)) {
							case Calendar.SUNDAY:
								dayofweekstr = "(日)";
								break;
							case Calendar.MONDAY:
								dayofweekstr = "(月)";
								break;
							case Calendar.TUESDAY:
								dayofweekstr = "(火)";
								break;
							case Calendar.WEDNESDAY:
								dayofweekstr = "(水)";
								break;
							case Calendar.THURSDAY:
								dayofweekstr = "(木)";
								break;
							case Calendar.FRIDAY:
								dayofweekstr = "(金)";
								break;
							case Calendar.SATURDAY:
								dayofweekstr = "(土)";
								break;
							}
						}
						datestr += dayofweekstr;
					}
					remoteView_weather.setTextViewText(R.id.TextView_time_weekly,
							datestr);

					if (Sharedwidget.getBoolean(
							this.getString(R.string.key_check_weather_font), true)) {
						int color_temp2 = Color.GRAY;
						color_temp2 = getStringtoColor(
								context,
								Sharedwidget.getString(this
										.getString(R.string.key_list_weather_font_color),
										""),
								R.array.list_font_color,
								Sharedwidget
										.getString(this
												.getString(R.string.key_list_clear_font),
												""));
						remoteView_weather.setTextColor(R.id.TextView_weather,
								color_temp2);
					} else {
						remoteView_weather.setTextColor(R.id.TextView_weather,
								color_temp);

					}
					if (Sharedwidget.getBoolean(
							this.getString(R.string.key_weather_string), false)) {
						remoteView_weather.setTextViewText(R.id.TextView_weather,
								dba.weekly_weather.get(i + offset));
					} else {
						remoteView_weather.setTextViewText(R.id.TextView_weather,
								" ");

					}

					int id_L = 0;
					int id_R = 0;

					int numtemp;
					String weekly_str_L = "";
					String weekly_str_R = "";

					// 天気の文字列を前後の二つに分けて左右の画像にする
					if (dba.weekly_weather.get(i + offset).indexOf("一時") >= 0) {

						String temp = dba.weekly_weather.get(i + offset);
						// Separators are tried in the order 一時, 時々, then 後 or のち, and the first
						// one found splits the string. Example: 曇一時雨 gives 曇 on the left and 雨 on
						// the right.
						numtemp = temp.indexOf("一時");

						weekly_str_L = temp.substring(0, numtemp);
						weekly_str_R = temp.substring(numtemp + 2);

						id_L = R.id.image_weathL_A;
						id_R = R.id.image_weathR_B;

					} else if (dba.weekly_weather.get(i + offset).indexOf("時々") >= 0) {

						String temp = dba.weekly_weather.get(i + offset);
						numtemp = temp.indexOf("時々");

						weekly_str_L = temp.substring(0, numtemp);
						weekly_str_R = temp.substring(numtemp + 2);

						id_L = R.id.image_weathL_A;
						id_R = R.id.image_weathR_B;

					} else if (dba.weekly_weather.get(i + offset).indexOf("後") >= 0
							|| dba.weekly_weather.get(i + offset).indexOf("のち") >= 0) {

						String temp = dba.weekly_weather.get(i + offset);
						// 後 is searched before のち, and the skip length follows whichever was
						// found: 晴のち雨 has no 後, so numtemp is 1 and the length 2 leaves 雨 on the
						// right.
						numtemp = temp.indexOf("後");
						int separator_length = 1;
						if (numtemp < 0) {
							numtemp = temp.indexOf("のち");
							separator_length = 2;
						}
						weekly_str_L = temp.substring(0, numtemp);
						weekly_str_R = temp.substring(numtemp + separator_length);

						id_L = R.id.image_weathL_A;
						id_R = R.id.image_weathR_B;

						// Only this transition form draws the arrow in the centre image between
						// the two icons.
						remoteView_weather.setImageViewResource(R.id.image_weathC,
								R.drawable.arrow_weekly);

					} else {
						// Without a separator, the whole string drives one icon in the centre
						// image, and weekly_str_R stays empty, so no right icon is set.
						weekly_str_L = dba.weekly_weather.get(i + offset);
						id_L = R.id.image_weathC;

					}

					if (weekly_str_L.length() > 0) {
						for (int j = weekly_weather_name.length - 1; j >= 0; j--) {

							if (weekly_str_L.indexOf(weekly_weather_name[j]) >= 0) {
								// b_skin_exist is reset on each match, so a skin found for an
								// earlier cell or side does not suppress this image.
								b_skin_exist = false;
								if (b_skin) {
									String filename = m_defaultsharedPreferences
											.getString(
													this.getString(DBAccess.SkinKeylistWeekly[j]),
													"");
									File f = new File(getApplicationInfo().dataDir
											+ "/files/" + filename);
									if (f.exists()&&filename.length() > 0) {
										Uri uri = Uri.fromFile(f);
										remoteView_weather.setImageViewUri(id_L,
												uri);
										b_skin_exist = true;
									}
								}

								if (!b_skin_exist) {
									remoteView_weather.setImageViewResource(id_L,
											DBAccess.weekly_weather_images[j]);
								}

								break;
							}
						}
					}
					if (weekly_str_R.length() > 0) {
						// The right half is matched the same way and drawn into id_R.
						for (int j = weekly_weather_name.length - 1; j >= 0; j--) {

							if (weekly_str_R.indexOf(weekly_weather_name[j]) >= 0) {
								b_skin_exist = false;
								if (b_skin) {
									String filename = m_defaultsharedPreferences
											.getString(
													this.getString(DBAccess.SkinKeylistWeekly[j]),
													"");
									File f = new File(getApplicationInfo().dataDir
											+ "/files/" + filename);
									if (f.exists()&&filename.length() > 0) {
										Uri uri = Uri.fromFile(f);
										remoteView_weather.setImageViewUri(id_R,
												uri);
										b_skin_exist = true;
									}
								}

								if (!b_skin_exist) {
									remoteView_weather.setImageViewResource(id_R,
											DBAccess.weekly_weather_images[j]);
								}

								break;
							}
						}
					}
					remoteView_weather.setTextColor(R.id.TextView_temp_weekly,
							color_temp);
					remoteView_weather.setTextColor(R.id.TextView_rain_weekly,
							color_temp);

					// Weekly cells have fixed bottom lines: rain from weekly_rain and temperature
					// from weekly_temp, indexed like weekly_weather.
					StringArrayList[] array_buttom_data = new StringArrayList[] {
							new StringArrayList(dba.weekly_rain),
							new StringArrayList(dba.weekly_temp) };
					String buttomA = array_buttom_data[0].array.get(i + offset);
					String buttomB = array_buttom_data[1].array.get(i + offset);

					remoteView_weather.setTextViewText(R.id.TextView_temp_weekly,
							buttomB);
					remoteView_weather.setTextViewText(R.id.TextView_rain_weekly,
							buttomA);

					// メリハリ表示
					if (bWeekly) {
						// Only the rain line of the first two day cells is set to size 9; the
						// other cells keep the layout's size.
						if (i < 2) {
							remoteView_weather.setFloat(R.id.TextView_rain_weekly,
									"setTextSize", 9);

						}
					}
				}

				remoteViews.addView(weather_lays, remoteView_weather);
				if (i + 1 < columnsize) {
					if (Sharedwidget.getBoolean(
							this.getString(R.string.key_check_split_line), true)) {
						RemoteViews remoteView_sep = new RemoteViews(
								context.getPackageName(),
								R.layout.dummy_text_layout);
						remoteViews.addView(weather_lays, remoteView_sep);
					}
				}
			}

			if (Sharedwidget.getBoolean(
					this.getString(R.string.key_check_slide), true)) {
				// The left arrow never shows on the 1x8 widget, whose six columns already hold all
				// six days; the right arrow shows while offset + columnsize < 6.
				if (num > 0 && viewlayout < 8) {
					remoteViews.setImageViewResource(R.id.imageView_arrow_L,
							R.drawable.arrow);
				} else {
					remoteViews.setImageViewResource(R.id.imageView_arrow_L,
							R.drawable.clear);
				}

				if (offset + columnsize < 6) {
					remoteViews.setImageViewResource(R.id.imageView_arrow_R,
							R.drawable.arrow_m);
				} else {
					remoteViews.setImageViewResource(R.id.imageView_arrow_R,
							R.drawable.clear);
				}
			} else {
				remoteViews.setImageViewResource(R.id.imageView_arrow_L,
						R.drawable.clear);
				remoteViews.setImageViewResource(R.id.imageView_arrow_R,
						R.drawable.clear);
			}

			// Negative ids skip the push.
			if (appWidgetId >= 0) {
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			}
		}

		private void updateLoadingView(Context context, int appWidgetId) {

			// Pushes the bare main layout with no data, background or click handlers, so the
			// widget shows the layout's defaults until a later draw succeeds.
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.main);

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);// 表示

		}

		/**
		 * 週間天気がない場合の表示
		 */
		private void updateWeeklyNotFoundProc(Context context, int appWidgetId) {

			// Only the centre button is wired, so the user can still open WeatherActivity; the
			// title asks for a switch to weekly weather from today, and no background is set.
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.main);

			Intent Buttonintent2 = new Intent();
			Buttonintent2
					.setAction("jp.melvono.tomapps.WeatherWidgetProvider.BOTTUN_CENTER");
			Buttonintent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					appWidgetId, Buttonintent2, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.Button_center, pendingIntent);
			remoteViews.setTextViewText(R.id.textView_point,
					"当日からの週間天気に変更してください。");

			if (appWidgetId >= 0) {
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);// 表示
			}
		}

		/**
		 * Maps a colour name by position: entry i of the ArrayResouce array picks color_array[i],
		 * defaulting to gray, and a later equal entry overrides an earlier one. The transparency
		 * name picks a step i from list_clear_font, default 2, and the alpha becomes (10 - i) / 10
		 * * 255, truncated. Example: step 2 gives 204 and step 0 gives 255.
		 */
		static int getStringtoColor(Context context, String colorname,
				int ArrayResouce, String ClearName) {

			int[] color_array = { Color.DKGRAY, Color.GRAY, Color.LTGRAY,
					Color.BLACK, Color.WHITE, Color.BLUE, Color.RED, Color.GREEN,
					Color.YELLOW, Color.MAGENTA, Color.CYAN };

			int color_temp = Color.GRAY;

			String[] font_array = context.getResources().getStringArray(ArrayResouce);
			for (int i = 0; i < font_array.length; i++) {
				if (font_array[i].equals(colorname)) {
					color_temp = color_array[i];
				}
			}

			// 透過度の段階（10段階中）
			int alfa = 2;
			font_array = context.getResources().getStringArray(R.array.list_clear_font);
			for (int i = 0; i < font_array.length; i++) {
				if (font_array[i].equals(ClearName)) {
					alfa = i;
				}
			}

			// The shifts and masks keep only the red, green and blue bytes, dropping the alpha the
			// Color constants carry.
			color_temp = Color.argb((int) ((10f - alfa) / 10f * 255),
					(color_temp >> 16) & 0xFF, (color_temp >> 8) & 0xFF,
					color_temp & 0xFF);

			return color_temp;
		}

		/**
		 * Holds a reference to one of dba's lists, not a copy, so the draw methods can keep
		 * several lists in one array and index them by label position.
		 */
		class StringArrayList {

			StringArrayList(ArrayList<String> l) {
				array = l;
			}

			ArrayList<String> array = null;
		}

		/**
		 * Row index into back_resourse. The loop stops before the last entry, so the last name
		 * returns -1, as does a name not in the list, and the draw methods then use the clear
		 * background drawable.
		 */
		static int getBackColorID(Context context, String backColorName) {
			String[] back_array = context.getResources().getStringArray(
					R.array.list_back_color);

			for (int i = 0; i < back_array.length - 1; i++) {
				if (back_array[i].equals(backColorName)) {
					return i;
				}
			}

			return -1;
		}

		/**
		 * Column index into back_resourse: the name's position in list_clear, or 2 when the name
		 * is not found, for example for an empty setting.
		 */
		static int getBackClearID(Context context, String backClearName) {
			String[] clear_array = context.getResources().getStringArray(R.array.list_clear);
			for (int i = 0; i < clear_array.length; i++) {
				if (clear_array[i].equals(backClearName)) {
					return i;
				}
			}
			return 2;
		}

		/**
		 * Size of a widget from the id arrays of the last start, searched in the order 8, 6, 4, 2
		 * with the first match winning; 0 when the id is in none of them, including before any
		 * start.
		 */
		int getWidgetsize(int widgetID) {

			if (appWidgetIds_1x8 != null && appWidgetIds_1x8.length > 0) {
				for (int checkID : appWidgetIds_1x8) {
					if (checkID == widgetID) {
						return 8;
					}
				}
			}
			if (appWidgetIds_1x6 != null && appWidgetIds_1x6.length > 0) {
				for (int checkID : appWidgetIds_1x6) {
					if (checkID == widgetID) {
						return 6;
					}
				}
			}
			if (appWidgetIds_1x4 != null && appWidgetIds_1x4.length > 0) {
				for (int checkID : appWidgetIds_1x4) {
					if (checkID == widgetID) {
						return 4;
					}
				}
			}
			if (appWidgetIds_1x2 != null && appWidgetIds_1x2.length > 0) {
				for (int checkID : appWidgetIds_1x2) {
					if (checkID == widgetID) {
						return 2;
					}
				}
			}

			return 0;
		}
	}
