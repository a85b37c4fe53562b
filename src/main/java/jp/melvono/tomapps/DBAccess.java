/*
 * Reads widget settings from a content provider and per-widget SharedPreferences, parses saved
 * forecast HTML pages into parallel string lists, and caches those lists in private text files.
 * ConvertSetting drives the main path: readDBSetting fills the location fields and config
 * containers, the values are written to the widget's preferences, then loadPointfile or
 * loadAreafile parses a saved page and putFile writes the lists. The list fields are state shared
 * by the load, putFile and getFile methods on one instance, so a load must run before putFile on
 * that instance. Helpers for display metrics and screen diagonal round out the class.
 */
package jp.melvono.tomapps;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;

public class DBAccess {
	
	static final String TAG = "DBAccess";
	
	/**
	 * Static switch for the detailed parse and query logging; while true, the helpers log every
	 * line they scan.
	 */
	static boolean D_Inner 	= true;

	/**
	 * Default location names and relative page paths; readDBSetting replaces them when the
	 * database holds matching rows.
	 */
	public static final String pointname_def = "\u5927\u962a\u5e02"; 
	public static final String pointURL_def  = "/p/27/81/27100.html"; 
	public static final String areaname_def  = "\u5927\u962a"; 
	public static final String areaURL_def   = "/area/27/81.html";

	/**
	 * Resource ids of the list-preference keys, in the same order as the first eight keys handled
	 * by CfgListClass_forConvert.
	 */
	public static final int[] PrefListArray = {
		R.string.key_list_back_color,
		R.string.key_list_clear,
		R.string.key_list_clear_font,
		R.string.key_list_font_color,
		R.string.key_list_weather_font_color,
		R.string.key_list_contents_a,
		R.string.key_list_contents_b,
		R.string.key_list_which_weather};
		
	
	/**
	 * Drawable table indexed by a weather category; weather_images2 has the same eight positions
	 * and differs only in the heavy-rain and rain images.
	 */
	static final int[] weather_images = { 	
		R.drawable.sun, 	 
		R.drawable.croud,  
		R.drawable.hevy_rain, 
		R.drawable.rain,   
		R.drawable.snow_d,   
		R.drawable.snow_w,   
		R.drawable.rainsnow,
		R.drawable.unknown };

	static final int[] weather_images2 = { 	
		R.drawable.sun, 	 
		R.drawable.croud,  
		R.drawable.hevy_rain2, 
		R.drawable.rain2,   
		R.drawable.snow_d,   
		R.drawable.snow_w,   
		R.drawable.rainsnow, 
		R.drawable.unknown };
	
	/**
	 * Preference-key ids for the skin images, ten entries starting with the background and night
	 * keys.
	 */
	public static final int[] SkinKeylist = {
		R.string.key_pref_skin_back,
		R.string.key_pref_skin_night,
		R.string.key_pref_skin_sun,
		R.string.key_pref_skin_cloud,
		R.string.key_pref_skin_windrain,
		R.string.key_pref_skin_rain,
		R.string.key_pref_skin_snow,
		R.string.key_pref_skin_rainsnow,
		R.string.key_pref_skin_mizore,
		R.string.key_pref_skin_notfound,
		};	
	/**
	 * Seven weekly skin keys; weekly_weather_images below also has seven entries, with the
	 * not-found key and the unknown image both last.
	 */
	public static final int[] SkinKeylistWeekly = {
			R.string.key_pref_skin_sun,
			R.string.key_pref_skin_cloud,
			R.string.key_pref_skin_rain,
			R.string.key_pref_skin_snow,
			R.string.key_pref_skin_windrain,
			R.string.key_pref_skin_rainsnow,
			R.string.key_pref_skin_notfound,
			};
	
	static final int[] weekly_weather_images = { 	
		R.drawable.sun, 	 
		R.drawable.croud, 
		R.drawable.rain2,
		R.drawable.snow_d,   
		R.drawable.hevy_rain2,  
		R.drawable.snow_w,  
		R.drawable.unknown };
	
	/**
	 * Per-instance debug switch, off by default; D_Inner is the separate static switch.
	 */
	boolean D    = false;

	/**
	 * Per-slot lists filled by loadPointfile: each of the two three-hour tables adds eight cells
	 * per list, so a full parse leaves sixteen entries in each. volatile covers only the field
	 * reference, which getFile replaces; the load methods change the list contents in place.
	 */
	volatile ArrayList<String> weather_array	= new ArrayList<String>();
	volatile ArrayList<String> temp_array		= new ArrayList<String>();
	volatile ArrayList<String> rain_array		= new ArrayList<String>();
	volatile ArrayList<String> humidity_array	= new ArrayList<String>();
	volatile ArrayList<String> wind_direct_array = new ArrayList<String>();
	volatile ArrayList<String> wind_speed_array = new ArrayList<String>();

	/**
	 * Weekly lists with one entry per day. weekly_temp entries are "high,low", weekly_rain entries
	 * are cell text, and weekly_date holds Calendar millis aligned by index with weekly_weather.
	 */
	volatile ArrayList<String> 	weekly_weather = new ArrayList<String>();
	volatile ArrayList<String> 	weekly_temp    = new ArrayList<String>();
	volatile ArrayList<String> 	weekly_rain    = new ArrayList<String>();
	volatile ArrayList<Long> 	weekly_date    = new ArrayList<Long>();

	/**
	 * Start at the defaults and are overwritten by readDBSetting; ConvertSetting copies them into
	 * the widget preferences.
	 */
	private String pointname = pointname_def;
	private String pointURL  = pointURL_def;
	private String areaname  = areaname_def;
	private String areaURL   = areaURL_def;
	/**
	 * Each instance gets fresh containers, so defaults apply again to every new DBAccess.
	 */
	private CfgBoolClass_forConvert CfgBool_convert = new CfgBoolClass_forConvert();
	private CfgListClass_forConvert CfgList_convert = new CfgListClass_forConvert();
	
	Context parent = null;
	/**
	 * The context is stored in parent, but each method takes its own Context argument.
	 */
	public DBAccess(Context context){
		parent = context;
	}
	
	
	/**
	 * Finds the setting number linked to a widget id. Rows named widget_id_setting carry the
	 * widget id in valueA and the setting number in valueB, both parsed from strings; the first
	 * row whose id matches wins. For rows (12,3) and (15,1) and Widget_ID 15, the result is 1.
	 * Returns -1 when no row matches or the query fails.
	 */
	public int getSettingNumber( Context context, int Widget_ID ) {

		if(D)Log.d(TAG,"getSettingNumber");
		if(D)Log.d(TAG,context.toString());
		
		String[] projection = new String[] { "name", "valueA", "valueB" };
		// The selection is a fixed literal, so no selection arguments are passed to the query.
		String where = "name = 'widget_id_setting'";
		
		Cursor managedCursor = null;
		if(D_Inner)Log.d(TAG,"readDBWeatehr query");
		try
		{
			managedCursor = context.getContentResolver().query( WeatherContentProvider.CONTENT_URI, projection, where, null, null);
			while(managedCursor.moveToNext())
			{
				try {
					// Both columns must parse as integers; a parse failure lands in the inner
					// catch, which closes the cursor.
					int db_id = Integer.parseInt( managedCursor.getString(1) );
					int setting_num = Integer.parseInt( managedCursor.getString(2) );
					if( db_id == Widget_ID ){
						managedCursor.close();
						if(D)Log.d(TAG,"getSettingNumber is " + String.valueOf(setting_num) );
						return setting_num;
					}
				}catch (Exception ex){
					managedCursor.close();
				}
			}
		}
		catch (Exception ex){
			managedCursor.close();			
		}
		managedCursor.close();
		if(D)Log.d(TAG,"getSettingNumber error");
		// -1 tells the caller no setting number exists for this widget.
		return -1;
	}	
	
	
	/**
	 * Loads every stored value of one setting number. Column 0 is the row name and column 1 its
	 * value; four names set the location fields, and any name matching a config container sets its
	 * str or, through Boolean.parseBoolean, its bool. Names matching nothing are ignored, and
	 * containers with no row keep their defaults. Returns false on any exception, such as a null
	 * cursor, leaving whatever was already set.
	 */
	private boolean readDBSetting( Context context, int Setting_number ){

		if(D)Log.d(TAG,"readDBSetting-----------------------------------------------------");

		if(D)Log.d(TAG,context.toString());
		String[] projection = new String[] { "name",
								"valueA",
								"valueB",
								"valueC",
								"valueD",
								"valueE"};

		// valueE stores the setting number as text, so it is quoted: setting 2 gives "valueE =
		// '2'" followed by the three exclusions for weather-data rows.
		String where = "valueE = '"+String.valueOf(Setting_number)+"'"
		+" AND name <> 'Weather'"
		+" AND name <> 'EXTRA_Weath'"
		+" AND name <> 'WEEKLY_WEATHER_NAME'";		
		
		Cursor managedCursor = null;
		if(D_Inner)Log.d(TAG,"readDBWeatehr query");
		try
		{
			managedCursor = context.getContentResolver().query( WeatherContentProvider.CONTENT_URI, projection, where, null, null);
			if(D_Inner)Log.d(TAG,"readDBWeatehr query");

			while(managedCursor.moveToNext())
			{
				if( managedCursor.getString(0).equals( "point_name" ) ){
					pointname = managedCursor.getString(1);
					if(D)Log.d(TAG,"pointname " + pointname );
					
				}else if( managedCursor.getString(0).equals( "point_URL" ) ){
					pointURL  = managedCursor.getString(1);
					if(D)Log.d(TAG,"pointURL " + managedCursor.getString(1) );
					
				}else if( managedCursor.getString(0).equals( "area_name" ) ){
					areaname  = managedCursor.getString(1);
					if(D)Log.d(TAG,"areaName " + managedCursor.getString(1) );
					
				}else if( managedCursor.getString(0).equals( "area_URL" ) ){
					areaURL   = managedCursor.getString(1);
					if(D)Log.d(TAG,"areaURL " + managedCursor.getString(1) );
					
				}
				
				// A row can match a location name and a container name at once; both loops run for
				// every row regardless.
				for(int i = 0; i < CfgList_convert.array.length; i++){
					if( managedCursor.getString(0).equals( CfgList_convert.array[i].name ) ){
						CfgList_convert.array[i].str = managedCursor.getString(1);
						if(D_Inner)Log.d(TAG,CfgList_convert.array[i].name+ " " + CfgList_convert.array[i].str );
					}
				}

				
				for(int i = 0; i < CfgBool_convert.array.length; i++)
					if( managedCursor.getString(0).equals( CfgBool_convert.array[i].name ) )
					{
						// Boolean.parseBoolean yields true only for "true" in any letter case;
						// every other stored text, null included, becomes false.
						CfgBool_convert.array[i].bool = Boolean.parseBoolean(managedCursor.getString(1));
						if(D_Inner)Log.d(TAG,CfgBool_convert.array[i].name+ " " + CfgBool_convert.array[i].bool );
					}
			}
			managedCursor.close();
		}
		catch (Exception ex){
			try{managedCursor.close();}catch (Exception ex_) {}
			return false;
		}
		return true;
	}
	
