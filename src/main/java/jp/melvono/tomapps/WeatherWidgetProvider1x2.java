/*
 * Reuses WeatherWidgetProvider unchanged as a separate widget receiver class.
 */
package jp.melvono.tomapps;

public class WeatherWidgetProvider1x2 extends WeatherWidgetProvider {
}
