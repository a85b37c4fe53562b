/*
 * Lists the app's home-screen widgets with their settings and opens a preference screen for the
 * one the user taps. onCreate wires five buttons: one starts ServicePinpointWidget with a
 * force-start action, and the others open help pages in a browser. Each onResume puts a fresh ad
 * view in place and runs MyTask. MyTask reads the widget list from DBAccess on a background thread
 * and builds a WidgetSettingAdapter over it. Back on the UI thread, it binds the list, sets the
 * click handler, and switches the help message depending on whether any widget exists.
 */
package jp.melvono.tomapps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingActivity extends Activity{
	static final String TAG = "SettingActivity";
	static final boolean D = false;
	
	/**
	 * Filled by MyTask in the background; the adapter wraps this same list, so a clicked row's
	 * position indexes it directly.
	 */
	private ArrayList<DBAccess.WidgetSettingValue> widgetList = null;
	private ArrayList<DBAccess.WidgetSettingValue> widgetBaseList = null;
	int[] appWidgetIds_1x8 = null;
	int[] appWidgetIds_1x6 = null;
	int[] appWidgetIds_1x4 = null;
	DBAccess dba = null;
    /**
     * Lets the inner task and listeners pass the activity as a Context.
     */
    SettingActivity Parent = this;
    AdLayout adlayout = null;
    ListView WidgetListView = null;
    WidgetSettingAdapter widgetListAdapter = null;
    /**
     * Set on each row click to the clicked position and that row's widget id.
     */
    int selected_widget_cnt = 0;
    int selected_widget_id = 0;
    int selected_widget_setnum  = 0;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	ErrorReporter.setup(this); //  「常に送る」 or 「送信しない」を決めるだけの初期化
    	ErrorReporter.bugreport(this); // 未チェックのクラッシュログが残っていないかチェック
        
        setContentView(R.layout.setting_layout);
        
        Button buttontemp = (Button)findViewById(R.id.button_setting_update);
        buttontemp.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	Intent serviceIntent = new Intent(SettingActivity.this, ServicePinpointWidget.class);
            	// The service gets this action string in its intent; the button gives no feedback
            	// of its own.
            	serviceIntent.setAction("jp.melvono.tomapps.GetWeatherPageTask.ForceStart");
            	startService(serviceIntent);
            }
        });
        
        Button buttontemp1 = (Button)findViewById(R.id.button_setting_manual);
        buttontemp1.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	// Opens the page in whatever app handles ACTION_VIEW for the URL.
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://helpsite.example/2011/08/blog-post_3971.html"));
            	startActivity(intent);
            }
        });

        Button buttontemp2 = (Button)findViewById(R.id.button_setting_news);
        buttontemp2.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://helpsite.example/search/label/%E6%96%B0%E7%9D%80%E6%83%85%E5%A0%B1"));
            	startActivity(intent);
            }
        });
        
        Button buttontemp3 = (Button)findViewById(R.id.button_setting_web_doc);
        buttontemp3.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://helpsite.example/2011/08/blog-post_7805.html"));
            	startActivity(intent);
            }
        });
        
        Button buttontemp4 = (Button)findViewById(R.id.button_setting_addwidget);
        buttontemp4.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://helpsite.example/2011/08/blog-post.html"));
            	startActivity(intent);
            }
        });
    }

    protected void onResume(){
    	super.onResume();
        // A new ad view is made on every resume. removeAllViews drops any earlier one, and onPause
        // stops and clears it, so each resume/pause pair owns one ad.
        adlayout = new AdLayout(this);
        adlayout.startAd();
        LinearLayout linearlayout = (LinearLayout)findViewById(R.id.Act_linearLayout);
        linearlayout.removeAllViews();
        linearlayout.addView(adlayout);
        
    	(new MyTask()).execute();
    }
    
    protected void onPause(){
    	super.onPause();
        
        if(adlayout != null){
        	adlayout.stopAd();
        	adlayout = null;
        }
    }
    
    public class MyTask extends AsyncTask <Object,Integer,Boolean>{
    	private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
            // Indeterminate, non-cancelable progress shown on the UI thread until onPostExecute
            // dismisses it.
            progressDialog = ProgressDialog.show(Parent, 
            		"データ読込中", 
            		"しばらくお待ちください", 
            		true);
		}
    	/*
    	 * バックグラウンドで設定内容を読み込む
    	 */
		@Override
		protected Boolean doInBackground(Object... params) {
			// Database access and adapter construction run off the UI thread. The fields set here
			// are only read in onPostExecute, which runs after this returns.
			dba = new DBAccess(Parent);
	    	widgetList = dba.getWidgetListforListView(Parent);
	    	widgetListAdapter = new WidgetSettingAdapter(
                    SettingActivity.this,
                    R.layout.setting_list_row, 
                    widgetList);
	    	
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
            // Any failure to dismiss, such as the window having gone away, is swallowed so the
            // list still gets bound.
            try {
                progressDialog.dismiss();
              } catch (Exception e){  }
			
			WidgetListView = (ListView)SettingActivity.this.findViewById(R.id.listView_widget_list);
			WidgetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // リスト項目をクリックしたときの処理
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selected_widget_cnt = position;
					selected_widget_id = widgetList.get(position).WidgetId;
					Intent intent = new Intent(
							getApplicationContext(),
							WidgetPreference.class);
					// EXTRA_APPWIDGET_ID tells WidgetPreference which widget's settings to edit.
					intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, widgetList.get(selected_widget_cnt).WidgetId);
					startActivity(intent);
				}
            });
			WidgetListView.setAdapter(widgetListAdapter);
			
			// An empty list shows the help-page section and a red prompt to add a widget.
			// Otherwise that section is hidden and a white "choose a widget" prompt is shown.
			if(widgetList.size() <= 0){
				LinearLayout linearlayout2 = (LinearLayout)findViewById(R.id.linearLayout_Web_Doc);
				linearlayout2.setVisibility(LinearLayout.VISIBLE);
				
				TextView text = (TextView)findViewById(R.id.textView_settinglayout);
				text.setText("ウィジェットが一つもありません。以下のWebマニュアルを参考にウィジェットを追加してください。");
				text.setTextColor(Color.RED);
			}else{
				LinearLayout linearlayout2 = (LinearLayout)findViewById(R.id.linearLayout_Web_Doc);
				// INVISIBLE rather than GONE, so the hidden section still takes up its layout
				// space.
				linearlayout2.setVisibility(LinearLayout.INVISIBLE);
				
				TextView text = (TextView)findViewById(R.id.textView_settinglayout);
				text.setText("設定を変更するウィジェットを選択してください");
				text.setTextColor(Color.WHITE);
			}
		}
    }
	
	/**
	 * Fills each row of setting_list_row from one WidgetSettingValue, using the item's font colour
	 * for every text.
	 */
	public class WidgetSettingAdapter extends ArrayAdapter<DBAccess.WidgetSettingValue> {

		private ArrayList<DBAccess.WidgetSettingValue> items;
	    private LayoutInflater inflater;		

		public WidgetSettingAdapter(Context context, int textViewResourceId, ArrayList<DBAccess.WidgetSettingValue> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses the recycled row when the ListView supplies one and only inflates a new row
			// otherwise.
			if (view == null) {
				view = this.inflater.inflate(R.layout.setting_list_row, null);
			}
			DBAccess.WidgetSettingValue item = items.get(position);
			// A null entry leaves the row view as it came in.
			if (item != null) {
				ImageView BackImageView = (ImageView)view.findViewById(R.id.backimage);
				// Each view lookup is null-checked, so a row layout without that view is skipped
				// rather than failing.
				if (BackImageView != null){
					BackImageView.setImageResource(item.BackImage_resouseID);
				}
				
				TextView PointNameView = (TextView)view.findViewById(R.id.PointName);
				TextView SettingNumber_view = (TextView)view.findViewById(R.id.SettingID);
				TextView WidgetId_view = (TextView)view.findViewById(R.id.widgetID);
				TextView textViewButtom = (TextView)view.findViewById(R.id.textViewButtom);
				
				if (PointNameView != null) {
					// Point name followed by the area in brackets, e.g. "A" and "B" give "A [B]".
					String temp = item.Pointname;
					temp = temp + " [";
					temp = temp + item.Areaname;
					temp = temp + "]";
					PointNameView.setText(temp);
					PointNameView.setTextColor(item.FontColor);
					PointNameView.setTypeface(Typeface.DEFAULT_BOLD);
				}
				if (WidgetId_view != null) {
					String temp = item.WeatherType;
					// Appends a grid label for the stored size: 2, 4, 6 and 8 give 1x1, 2x1, 3x1
					// and 4x1. For example, WeatherType "X" with size 6 shows "X3x1". Any other
					// size shows only WeatherType.
					switch(item.WidgetSize){
					case 2:
						temp = temp + "1x1";
						break;
					case 4:
						temp = temp + "2x1";
						break;
					case 6:
						temp = temp + "3x1";
						break;
					case 8:
						temp = temp + "4x1";
						break;
					}
					WidgetId_view.setText(temp);
					WidgetId_view.setTextColor(item.FontColor);
				}
				if (SettingNumber_view != null){
					SettingNumber_view.setText("WidgetID: " + String.valueOf(item.WidgetId));
					SettingNumber_view.setTextColor(item.FontColor);
				}
				if (textViewButtom != null){
					// Cleared explicitly so a recycled row does not keep earlier text.
					textViewButtom.setText("");
					textViewButtom.setTextColor(item.FontColor);
				}
			}
			return view;
		}
	}
}
