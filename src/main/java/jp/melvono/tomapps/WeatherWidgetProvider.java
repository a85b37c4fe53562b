/*
 * Turns every widget update into a start of ServicePinpointWidget with the update action; the
 * other widget callbacks only log.
 */
package jp.melvono.tomapps;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WeatherWidgetProvider extends AppWidgetProvider {
	static final boolean D = false;
	private static final String TAG = "WeatherWidgetProvider";

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
		Log.d(TAG, "onUpdate");
        // ウィジットの更新。天気情報読み込み
        Intent serviceIntent = new Intent(context, ServicePinpointWidget.class);
        serviceIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.startService(serviceIntent);
        
    }

	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d(TAG, "onDeleted");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // AppWidgetProvider's onReceive dispatches the broadcast to onUpdate, onDeleted, onEnabled
        // or onDisabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled");
        // 最初のウィジッエット配置時の動作　初期化等
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled");
        // 最後のウィジェットの削除時の動作　設定の削除などなど    	
    }
}
