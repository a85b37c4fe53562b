/*
 * Forwards every broadcast it gets to ServicePinpointWidget as a service start, keeping the action
 * and copying extras only when there are any, so the service alone decides what each action means.
 */
package jp.melvono.tomapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives screen-on and the widget buttons' broadcasts and hands each one, with its extras, on
 * to ServicePinpointWidget.
 */
public class BroadcastReceiverWidget extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, ServicePinpointWidget.class);
		serviceIntent.setAction(intent.getAction());
		if (intent.getExtras() != null) {
			serviceIntent.putExtras(intent.getExtras());
		}
		context.startService(serviceIntent);
	}
}
