/*
 * Reuses WeatherWidgetProvider unchanged as a separate widget receiver class.
 */
package jp.melvono.tomapps;

public class WeatherWidgetProvider1x8 extends WeatherWidgetProvider {
}