	/**
	 * Builds one WidgetSettingValue per placed widget. Ids come from AppWidgetManager for each of
	 * four provider classes, and each is tagged with its width: all 1x8 widgets come first with
	 * size 8, then sizes 6, 4 and 2. With no widgets placed the list is empty.
	 */
	ArrayList<WidgetSettingValue> getWidgetListforListView( Context context ){
		ComponentName thisWidget;
		int[] appWidgetIds_1x8;
		int[] appWidgetIds_1x6;
		int[] appWidgetIds_1x4;
		int[] appWidgetIds_1x2;
		
		thisWidget = new ComponentName(context, WeatherWidgetProvider1x8.class);
		appWidgetIds_1x8 = AppWidgetManager.getInstance(context).getAppWidgetIds( thisWidget );
		if( D )Log.d(TAG,"appWidgetIds_1x8 size " + appWidgetIds_1x8.length );

		thisWidget = new ComponentName(context, WeatherWidgetProvider1x6.class);
		appWidgetIds_1x6 = AppWidgetManager.getInstance(context).getAppWidgetIds( thisWidget );
		if( D )Log.d(TAG,"appWidgetIds_1x6 size " + appWidgetIds_1x6.length );

		thisWidget = new ComponentName(context, WeatherWidgetProvider1x4.class);
		appWidgetIds_1x4 = AppWidgetManager.getInstance(context).getAppWidgetIds( thisWidget );
		if( D )Log.d(TAG,"appWidgetIds_1x4 size " + appWidgetIds_1x4.length );

		thisWidget = new ComponentName(context, WeatherWidgetProvider1x2.class);
		appWidgetIds_1x2 = AppWidgetManager.getInstance(context).getAppWidgetIds( thisWidget );
		if( D )Log.d(TAG,"appWidgetIds_1x2 size " + appWidgetIds_1x2.length );
		
		
		ArrayList<WidgetSettingValue> widgetList = new ArrayList<DBAccess.WidgetSettingValue>();
		
		for (int appwidgetid : appWidgetIds_1x8) {
			widgetList.add(getSettingBase(context, appwidgetid, 8));
		}
		for (int appwidgetid : appWidgetIds_1x6) {
			widgetList.add(getSettingBase(context, appwidgetid, 6));
		}
		for (int appwidgetid : appWidgetIds_1x4) {
			widgetList.add(getSettingBase(context, appwidgetid, 4));
		}
		for (int appwidgetid : appWidgetIds_1x2) {
			widgetList.add(getSettingBase(context, appwidgetid, 2));
		}
		
		return widgetList;
	}
	
	/**
	 * Holder for one widget's display settings; its field defaults equal the fallback values
	 * getSettingBase passes to getString.
	 */
	static class WidgetSettingValue{
		int 	WidgetId 		= 0;
		int 	WidgetSize 		= 8;
		String 	FontColorStr 	= "\u30b0\u30ec\u30a4";
		String 	FontClearStr 	= "70\uff05";
		String 	BackColorStr 	= "\u9ed2";
		String 	BackClearStr 	= "70\uff05";
		String 	WeatherSub_A 	= "\u964d\u6c34\u91cf";
		String 	WeatherSub_B 	= "\u6c17\u6e29";
		
		int 	FontColor 		= Color.GRAY;
		int 	BackImage_resouseID 	= R.drawable.back_black_70;
		
		String 	Pointname 		= "\u5927\u962a\u5e02";
		String 	Areaname  		= "\u5927\u962a";
		String 	PointURL  		= "";
		String 	AreaURL   		= "";
		String	WeatherType		= "3\u6642\u9593\u3054\u3068\u306e\u5929\u6c17";
		
		String 	areaFilename 	= "";
		String 	pointFilename 	= "";
	}

