/*
 * Shows a full-screen weather view for one widget: swipeable pages for today and tomorrow, the
 * weekly forecast and the radar images, held in a MyFlipper, plus buttons that scroll between them
 * and an ad strip. The widget ID from the launching intent selects that widget's preferences. Each
 * onResume rebuilds the layout, reads the chosen forecast source and starts a MyTask, which loads
 * data files through DBAccess on a background thread. Its onPostExecute then adds the pages in a
 * fixed order, and the buttons' page indexes depend on that order. onPause stops the ad, releases
 * page images and finishes the activity when the user has left it.
 */
package jp.melvono.tomapps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class WeatherActivity extends Activity {
	static final String TAG = "WeatherActivity"; 
    static final boolean D = false;
	/**
	 * Holds this activity so the inner MyTask can use it as the Context for its dialog and toast.
	 */
	WeatherActivity parent;
	String url_Str = "";	
	private MyFlipper m_flipper;
	AdLayout adlayout = null; 
	/**
	 * Before a load, these two flags mark which file is the primary source. doInBackground then
	 * overwrites them with whether each file loaded, and the page layout and button indexes read
	 * that second meaning.
	 */
	boolean m_b_area_result = true;
	boolean m_b_point_result = true;
	FlipWetherView wetherview = null;
	FlipWeeklyView weekView = null;
	FlipAmedasView amedasView = null;
	/**
	 * Written on the MyTask background thread and read on the UI thread in onPostExecute; volatile
	 * makes the new reference visible there.
	 */
	volatile DBAccess dba_point = null;
	volatile DBAccess dba_area = null;	
	View mainview = null;
	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent has no widget extra; it selects which
	 * widget's preferences are read.
	 */
	int appWidgetId = 0;
	SharedPreferences mWidgetSharedPrefs = null;
	SharedPreferences mAllSharedPrefs = null;
	boolean m_b_not_found_weekly = false;	
	int m_showFlipPos = 0;		// 0→今日明日の天気を表示する 1→週間予報表示 
	boolean b_have_pointdata = true;
	/**
	 * Set when a settings screen is started from the menu and cleared in each onResume; while set,
	 * onUserLeaveHint does not mark the leave as a Home press.
	 */
	boolean b_callsetting = false;
	boolean b_pushHomeButton = false;
	MyTask myTask = null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parent = this;
        ErrorReporter.setup(this);
        ErrorReporter.bugreport(this);
        // Must run before any content view is set; the content view is set later, in
        // task_onCreate, called from onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        appWidgetId = getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        // The per-widget preferences hold the place names, file names and source choice. The
        // shared settings preferences hold the update file list that MyTask reads.
        mWidgetSharedPrefs = DBAccess.getWidgetSharedPreferences(getApplicationContext(), appWidgetId);
        mAllSharedPrefs = DBAccess
		.getSettingSharedPreferences(WeatherActivity.this);

    }
    
    /**
     * Inflates a new layout on every resume and empties the flipper, so the pages added by the
     * next MyTask never stack on those of an earlier load. Button indexes follow the order in
     * which onPostExecute adds pages: with point data, 0 is today/tomorrow, 1 weekly and 2 radar.
     * Without point data there is no today page, so weekly and radar move down to 0 and 1.
     */
    private void task_onCreate(){
    	mainview = getLayoutInflater().inflate(R.layout.activity_layout, null);
    	setContentView(mainview);
    	m_flipper = (MyFlipper)findViewById(R.id.myFlipper1);
    	m_flipper.removeAllViews();
    	Button btn = (Button) findViewById(R.id.button_today_tommorow_wether);
    	if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						final int view_num = 0;
						// Scrolls only when another page is shown, so pressing the button for the
						// current page does nothing.
						if (m_flipper.getDisplayedChild() != view_num){
							TextView textView_name = (TextView) findViewById(R.id.Act_textView_name);
							textView_name.setText("今日明日の天気");
							m_flipper.scrollStart(view_num);
						}
					}catch(Exception ex){						
					}
				}
			});
		}

    	btn = (Button) findViewById(R.id.button_weekly);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try{
						// Example: if point data loaded, the index is 1; if only area data loaded,
						// it is 0, because no today page was added.
						final int view_num = m_b_point_result ? 1 : 0;
						if (m_flipper.getDisplayedChild() != view_num){
							TextView textView_name = (TextView) findViewById(R.id.Act_textView_name);
							textView_name.setText("週間天気　[" + mWidgetSharedPrefs.getString(getString(R.string.key_area_name), "") +"]");
							m_flipper.scrollStart(view_num);
						}
					}catch(Exception ex){
						
					}
				}
			});
		}

    	btn = (Button) findViewById(R.id.button_amedas);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						final int view_num = m_b_point_result ? 2 : 1;
						if (m_flipper.getDisplayedChild() != view_num){
							TextView textView_name = (TextView) findViewById(R.id.Act_textView_name);
							textView_name.setText("アメダス・レーダー");
							m_flipper.scrollStart(view_num);
							// The image is loaded again after the scroll because onPause releases
							// the radar page's images.
							amedasView.updateImage(WeatherActivity.this);
						}
					}catch(Exception ex){
						
					}
				}
			});
		}
		
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        int order = Menu.NONE;
		int groupId = 0;
        // Item IDs 1 and 2 are the values that onOptionsItemSelected tests.
        MenuItem item = menu.add(groupId, 1, order, "設定");
        item.setIcon(android.R.drawable.ic_menu_preferences);
	
        menu.add(groupId, 2, order, "共通設定").setIcon(android.R.drawable.ic_menu_preferences);
		return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == 1){
    		Intent intent = new Intent(getApplicationContext(), WidgetPreference.class);
    		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startActivity(intent);
			// Set after startActivity returns. onUserLeaveHint reads it, so opening settings does
			// not finish this activity.
			b_callsetting = true;
		}else if (item.getItemId() == 2){
			Intent intent = new Intent(getApplicationContext(), WidgetPreferenceAll.class);
    		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			startActivity(intent);
			b_callsetting = true;
		}
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {    
    	// Screen, data and ads are all rebuilt on every resume, so a return from a settings screen
    	// shows the current choices.
        // Only this exact stored value makes the area file the primary source. Any other value,
        // including the empty default, makes the point file primary.
        final String which_str = mWidgetSharedPrefs.getString(getString(R.string.key_list_which_weather), "");
        if (which_str.equals("週間天気（当日から）")){
			m_b_area_result = true;
			m_b_point_result = false;
		}else{
			m_b_area_result = false;
			m_b_point_result = true;
		}
        // Any value without "3時間" gives 1; for example, "週間天気（当日から）" gives 1. Only a value
        // containing "3時間" gives 0.
        if (which_str.indexOf("3時間") < 0){
        	m_showFlipPos = 1;
        }else{
        	m_showFlipPos = 0;
        }
        // Read by onPostExecute: when this is set and no area data loaded, the weekly page becomes
        // a dummy page and its button is disabled.
        if (mWidgetSharedPrefs.getBoolean(getString(R.string.key_not_have_weekly_weater), false) == true){
        	m_b_not_found_weekly = true;
        }
    	b_callsetting = false;
    	// Builds the layout first, then starts the load, so MyTask's onPostExecute adds pages to
    	// the flipper that task_onCreate has just created and emptied.
    	this.task_onCreate();
    	this.task_onResume();
        adlayout = new AdLayout(this);
        adlayout.startAd();
        LinearLayout linearlayout = (LinearLayout)findViewById(R.id.Act_linearLayout);
        linearlayout.removeAllViews();
        linearlayout.addView(adlayout);

    	super.onResume();
    }
    
    @Override
    protected void onUserLeaveHint() {
    	// Set when the user leaves, for example with Home. onPause then finishes the activity
    	// instead of keeping it. A settings screen opened from the menu also brings this hint, and
    	// then the activity stays to show the new settings on return.
    	if (!b_callsetting) b_pushHomeButton = true;
	}
    
    @Override
	protected void onPause() {
    	super.onPause();
    	if (adlayout != null){
	    	adlayout.stopAd();
	    	adlayout = null;
    	}
    	// Every page is rebuilt on the next resume, so releasing the images here loses nothing
    	// that is shown later.
    	if (amedasView != null) amedasView.releaseImage();
    	if (weekView != null) weekView.releaseImage();
    	if (wetherview != null) wetherview.releaseImage();
    	if (b_pushHomeButton) finish();
	}
    
    private void task_onResume() {
    	// Kept in myTask so that onPostExecute can compare itself against it.
    	myTask = new MyTask();
		myTask.execute();
	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected void onStart() {

    	super.onStart();
    }

    private void setViewTop(){
    	TextView textView_pointname = (TextView) findViewById(R.id.Act_textView_pointname);
        TextView textView_name = (TextView) findViewById(R.id.Act_textView_name);
    	String name;
    	// Only when the area file loaded and the point file did not does the header show the
    	// weekly title and area name. Every other case, including both loads failing, shows the
    	// today title and point name.
    	if (!m_b_point_result && m_b_area_result){
    		textView_name.setText("週間天気　[" + mWidgetSharedPrefs.getString(getString(R.string.key_area_name), "") +"]");
    		name = mWidgetSharedPrefs.getString(getString(R.string.key_area_name), "");
    	}else{
    		textView_name.setText("今日明日の天気");
    		name = mWidgetSharedPrefs.getString(getString(R.string.key_point_name), "");
    	}
    	textView_pointname.setText(name);
    }
    
    private void setAmadasView(){
    	final DisplayMetrics displaymetric = DBAccess.getDisplayMetrics(this);
    	// Each page's width is set to the screen width in pixels, and its height fills the parent.
    	final LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(displaymetric.widthPixels, LinearLayout.LayoutParams.FILL_PARENT);
    	LayoutInflater layoutinflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	LinearLayout layoutAmedas = (LinearLayout)layoutinflater.inflate(R.layout.inner_flipview_amedas, null);
    	layoutAmedas.setLayoutParams(layoutparams);
    	m_flipper.addView(layoutAmedas);
    }
    

	//**********************************************************************************
	public class MyTask extends AsyncTask<Object, Integer, Boolean> {
		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			try{
				// An indeterminate dialog is shown on the UI thread before loading. If showing
				// fails, progressDialog stays null, and the try around dismiss in onPostExecute
				// tolerates that.
				progressDialog = ProgressDialog.show(parent, "データ読込中", "しばらくお待ちください", true);
			}catch(Exception e){
			}
		}

		@Override
		protected Boolean doInBackground(Object... params){
			// Runs on a background thread and only fills the shared flags and dba fields; all view
			// changes wait for onPostExecute.
			String pointfile = mWidgetSharedPrefs.getString(getString(R.string.key_point_filename), "");
			String areafile =  mWidgetSharedPrefs.getString(getString(R.string.key_area_filename), "");
			final String updatefilelist = mAllSharedPrefs.getString(getString(R.string.key_update_file_list), "");
			boolean result_point = false;
			boolean result_area = false;
			// An empty stored file name disables that source before any load is tried.
			if (pointfile.length() <= 0) m_b_point_result = false;
			if (areafile.length() <= 0) m_b_area_result = false;
			if (m_b_point_result){
				dba_point = new DBAccess(WeatherActivity.this);
				result_point = dba_point.getFile(WeatherActivity.this, pointfile);
				// エリアＥｔｃ
				if (updatefilelist.length() > 0){
					// Reached only when the update list is non-empty. The secondary file name is
					// its URL with each '/' replaced by '-', so "/a/b.html" gives "-a-b.html".
					// That file is loaded only if this string occurs in the list.
					areafile = mWidgetSharedPrefs.getString(getString(R.string.key_area_url), "");
					areafile = areafile.replaceAll("/", "-");
					if (updatefilelist.indexOf(areafile) >= 0){
						dba_area = new DBAccess(WeatherActivity.this);
						result_area = dba_area.getFile(WeatherActivity.this, areafile);
					}
				}			
			}else if (m_b_area_result){
				dba_area = new DBAccess(WeatherActivity.this);
				result_area = dba_area.getFile(WeatherActivity.this, areafile);
				// ポイントＥｔｃ
				if (updatefilelist.length() > 0){
					// Follows the same rule as the area branch, with the roles swapped: the point
					// URL, with '/' turned into '-', must occur in the update list.
					pointfile = mWidgetSharedPrefs.getString(getString(R.string.key_point_url), "");
					pointfile = pointfile.replaceAll("/", "-");
					if (updatefilelist.indexOf(pointfile) >= 0){
						dba_point = new DBAccess(WeatherActivity.this);
						result_point = dba_point.getFile(WeatherActivity.this, pointfile);
					}
				}			
			}
			// From here on the flags mean load success, and a source that was never tried ends as
			// false. If neither flag was set on entry, both end false.
			m_b_area_result = result_area;
			m_b_point_result = result_point;
			// Always returns true; success for each source is carried in the flags.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {			
			try{
				// Wrapped in a try because progressDialog can be null if show failed in
				// onPreExecute.
				progressDialog.dismiss();
			}catch(Exception e){
			}
			// A load started before the last resume only closes its dialog; the pages come from
			// the newest one.
			if (myTask != this) return;
			
			// Created even when there is no point data, so onPause always finds a non-null
			// wetherview once a load has finished.
			wetherview = new FlipWetherView();
			if ( m_b_point_result ){
				m_flipper.addView(wetherview.getLayout(WeatherActivity.this, appWidgetId, dba_point));
				wetherview.updateGraph(WeatherActivity.this);
			}else{
				// ポイントデータなし
				Button btn = (Button) findViewById(R.id.button_today_tommorow_wether);
				// Disabled because no today page was added.
				btn.setEnabled(false);
			}
				
			weekView = new FlipWeeklyView();
			if (m_b_area_result ){
				m_flipper.addView(weekView.getLayout(WeatherActivity.this, appWidgetId, dba_area));
				weekView.updateGraph(WeatherActivity.this);
			}else{
				// When no area data loaded, the weekly page falls back to the point data. If the
				// widget settings record that no weekly forecast exists, a dummy page is shown
				// instead.
				if (m_b_point_result){
					if (m_b_not_found_weekly){
						m_flipper.addView(weekView.getDummyLayout(WeatherActivity.this));
						Button btn = (Button) findViewById(R.id.button_weekly);
						btn.setEnabled(false);
					}else{
						m_flipper.addView(weekView.getLayout(WeatherActivity.this, appWidgetId, dba_point));
						weekView.updateGraph(WeatherActivity.this);
					}
				}else{
					// 表示できない
					GetWeatherPageTask.ClearLastGetTime(WeatherActivity.this);
					String mesg = "天気予報を表示できません。戻るボタンを押し、再度開いてください。";
					Toast.makeText(parent, mesg, Toast.LENGTH_SHORT).show();
				}
			}
				
			setViewTop();
			// The radar page is always added last.
			amedasView = new FlipAmedasView();
			m_flipper.addView(amedasView.getLayout(WeatherActivity.this, appWidgetId));
		}
	}
}
