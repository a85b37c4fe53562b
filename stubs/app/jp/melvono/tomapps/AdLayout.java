/*
 * Ad view shell whose constructor only calls LinearLayout's.
 */
package jp.melvono.tomapps;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad view that each screen adds, starts and stops. Ads are not rebuilt here: this
 * is an empty view, and starting or stopping it does nothing.
 */
public class AdLayout extends LinearLayout {

	public AdLayout(Context context) {
		super(context);
	}

	public void startAd() {
	}

	public void stopAd() {
	}
}
