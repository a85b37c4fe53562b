/*
 * Downloads the weather data for every configured widget in the background, saves it as
 * app-private files and then asks ServicePinpointWidget to redraw. doInBackground checks the
 * network, records a start time and runs setWeatherAll while holding a lock on ParentService.
 * setWeatherAll calls setWeather_php or setWeatherWeek_php once per distinct URL and reuses the
 * file name for widgets that share it. Each fetch does a status request, whose ad lines go to the
 * settings through setAdvalue, and then downloads the data file. The static helpers keep the start
 * and fetch times in the settings preferences, and cheackUpdateStartEnable reads them to decide
 * whether a new run may start.
 */
package jp.melvono.tomapps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class GetWeatherPageTask extends AsyncTask<Context, Void, Boolean> {
	static final boolean D = false;//DEBUGブランケット通信処理用			//false 常に false リリース用
	static final boolean D_Inner = false;//DEBUGプログラムで読み書き領域		//false 常に false リリース用
	
	/**
	 * Lock object for doInBackground; it must be set before execute, because when it is null the
	 * task returns false without fetching anything.
	 */
	public Service ParentService = null;
	private     static final String TAG = "GetWeatherPageTask";
	
	@Override
	protected Boolean doInBackground(Context... params) {
		
		// Checks connectivity with the caller's context before taking the application context, so
		// an offline device returns false at once.
		if(isConnected(params[0])==false){
			return false;
		}
		 Context context = params[0].getApplicationContext();
		 if(context==null){
			 return false;
		 }
		
		 if(ParentService!=null){
			 
			 // Tasks that share the same ParentService run their downloads one after another
			 // instead of overlapping.
			 synchronized(ParentService)
			 {
				// The start time is stored before the download, so cheackUpdateStartEnable refuses
				// new runs for the next two minutes even while this one is still running.
				GetWeatherPageTask.SetStartProcTime(context);
				 
				if(setWeatherAll(context) == true){
					Intent intent = new Intent(context, ServicePinpointWidget.class);
					intent.setAction("jp.melvono.tomapps.WeatherWidgetProvider.INTENT_VIEWUPDATE");
					context.startService(intent);
					return true;
				}
			 }
		 }
		
		return false;
	}
	
	
	/**
	 * Reports true when no ConnectivityManager is available, and false when there is no active
	 * network.
	 */
	public static boolean isConnected(Context context){//通信状態の有無をを返す
		boolean bconnect = true;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null){
			return bconnect;
		}
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni != null){
			bconnect = ni.isConnected();
		}
		else{
			bconnect = false;
		}
		
		return bconnect;
	}
	
	/**
	 * Same as isConnected, but an active network counts only when its type is TYPE_WIFI; a missing
	 * ConnectivityManager again reports true.
	 */
	public static boolean isWifiConnected(Context context){//Wifi接続の有無をを返す
		boolean bconnect = true;
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null){
			return bconnect;
		}
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni != null){
			int networkType = cm.getActiveNetworkInfo().getType();
			if(networkType == ConnectivityManager.TYPE_WIFI){
			    bconnect = ni.isConnected();
			}
			else{
				bconnect = false;
			}
		}
		else{
			bconnect = false;
		}
		return bconnect;
	}
	
	
	/**
	 * Processes the widgets in list order and returns false at the first widget whose download
	 * fails, so SetLastGetTime is never called with a partial list.
	 */
	private boolean setWeatherAll(Context context){
		ArrayList<String> updateFileList = new ArrayList<String>();
		String filelist = ""; 
			
		DBAccess dba = new DBAccess(context);
			
		// Holds the URLs already fetched in this run, with area and point URLs in one list. Index
		// i matches updateFileList index i, because both lists only ever grow together.
		ArrayList<String> a_existUpdate = new ArrayList<String>();
			
		ArrayList<DBAccess.WidgetSettingValue> widgetlist;
		widgetlist = dba.getWidgetListforListView(context);
		for (DBAccess.WidgetSettingValue value : widgetlist){
			SharedPreferences Sharedwidget = DBAccess.getWidgetSharedPreferences(context, value.WidgetId);
			boolean bsuccess = true;
				
			// Widgets of this weather type take the area path, which uses AreaURL,
			// setWeatherWeek_php and the area file-name key; every other widget takes the point
			// path.
			if(value.WeatherType.equals("週間天気（当日から）") == true){//地域用
			  	SharedPreferences.Editor edit = Sharedwidget.edit(); 
				boolean update = true;
				int filenamecnt = -1;//更新済みの場合の現在までの更新済みファイルのリストのカウント値
				//同じ地域情報があればそれを使う。(全情報をまとめて更新する際の重複チェック)
				for(int i=0;i<a_existUpdate.size();i++){
					if(a_existUpdate.get(i).equals(value.AreaURL)==true){
						update = false;
						filenamecnt = i;
						break;
					}
				}
					
				if(update){
					String filename  = setWeatherWeek_php(context, value.WidgetId);//全情報更新
					if(filename != null && filename.length()>0){
					    edit.putString(context.getString(R.string.key_area_filename), filename);//widgetIdでwidgetごとに対応
					    a_existUpdate.add(value.AreaURL);
					    updateFileList.add(filename);
					}
					else{
						bsuccess = false;
					}
				}
				else{
					// Reuses the file fetched earlier in this run for the same area, so a second
					// widget with the same AreaURL causes no download.
					edit.putString(context.getString(R.string.key_area_filename), updateFileList.get(filenamecnt));//widgetIdでwidgetごとに対応
				}
				edit.commit();
					
			}
			else{
				boolean update = true;
				int filenamecnt = -1;//更新済みの場合の現在までの更新済みファイルのリストのカウント値
				//同じ情報があればそれを使う。(全情報をまとめて更新する際の重複チェック)
				if(a_existUpdate.size()>0){
					for(int i=0;i<a_existUpdate.size();i++){
						if(a_existUpdate.get(i).equals(value.PointURL)==true){
							update = false;
							filenamecnt = i;
							break;
						}
					}
				}
					
				SharedPreferences.Editor edit = Sharedwidget.edit(); 
				if(update){
					//まだ更新されていない場合
					String filename  = setWeather_php(context, value.WidgetId);//全情報更新
					if(filename != null && filename.length()>0){
					    edit.putString(context.getString(R.string.key_point_filename), filename);//widgetIdでwidgetごとに対応
						a_existUpdate.add(value.PointURL);
						updateFileList.add(filename);
					}
					else{
						bsuccess = false;
					}
				}
				else{
					// filenamecnt is only valid here because update is false only when the loop
					// above found a match.
					edit.putString(context.getString(R.string.key_point_filename), updateFileList.get(filenamecnt));//widgetIdでwidgetごとに対応
				}
				edit.commit();
			}
			
			if(bsuccess == false){
				return false;
			}
		}//全widgetの処理を繰り返し
		
		// Joins the file names with a trailing separator, for example ["a","b"] gives "a:b:"; an
		// empty widget list stores an empty string.
		for(String fileName : updateFileList){
			filelist += fileName + ":";
		}
		SetLastGetTime(context,filelist);
		
		return true;
	}
	
	/**
	 * Removes the tag (treated as a regular expression) and every space, then parses what is left.
	 * For example "i_AdMob 2" gives 2, and an unparsable line gives -1.
	 */
	private int getAdValue(String adString, String tagname){
		int ad = -1;
		try{
			adString = adString.replaceAll(tagname, "");
			adString = adString.replaceAll(" ", "");
			
			ad = Integer.parseInt(adString);
		}
		catch (Exception e) {
			
		}
		return ad;
	}
	
	/**
	 * Expects up to seven lines in a fixed tag order and stores each non-negative value under its
	 * own key. Lines that are missing, unparsable or negative leave the stored value unchanged.
	 */
	private void  setAdvalue(Context context, BufferedReader rd){
				SharedPreferences sharedpref;
				sharedpref = DBAccess.getSettingSharedPreferences(context);
				SharedPreferences.Editor edit = sharedpref.edit();			
		
		try{

			 String adString;	
			 int ad = -1;
			 adString =rd.readLine();
			 if(adString != null){
				 ad = getAdValue(adString,"i_AdMaker");
				 if(ad >=0){
					 edit.putInt(context.getString(R.string.key_Ad_AdMaker), ad);
				 }
			 }
				 adString =rd.readLine();
				 if(adString != null){
					 ad = getAdValue(adString,"i_AdMob");
					 if(ad >=0){
						 edit.putInt(context.getString(R.string.key_Ad_AdMob), ad);
					 }
				 }
				 adString =rd.readLine();
				 if(adString != null){
					 ad = getAdValue(adString,"i_AdLantis");
					 if(ad >=0){
						 edit.putInt(context.getString(R.string.key_Ad_AdLantis), ad);
					 }
				 }
				 adString =rd.readLine();
				 if(adString != null){
					 ad = getAdValue(adString,"i_mediba");
					 if(ad >=0){
						 edit.putInt(context.getString(R.string.key_Ad_mediba), ad);
					 }
				 }
				 adString =rd.readLine();
				 if(adString != null){
					 ad = getAdValue(adString,"i_AMoAd");
					 if(ad >=0){
						 edit.putInt(context.getString(R.string.key_Ad_AMoAd), ad);
					 }
				 }
				 adString =rd.readLine();
				 if(adString != null){
					 ad = getAdValue(adString,"i_nend");
					 if(ad >=0){
						 edit.putInt(context.getString(R.string.key_Ad_nend), ad);
					 }
				 }
				 adString =rd.readLine();
				 if(adString != null){
					 ad = getAdValue(adString,"i_imobile");
					 if(ad >=0){
						 edit.putInt(context.getString(R.string.key_Ad_imobile), ad);
					 }
				 }
		}
		catch (Exception e) {
			
		}
		
        // Runs after the try block, so values read before an exception are still saved.
        edit.commit();
	}
	
	/**
	 * Makes two requests. The first sends the widget's point path and the app version and must
	 * answer "sts OK" on its second line. The second downloads the data file, which is then
	 * checked by DBAccess. Returns the local file name, or null on any failure.
	 */
	private String setWeather_php(Context context, int appWidgetId){
	     SharedPreferences Sharedwidget = DBAccess.getWidgetSharedPreferences(context, appWidgetId);
		 String Version = getVersionNumber(context);

		URLConnection urlCon2 = null;
		 DataInputStream di2 = null;
		 BufferedReader rd2 = null;
		 try{
			 // The default path is used when the widget has no stored point URL.
			 String pointURL =Sharedwidget.getString(context.getString(R.string.key_point_url), "/p/27/81/27100.html");
			 pointURL = pointURL.replaceAll("\"","");
			    String paraStr = pointURL + "&version=" + Version;
			    
			    URL url = new URL("http://weather-app.example/home58?url=" + paraStr);
			    
			    urlCon2 = url.openConnection();
			    urlCon2.setRequestProperty("User-Agent","PinpointWeatherWidget version:" + Version);
			    urlCon2.connect();
		 }
		 catch (Exception e) {
			 return null;
		 }
		 
		 try{
			    di2 = new DataInputStream(urlCon2.getInputStream());
			   	rd2 = new BufferedReader(new InputStreamReader(
											di2, "EUC_JP"));
								String strBuf2 = "";
								rd2.readLine();//1行目は読み飛ばす
								strBuf2 = rd2.readLine();	
								
								// A missing second line does not count as a failure here; only a
								// line present without "sts OK" stops the fetch.
								if(strBuf2 != null && strBuf2.indexOf("sts OK") < 0){//正しいリターンを受け取れた場合はうしろにOKがくる
									return null;
								}
								
								setAdvalue(context, rd2);
		 }
		 catch (Exception e) {
			 //広告設定が読めなくてもファイルの取得は続ける
		 }
		 finally
		 {	
			 // Each close is guarded on its own, so a stream that was never opened (still null) or
			 // a failing close does not stop the other close or the download.
			 try {
				 di2.close();
			 } catch (Exception e) {
				 
			 }
			 try {
				 rd2.close();
			 } catch (Exception e) {
				 
			 }
		 }
		 
		 String pointURL;
		 try{
				pointURL = Sharedwidget.getString(context.getString(R.string.key_point_url), "/p/27/81/27100.html");
			    pointURL = pointURL.replaceAll("\"","");
			    // Slashes become dashes so the path can be a flat file name; for example
			    // "/p/27/81/27100.html" becomes "-p-27-81-27100.html". The same string names both
			    // the download and the local file.
			    pointURL = pointURL.replace("/","-");
			  
				    	URL url = new URL("http://weather-app.example/buffer/" + pointURL);
					    urlCon2 = url.openConnection();
					    urlCon2.setRequestProperty("User-Agent","PinpointWeatherWidget version:" + Version);
					   
					    urlCon2.connect();
		 }
		 catch (Exception e) {
			 return null;
		 }
					    
					    FileOutputStream out = null;
					    DataInputStream dis = null;
					    try {
					                    // MODE_PRIVATE replaces any earlier file of the same name,
					                    // so each run overwrites that point's data.
					                    out = context.openFileOutput(pointURL, Context.MODE_PRIVATE);
					                    dis = new DataInputStream(urlCon2.getInputStream());

					                    byte buf[] = new byte[4096];
					                    // Copies the response in 4096-byte blocks until read
					                    // returns -1 at end of stream.
					                    for(;;){
					                        int num = dis.read(buf);
					                        if(num==-1)break;
					                        out.write(buf, 0, num);
					                    }
					    } catch (Exception e2) {
					    	return null;
					    }
					    finally
					    {
					    	try {
								out.close();
							} catch (Exception e) {
								
							}
					    	try {
								dis.close();
							} catch (Exception e) {
								
							}
					    }
					    
					   
					    DBAccess dba = new DBAccess(context);
					    // loadPointfile must succeed before the weekly flag is read, because
					    // m_b_not_have_weekly is set on dba by that load.
					    if( dba.loadPointfile(context, pointURL) == false){
					    	return null;
					    }

					    SharedPreferences.Editor edit = Sharedwidget.edit();
					    if(dba.m_b_not_have_weekly == true){
					    	edit.putBoolean(context.getString(R.string.key_not_have_weekly_weater),true);
					    }
					    else{
					    	edit.putBoolean(context.getString(R.string.key_not_have_weekly_weater),false);
					    }
			    	    edit.commit();

					    if(dba.putFile(context, pointURL)==false){
					    	return null;
					    }
		 return pointURL;
	  }
		    
	/**
	 * Area counterpart of setWeather_php with the same two-request flow. It also stores the area
	 * file name in the widget preferences before loading, and returns that name or null.
	 */
	private String setWeatherWeek_php(Context context, int appWidgetId){
	     SharedPreferences Sharedwidget = DBAccess.getWidgetSharedPreferences(context, appWidgetId);
		 String Version = getVersionNumber(context);

		URLConnection urlCon2 = null;
		 DataInputStream di2 = null;
		 BufferedReader rd2 = null;
		 String areaURL;
		 try{
			 areaURL =Sharedwidget.getString(context.getString(R.string.key_area_url), "/area/27/81.html");
			 areaURL = areaURL.replaceAll("\"","");
			 //以下2行の結果は使用していない（'/'を含まない場合は例外となる）
			 areaURL.substring(0, areaURL.lastIndexOf("/"));
			 areaURL.replaceAll("p", "area");
			    
			    String paraStr = areaURL + "&version=" + Version;
			    
			    URL url = new URL("http://weather-app.example/home58?url=" + paraStr);
			    
			    urlCon2 = url.openConnection();
			    urlCon2.setRequestProperty("User-Agent","PinpointWeatherWidget version:" + Version);
			    urlCon2.connect();
		 }
		 catch (Exception e) {
			 return null;
		 }
		 
		 try{
			    di2 = new DataInputStream(urlCon2.getInputStream());
			   	rd2 = new BufferedReader(new InputStreamReader(
											di2, "EUC_JP"));
								String strBuf2 = "";
								rd2.readLine();//1行目は読み飛ばす
								strBuf2 = rd2.readLine();	
								
								if(strBuf2 != null && strBuf2.indexOf("sts OK") < 0){//正しいリターンを受け取れた場合はうしろにOKがくる
									return null;
								}
								
								setAdvalue(context, rd2);
		 }
		 catch (Exception e) {
			 //広告設定が読めなくてもファイルの取得は続ける
		 }
		 finally
		 {	
			 try {
				 di2.close();
			 } catch (Exception e) {
				 
			 }
			 try {
				 rd2.close();
			 } catch (Exception e) {
				 
			 }
		 }
		 
		 try{
			    // Turns the default "/area/27/81.html" into "-area-27-81.html", which is used as
			    // both the download path and the local file name.
			    areaURL = areaURL.replace("/","-");
			  
				    	URL url = new URL("http://weather-app.example/buffer/" + areaURL);
					    urlCon2 = url.openConnection();
					    urlCon2.setRequestProperty("User-Agent","PinpointWeatherWidget version:" + Version);
					   
					    urlCon2.connect();
		 }
		 catch (Exception e) {
			 return null;
		 }
					    
					    FileOutputStream out = null;
					    DataInputStream dis = null;
					    try {
					                    out = context.openFileOutput(areaURL, Context.MODE_PRIVATE);
					                    dis = new DataInputStream(urlCon2.getInputStream());

					                    byte buf[] = new byte[4096];
					                    for(;;){
					                        int num = dis.read(buf);
					                        if(num==-1)break;
					                        out.write(buf, 0, num);
					                    }
					    } catch (Exception e) {
					    	return null;
					    }
					    finally
					    {
					    	try {
								out.close();
							} catch (Exception e) {
								
							}
					    	try {
								dis.close();
							} catch (Exception e) {
								
							}
					    }
					    
					    SharedPreferences.Editor edit = Sharedwidget.edit();
			    	    // The name is saved before loadAreafile runs, so it stays in the
			    	    // preferences even if the load or putFile later fails.
			    	    edit.putString(context.getString(R.string.key_area_filename) , areaURL);
			    	    edit.commit();
					   
					    DBAccess dba = new DBAccess(context);
					    if( dba.loadAreafile(context, areaURL) == false){
					    	return null;
					    }

					    if(dba.putFile( context, areaURL)==false){
					    	return null;
					    }
		 return areaURL;
	  }
	
	 /**
	  * Optionally clears the stored times first, then returns false when the wifi-only setting is
	  * on and there is no wifi, or when a run started less than two minutes ago.
	  */
	 static boolean cheackUpdateStartEnable(Context context, boolean bclearStartProctime, boolean clearLastgettime)
	 {
		 Log.d(TAG, "cheackUpdateEnable");
		 if(bclearStartProctime==true)ClearStartProcTime(context);
		 if(clearLastgettime== true)ClearLastGetTime(context);
		 SharedPreferences sharedpref = DBAccess.getSettingSharedPreferences(context);
		 boolean bconnect = true;
		 boolean bwifiupdateonly = sharedpref.getBoolean(context.getString(R.string.key_check_update_wifi), false);//Wifi接続時のみ更新する設定
		
		 if(bwifiupdateonly==true){
			 bconnect = isWifiConnected(context);
		 }
		 if(bconnect==false){
			 Log.d(TAG, "wifi dis conected");
		 }
			Calendar calendar = getJapanCalendarInstance();
			long lastget = sharedpref.getLong(context.getString(R.string.key_pref_proc_start_time), 0);
			
			// For example, a start time of 1,000,000 ms blocks updates until 1,120,000 ms. A
			// cleared (zero) start time never blocks.
			lastget +=(1000 * 60 * 2);//処理開始から2分以内は更新しない
			if(calendar.getTimeInMillis() < lastget){
				bconnect=false;
				Log.d(TAG, "update start time false");
			}

			 return bconnect;
	 }
	 
	 static void SetStartProcTime(Context context)
	 {
		 SharedPreferences sharedpref;
		 sharedpref = DBAccess.getSettingSharedPreferences(context);
			SharedPreferences.Editor edit = sharedpref.edit();
			Calendar cal = getJapanCalendarInstance();
			edit.putLong(context.getString(R.string.key_pref_proc_start_time), cal.getTimeInMillis());
			edit.commit();
	 }
	 
	 /**
	  * Resetting the start time to 0 lifts the two-minute block straight away.
	  */
	 static void ClearStartProcTime(Context context)
	 {
		 SharedPreferences sharedpref;
		 sharedpref = DBAccess.getSettingSharedPreferences(context);
			SharedPreferences.Editor edit = sharedpref.edit();
			edit.putLong(context.getString(R.string.key_pref_proc_start_time), 0);
			
				edit.commit();
	 }
	 
	 /**
	  * Returns the epoch instant when no fetch has been recorded, because the stored default is 0.
	  */
	 static Calendar GetLastGetTimeCalendar(Context context)
	 {
		 SharedPreferences sharedpref;
		 sharedpref = DBAccess.getSettingSharedPreferences(context);
			Calendar cal = getJapanCalendarInstance();
			long time = sharedpref.getLong(context.getString(R.string.key_pref_last_get_wether_time), 0);
			cal.setTimeInMillis(time);
		return cal;
	 }
	  
	 static Calendar GetShowGetTimeCalendar(Context context)
	 {
		 SharedPreferences sharedpref;
		 sharedpref = DBAccess.getSettingSharedPreferences(context);
			Calendar cal = getJapanCalendarInstance();
			long time = sharedpref.getLong(context.getString(R.string.key_pref_show_get_wether_time), 0);
			cal.setTimeInMillis(time);
		return cal;
	 }
	 
	 /**
	  * Writes the same instant to both the shown time and the last-fetch time, together with the
	  * file list. Only the last-fetch time is reset by ClearLastGetTime.
	  */
	 static void SetLastGetTime(Context context, String filelist)
	 {
		 SharedPreferences sharedpref;
		 sharedpref = DBAccess.getSettingSharedPreferences(context);
			SharedPreferences.Editor edit = sharedpref.edit();
			Calendar cal = getJapanCalendarInstance();
			edit.putLong(context.getString(R.string.key_pref_show_get_wether_time), cal.getTimeInMillis());
			edit.putLong(context.getString(R.string.key_pref_last_get_wether_time), cal.getTimeInMillis());
			edit.putString(context.getString(R.string.key_update_file_list), filelist);
           
				edit.commit();
	 }
	 
	 static void ClearLastGetTime(Context context)
	 {
		 SharedPreferences sharedpref;
		 sharedpref = DBAccess.getSettingSharedPreferences(context);
		 SharedPreferences.Editor edit = sharedpref.edit();
		 edit.putLong(context.getString(R.string.key_pref_last_get_wether_time), 0);
		 edit.commit();
	 }
	
	 /**
	  * Returns versionCode as text, or "0" if the package cannot be found. The value is sent in
	  * both the query and the User-Agent.
	  */
	 public static String getVersionNumber(Context context) 
	  {
		PackageManager packageManager = context.getPackageManager();
	    PackageInfo androidPackageInfo;
	    String Version = "0";
	    try {
		    androidPackageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
		    Version = String.valueOf(androidPackageInfo.versionCode);
				
		} catch (PackageManager.NameNotFoundException e) {
			
		}
	  return Version;
	  }
	 
	/**
	 * The Tokyo zone only changes calendar fields; getTimeInMillis is the same epoch value in any
	 * zone, so the stored times can be compared directly.
	 */
	public static Calendar getJapanCalendarInstance(){
		Locale locale = Locale.JAPAN;
		TimeZone timezone = TimeZone.getTimeZone("Asia/Tokyo");
		Calendar calendar = Calendar.getInstance(timezone, locale);	
		calendar.setTimeZone(timezone);
		return calendar;
	}

}