	/**
	 * Reads one widget's preferences file and converts the stored colour and transparency strings
	 * into a font colour and a background drawable id. Keys absent from the file take the literal
	 * fallbacks given here.
	 */
	WidgetSettingValue getSettingBase( Context context, int appwidgetid, int widgetSize ){
		WidgetSettingValue value = new WidgetSettingValue();
		value.WidgetId = appwidgetid;
		value.WidgetSize = widgetSize;
		
		SharedPreferences mshared;
		// The file is named after the package and the widget id, the same file ConvertSetting
		// writes.
		mshared = getWidgetSharedPreferences( context, appwidgetid ); 
		
		value.FontColorStr = mshared.getString( context.getString(R.string.key_list_font_color), 		"\u30b0\u30ec\u30a4" );
		value.FontClearStr = mshared.getString( context.getString(R.string.key_list_clear_font), 	"70\uff05" );

		value.BackColorStr = mshared.getString( context.getString(R.string.key_list_back_color), 		"\u9ed2" );
		value.BackClearStr = mshared.getString( context.getString(R.string.key_list_clear), 		"70\uff05" ); 

		value.WeatherSub_A = mshared.getString( context.getString(R.string.key_list_contents_a), "\u964d\u6c34\u91cf" );
		value.WeatherSub_B = mshared.getString( context.getString(R.string.key_list_contents_b), "\u6c17\u6e29" );
		
		value.FontColor = Color.GRAY;
		// The font colour comes from the colour name looked up in R.array.list_font_color and
		// combined with the transparency string; the GRAY assignment above is replaced by this
		// result.
		value.FontColor = ServicePinpointWidget.getStringtoColor( context, value.FontColorStr, R.array.list_font_color, value.FontClearStr );

		value.BackImage_resouseID = R.drawable.back_black_70; 
		
		{
			// The background table is indexed by colour row and transparency column; a negative
			// colour index selects the fully clear background instead of indexing the table.
			int clear_id = ServicePinpointWidget.getBackClearID( context, value.BackClearStr );
			int color_id = ServicePinpointWidget.getBackColorID( context, value.BackColorStr );

			if( color_id < 0 )
				value.BackImage_resouseID = R.drawable.back_clear;
			else				
				value.BackImage_resouseID = ServicePinpointWidget.back_resourse[color_id][clear_id];
		}
		
		value.Pointname = mshared.getString( context.getString(R.string.key_point_name), "\u5927\u962a\u5e02" );
		value.Areaname  = mshared.getString( context.getString(R.string.key_area_name), "\u5927\u962a" ); 
		value.PointURL  = mshared.getString( context.getString(R.string.key_point_url), "" ); 
		value.AreaURL   = mshared.getString( context.getString(R.string.key_area_url), ""  );
		
		value.WeatherType = mshared.getString( context.getString(R.string.key_list_which_weather), "3\u6642\u9593\u3054\u3068\u306e\u5929\u6c17" );
		
		// Names of the cache files written by ConvertSetting, without the "d" prefix that putFile
		// and getFile add.
		value.areaFilename 	= mshared.getString( context.getString(R.string.key_area_filename), "" );
		value.pointFilename	= mshared.getString( context.getString(R.string.key_point_filename), "" );

		return value;
	}
	
	
	// Copies the settings stored in the database into the widget's shared preferences
	// and caches the parsed point and area pages.
	public static void ConvertSetting( Context context, int appwidgetID, int settingNum ){
		
		Log.d(TAG, "ConvertSetting---------------------------------");
		
		SharedPreferences sharedprefwidgeet;
		// Same file name scheme as getWidgetSharedPreferences: package name, underscore, widget
		// id.
		sharedprefwidgeet = context.getSharedPreferences(context.getPackageName()+ "_"+ appwidgetID, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedprefwidgeet.edit();

		DBAccess dba = new 	DBAccess( context );
		// The boolean result is not checked; whatever readDBSetting set before returning is
		// written, and untouched entries carry their container or field defaults.
		dba.readDBSetting( context, settingNum );

		
		// Bool containers write only booleans and list containers only strings, under the key text
		// resolved from peref_id.
		for( ConfigContainer conf : dba.CfgBool_convert.array ){
			edit.putBoolean( context.getString(conf.peref_id), conf.bool);
			Log.d(TAG, context.getString(conf.peref_id) + " : " + conf.bool);
		}
		
		for( ConfigContainer conf : dba.CfgList_convert.array ){
			Log.d(TAG, context.getString(conf.peref_id) + " : " + conf.str );
			edit.putString( context.getString(conf.peref_id), conf.str );
		}
		edit.putString( context.getString(R.string.key_point_url), dba.pointURL );
		edit.putString( context.getString(R.string.key_area_url), dba.areaURL );
		
		edit.putString( context.getString(R.string.key_point_name), dba.pointname );
		edit.putString( context.getString(R.string.key_area_name), dba.areaname );

		Log.d(TAG, context.getString(R.string.key_point_url) + " : " + dba.pointURL );
		Log.d(TAG, context.getString(R.string.key_area_url) + " : " + dba.areaURL );
		
		Log.d(TAG, context.getString(R.string.key_point_name) + " : " + dba.pointname );
		Log.d(TAG, context.getString(R.string.key_area_name) + " : " + dba.areaname );
		

		// The cache names are built from the page paths. For "/p/27/81/27100.html", loadPointfile
		// opens the saved page "27100.html", and the cache becomes "-p-27-81-27100.html", stored
		// by putFile as "d-p-27-81-27100.html".
		String pointfilename = dba.pointURL;
		String areafilename = dba.areaURL;

		{
			// Each page is parsed into its own instance, so each cache file holds only that page's
			// lists. The filename key is written only when both the parse and the write succeed;
			// otherwise the key keeps any earlier value.
			DBAccess dba1 = new DBAccess( context );
			if( dba1.loadPointfile( context,  pointfilename.substring( pointfilename.lastIndexOf("/")+1,  pointfilename.length())) ){
				pointfilename = pointfilename.replaceAll("/", "-");
				if( dba1.putFile(context, pointfilename ) ) {
					edit.putString( context.getString(R.string.key_point_filename), pointfilename );
				}
			}
		}
		
		{
			DBAccess dba2 = new DBAccess( context );
			// For the default "/area/27/81.html" the saved page "81.html" is opened and the cache
			// name becomes "-area-27-81.html".
			if( dba2.loadAreafile( context,  areafilename.substring( areafilename.lastIndexOf("/")+1,  areafilename.length())) ){
				areafilename = areafilename.replaceAll("/", "-");
				if( dba2.putFile(context, areafilename ) ) {
					edit.putString( context.getString(R.string.key_area_filename), areafilename );					
				}
			}
		}

		
		
		// commit writes synchronously, so the preferences are on disk when this method returns.
		edit.commit();
		
	}
	
	/**
	 * Per-widget preferences: for id 42 the file is "<package>_42", private to the app.
	 */
	public static SharedPreferences getWidgetSharedPreferences( Context context, int appwidgetID ){
		SharedPreferences sharedprefwidgeet;
		sharedprefwidgeet = context.getSharedPreferences(context.getPackageName()+ "_"+ appwidgetID, Context.MODE_PRIVATE);
		return sharedprefwidgeet;
	}
	
	/**
	 * Preferences file shared by the whole app rather than by one widget, named
	 * "<package>_Setting".
	 */
	public static SharedPreferences getSettingSharedPreferences( Context context ){
		SharedPreferences sharedprefwidgeet;
		sharedprefwidgeet = context.getSharedPreferences(context.getPackageName()+ "_"+"Setting", Context.MODE_PRIVATE);
		return sharedprefwidgeet;
	}
	
	
	/**
	 * Reads lines from rd until one holds startDelimita and returns the text after it up to
	 * endDelimita. If the end is on that same line, the text in between is returned; otherwise
	 * later whole lines are appended with no separator until a line containing the end, which is
	 * itself not added. For lines "a<x>b", "c", "d</y>" with start "<x>" and end "</y>", the
	 * result is "bc". The reader is left past the consumed lines, so successive calls walk forward
	 * through the page.
	 */
	private String GetSubString( BufferedReader rd, String startDelimita, String endDelimita ){
		
		if(D_Inner)Log.d(TAG,"GetSubString ");
		String ret_line = "";
		String line = null;		
	    try {
	    	if(D_Inner)Log.d(TAG,"startDelimita "+startDelimita);
	    	
	        while ((line = rd.readLine()) != null) {

	        	if(D_Inner)Log.d(TAG,line);
	        	
	        	// Every scanned line is checked for this marker, so the flag can be set even by a
	        	// call searching for something else.
	        	if( line.indexOf("\u9031\u9593\u306e\u5929\u6c17\u306f\u3042\u308a\u307e\u305b\u3093\u3002") >= 0)
	        	{
	        		Log.e(TAG,"\u9031\u9593\u306e\u5929\u6c17\u306f\u3042\u308a\u307e\u305b\u3093\u3002");
	        		m_b_not_have_weekly = true;
	        	}
	        	
	        	int strat_index = line.indexOf(startDelimita);
	        	if ( strat_index >= 0){
	        		// Only the text after the delimiter is kept; anything earlier on the line is
	        		// dropped.
	        		ret_line = line.substring( strat_index + startDelimita.length() );
	        		int end_index = ret_line.indexOf(endDelimita);
	        		if( end_index >= 0 ){
	        			ret_line = ret_line.substring(0, ret_line.indexOf(endDelimita));
	        			return ret_line;
	        		}else{
	            		break;
	        		}
	        	}
	        }
	    } catch (Exception e) {
	    	if(D_Inner)Log.d(TAG,"GetSubString error A");
	    	return "error";
	    }

	    // A null line here means the stream ended without the start delimiter; a break from the
	    // loop leaves line non-null.
	    if( line == null ){
	    	if(D_Inner)Log.d(TAG,"GetSubString error C");
	    	return "error";		    	
	    }

	    if(D_Inner)Log.d(TAG,"endDelimita "+endDelimita);
	    try {
	        while ((line = rd.readLine()) != null) {
	        	int end_index = line.indexOf(endDelimita);
	        	if (end_index < 0){
	        		if(D_Inner)Log.d(TAG,line);
	        		ret_line = ret_line + line;
	        	}else{
	        		break;
	        	}
	        }
	    } catch (Exception e) {
	    	if(D_Inner)Log.d(TAG,"GetSubString error B");
	    	// A read failure while collecting continuation lines yields an empty string, not
	    	// "error".
	    	return "";
	    }

	    // The stream ended before any line with the end delimiter, so the partial text is
	    // discarded.
	    if( line == null ){
	    	if(D_Inner)Log.d(TAG,"GetSubString error D");
	    	return "error";
	    }
	    
	    if(D_Inner)Log.d(TAG,"GetSubString true");
		return ret_line;
		
	}
	
	/**
	 * Returns the text between the first startDelimita and the first endDelimita found at or after
	 * the start's index. For "x<b>12</b>" with "<b>" and "</b>", the start is at 1 and the end at
	 * 6, giving "12". Any exception from the substring bounds yields an empty string.
	 */
	private String GetSubString( String str, String startDelimita, String endDelimita ){
		
		String ret_line;
		int index_start = 0;
		try
		{
			index_start = str.indexOf(startDelimita);
		}
		catch (Exception e) {
			if(D_Inner)Log.d(TAG,"GetSubString error A");
			return "error";
		}
				
		int index_end = 0;
		try
		{
			index_end   = str.indexOf( endDelimita, index_start );
			ret_line = str.substring( index_start + startDelimita.length(), index_end);
		}catch (Exception e) {
			if(D_Inner)Log.d(TAG,"GetSubString error B");
			return "";
		}
		return ret_line;
	}
	
	/**
	 * Returns everything before the first endDelimita; when it is absent, indexOf gives -1,
	 * substring throws, and the result is "".
	 */
	private String GetSubStringtoStart( String str, String endDelimita ){
		
		int index_start = 0;
		String ret_line;
		
		try
		{
			int index_end = 0;
			index_end   = str.indexOf( endDelimita, index_start );
			ret_line = str.substring( index_start, index_end);
		}catch (Exception e) {
			if(D_Inner)Log.d(TAG,"GetSubString error B");
			return "";
		}
		return ret_line;
	}
	
	/**
	 * Returns the rest of str after the first Delimita. When Delimita is absent, index is -1 and
	 * the result is str minus its first Delimita.length()-1 characters; a str shorter than that
	 * throws.
	 */
	private String FeedString(  String str, String Delimita ){
		int index = str.indexOf( Delimita );
		return str.substring( index + Delimita.length() );
	}
	
	/**
	 * Advances the reader to the first line containing Delimita and returns the rest of that line;
	 * the end of the stream or a read error gives "".
	 */
	private String FeedString(  BufferedReader rd, String Delimita ){
		try {
			while (true) {
				String line = rd.readLine();
				if (line == null){
					return "";
				}else{
					int index = line.indexOf( Delimita );
					if (index >= 0)
						return line.substring( index + Delimita.length() );
				}
			}
		} catch (Exception e) {
		}
		
		return "";
	}
	
	/**
	 * Strips tags by repeatedly taking the span from the first '<' to the first '>' and removing
	 * every identical copy of it. The loop stops once no '>' follows the first '<', so text like
	 * "a>b<c>" is left with its tag. For "<b>12</b> ", the two passes remove "<b>" and "</b>",
	 * then whitespace removal gives "12".
	 */
	private String RemoveHtmlTag( String str ){
		while(true){
			
			int start_index = str.indexOf("<");
			int end_index   = str.indexOf(">");
			if( start_index >= 0 && end_index > start_index ){
				String removestr = str.substring( start_index, end_index+1 );
				// the tag is removed as literal text
				str = str.replace( removestr, "" );
			}else{
				break;
			}
		}
		
		// replaceAll takes regular expressions, but these patterns hold no special characters, so
		// each removes a plain character.
		str = str.replaceAll("\t", "");
		str = str.replaceAll(" ", "");
		str = str.replaceAll("\n", "");
		str = str.replaceAll("\r", "");
		return str;
	}

	/**
	 * Set to true only by the reader form of GetSubString; nothing shown sets it back to false.
	 */
	public boolean m_b_not_have_weekly = false;
	
	
	/**
	 * Parses a saved area page, read as EUC_JP from the app's private files, into the weekly lists
	 * only. Two day blocks each add a date, a weather text, a "high,low" pair and a four-part rain
	 * string; the weekly table then adds one entry per column. Returns false when the file cannot
	 * be opened, the weekly table is missing or any of its rows has fewer than five cells, or any
	 * weekly list ends up empty.
	 */
	public boolean loadAreafile( Context context, String filename )
	{
		Calendar calendar = GetWeatherPageTask.getJapanCalendarInstance();
		
		if(D)Log.d(TAG,"loadAreafile" + filename + "*****************************************");
		FileInputStream finput;
		BufferedReader rd;
		
		try {
			finput = context.openFileInput(filename);
			rd = new BufferedReader(new InputStreamReader(finput, "EUC_JP"));
		} catch (Exception e) {
			return false;
		}
		
		String line = "";
		
		// Clearing all lists first means a failed parse never leaves data from an earlier page on
		// this instance.
		weather_array.clear();
		temp_array.clear();
		rain_array.clear();

		weekly_date.clear();
		weekly_weather.clear();
		weekly_temp.clear();
		weekly_rain.clear();
		
		humidity_array.clear();
		wind_direct_array.clear();
		wind_speed_array.clear();
		
		// ** ** ** ** ** ** ****
		// Today's weather
		// ** ** ** ** ** ** ****
		if(D)Log.d(TAG,"weekly today");
		// line spans from the first subtitle block up to the escaped end marker, covering the
		// whole first day block.
		try {	line = GetSubString( rd, "<div class=\"subtitle-outer\">", "\u6ce2</th>" );	}
		catch(Exception e){
			if(D)Log.d(TAG, "error no delimita html file" );
			return false;
		}
		
		try{

			// The day of month lies between the escaped month and day markers in the heading text.
			String Weekly_firstDate = 	GetSubString(line, "\u6708", "\u65e5");
			if(D)Log.d(TAG,"First date " + Weekly_firstDate );
		
			int date = Integer.parseInt( Weekly_firstDate );

			// A page day smaller than today's means the week starts in the next month.
			if( calendar.get( Calendar.DATE ) > date )
				calendar.add( Calendar.MONTH , 1 );
			
			calendar.set(Calendar.DATE, date);
			
			// dates of today and tomorrow
			for( int i = 0; i < 2; i++) {
				weekly_date.add( calendar.getTimeInMillis() );
				calendar.add(Calendar.DATE, 1);
			}
			
			// The weather text sits between the line break and the following table tag; whitespace
			// is removed so it can be compared as a single token.
			String whather =GetSubString( line, "<br />",	"<table ");
			whather = whather.replaceAll("\t", "");
			whather = whather.replaceAll("\n", "");
			whather = whather.replaceAll("\r", "");
			whather = whather.replaceAll(" ", "");
			
			
			weekly_weather.add( whather );
			
			line = FeedString( line, "</span></td>");
			String high = GetSubString( line,"<td><span class=\"maxtemp\">", "</span>" );
			line = FeedString( line, "<span class=\"mintemp\">");
			line = FeedString( line, "</span>" );
			String low  = GetSubString( line,"<td><span class=\"mintemp\">", "</span>" );
			// The pair is stored as "high,low"; a missing value leaves an empty side, such as
			// ",12".
			weekly_temp.add( high+","+low );
			
			String [] rain = new String[4];
			
			// Four cells follow the escaped heading; each is stripped of '%', and a cell ending in
			// "---" becomes "--".
			line = FeedString( line, "\u964d\u6c34\u78ba\u7387");
			if(D)Log.d(TAG,"\u964d\u6c34\u78ba\u7387");
			
			rain[0] = GetSubString( line,"<td align=\"center\">", "</td>" ).replace("%", "");
			line = FeedString( line, "</td>");
			rain[1] = GetSubString( line,"<td align=\"center\">", "</td>" ).replace("%", "");
			line = FeedString( line, "</td>");
			rain[2] = GetSubString( line,"<td align=\"center\">", "</td>" ).replace("%", "");
			line = FeedString( line, "</td>");
			rain[3] = GetSubString( line,"<td align=\"center\">", "</td>" ).replace("%", "");
			

			if(D)Log.d(TAG,line);
			
			for (int i=0; i < 4; i++){
				if( rain[i].endsWith("---") ){
					rain[i] = "--";
				}
			}
			
			// Joined with slashes, for example "10/20/--/30".
			weekly_rain.add( rain[0] + "/" + rain[1]  + "/" +rain[2]+ "/" + rain[3] );
		
		}catch(Exception e){}

		
		// ** ** ** ** ** ** ****
		// Tomorrow's weather
		// ** ** ** ** ** ** ****
		if(D)Log.d(TAG,"weekly tommorow");
		
		// The reader continues from where the first block ended and seeks the second heading.
		try {	line = GetSubString( rd, "\u660e\u65e5\u306e\u5929\u6c17", "\u6ce2</th>" );	}
		catch(Exception e){
			if(D)Log.d(TAG, "error no delimita html file" );
			return false;
		}
		
		try{

			String whather =GetSubString( line, "<br />",	"<table");
			whather = whather.replaceAll("\t", "");
			whather = whather.replaceAll(" ", "");
			whather = whather.replaceAll("\n", "");
			whather = whather.replaceAll("\r", "");
			
			
			weekly_weather.add( whather );
			
			line = FeedString( line, "</span></td>");
			String high = GetSubString( line,"<td><span class=\"maxtemp\">", "</span>" );
			line = FeedString( line, "<span class=\"mintemp\">");
			line = FeedString( line, "</span>" );
			String low  = GetSubString( line,"<td><span class=\"mintemp\">", "</span>" );
			weekly_temp.add( high+","+low );

			
			String [] rain = new String[4];
			line = FeedString( line, "\u964d\u6c34\u78ba\u7387");
			rain[0] = GetSubString( line,"<td align=\"center\">", "</td>" ).replace("%", "");
			line = FeedString( line, "</td>");
			rain[1] = GetSubString( line,"<td align=\"center\">", "</td>" ).replace("%", "");
			line = FeedString( line, "</td>");
			rain[2] = GetSubString( line,"<td align=\"center\">", "</td>" ).replace("%", "");
			line = FeedString( line, "</td>");
			rain[3] = GetSubString( line,"<td align=\"center\">", "</td>" ).replace("%", "");
			
			for (int i=0; i < 4; i++){
				if( rain[i].endsWith("---") ){
					rain[i] = "--";
				}
			}
			
			weekly_rain.add( rain[0] + "/" + rain[1]  + "/" +rain[2]+ "/" + rain[3] );
		
		}catch(Exception e){}
		
		
		// ** ** ** ** ** ** ****
		// Weekly weather from the day after tomorrow
		// ** ** ** ** ** ** ****
		{
			try {
			
				if(D)Log.d(TAG,"weekly after day after tommrow ");
				// The weekly section runs to the table's end; the reader and file are closed right
				// after, since nothing else is read from them.
				line = GetSubString( rd, "<h2>\u9031\u9593\u306e\u5929\u6c17</h2>", "</table>" );
				
				try{
					rd.close();
					finput.close();
				}catch(Exception e){}
				// A result shorter than two characters counts as no weekly table and ends the load
				// with false.
				if( line.length() < 2 ) {
					if(D)Log.d(TAG, "error no delimita html file" );
					return false;
				}
			}
			catch(Exception e) {
				if(D)Log.d(TAG, "error cant read html file" );
				return false;
			}
			
			try {
				String top_delimita = "<td align=\"center\">";
				String end_delimita = "</td>";
				String substr;
				// The weather row runs from its header cell to the end of the row; line is moved
				// past that row so the next lookup starts at the following row.
				substr = GetSubString( line, "\u5929\u6c17</th>", "</tr>" );
				line = FeedString( line, "</tr>" );
				
				{
					Log.d(TAG,substr);
					
					// Each centred cell gives one day: its text before "</td>" with tags removed,
					// plus the next calendar date. With six cells, six entries are added, dated
					// from the day after tomorrow onward. Fewer than five cells fails the whole
					// load.
					for( int i = 0 ; ; ){
						int index = substr.indexOf(top_delimita);
						if( index >= 0 ) {
							substr = substr.substring( index + top_delimita.length() );
							String w_str = GetSubStringtoStart( substr, end_delimita );
							substr = FeedString( substr, end_delimita );
							w_str = RemoveHtmlTag( w_str );

							weekly_weather.add(w_str);
							weekly_date.add( calendar.getTimeInMillis() );
							calendar.add(Calendar.DATE, 1);

							if(D_Inner)Log.d(TAG,"\u9031\u520a\u5929\u6c17"+w_str);
							i++;
						}else{
							
							if(D_Inner)Log.d(TAG,"\u9031\u520a\u5929\u6c17 break");
							if( i < 5 ){
								if(D)Log.d(TAG,"error \u9031\u520a\u5929\u6c17 A");
								return false;
							}
							break;
						}				
					}
				}
				
				{
					String index_temp  = "<th class=\"basic\" nowrap>\u6700\u9ad8\u6c17\u6e29</th>";
					substr = GetSubString( line, index_temp, "</tr>" );
					line = FeedString( line, "</tr>" );

					// Highs are held here until the low row is read, then paired with it by index.
					ArrayList<String> arryahightemp = new ArrayList<String>();
					
					for( int i = 0 ; ; ){
						int index = substr.indexOf(top_delimita);
						if( index >= 0 ) {
							substr = substr.substring( index + top_delimita.length() );
							String w_str = GetSubStringtoStart( substr, end_delimita );
							substr = FeedString( substr, end_delimita );
							w_str = RemoveHtmlTag( w_str );

							arryahightemp.add( w_str );
							if(D_Inner)Log.d(TAG,"\u9031\u520a\u6e29\u5ea6"+w_str);
							i++;
						}else{
							if( i < 5 ){
								if(D)Log.d(TAG,"error \u9031\u520a\u6e29\u5ea6");
								return false;
							}
							break;
						}
					}
					
					index_temp  = "<th class=\"basic\" nowrap>\u6700\u4f4e\u6c17\u6e29</th>";
					substr = GetSubString( line, index_temp, "</tr>" );
					line = FeedString( line, "</tr>" );
					
					for( int i = 0 ; ; ){
						int index = substr.indexOf(top_delimita);
						if( index >= 0 ) {
							substr = substr.substring( index + top_delimita.length() );
							String w_str = GetSubStringtoStart( substr, end_delimita );
							substr = FeedString( substr, end_delimita );
							w_str = RemoveHtmlTag( w_str );

							// If the low row has more cells than the high row, get(i) throws and
							// the catch below stops the weekly parse.
							weekly_temp.add( arryahightemp.get(i) +","+ w_str );
							if(D_Inner)Log.d(TAG,"\u9031\u520a\u6e29\u5ea6"+ arryahightemp.get(i) +","+  w_str);
							i++;
						}else{
							if( i < 5 ){
								if(D)Log.d(TAG,"error \u9031\u520a\u6e29\u5ea6");
								return false;
							}
							break;
						}
					}
				}
				
				{
					String index_rain  = "<th class=\"basic\" nowrap>\u964d\u6c34\u78ba\u7387</th>";
					substr = GetSubString( line, index_rain, "</tr>" );
					line = FeedString( line, "</tr>" );

					for( int i = 0 ; ; ){
						int index = substr.indexOf(top_delimita);
						if( index >= 0 ) {
							substr = substr.substring( index + top_delimita.length() );
							String w_str = GetSubStringtoStart( substr, end_delimita );
							substr = FeedString( substr, end_delimita );
							w_str = RemoveHtmlTag( w_str );

							weekly_rain.add(w_str);
							if(D_Inner)Log.d(TAG,"\u9031\u520a\u964d\u6c34\u78ba\u7387"+w_str);
							i++;
						}else{
							if( i < 5 ){
								if(D)Log.d(TAG,"error \u9031\u520a\u964d\u6c34\u78ba\u7387");
								return false;
							}
							break;
						}
					}
				}
				

			}catch(Exception e)	{
				if(D)Log.d(TAG, e.toString() );
			}
			
		}
		
		
		// Success needs every weekly list non-empty; the per-slot lists play no part for area
		// pages.
		if( weekly_date.size() <= 0 )		return false;
		if( weekly_weather.size() <= 0 )	return false;
		if( weekly_temp.size() <= 0 )		return false;
		if( weekly_rain.size() <= 0 )		return false;
		
		return true;
	}


	
	/**
	 * Parses a saved point page, read as EUC_JP, into all lists. Two passes read the three-hour
	 * tables for two days, eight cells in each of six rows: weather, temperature, rain, humidity,
	 * wind direction and wind speed. The weekly table then fills the weekly lists. Returns false
	 * if the file cannot be opened, a three-hour table throws, a weekly row has fewer than five
	 * cells, or any per-slot list is empty.
	 */
	public boolean loadPointfile( Context context, String filename )
	{
		String Weekly_firstDate = "";
		
		weather_array.clear();
		temp_array.clear();
		rain_array.clear();

		weekly_date.clear();
		weekly_weather.clear();
		weekly_temp.clear();
		weekly_rain.clear();
		
		humidity_array.clear();
		wind_direct_array.clear();
		wind_speed_array.clear();
		
		Calendar calendar = GetWeatherPageTask.getJapanCalendarInstance();
	
		if(D)Log.d(TAG,"loadPointfile "+ filename + "*****************************************");
		FileInputStream finput;
		BufferedReader rd;
		
		try {
			finput = context.openFileInput(filename);
			rd = new BufferedReader(new InputStreamReader(finput, "EUC_JP"));
		} catch (Exception e) {
			return false;
		}
		
		String line = "";
		
		// ** ** ** ** ** ** ****
		// Weather of today and tomorrow, every 3 hours
		// ** ** ** ** ** ** ****
		for( int cnt = 0; cnt < 2; cnt++ ){
			try
			{
				String delimita = "<div class=\"subtitle-outer\">";
				
				// The first pass reads the heading between the escaped marker and "</h3>" and
				// splits out month and day; these values go to the debug log only.
				if( cnt == 0 ){
					delimita = "<div class=\"subtitle-outer\"";
					FeedString( rd, delimita );
					
					delimita = "<h3>\u4eca\u65e5\u306e\u5929\u6c17 - ";
					line = GetSubString( rd, delimita , "</h3>" );
					
					String WeatherMouth = line.substring( 0, line.indexOf("\u6708") );
					String WeatherDate = line.substring(  line.indexOf("\u6708")+1, line.indexOf("\u65e5") );
					if(D)Log.d(TAG,"date "+ WeatherMouth + "/" + WeatherDate );
					
				}else{
					delimita = "<div class=\"subtitle-outer\">";
					FeedString( rd, delimita );
				}
				
				if( cnt == 0 ){
					// Both branches use the same delimiters; the captured text runs from the
					// weather header cell to the end of the table and holds all six rows.
					line = GetSubString( rd, "<th class=\"basic\" nowrap>\u5929\u6c17</th>",	"</table>" );
				}else{
					line = GetSubString( rd, "<th class=\"basic\" nowrap>\u5929\u6c17</th>",	"</table>" );
				}
				
				try {
					// Each pass overwrites the private file a.txt with the captured table text; an
					// IOException here is printed and parsing continues.
					OutputStream out = context.openFileOutput( "a.txt", Context.MODE_PRIVATE);
				    PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
				    writer.append(line); 
				    writer.close();
				} catch (IOException e) {
				    e.printStackTrace();
				}
				
				if( line == null ) {
					if(D)Log.d(TAG, "error no delimita html file" );
					
					return false;
				}
				
			}catch(Exception e) {
				try{
					if(D)Log.d(TAG, "error FileInputStream" );
					rd.close();
					finput.close();
				}catch (Exception ex) {
				}
				
				if(D)Log.d(TAG, "error cant read html file" );
				return false;
			}
			
			try
			{
				int i;
				// weather
				{
					String top_delimita = "<td align=\"center\">";
					String end_delimita = "</td>";
					for( i = 0 ; i < 8 ; i++ ){
						
						// Each cell is reached by skipping to its opening tag, taking the text
						// before "</td>", then moving past it; tags and whitespace are stripped
						// from the result.
						line = FeedString( line, top_delimita );
						String w_str = GetSubStringtoStart( line, end_delimita );
						line = FeedString( line, end_delimita );
						w_str = RemoveHtmlTag( w_str );
							
						if(D_Inner)Log.d(TAG,"weather:"+ w_str);
						weather_array.add(w_str);
					}
				}
					
				if( i != 8 ) {
					if(D)Log.d(TAG,"error \u5929\u6c17\u60c5\u5831\u53d6\u5f97");
					return false;
				}
				
				// Skips to the next row's header so the next loop starts reading that row's cells.
				line = FeedString( line, "<th class=\"basic\" nowrap>" );


				// temperature
				{
					String top_delimita = "<td align=\"center\">";
					String end_delimita = "</td>";
					for( i = 0 ; i < 8 ; i++ ){
						line = FeedString( line, top_delimita );
						String w_str = GetSubStringtoStart( line, end_delimita );
						line = FeedString( line, end_delimita );
						w_str = RemoveHtmlTag( w_str );
							
						if(D_Inner)Log.d(TAG,"temp :"+ w_str);
						temp_array.add(w_str);
					}
				}
				
				if( i != 8 ) {
					if(D)Log.d(TAG,"error \u5929\u6c17\u60c5\u5831\u53d6\u5f97");
					return false;
				}
				
				line = FeedString( line, "<th class=\"basic\" nowrap>" );
				
				
				// precipitation
				{
					String top_delimita = "<td align=\"center\">";
					String end_delimita = "</td>";
					for( i = 0 ; i < 8 ; i++ ){
						line = FeedString( line, top_delimita );
						String w_str = GetSubStringtoStart( line, end_delimita );
						line = FeedString( line, end_delimita );
						w_str = RemoveHtmlTag( w_str );
							
						if(D_Inner)Log.d(TAG,"rain:"+ w_str);
						rain_array.add(w_str);
					}
				}
				

				if( i != 8 ) {
					if(D)Log.d(TAG,"error \u964d\u6c34\u78ba\u7387");
					return false;
				}
				
				line = FeedString( line, "<th class=\"basic\" nowrap>" );
	
				// humidity
				{
					String top_delimita = "<td align=\"center\">";
					String end_delimita = "</td>";
					for( i = 0 ; i < 8 ; i++ ){
						line = FeedString( line, top_delimita );
						String w_str = GetSubStringtoStart( line, end_delimita );
						line = FeedString( line, end_delimita );
						w_str = RemoveHtmlTag( w_str );
						
						if(D_Inner)Log.d(TAG,"humidity:"+ w_str);
						humidity_array.add(w_str);
					}
				}

				if( i != 8 ) {
					if(D)Log.d(TAG,"error \u6e7f\u5ea6");
					return false;
				}
				
				line = FeedString( line, "<th class=\"basic\" nowrap>" );
				
				// wind direction
				{
					String top_delimita = "<td align=\"center\">";
					String end_delimita = "</td>";
					for( i = 0 ; i < 8 ; i++ ){
						line = FeedString( line, top_delimita );
						String w_str = GetSubStringtoStart( line, end_delimita );
						line = FeedString( line, end_delimita );
						w_str = RemoveHtmlTag( w_str );
					
						if(D_Inner)Log.d(TAG,"Wind Direct:"+ w_str);
						wind_direct_array.add(w_str);
					}
				}
				

				if( i != 8 ) {
					if(D)Log.d(TAG,"error \u98a8\u901f");
					return false;
				}
				
				line = FeedString( line, "<th class=\"basic\" nowrap>" );
				
				// wind speed
				{
					String top_delimita = "<td align=\"center\">";
					String end_delimita = "</td>";
					for( i = 0 ; i < 8 ; i++ ){
						line = FeedString( line, top_delimita );
						String w_str = GetSubStringtoStart( line, end_delimita );
						line = FeedString( line, end_delimita );
						w_str = RemoveHtmlTag( w_str );
					
						if(D_Inner)Log.d(TAG,"Wind speed:"+ w_str);
						wind_speed_array.add(w_str);
					}
				}
				
				if( i != 8 ) {
					if(D)Log.d(TAG,"error \u98a8\u901f");
					return false;
				}
				
			}catch(Exception e)	{
				// Any exception in a three-hour table closes the reader and fails the whole load,
				// unlike the weekly section below.
				if(D)Log.d(TAG, "error not found date" );
				
				try
				{
					rd.close();
					finput.close();
				}
				catch (Exception ex) {
				}
				
				return false;
			}
		}
		
		// ** ** ** ** ** ** ****
		// Weekly weather
		// ** ** ** ** ** ** ****
		try {
			// The weekly section runs from the next subtitle block to the table's end; the reader
			// is closed right after, since nothing more is read.
			line = GetSubString( rd, "<div class=\"subtitle-outer\">", "</table>" );
			
			try{
				rd.close();
				finput.close();
			}catch(Exception e){}
			if( line.length() < 2 ) {
				if(D)Log.d(TAG, "error no delimita html file" );
				return false;
			}
		}
		catch(Exception e) {
			if(D)Log.d(TAG, "error cant read html file" );
			return false;
		}
		
		try {
			// first day of the weekly table
			for( int i = 0 ; i < 4 ; i++ ){
				line = FeedString( line, "<th nowrap>" );
				String timesub = line.substring( 0, line.indexOf("</th>") );
				int indexsub = timesub.indexOf("\u65e5(");
				if( indexsub >= 0 ){
					timesub = timesub.substring( 0, indexsub );
					if(D)Log.d(TAG,"date :::::::: " + timesub );
					Weekly_firstDate = timesub;
					break;
				}
			}
			
			// Same month rollover as in loadAreafile. On January 31 with first day 1, adding a
			// month gives a late-February date, and setting day 1 then gives February 1.
			int dayofmonth = Integer.parseInt( Weekly_firstDate );
			if( calendar.get( Calendar.DATE ) > dayofmonth )
				calendar.add( Calendar.MONTH, 1 );
			calendar.set( Calendar.DATE, dayofmonth );
			
			String top_delimita = "<td align=\"center\">";
			String end_delimita = "</td>";
			String substr;
			
			{
				weekly_weather.clear();
				substr = GetSubString( line, "<th class=\"basic\" nowrap>\u5929\u6c17</th>", "</tr>" );
				line = FeedString( line, "</tr>" );
				
				for( int i = 0 ; ; ){
					int index = substr.indexOf(top_delimita);
					if( index >= 0 ) {
						substr = substr.substring( index + top_delimita.length() );
						String w_str = GetSubStringtoStart( substr, end_delimita );
						substr = FeedString( substr, end_delimita );
						w_str = RemoveHtmlTag( w_str );

						weekly_weather.add(w_str);
						weekly_date.add( calendar.getTimeInMillis() );
						calendar.add(Calendar.DATE, 1);

						if(D_Inner)Log.d(TAG,"\u9031\u520a\u5929\u6c17"+w_str);
						i++;
					}else{
						if( i < 5 ){
							if(D)Log.d(TAG,"error \u9031\u520a\u5929\u6c17");
							return false;
						}
						break;
					}
				}
			}
			
			{
				// Highs are added first; the low row then rewrites each entry to "high,low" by
				// index.
				weekly_temp.clear();
				substr = GetSubString( line, "<th class=\"basic\" nowrap>\u6700\u9ad8\u6c17\u6e29</th>", "</tr>" );
				line = FeedString( line, "</tr>" );
				
				for( int i = 0 ; ; ){
					int index = substr.indexOf(top_delimita);
					if( index >= 0 ) {
						substr = substr.substring( index + top_delimita.length() );
						String w_str = GetSubStringtoStart( substr, end_delimita );
						substr = FeedString( substr, end_delimita );
						w_str = RemoveHtmlTag( w_str );

						weekly_temp.add( w_str );
						if(D_Inner)Log.d(TAG,"\u9031\u520a\u6e29\u5ea6"+w_str);
						i++;
					}else{
						if( i < 5 ){
							if(D)Log.d(TAG,"error \u9031\u520a\u6e29\u5ea6");
							return false;
						}
						break;
					}
				}
				
				substr = GetSubString( line, "<th class=\"basic\" nowrap>\u6700\u4f4e\u6c17\u6e29</th>", "</tr>" );
				line = FeedString( line, "</tr>" );
				
				for( int i = 0 ; ; ){
					int index = substr.indexOf(top_delimita);
					if( index >= 0 ) {
						substr = substr.substring( index + top_delimita.length() );
						String w_str = GetSubStringtoStart( substr, end_delimita );
						substr = FeedString( substr, end_delimita );
						w_str = RemoveHtmlTag( w_str );

						// A low row with more cells than the high row makes get(i) throw, which
						// the catch below absorbs.
						weekly_temp.set( i, weekly_temp.get(i) +","+ w_str );
						if(D_Inner)Log.d(TAG,"\u9031\u520a\u6e29\u5ea6"+ weekly_temp.get(i));
						i++;
					}else{
						if( i < 5 ){
							if(D)Log.d(TAG,"error \u9031\u520a\u6e29\u5ea6");
							return false;
						}
						break;
					}
				}
			}
			
			{
				weekly_rain.clear();
				substr = GetSubString( line, "<th class=\"basic\" nowrap>\u964d\u6c34\u78ba\u7387</th>", "</tr>" );
				line = FeedString( line, "</tr>" );
				
				for( int i = 0 ; ; ){
					int index = substr.indexOf(top_delimita);
					if( index >= 0 ) {
						substr = substr.substring( index + top_delimita.length() );
						String w_str = GetSubStringtoStart( substr, end_delimita );
						substr = FeedString( substr, end_delimita );
						w_str = RemoveHtmlTag( w_str );

						weekly_rain.add(w_str);
						if(D_Inner)Log.d(TAG,"\u9031\u520a\u964d\u6c34\u78ba\u7387"+w_str);
						i++;
					}else{
						if( i < 5 ){
							if(D)Log.d(TAG,"error \u9031\u520a\u964d\u6c34\u78ba\u7387");
							return false;
						}
						break;
					}
				}
			}
			
		}catch(Exception e)	{
			if(D)Log.d(TAG, e.toString() );
		}
			
		// Success depends only on the per-slot lists, so a page with an unreadable weekly table
		// can still return true.
		if( weather_array.size() <= 0 )		return false;
		if( weather_array.size() <= 0 )		return false;
		if( temp_array.size() <= 0 )		return false;
		if( rain_array.size() <= 0 )		return false;
		if( humidity_array.size() <= 0 )	return false;
		if( wind_direct_array.size() <= 0 )	return false;
		if( wind_speed_array.size() <= 0 )	return false;
	
		return true;
	}
	

	/**
	 * Restores the lists from the cache file "d"+filename. Each block is a "name:count" header
	 * followed by count lines, and the matching field is replaced by a new list; weekly_date lines
	 * are parsed as longs. Lists not named in the file keep their current contents. Returns true
	 * when all six per-slot lists are non-empty, or otherwise when all four weekly lists are
	 * non-empty, so an area cache with only weekly data returns true.
	 */
	public boolean getFile(Context context, String filename)
	{
		if(D)Log.d(TAG,"getFile "+filename);
		filename = "d"+filename;
		FileInputStream in = null;
		BufferedReader rd = null;
		try
		{
			in = context.openFileInput(filename);
			// Read with the platform default charset, matching the writer in putFile.
			rd = new BufferedReader(new InputStreamReader(in));
			String line1;
			
			while ((line1 = rd.readLine()) != null)
			{
				ArrayList<String> array = new ArrayList<String>();
				String substr[] = line1.split(":");
				// A header without a colon or with a non-numeric count throws and makes the method
				// return false.
				int cnt = Integer.parseInt(substr[1]);
				for(int i = 0; i < cnt; i++)
				{
					line1 = rd.readLine();
					// A file that ends early leaves that block with fewer lines than its header
					// states.
					if( line1 == null ) break;
					array.add(line1);
				}
				
				// Names are matched with endsWith; a header matching no name still has its lines
				// consumed and is then skipped.
				if( substr[0].endsWith("weather_array") ) 		weather_array 		= new ArrayList<String>( array );
				else if( substr[0].endsWith("temp_array") ) 	temp_array 			= new ArrayList<String>( array );
				else if( substr[0].endsWith("rain_array") ) 	rain_array 			= new ArrayList<String>( array );
				else if( substr[0].endsWith("humidity_array") ) humidity_array 		= new ArrayList<String>( array );
				else if( substr[0].endsWith("wind_direct_array") )wind_direct_array = new ArrayList<String>( array );
				else if( substr[0].endsWith("wind_speed_array") ) wind_speed_array  = new ArrayList<String>( array );
				else if( substr[0].endsWith("weekly_weather") ) weekly_weather 		= new ArrayList<String>( array );
				else if( substr[0].endsWith("weekly_temp") ) weekly_temp 			= new ArrayList<String>( array );
				else if( substr[0].endsWith("weekly_rain") ) weekly_rain 			= new ArrayList<String>( array );
				else if( substr[0].endsWith("weekly_date") ){ 
					weekly_date = new ArrayList<Long>();
					for (String str : array)
						weekly_date.add(Long.parseLong(str));
				}
			}
		}
		catch(Exception e)
		{
			if(D)Log.e(TAG,"getFile error",e.fillInStackTrace() );
			return  false;
			
		}finally {
			try{rd.close();}catch(Exception e){}
			try{in.close();}catch(Exception e){}
		}
		
		boolean b_array_null 		= false;
		boolean b_array_null_weekly = false;
		if( weather_array.size() <= 0 ) 	b_array_null = true;
		if( temp_array.size() <= 0 ) 		b_array_null = true;
		if( rain_array.size() <= 0 ) 		b_array_null = true;
		if( humidity_array.size() <= 0 ) 	b_array_null = true;
		if( wind_direct_array.size() <= 0 ) b_array_null = true;
		if( wind_speed_array.size() <= 0 )  b_array_null = true;
		
		if( weekly_weather.size() <= 0 ) 	b_array_null_weekly = true;
		if( weekly_temp.size() <= 0 )		b_array_null_weekly = true;
		if( weekly_date.size() <= 0 )		b_array_null_weekly = true;
		if( weekly_rain.size() <= 0 )		b_array_null_weekly = true;
		
		if( !b_array_null ){
			return true;
		}
		
		if( b_array_null_weekly ) {
			return false;
		}
		
		return true;
					
	}
	
	/**
	 * Writes every non-empty list to the private file "d"+filename in the format getFile reads:
	 * "name:count" followed by one line per entry. For sixteen weather cells this writes
	 * "weather_array:16" and then sixteen lines. Empty lists are left out, so getFile leaves them
	 * empty on a fresh instance.
	 */
	public boolean putFile(Context context, String filename)
	{
		filename = "d"+filename;
		if(D)Log.d(TAG,"putFile "+filename);
		FileOutputStream out = null;
		BufferedWriter bw = null;
		
		try
		{
			if(D)Log.d(TAG,"openFileOutput");
			out = context.openFileOutput(filename, Context.MODE_PRIVATE );
			bw = new BufferedWriter( new OutputStreamWriter(out));
			
			
			if( weather_array != null ){
				if( weather_array.size() > 0 ){					
					bw.write("weather_array:"+weather_array.size()+"\n");
					for(String str : weather_array)	bw.write(str+"\n");
				}
			}
			
			if( temp_array != null ){
				if( temp_array.size() > 0 ){
					bw.write("temp_array:"+temp_array.size()+"\n");
					for(String str : temp_array)	bw.write(str+"\n");			
				}
			}

			if( rain_array != null ){
				if( rain_array.size() > 0 ){
					bw.write("rain_array:"+rain_array.size()+"\n");
					for(String str : rain_array)	bw.write(str+"\n");					
				}
			}

			if( humidity_array != null ){
				if( humidity_array.size() > 0 ){
					bw.write("humidity_array:"+humidity_array.size()+"\n");
					for(String str : humidity_array)	bw.write(str+"\n");				
				}
			}
			
			if( wind_direct_array != null ){
				if( wind_direct_array.size() > 0 ){
					bw.write("wind_direct_array:"+wind_direct_array.size()+"\n");
					for(String str : wind_direct_array)	bw.write(str+"\n");					
				}
			}

			if( wind_speed_array != null ){
				if( wind_speed_array.size() > 0 ){
					bw.write("wind_speed_array:"+wind_speed_array.size()+"\n");
					for(String str : wind_speed_array)	bw.write(str+"\n");				
				}
			}

			if( weekly_weather != null ){
				if( weekly_weather.size() > 0 ){
					bw.write("weekly_weather:"+weekly_weather.size()+"\n");
					for(String str : weekly_weather)	bw.write(str+"\n");				
				}
			}

			if( weekly_temp != null ){
				if( weekly_temp.size() > 0 ){
					bw.write("weekly_temp:"+weekly_temp.size()+"\n");
					for(String str : weekly_temp)	bw.write(str+"\n");				
				}
			}

			if( weekly_rain != null ){
				if( weekly_rain.size() > 0 ){
					bw.write("weekly_rain:"+weekly_rain.size()+"\n");
					for(String str : weekly_rain)	bw.write(str+"\n");		
				}
			}

			if( weekly_date != null ){
				if( weekly_date.size() > 0 ){
					bw.write("weekly_date:"+weekly_date.size()+"\n");
					for(Long str : weekly_date)	bw.write(String.valueOf(str)+"\n");				
				}
			}
			
			// Returns true once flushed, but the finally block runs first, and a close failure
			// there returns false instead, since a return in finally replaces the earlier one.
			bw.flush();
			
			return true;
			
		}catch(Exception e)	{
			if(D)Log.d(TAG,"error openFileOutput");
		}finally{
			try{
				bw.close();
				out.close();
			}catch(Exception e){
				return false;
			}
		}
		
		return false;		
	}

	
	/**
	 * Takes the default display's metrics and, in landscape, scales the width by 0.9, so 1280
	 * pixels become 1152.
	 */
	static DisplayMetrics getDisplayMetrics( Context context ){
		DisplayMetrics displaymetric = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    windowManager.getDefaultDisplay().getMetrics(displaymetric);
	    
		Configuration config = context.getResources().getConfiguration();
		if( config.orientation == Configuration.ORIENTATION_LANDSCAPE ){
			displaymetric.widthPixels = (int)(displaymetric.widthPixels * 0.9);
		}

		return displaymetric;
	}

	/**
	 * Computes the diagonal in inches from the pixel counts and densities. Which density divides
	 * which side depends on whether width exceeds height and which density is larger. Example:
	 * 1080x1920 with both densities at 480 takes the last branch, giving 2.25 and 4.0 inches and a
	 * diagonal of sqrt(21.0625), about 4.59.
	 */
	static float getInchSize( DisplayMetrics displaymetrics ){
		float hw;
		float hh;

		if( displaymetrics.widthPixels > displaymetrics.heightPixels ){
			if( displaymetrics.xdpi > displaymetrics.ydpi ){
				hw = (float)displaymetrics.widthPixels / displaymetrics.xdpi;
				hh = (float)displaymetrics.heightPixels / displaymetrics.ydpi;
			}else{
				hw = (float)displaymetrics.widthPixels / displaymetrics.ydpi;
				hh = (float)displaymetrics.heightPixels / displaymetrics.xdpi;
			}
		}else{
			if( displaymetrics.xdpi > displaymetrics.ydpi ){				
				hw = (float)displaymetrics.widthPixels / displaymetrics.ydpi;
				hh = (float)displaymetrics.heightPixels  / displaymetrics.xdpi;	
			}else{
				hw = (float)displaymetrics.widthPixels / displaymetrics.xdpi;
				hh = (float)displaymetrics.heightPixels / displaymetrics.ydpi;
			}
		}
		
        float hh_hw_sqr = hw * hw + hh * hh;
        
        float inch = (float)Math.sqrt(hh_hw_sqr);
        
        Log.d(TAG,"inch size = " + inch );
        Log.d(TAG,"inch xdpi = " + displaymetrics.xdpi + " ydpi = "+ displaymetrics.ydpi );
		Log.d(TAG,"inch widthPixels = " + displaymetrics.widthPixels + " heightPixels = "+ displaymetrics.heightPixels );

        return inch; 
	}
	
	/**
	 * Maps each boolean database row name to its preference key id and default. readDBSetting
	 * matches on name, and ConvertSetting writes to the key from peref_id, so the name is what the
	 * database row must carry even where it differs from the key, as for CHEACK_LAST_UPDATE.
	 */
	private class CfgBoolClass_forConvert
	{
		ConfigContainer CHEACK_WEATHER 			= new ConfigContainer("key_weather_string",R.string.key_weather_string,false);
		ConfigContainer CHEACK_POINTNAME 		= new ConfigContainer("key_cheak_pointname",R.string.key_cheak_pointname,true);
		ConfigContainer CHEACK_LAST_UPDATE 		= new ConfigContainer("key_last_update_time",R.string.key_check_updatetime,true);
		ConfigContainer CHEACK_SLIDE 			= new ConfigContainer("key_check_slide",R.string.key_check_slide,true);
		ConfigContainer CHEACK_SHOW_ACTIVITY 	= new ConfigContainer("CHEACK_SHOW_ACTIVITY",R.string.key_check_activity,true);
		ConfigContainer CHEACK_WEATHER_COLOR 	= new ConfigContainer("key_check_weather_font",R.string.key_check_weather_font,true);
		ConfigContainer CHEACK_NOW_TIME 		= new ConfigContainer("key_check_now_time",R.string.key_check_now_time,true);	
		ConfigContainer CHEACK_OLD_IMAGE		= new ConfigContainer("key_check_old_image",R.string.key_check_old_image,false);
		ConfigContainer CHEACK_HOUR_TEXT		= new ConfigContainer("key_check_hourtext",R.string.key_check_hourtext,false);
		ConfigContainer CHEACK_ENABLE_DAY		= new ConfigContainer("key_check_enable_day",R.string.key_check_enable_day,true);
		ConfigContainer CHEACK_DAY_ENGLISH		= new ConfigContainer("key_check_day_english",R.string.key_check_day_english,false);
		ConfigContainer CHEACK_SKIN_BACK		= new ConfigContainer("key_pref_skin_enable_back",R.string.key_pref_skin_enable_back,false);
		ConfigContainer CHEACK_SKIN_WEATHER		= new ConfigContainer("key_pref_skin_enable_weahter",R.string.key_pref_skin_enable_weahter,false);
		
		/**
		 * Both readDBSetting and ConvertSetting walk this array, so only listed containers are
		 * read and written.
		 */
		ConfigContainer[] array = {
				CHEACK_WEATHER,
				CHEACK_POINTNAME,
				CHEACK_LAST_UPDATE,
				CHEACK_SLIDE,
				CHEACK_SHOW_ACTIVITY,
				CHEACK_WEATHER_COLOR,
				CHEACK_NOW_TIME,
				CHEACK_OLD_IMAGE,
				CHEACK_HOUR_TEXT,
				CHEACK_ENABLE_DAY,
				CHEACK_DAY_ENGLISH,
				CHEACK_SKIN_BACK,
				CHEACK_SKIN_WEATHER,
		};		
	}
	
	/**
	 * Same mapping for string settings. Some defaults here differ from the fallbacks in
	 * WidgetSettingValue and getSettingBase, for example the font transparency and the font
	 * colour.
	 */
	private class CfgListClass_forConvert
	{
		ConfigContainer BACK_COLOR_NAME 		= new ConfigContainer("back_color", R.string.key_list_back_color, "\u9ed2");
		ConfigContainer BACK_CLEAR_NAME 		= new ConfigContainer("back_clear", R.string.key_list_clear, "70\uff05");
		ConfigContainer FONT_CLEAR_NAME 		= new ConfigContainer("font_clear", R.string.key_list_clear_font, "80\uff05");
		ConfigContainer FONT_COLOR_NAME 		= new ConfigContainer("font_color", R.string.key_list_font_color, "\u767d");
		ConfigContainer WEATHER_COLOR_NAME 		= new ConfigContainer("weath_font_color", R.string.key_list_weather_font_color, "\u30c0\u30fc\u30af\u30b0\u30ec\u30fc");
		ConfigContainer VIEW_CONTENTS_NAME_A 	= new ConfigContainer("view_contents_name_A", R.string.key_list_contents_a, "\u964d\u6c34\u91cf");
		ConfigContainer VIEW_CONTENTS_NAME_B	= new ConfigContainer("view_contents_name_B", R.string.key_list_contents_b, "\u6c17\u6e29");
		ConfigContainer WIDGET_WHICH_WEATHER_SET = new ConfigContainer("key_list_which_weather", R.string.key_list_which_weather, "3\u6642\u9593\u3054\u3068\u306e\u5929\u6c17");
		
		ConfigContainer[] array = {
				BACK_COLOR_NAME,
				BACK_CLEAR_NAME,
				FONT_CLEAR_NAME,
				FONT_COLOR_NAME,
				WEATHER_COLOR_NAME,				
				VIEW_CONTENTS_NAME_A,				
				VIEW_CONTENTS_NAME_B,
				WIDGET_WHICH_WEATHER_SET,				
		};		
	}
	
	/**
	 * One setting: the database row name, the preference key id and the value. The bool
	 * constructor leaves str null; the string constructor also keeps the initial value in
	 * defaultStr.
	 */
	static class ConfigContainer {
		ConfigContainer(String Name, int Peref_id, boolean data ){name = Name;peref_id = Peref_id;bool = data;}
		ConfigContainer(String Name, int Peref_id, String data ){name = Name;peref_id = Peref_id;str = data;defaultStr=data;}
		public	String name;
		public	int peref_id;
		public boolean bool;
		public String str;
		String defaultStr;
	}
	
	/**
	 * Resource ids of the boolean preference keys. It includes CHEACK_SPLIT_LINE, which
	 * CfgBoolClass_forConvert does not carry, so ConvertSetting never writes that key.
	 */
	public class CfgBoolKey{
		static final int CHEACK_WEATHER			= R.string.key_weather_string;
		static final int CHEACK_POINTNAME		= R.string.key_cheak_pointname;
		static final int CHEACK_LAST_UPDATE		= R.string.key_check_updatetime;
		static final int CHEACK_SLIDE			= R.string.key_check_slide;
		static final int CHEACK_SPLIT_LINE		= R.string.key_check_split_line;
		static final int CHEACK_SHOW_ACTIVITY	= R.string.key_check_activity;
		static final int CHEACK_WEATHER_COLOR	= R.string.key_check_weather_font;
		static final int CHEACK_NOW_TIME		= R.string.key_check_now_time;
		static final int CHEACK_OLD_IMAGE		= R.string.key_check_old_image;
		static final int CHEACK_HOUR_TEXT		= R.string.key_check_hourtext;
		static final int CHEACK_ENABLE_DAY		= R.string.key_check_enable_day;
		static final int CHEACK_DAY_ENGLISH		= R.string.key_check_day_english;
		static final int CHEACK_SKIN_BACK		= R.string.key_pref_skin_enable_back;
		static final int CHEACK_SKIN_WEATHER	= R.string.key_pref_skin_enable_weahter;
	}
	
}
