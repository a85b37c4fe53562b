/*
 * Implements the per-widget settings screen: it loads and edits a preferences file private to one
 * widget ID, and shows the stored values as summaries. It lets the user pick a forecast point in
 * two ways. One is to walk nested asset lists of "file,name" lines. The other is to get a location
 * fix, reverse-geocode it and match the address against the same lists. Both paths end in
 * putPoint, which writes the point and area into the widget's preferences and raises
 * bNetworkUptedeFlag. The activity finishes on its first pause that is allowed to finish; it then
 * asks ServicePinpointWidget either to fetch new weather or only to redraw, and returns RESULT_OK
 * with the widget ID.
 */
package jp.melvono.tomapps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.AssetManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WidgetPreference extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	static final boolean D = false; // デバッグログ出力するか？
	
	/**
	 * Preferences file of the widget being edited, taken after the file name is set in onCreate;
	 * putPoint writes the chosen point here.
	 */
	SharedPreferences mWidgetSharedprefs;
	
	static final String TAG = "WidgetPreference"; // ログ表示用
    /**
     * Display names and file or URL entries filled side by side by ReadNameArray, so the same
     * index refers to one list row; the dialog handlers and putPoint read them by the clicked
     * index.
     */
    ArrayList<String> array_name = new ArrayList<String>();
    ArrayList<String> array_file = new ArrayList<String>();
    /**
     * Area name of the chosen list entry, kept from the outer list step until putPoint stores it.
     */
    String areaURL = null;
    String areaname = null;
    /**
     * Item handler for every list dialog from showKendaialog; it is created when the point entry
     * is clicked, before the first list is shown.
     */
    DialogInterface.OnClickListener dlglistener;
    LocationManager locationManager = null;
    LocationListener locationListener = null;
    Dialog gpsdialog = null;
    boolean NowGettingLocation = false;
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	boolean newSetting = false;
	DBAccess dba = null;
	/**
	 * Set when the forecast kind or the point changes, so onPause asks for a full weather fetch
	 * instead of a redraw.
	 */
	boolean bNetworkUptedeFlag = false; // ネットワーク更新フラグ 変更されたとき等にtrue
	/**
	 * Cleared before opening the all-widget settings so that the pause this causes does not finish
	 * this screen; onResume sets it back.
	 */
	boolean bFinishable_Pause = true; // Pauseに入った時、終了できるかどうかのフラグ

    final int REQUEST_PREF_ALL = 1; // 全ウィジェット設定

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays the result until onPause replaces it with RESULT_OK and the widget ID.
		setResult(RESULT_CANCELED);
		ErrorReporter.setup(this);
    	ErrorReporter.bugreport(this);
        //////////////////////////////////////
        // ウィジェットからの取得
        Intent intent = this.getIntent();
        // Without the extra the ID is AppWidgetManager.INVALID_APPWIDGET_ID (0), and every such
        // launch shares one file name.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        newSetting = intent.getBooleanExtra("NewSetting", false);
	    
        /////////////////////////////////////////////////////////////////////////////////
        // 独自ウイジットIDのパラメーター読み込み
        PreferenceManager mPrefManager = getPreferenceManager();
        mPrefManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
        // One preferences file per widget instance: for widget 42 the name is the package name
        // followed by "_42". The name must be set before addPreferencesFromResource so the
        // preferences bind to this file.
        String sharedname = getPackageName()+"_"+(mAppWidgetId);
        mPrefManager.setSharedPreferencesName(sharedname);

        addPreferencesFromResource(R.xml.widgetpreference);

        mWidgetSharedprefs = getPreferenceManager().getSharedPreferences();
       	// Fills the summaries from the stored values before any change can fire the listener.
       	SetSummary(mWidgetSharedprefs);
       	
        dba = new DBAccess(this);
        
        /////////////////////////////////////////////////////////////////////////////////
        // 広告設定
        AdLayout adlayout = new AdLayout(this);
        adlayout.startAd();
        // The wrapper fills the parent with bottom gravity, so the ad is drawn along the bottom
        // over the preference list.
        LinearLayout linearlayout = new LinearLayout(getApplicationContext());
        linearlayout.addView(adlayout);
        linearlayout.setGravity(Gravity.BOTTOM);
        
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        
        addContentView(linearlayout, layoutParams);
        
        /////////////////////////////////////////////////////////////////////       
        // 天気情報ポイント選択
        Preference pre_point_list = findPreference(getString(R.string.key_point_sel));
        pre_point_list.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
		        dlglistener = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	// whichには、クリックした選択肢のインデックスが渡される。
		            	DlgClickProc(which);
		            }
		        };
				// Top-level list; entries chosen from it are handled by DlgClickProc, which may
				// open further lists.
				String temp_filename = "ken2.txt";
				showKendaialog(temp_filename);
				return true;
			}
		});
        /////////////////////////////////////////////////////////////////////////////////
 
        /////////////////////////////////////////////////////////////////////       
        // 位置情報で設定ボタンがクリックされたとき
        Preference pre_point_location = findPreference(getString(R.string.key_point_location));
        pre_point_location.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				if(NowGettingLocation) {
					myMessegeBox(WidgetPreference.this, "エラー", "現在位置情報を取得中です。しばらく待ってから操作してください。");
					return false;
				}
				
				////////////////////////////////////////////////////////////////////
				// このダイアログ内で位置情報を取得する。
				gpsdialog = new Dialog(WidgetPreference.this);
				gpsdialog.setContentView(R.layout.gps_daialog_layout);
				gpsdialog.setTitle("位置情報で市区町村を設定");

				Button Button_last_location = (Button)gpsdialog.findViewById(R.id.Button_last_location);
				OnClickListener listener_l = new OnClickListener(){
					public void onClick(View v){
						gpsdialog.cancel();
						GetLocationLast();
					}
				};
				Button_last_location.setOnClickListener(listener_l);

				Button Button_network_location = (Button)gpsdialog.findViewById(R.id.Button_network_location);
				OnClickListener listener_n = new OnClickListener(){
					public void onClick(View v){
						gpsdialog.cancel();
						if(isPosNetworkService() == false) {
							myMessegeBox(WidgetPreference.this, "エラー", "ネットワークでの置情報取得が無効なため利用できません。設定を確認してください。");
						} else {
							GetLocationGPSorNetwork(LocationManager.NETWORK_PROVIDER);
						}
					}
				};
				Button_network_location.setOnClickListener(listener_n);

				Button Button_gps_location = (Button)gpsdialog.findViewById(R.id.Button_gps_location);
				OnClickListener listener_g = new OnClickListener(){
					public void onClick(View v){
						gpsdialog.cancel();
						// GPS is asked for only when it is enabled. With GPS off but network on,
						// the user is offered the network provider instead.
						if(isPosGpsService() == false && isPosNetworkService() == false) {
							myMessegeBox(WidgetPreference.this,"エラー", "GPS,ネットワークでの位置情報取得がいずれも無効なため利用できません。設定を確認してください。");
						} else {
							if(isPosGpsService() == false) {
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WidgetPreference.this);
								// ダイアログの設定
								alertDialogBuilder.setTitle("確認");      //タイトル設定
								alertDialogBuilder.setMessage("GPS機能がOFFです。ネットワークを利用して位置情報を取得しますか？");
								
								alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										GetLocationGPSorNetwork(LocationManager.NETWORK_PROVIDER);
									}
								});
								alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// 位置情報を更新できなかったことを表示。
										myMessegeBox(WidgetPreference.this,"取得できませんでした。", "位置情報を更新できませんでした。GPSをONにして再度取得してください。");
									}
								});
								// ダイアログの作成
								AlertDialog alertDialog = alertDialogBuilder.create();
								alertDialog.show(); //ダイアログの表示
							} else {
								GetLocationGPSorNetwork(LocationManager.GPS_PROVIDER);
							}
						}
					}
				};
				Button_gps_location.setOnClickListener(listener_g);

				Button Button_cancel = (Button)gpsdialog.findViewById(R.id.Button_cancel);
				OnClickListener listener_c = new OnClickListener(){
					public void onClick(View v){
						if(gpsdialog!=null) {
							gpsdialog.cancel();
						}
					}
				};
				Button_cancel.setOnClickListener(listener_c);
				gpsdialog.show();
				
				return true;
			}
		});
        /////////////////////////////////////////////////////////////////////////////////
       
        /////////////////////////////////////////////////////////////////////////////////
        // すぐに即時強制更新ボタンがクリックされたとき
        Preference pre_refresh = findPreference(getString(R.string.key_pref_refresh));
        pre_refresh.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// false: the force-start request does not ask the service to clear its start time,
				// unlike the request onPause sends.
				UpdateWeather(false);
			    return true;
			}
		});
        /////////////////////////////////////////////////////////////////////////////////
       
        /////////////////////////////////////////////////////////////////////////////////
        // 全ウィジェット設定
        Preference pre_allwidget = findPreference(getString(R.string.key_pref_all_widget));
        pre_allwidget.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
		        Intent allprefintent = new Intent(WidgetPreference.this, WidgetPreferenceAll.class);
		        // This screen stays open under the common settings and is finished on a later pause.
		        bFinishable_Pause = false;
		        startActivity(allprefintent);
		        return true;
			}
		});
        /////////////////////////////////////////////////////////////////////////////////
	}

	////////////////////////
    // 最後に取得した位置から市区町村を設定する。
	private boolean GetLocationLast() {
		// Takes the last known network fix with no waiting and reverse-geocodes it to at most five
		// addresses. Toast codes: E09 when there is no manager or no fix, E10 for an empty address
		// list, E11 for any exception. It returns true once GetPointURL has run, whatever
		// GetPointURL returns.
		locationManager = ( LocationManager )getSystemService( Context.LOCATION_SERVICE );
		if(locationManager != null)
		{
			Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(loc != null)
			{
				try{
					Geocoder geocoder = new Geocoder(this, Locale.JAPAN);
					List<Address> list_Location_address = null;
					list_Location_address = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 5);
					if (list_Location_address.size() <= 0) {
						Toast.makeText(this, "位置情報を取得できませんでした。E10", Toast.LENGTH_SHORT).show();
						return false;
					}
					GetPointURL(list_Location_address);
				} catch(Exception e) {
					Toast.makeText(this, "位置情報を取得できませんでした。E11", Toast.LENGTH_SHORT).show();
					return false;
				}
				return true;
			} else {
				Toast.makeText(this, "位置情報を取得できませんでした。E09", Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			Toast.makeText(this, "位置情報を取得できませんでした。E09", Toast.LENGTH_SHORT).show();
			return false;
		}
	}
	
	//////////////////////////////////
	// メッセージボックスを表示（エラー以外に利用しても良い）
	static void myMessegeBox(Context context, String title, String text) {
		// Shows a cancelable alert with a single OK button; a null title leaves the dialog
		// untitled.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		if(title != null) {
			alertDialogBuilder.setTitle(title);
		}
	    alertDialogBuilder.setMessage(text);
	    alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	        }
	    });
	    alertDialogBuilder.setCancelable(true);
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    alertDialog.show();
		return;
	}

	
	// 指定したプロバイダで位置情報を取得し、取得中はダイアログを表示する
	private boolean GetLocationGPSorNetwork(String provider) {
		// The listener is kept in a field so the cancel button, the listener itself and onDestroy
		// can unregister it.
		locationManager = ( LocationManager )getSystemService( Context.LOCATION_SERVICE );
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				try
			    {
					Geocoder geocoder = new Geocoder(WidgetPreference.this, Locale.JAPAN);
			        List<Address> list_Location_address = null;
			        list_Location_address = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
			        if (list_Location_address.size() <= 0) {
			        	Toast.makeText(WidgetPreference.this, "位置情報を取得できませんでした。E10", Toast.LENGTH_SHORT).show();
			        	return;
			        }
			        
			        ///////////////////////
					GetPointURL(list_Location_address);
					////////////////////////
			    }
			    catch (Exception e) 
			    {
					Toast.makeText(WidgetPreference.this, "位置情報を取得できませんでした。E11", Toast.LENGTH_SHORT).show();
			    }
				// Runs after the geocoding block whether it succeeded or threw, so one fix is used
				// at most once.
				locationManager.removeUpdates(locationListener);
				if(gps_alertDialog != null){
					try{
						gps_alertDialog.cancel();
					}catch(Exception e1){	}
				}
			 }
	        @Override
			public void onStatusChanged( String provider, int status, Bundle extras)
	        {
	        }
	        @Override
			public void onProviderEnabled(String provider)
	        {
	        }
	        @Override
			public void onProviderDisabled(String provider)
	        {
				// If the provider is switched off while waiting, stop listening and drop the
				// waiting dialog, with no message.
				locationManager.removeUpdates(locationListener);
				if(gps_alertDialog != null){
					try{
						gps_alertDialog.cancel();
					}catch(Exception e1){	}
				}
	        }
	    };
	    
		// Minimum time 0 and distance 0: any fix the provider delivers triggers onLocationChanged
		// at once.
		locationManager.requestLocationUpdates(provider, 0, 0, locationListener);

		
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    		// ダイアログの設定
    		alertDialogBuilder.setTitle("しばらくお待ちください。");      //タイトル設定
    		
    		if(provider.equals(LocationManager.GPS_PROVIDER)) {
       			alertDialogBuilder.setMessage("GPSで位置情報を取得中です。\n屋内にいる場合、取得できなかったり、数分かかることがあります。取得できない場合はネットワークによる位置情報を利用してください。");
    		} else {
    			alertDialogBuilder.setMessage("ネットワークで位置情報を取得中です。");
    		}
    		alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() { 
    			public void onClick(DialogInterface dialog, int which) {
    				locationManager.removeUpdates(locationListener);
    	        }
    		});
    		// Not cancelable, so the dialog closes only through its cancel button, which also
    		// unregisters the listener, or through the listener itself.
    		alertDialogBuilder.setCancelable(false);
    		gps_alertDialog = alertDialogBuilder.create();
    		gps_alertDialog.show(); //ダイアログの表示

    		return true;
	}
	
	/** GPSでの位置情報取得が有効かどうかの取得　*/
	private boolean isPosGpsService() {
		String	provider;
		// LOCATION_PROVIDERS_ALLOWED holds the enabled provider names separated by commas; the
		// check is a plain substring search for "gps".
		provider = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		int indexC = provider.indexOf("gps",0);
		return (indexC < 0) ? false : true;
	}

	/** ネットワークでの位置情報取得が有効かどうかの取得　*/
	private boolean isPosNetworkService() {
		String	provider;
		// Same substring check as isPosGpsService, for "network".
		provider = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		int indexC = provider.indexOf("network",0);
		return (indexC < 0) ? false : true;
	}
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Every change refreshes all summaries, which also enables or disables the checkbox when
		// the forecast kind changes.
		SetSummary(sharedPreferences);
		if(key.equals(getString(R.string.key_list_which_weather))) {
			// ネットワーク更新が必要になるのでフラグをたてる
			bNetworkUptedeFlag = true;
		}
	}
	
	// サマリーを設定
	public void SetSummary(SharedPreferences sharedPreferences) {
       // ListPreference型なら取得してくる
    	for (int i = 0; i < DBAccess.PrefListArray.length; i++) {
	        // Each key in DBAccess.PrefListArray must name a ListPreference in the loaded XML; the
	        // summary shows the raw stored string, or an empty one when it is unset.
	        ListPreference listpref = (ListPreference)findPreference(getString(DBAccess.PrefListArray[i]));
			String Value = sharedPreferences.getString(getString(DBAccess.PrefListArray[i]) ,"");
			listpref.setSummary(Value);
		}
       
        Preference pref = findPreference(getString(R.string.key_point_sel));
        // The defaults 大阪市 and 大阪 are shown until a point has been stored.
        pref.setSummary(sharedPreferences.getString(getString(R.string.key_point_name),"大阪市")
        		+" [エリア："+ sharedPreferences.getString(getString(R.string.key_area_name),"大阪")+"]");

       String forcast_kinds = sharedPreferences.getString(getString(R.string.key_list_which_weather),"");
       // Compared with the exact stored string; any other value, including an unset one, disables
       // the checkbox.
       if(forcast_kinds.equals("週間天気（当日から）")) {
			// 週間天気のときだけチェックボックスを有効にする
    	   CheckBoxPreference checkpref = (CheckBoxPreference)findPreference(getString(R.string.key_check_point_update_enable));
    	   checkpref.setEnabled(true);
       } else {
    	   //　それ以外が選ばれた場合はチェックボックスを無効にする
    	   CheckBoxPreference checkpref = (CheckBoxPreference)findPreference(getString(R.string.key_check_point_update_enable));
    	   checkpref.setEnabled(false);
       }
	}

	private void putIntentViewUpdate(boolean http) {
		// サービスに画面更新指示
        Intent serviceIntent = new Intent(this, ServicePinpointWidget.class);
        // Redraw request: the service gets this widget's ID and no fetch is requested.
        serviceIntent.setAction("jp.melvono.tomapps.WeatherWidgetProvider.INTENT_VIEWUPDATE");
		serviceIntent.putExtra("PrefWidgetID", mAppWidgetId);
        startService(serviceIntent);
         
        return;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered on each resume, so changes made on this screen update the summaries and the
		// network flag.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		// Reset here so that, after returning from the all-widget settings, the next pause
		// finishes this screen as usual.
		bFinishable_Pause = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(bFinishable_Pause == false) {
			// 終了できない場合は何もしない
			return;
		}
		
		// A new widget, or a changed forecast kind or point, needs fresh data from the network;
		// otherwise only a redraw is sent.
		if(bNetworkUptedeFlag == true || newSetting == true) { // ネットワーク処理が発生する場合
			UpdateWeather(true);
		} else {
			// ここでネットワーク更新は行わない
			// サービスに画面更新指示（画面を更新するだけ）
			putIntentViewUpdate(false); 
		}
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
     // 結果をセットして、アクティビティを終了
        setResult(RESULT_OK, resultValue);
        // The screen finishes on any allowed pause, so leaving it by any means saves and closes
        // it.
        this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen left while waiting for a position stops asking for it.
		if(locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	
	 /////////////////////////////////////////////////////
	 //
	 // ダイアログでポイント選択したときクリックされたとき
	 public void DlgClickProc(int which) {
		Log.d(TAG, "DlgClickProc ---------------------------------");
		// An entry without "html" names another list file: the row's name is kept as the area and
		// that list is shown. Otherwise the entry is a point URL and is stored. For example, a row
		// "12.txt,Name" opens 12.txt, and rows of 12.txt that hold html URLs end the walk.
		String getstr = array_file.get(which);
		if(getstr.indexOf("html") < 0) {
			areaname = array_name.get(which);
			Log.d(TAG, "areaname " + areaname);
			showKendaialog(getstr);
		} else {
			putPoint(which);
		}
	 }	
	 
	 
	 // サービスに天気の強制更新を指示
	private void UpdateWeather(boolean bStartProcTimeclear) {
        // サービス開始
		Intent serviceIntent = new Intent(this, ServicePinpointWidget.class);
		// Force-start request to the service; the boolean tells it whether to clear its recorded
		// start time.
		serviceIntent.setAction("jp.melvono.tomapps.GetWeatherPageTask.ForceStart");
		serviceIntent.putExtra("StartProcTimeclear", bStartProcTimeclear);
		startService(serviceIntent);
	}
	 
	private void showKendaialog(String filename) {
		// Both lists are cleared so the dialog indices match only the file about to be read.
		array_name.clear();
		array_file.clear();
		
		// List entries read from a file may carry line-end characters, which would make the asset
		// lookup fail.
		filename = filename.replaceAll("\n", "").replaceAll("\r", "");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle("ポイントを選択");
		alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    });

		// When the file cannot be read, ReadNameArray has already shown a toast and no dialog
		// appears.
		if(ReadNameArray(filename)) {
	        CharSequence[] cs_array_name = array_name.toArray(new CharSequence[array_name.size()]);
			alertDialogBuilder.setItems(cs_array_name, dlglistener);
			// Not cancelable, so only the Cancel button or an item click closes the list.
			alertDialogBuilder.setCancelable(false);
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	
	private boolean ReadNameArray(String filename) {
		// Appends to array_file and array_name without clearing them; callers clear both first.
		AssetManager am = getResources().getAssets();

		InputStream is = null;
		BufferedReader br = null;

		try {
			is = am.open(filename);
			br = new BufferedReader(new InputStreamReader(is));
			String temp;
			int index;
			while( (temp = br.readLine()) != null) {
				// Splits at the first comma only: "12.txt,Foo,Bar" adds "12.txt" to array_file and
				// "FooBar" to array_name, since later commas are removed from the name.
				index = temp.indexOf(",");                // 最初のカンマの位置
				array_file.add(temp.substring(0, index)); // カンマより前はファイル名
				array_name.add(temp.substring(index + 1, temp.length()).replace(",", ""));
			}
		} catch (IOException e) {
			Toast.makeText(this, "読み込み失敗", Toast.LENGTH_SHORT).show();
   			return false;
		} finally{
			try {
				if (br != null) br.close();
				try {
					// The nested catch lets a failure here pass silently, so that only a failure
					// closing the reader shows the toast.
					is.close();
				} catch (Exception e) { }
			} catch (IOException e) {
				Toast.makeText(this, "読み込み失敗", Toast.LENGTH_SHORT).show();
	   			return false;
			}
		}
		return true;
	}

	// 第1引数：コンテクスト 第2引数：areaname.txtの取得したい行番号（1から始まる）
	private String getAreaNametoFile(Context context, int num) {
		// Reads num lines and returns the last one, so it returns line num counting from 1; for
		// num 0 it returns "". List file j.txt has its area name on line j of areaname.txt.
		AssetManager am = getResources().getAssets();

		InputStream is = null;
		BufferedReader br = null;
		String temp = "";

		try {
			is = am.open("areaname.txt");
			br = new BufferedReader(new InputStreamReader(is));
			for(int i=0; i<num; i++) {
				temp = br.readLine();
			}
		} catch (IOException e) {
			Toast.makeText(this, "読み込み失敗", Toast.LENGTH_SHORT).show();
		} finally{
			try {
				if (br != null) br.close();
				if (is != null) is.close();
			} catch (IOException e) {
				Toast.makeText(this, "読み込み失敗", Toast.LENGTH_SHORT).show();
			}
		}
		return temp;
	}
	
	private void putPoint(int which) {
		//which番目で呼び出し
		String key_point_str = array_name.get(which);
		String key_point_url = array_file.get(which); 
		
		// Double quotes around the stored URL are dropped.
		key_point_url = key_point_url.replaceAll("\"", "");
        
        SharedPreferences.Editor edit =  mWidgetSharedprefs.edit();
        edit.putString(getString(R.string.key_point_name), key_point_str);
        edit.putString(getString(R.string.key_point_url), key_point_url);

       // 人が参照するエリア情報のみを格納する
	   if(areaname.indexOf(" ") >= 0) {
		   areaname = areaname.substring(areaname.indexOf(" ") + 1, areaname.length()); 
	   }
       edit.putString(getString(R.string.key_area_name), areaname);

       // ポイントからエリアのURLを作って記憶しておく。 1週間天気用に使用
 	   areaURL = key_point_url.replaceAll("p", "area");
 	   areaURL = areaURL.substring(0,areaURL  .lastIndexOf("/"));
 	   areaURL = areaURL + ".html";
       
       edit.putString(getString(R.string.key_area_url), areaURL);
       
       // 各フォルダ名を削除する（次回新規に作成されるようにするための処置） 
       edit.putString(getString(R.string.key_area_filename), "");
       edit.putString(getString(R.string.key_point_filename), "");
       
       // commit writes at once, so onPause and the service read the new point.
       edit.commit();

       // 選択されたので、次回開始時にネットワーク更新を優先させるようにする
       bNetworkUptedeFlag = true;
	}


	/**
	 * Kept in fields because the confirm dialog's "はい" handler runs later and reads them from
	 * there.
	 */
	int selectPoint = 0;
	String areanametemp =""; // 確認ダイアログの地名記憶用
	/**
	 * Waiting dialog from GetLocationGPSorNetwork; the location listener closes it.
	 */
	AlertDialog	gps_alertDialog = null;
	@SuppressWarnings("null")
	private boolean GetPointURL(List<Address> list_Location_address ) {
		// Flow: take the longest address text, find the first prefecture name in it, remove that
		// name, then search that prefecture's list files for a point name in the remaining text. A
		// match asks the user to confirm; "はい" stores the point through putPoint.
		int i,j,cnt;
		//////////////////////////////////////////////////////////////////////////
        // 都道府県データ
        final String[] loc_posison_name = {"北海道","青森県","秋田県","岩手県","宮城県","山形県","福島県","静岡県","愛知県","岐阜県","三重県",
        		"富山県","石川県","福井県","新潟県","茨城県","栃木県","群馬県","埼玉県","東京都","千葉県","神奈川県","長野県","山梨県","滋賀県",
        		"京都府","大阪府","兵庫県","奈良県","和歌山県","岡山県","広島県","島根県","鳥取県","山口県","徳島県","香川県","愛媛県","高知県",
        		"福岡県","大分県","長崎県","佐賀県","熊本県","宮崎県","鹿児島県","沖縄県","END"};
       
       // 上記のloc_posison_nameの各都道府県に対応する地域リストファイル番号の開始位置
       final int[] gps_loc_num = {1,17,20,22,25,27,31,34,38,40,42,44,46,48,50,54,
		    56,58,60,63,67,70,72,75,77,79,81,82,84,86,88,90,
		    92,95,97,101,103,104,107,110,114,118,122,124,128,132,136,143};

		////////////////////////////////////////////////////////////////////////////////
        // 住所文字列の長い順に並び替え
        for (j=0; j < list_Location_address.size()-1; j++) {
			for (i=list_Location_address.size()-1; i>j; i--) {
				if (getAddressText(list_Location_address.get(i)).length()
						> getAddressText(list_Location_address.get(i-1)).length()) {
					Address t = list_Location_address.get(i);
					list_Location_address.set(i, list_Location_address.get(i-1));
					list_Location_address.set(i-1,t);
				}
			}
		}
        ///////////////////////////////////////////////////////////////////////////////////
        
        //ここから地名検索
        String gps_address_str = getAddressText(list_Location_address.get(0));
        if(gps_address_str == null) {
        	return false;
        }
		
    	// Prefectures are tried in array order and the first one found in the text wins; if none
    	// is found the loop ends with i equal to the array length.
    	for(i=0; i < loc_posison_name.length; i++) { // 初めにヒットした個所を使う。
    		cnt = gps_address_str.indexOf(loc_posison_name[i]);
    		if(cnt >= 0) { break; }
    	}
    	if(i >= loc_posison_name.length) {
    		Toast.makeText(this, "地名が見つかりませんでした。E12", Toast.LENGTH_SHORT).show();
    		return false;
    	}
    	
    	////////////////////////////////
    	// gps_address_strから[都道府県名]を削除
    	gps_address_str = gps_address_str.replaceAll(loc_posison_name[i], "");
	
		for(j=gps_loc_num[i]; j<gps_loc_num[i+1]; j++) {
	    	// 都道府県内の地域リストファイルを読み込む
	    	array_name.clear();
	    	array_file.clear();
	    	// Each file is read into cleared lists, so a match index k refers to the file j
	    	// currently loaded.
	    	ReadNameArray(""+j+".txt");
	    	// Rows are scanned from the last to the first, and the first row whose name occurs in
	    	// the address is used.
	    	for(int k = array_name.size()-1; k >= 0; k--) {
	    		cnt = gps_address_str.indexOf(array_name.get(k));
	    		if(cnt>=0) { // 一致
	    			selectPoint = k;
	        		// The area for the dialog and for putPoint comes from line j of areaname.txt,
	        		// the line paired with file j.
	        		areanametemp = getAreaNametoFile(getApplicationContext(), j);
	    			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    			alertDialogBuilder.setTitle("確認");      //タイトル設定
	    			alertDialogBuilder.setMessage("以下の位置情報を使用してもよろしいですか？\n\n"+loc_posison_name[i]+array_name.get(selectPoint)+" \nエリア : "+areanametemp);
	    			// OK
	    			alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					Toast.makeText(WidgetPreference.this, array_name.get(selectPoint)+"に設定しました。 ", Toast.LENGTH_SHORT).show();
	    	        		// areaname must be set before putPoint, which reads it and removes any
	    	        		// text before its first space.
	    	        		areaname = areanametemp;
			    			putPoint(selectPoint);
	    	                }
	    	            });
	    	            // キャンセル
	    	            alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
	    	                public void onClick(DialogInterface dialog, int which) {
	    	                        }
	    	            });
	    	            alertDialogBuilder.setCancelable(true);
	    	            AlertDialog alertDialog = alertDialogBuilder.create();
	    	            alertDialog.show();
	    	            // Returns after the first match; the lists still hold file j for the "はい"
	    	            // handler. False is returned when no file matches.
	    	            return true;
	    		}
	    	}
		}
	return false;	
	}

	// The address below the country is on the second line; an address given in one line holds it
	// all in the first.
	private static String getAddressText(Address address) {
		// When neither line exists the result is null, and GetPointURL then returns false.
		String line = address.getAddressLine(1);
		return (line != null) ? line : address.getAddressLine(0);
	}
}
