/*
 * Handles configuration of a newly placed widget. It opens WidgetPreference for that widget with
 * NewSetting set. When that screen returns, it starts ServicePinpointWidget to update the widget
 * and reports RESULT_OK with the widget ID.
 */
package jp.melvono.tomapps;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

public class WidgetConfigureSender extends Activity {
    static final boolean D = false;
	static final int PREFERENCE_REQUEST = 0;
	static final String TAG = "WidgetConfigureSender";
	
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Set first so that any early exit cancels placing the widget.
		setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        if ( extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);            
        }
        // With no valid widget ID, the activity ends at once with the canceled result.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        
        Intent prefintent = new Intent(this, WidgetPreference.class);
        prefintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        prefintent.putExtra("NewSetting", true);
        startActivityForResult(prefintent, PREFERENCE_REQUEST);
    }
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Any result code from the preference screen, including a back press, leads to an update
        // and RESULT_OK.
        if (reqCode == PREFERENCE_REQUEST) {           
            Intent serviceIntent = new Intent(this, ServicePinpointWidget.class);
            serviceIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            startService(serviceIntent);

	        Intent resultValue = new Intent();
	        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
	        setResult(RESULT_OK, resultValue);
        }
        // Finishes for every request code; for any other code the result stays RESULT_CANCELED.
        finish();
    }

}
