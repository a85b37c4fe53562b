/*
 * Builds an hourly weather panel: a row of three-hour columns showing time, weather icon, rain,
 * temperature, humidity and wind, plus a bitmap line graph of the same slots. getLayout must run
 * first. It loads the widget and app preferences and stores the DBAccess whose parallel string
 * lists (index = day * 8 + hour / 3) feed every column. It then sizes the columns from the display
 * in getdispmetrics and inflates the panel in setWeatherView. The four series buttons flip the
 * check_graph_* flags and call updateGraph, which redraws the bitmap through DrowGraph into
 * m_layout, and releaseImage detaches and recycles that bitmap.
 */
package jp.melvono.tomapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FlipWetherView {

	SharedPreferences mWidgetSharedPrefs = null;
	SharedPreferences mAllSharedPrefs = null;
	
	/**
	 * Selects which series DrowGraph plots. All start on and are flipped only by the four button
	 * listeners in setWeatherView, so the choice persists across redraws of the same instance.
	 */
	boolean check_graph_temp = true;
	boolean check_graph_hum = true;
	boolean check_graph_rain = true;
	boolean check_graph_wind = true;
	
	/**
	 * Indexed directly by Calendar.DAY_OF_WEEK, which runs from SUNDAY = 1 to SATURDAY = 7, so
	 * slot 0 is an empty filler and the labels read Sunday through Saturday in Japanese.
	 */
	static final String[] Day_of_Week_str = {"", "(日)", "(月)", "(火)", "(水)", "(木)", "(金)", "(土)", "(日)"};

	/**
	 * Root of the inflated panel. It is set by setWeatherView or getDummyLayout and required by
	 * updateGraph, which looks up the graph ImageView inside it.
	 */
	LinearLayout m_layout = null;
	DBAccess m_dba_point = null;
	Context m_context = null;
	ImageView m_graphView = null;
	/**
	 * Bitmap currently shown in m_graphView; it is held here and recycled by releaseImage.
	 */
	Bitmap m_weatherbitmap = null;
	
	static final String TAG = "FlipWetherView";
	static final boolean D = false;	// ログ出力

	DisplayMetrics m_displaymetric;

	/**
	 * Pixel width of one three-hour column in the list. m_graph_div_width is about half of it, so
	 * one graph slot of 2 * m_graph_div_width lines up under each column. m_graph_div_hight is the
	 * height of one of the ten grid rows. getdispmetrics replaces these defaults before any layout
	 * is built.
	 */
	int m_date_div_width = 10;
	int m_graph_div_hight = 15;
	int m_graph_div_width = 5;
	
	public FlipWetherView() {
		
	}

	/**
	 * Must be called before updateGraph, because it fills the preference, data and context fields
	 * and m_layout that the other methods read. The returned layout has the list filled but no
	 * graph yet; the graph appears only after updateGraph.
	 */
	public LinearLayout getLayout(Context context, int appWidgetId, DBAccess dba_point){

		mWidgetSharedPrefs = DBAccess.getWidgetSharedPreferences(context.getApplicationContext(), appWidgetId);
		mAllSharedPrefs = DBAccess.getSettingSharedPreferences(context.getApplicationContext());
		m_dba_point = dba_point;
		m_context = context;
		// Column sizes must be computed before setWeatherView, which uses m_date_div_width for
		// every column's LayoutParams.
		getdispmetrics(context);
	    return setWeatherView(context);
	}
	
	/**
	 * Inflates the same panel at full screen width without data, listeners or graph, and replaces
	 * m_layout with it; m_dba_point and the preferences stay as they were.
	 */
	public LinearLayout getDummyLayout(Context context){
        DisplayMetrics displaymetric = DBAccess.getDisplayMetrics(context);
	
		int contentwidth = displaymetric.widthPixels;
	    LinearLayout.LayoutParams layout_parms = new LinearLayout.LayoutParams(contentwidth, LinearLayout.LayoutParams.FILL_PARENT);
	    LayoutInflater iin= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    m_layout = (LinearLayout) iin.inflate(R.layout.inner_flipview_wether, null);
        m_layout.setLayoutParams(layout_parms);
	    
	    return m_layout;
	    
	}
	
	public void releaseImage(){
		if ( m_graphView != null ){
			// The drawable is cleared before the bitmap is recycled so the ImageView no longer
			// references a recycled bitmap when it next draws.
			m_graphView.setImageDrawable(null);
			m_graphView= null;
		}
		if ( m_weatherbitmap != null ){
			m_weatherbitmap.recycle();
			m_weatherbitmap = null;
		}
	}

	/**
	 * Metrics are recomputed on each call, so a rotation since getLayout changes the slot width
	 * that DrowGraph sizes the new bitmap from. Needs m_layout from getLayout, otherwise
	 * findViewById runs on null.
	 */
	public void updateGraph(Context context){
		getdispmetrics(context);
		// 天気グラフを描画して表示
		m_graphView = (ImageView)m_layout.findViewById(R.id.imageView_graph_wether);
		m_weatherbitmap = DrowGraph(context);
		m_graphView.setImageBitmap(m_weatherbitmap);		
	}
	
	public void getdispmetrics(Context context){
        m_displaymetric = DBAccess.getDisplayMetrics(context);
		
		// These fallbacks keep every division below positive when the reported metrics are empty
		// or zero.
		if ( m_displaymetric.widthPixels <= 0 ){
			m_displaymetric.widthPixels = 480;	
		}
		if ( m_displaymetric.heightPixels <= 0 ){
			m_displaymetric.heightPixels = 640;
		}
		if ( m_displaymetric.scaledDensity <= 0 ){
			m_displaymetric.scaledDensity = 1;
		}
		Configuration config = context.getResources().getConfiguration();
		// Three size classes. Large screens (over 1000 px wide and over 7.5 inches) fit 14
		// columns: at 1400 px the column is 100 px, the graph half-slot 50 px and a row 30 px
		// times density. Landscape fits 9 columns: at 800 px that gives 88 px and 44 px. Otherwise
		// 6.5 columns fit: at 480 px that gives 73 px and 36 px, with 15 px rows at density 1.
		if ( ( m_displaymetric.widthPixels > 1000 )&&( DBAccess.getInchSize(m_displaymetric) > 7.5f ) ){
			m_date_div_width = (int)(m_displaymetric.widthPixels / 14.0f);
			m_graph_div_hight = (int)( 30 * m_displaymetric.scaledDensity);
			m_graph_div_width = (int)((m_displaymetric.widthPixels / 14.0f) / 2);
		}
		else if( config.orientation == Configuration.ORIENTATION_LANDSCAPE ){	//横向き
			m_date_div_width = (int)(m_displaymetric.widthPixels / 9.0f);
			m_graph_div_hight = (int)( 15 * m_displaymetric.scaledDensity);
			m_graph_div_width = m_date_div_width / 2;
		}else{
			m_date_div_width = (int)(m_displaymetric.widthPixels / 6.5f);
			m_graph_div_hight = (int)( 15 * m_displaymetric.scaledDensity);
			m_graph_div_width = m_date_div_width / 2;
		}
	}
	
	/**
	 * Builds the list half of the panel; the graph ImageView inside the returned layout is left
	 * for updateGraph to fill.
	 */
	private LinearLayout setWeatherView(final Context context){
		// Order matters. The index of the matching name selects the icon from
		// DBAccess.weather_images or weather_images2, and index 0 is the one swapped for a moon at
		// night.
		String weather_name[] ={"晴れ", "曇り", "雨で暴風を伴う", "雨", "雪", "湿雪", "みぞれ", "不明"};

		int contentwidth = m_displaymetric.widthPixels;
		
        LinearLayout.LayoutParams layout_parms = new LinearLayout.LayoutParams(contentwidth, LinearLayout.LayoutParams.FILL_PARENT);
        LayoutInflater iin= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_layout = (LinearLayout) iin.inflate(R.layout.inner_flipview_wether, null);
        m_layout.setLayoutParams(layout_parms);

		
        // 項目ボタンのイベント設定
        Button btn = (Button)m_layout.findViewById(R.id.button_act_temp);
        if ( btn != null ){
        	btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Button parent_btn = (Button)v;
                	if ( check_graph_temp == true ){
                		check_graph_temp = false;
                		parent_btn.setBackgroundResource(R.drawable.uncheck);
                	}else{
                		check_graph_temp = true;
                		parent_btn.setBackgroundResource(R.drawable.check);
                	}
                	updateGraph(m_context);
                }
            });
        }

        btn = (Button)m_layout.findViewById(R.id.button_act_rain);
        if ( btn != null ){
        	btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Button parent_btn = (Button)v;
                	if ( check_graph_rain == true ){
                		check_graph_rain = false;
                		parent_btn.setBackgroundResource(R.drawable.uncheck);
                	}else{
                		check_graph_rain = true;
                		parent_btn.setBackgroundResource(R.drawable.check);
                	}
                	updateGraph(m_context);
                }
            });
        }
        
        btn = (Button)m_layout.findViewById(R.id.button_act_hum);
        if ( btn != null ){
        	btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Button parent_btn = (Button)v;

                	if ( check_graph_hum == true ){
                		check_graph_hum = false;
                		parent_btn.setBackgroundResource(R.drawable.uncheck);
                	}else{
                		check_graph_hum = true;
                		parent_btn.setBackgroundResource(R.drawable.check);
                	}
                	updateGraph(m_context);
                }
            });
        }
        
        btn = (Button)m_layout.findViewById(R.id.button_act_wind);
        if ( btn != null ){
        	btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	Button parent_btn = (Button)v;

                	if ( check_graph_wind == true ){
                		check_graph_wind = false;
                		parent_btn.setBackgroundResource(R.drawable.uncheck);
                	}else{
                		check_graph_wind = true;
                		parent_btn.setBackgroundResource(R.drawable.check);
                	}
                	updateGraph(m_context);
                }
            });
        }
        
        SimpleDateFormat dfm = new SimpleDateFormat("M/d");
        
        // 天気一覧を表示
        LinearLayout liner_weatherlist = (LinearLayout)m_layout.findViewById(R.id.linearLayout_wether_list);
        // Cleared so the list holds only the columns added below.
        liner_weatherlist.removeAllViews();
        
        // Slot arithmetic shared with DrowGraph. time is the current three-hour slot (hour / 3, 0
        // to 7), and 8 is added when today's day of month differs from the fetch date, so the
        // first day's slots are skipped. At 14:00 on the fetch day, time is 4 and columns 4 to 15
        // are shown, labelled 12, 15, 18, 21, 0, 3 and so on. At 14:00 the next day, time is 12
        // and only columns 12 to 15 remain.
        Calendar last_cal = GetWeatherPageTask.GetShowGetTimeCalendar(context);
        Calendar now_cal = GetWeatherPageTask.getJapanCalendarInstance();
        final int start_array = 8;
        int time =  now_cal.get(Calendar.HOUR_OF_DAY) / 3;
        int pass = 0;
        if ( now_cal.get(Calendar.DAY_OF_MONTH) != last_cal.get(Calendar.DAY_OF_MONTH)){
        	pass = 8;
        	time += pass;
        }
        // All columns share one LayoutParams instance of m_date_div_width pixels.
        ViewGroup.LayoutParams incLayout_parms = new ViewGroup.LayoutParams(m_date_div_width, ViewGroup.LayoutParams.FILL_PARENT );
        for ( int i = time; i < start_array * 2; i++ ){
            LinearLayout incLayout= (LinearLayout) iin.inflate(R.layout.inner_activity_weather, null);
            incLayout.setLayoutParams(incLayout_parms);
            TextView textViewTemp;

    		textViewTemp = (TextView) incLayout.findViewById(R.id.Act_TextView_time);
    		String tenki = "";
    		// Every field is set inside its own try, so a missing index or unparsable value leaves
    		// only that field blank or uncoloured instead of aborting the whole list.
    		try{
    			textViewTemp.setText(String.valueOf((i * 3) % 24));
    		}catch( Exception e){
    		}
    		
    		textViewTemp = (TextView) incLayout.findViewById(R.id.Act_TextView_weather);
    		try{
    			tenki = m_dba_point.weather_array.get(i);
    			textViewTemp.setText(tenki);
    		}catch( Exception e){
    		}
    		// Looks the text up in weather_name; an unknown or empty text leaves the layout's
    		// default image.
    		for ( int k = 0; k < weather_name.length; k++ ){
	    		if ( weather_name[k].equals(tenki) ) {
	        		ImageView imagetemp = (ImageView) incLayout.findViewById(R.id.Act_image_weath);
	        		// The per-widget old-image setting picks the first icon set; otherwise the
	        		// second set is used.
	        		if ( mWidgetSharedPrefs.getBoolean(context.getString(R.string.key_check_old_image), false) == true ){
	        			imagetemp.setImageResource(DBAccess.weather_images[k]);
	        		}
	        		else{
	        			// i % 8 is the slot within a day, so slots 0, 1, 6 and 7 (0, 3, 18 and 21
	        			// o'clock) show a moon for the first weather name.
	        			if ( ( k == 0 )&&( (i % 8 < 2)||(i % 8 > 5)) ){
	        				imagetemp.setImageResource(R.drawable.moon_star);
	        			}else{
	        				imagetemp.setImageResource(DBAccess.weather_images2[k]);
	            		}
	        		}
	        		break;
	    		}
    		}

    		textViewTemp = (TextView) incLayout.findViewById(R.id.Act_TextView_rain);
    		try{
    			textViewTemp.setText(m_dba_point.rain_array.get(i));
    		}catch( Exception e){
    		}
    		try{
    			// Strips the unit before parsing. For example, "12mm" becomes 12 and is coloured
    			// blue, 0 gives light grey, and 1 to 9 give a lighter blue.
    			int i_rain = Integer.parseInt(m_dba_point.rain_array.get(i).replaceAll("mm", ""));
    			if ( i_rain <= 0 ){
    				textViewTemp.setTextColor(Color.LTGRAY);
    			}else if ( i_rain < 10 ){
    				textViewTemp.setTextColor(Color.argb(255, 30, 144, 255));
    			}else{
    				textViewTemp.setTextColor(Color.BLUE);
    			}
    		}catch( Exception e){
    		}

    		textViewTemp = (TextView) incLayout.findViewById(R.id.Act_TextView_temp);
    		try{
    			textViewTemp.setText(m_dba_point.temp_array.get(i));
    		}catch( Exception e){
    		}
    		try{
    			// Colour bands run below 0, 0 to 9, 10 to 24, 25 to 29 and 30 or more, going from
    			// dark blue to red. "27℃" parses to 27 and falls in the orange-red band.
    			int i_temp = Integer.parseInt(m_dba_point.temp_array.get(i).replaceAll("℃", ""));
    			if ( i_temp < 0 ){
    				textViewTemp.setTextColor(Color.argb(255, 0, 0, 139));
    			}else if ( i_temp < 10 ){
    				textViewTemp.setTextColor(Color.argb(255, 0, 0, 255));
    			}else if ( i_temp < 25 ){
    				textViewTemp.setTextColor(Color.argb(255, 255, 165, 0));
    			}else if ( i_temp < 30 ){
    				textViewTemp.setTextColor(Color.argb(255, 255, 69, 0));
    			}else{
    				textViewTemp.setTextColor(Color.RED);
    			}
    		}catch( Exception e){
    		}

    		textViewTemp = (TextView) incLayout.findViewById(R.id.Act_TextView_humidity);
    		try{
    			textViewTemp.setText(m_dba_point.humidity_array.get(i));
    		}catch( Exception e){
    		}
    		try{
    			// Humidity below 60 is grey, 60 to 79 light blue and 80 or more blue. Only the
    			// half-width percent sign is stripped here, so a value ending in the full-width
    			// sign throws and keeps the default colour.
    			int i_temp = Integer.parseInt(m_dba_point.humidity_array.get(i).replaceAll("%", ""));
    			if ( i_temp < 60 ){
    				textViewTemp.setTextColor(Color.LTGRAY);
    			}else if ( i_temp < 80 ){
    				textViewTemp.setTextColor(Color.argb(255, 30, 144, 255));
    			}else{
    				textViewTemp.setTextColor(Color.BLUE);
    			}
    		}catch( Exception e){
    		}

    		textViewTemp = (TextView) incLayout.findViewById(R.id.Act_TextView_wind_direct);
    		try{
    			textViewTemp.setText(m_dba_point.wind_direct_array.get(i));
    		}catch( Exception e){
    		}

    		textViewTemp = (TextView) incLayout.findViewById(R.id.Act_TextView_wind_speed);
    		try{
    			textViewTemp.setText(m_dba_point.wind_speed_array.get(i));
    		}catch( Exception e){
    		}
    		try{
    			// Wind below 3 m/s is grey, 3 to 9 green, 10 or more blue.
    			int i_temp = Integer.parseInt(m_dba_point.wind_speed_array.get(i).replaceAll("m/s", ""));
    			if ( i_temp < 3 ){
    				textViewTemp.setTextColor(Color.GRAY);
    			}else if ( i_temp < 10 ){
    				textViewTemp.setTextColor(Color.argb(255, 34, 139, 34));
    			}else{
    				textViewTemp.setTextColor(Color.BLUE);
    			}
    		}catch( Exception e){
    		}

            liner_weatherlist.addView(incLayout);

        }
        
        // 日にちを表示
		TextView textview_today = (TextView) m_layout.findViewById(R.id.textView_date_today);
		// The first date label spans the columns left on the first day: at time 4 it is 4 columns
		// wide, and once time reaches 8 the width is 0 so the label takes no space. With only the
		// last first-day slot left (time 7), it wraps its text instead of taking a single column
		// width.
		ViewGroup.LayoutParams textview_parms_today = new LinearLayout.LayoutParams(m_date_div_width * Math.max( 0, start_array - time ) , ViewGroup.LayoutParams.WRAP_CONTENT);
		if ( time == start_array -1 ){
			textview_parms_today = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT );
		}
		textview_today.setLayoutParams(textview_parms_today);
		
		TextView textview_tommrow = (TextView) m_layout.findViewById(R.id.textView_date_tommrow);
		ViewGroup.LayoutParams textview_parms_tommorow = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT );
		textview_tommrow.setLayoutParams(textview_parms_tommorow);

        // Both labels come from the fetch date, not the current date, and are coloured blue on
        // Saturday and red on Sunday.
        String date_str =  dfm.format(last_cal.getTimeInMillis()) + Day_of_Week_str[last_cal.get(Calendar.DAY_OF_WEEK)];
        textview_today.setText(date_str);
        if ( last_cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ){
        	textview_today.setTextColor(Color.BLUE);
        }else if ( last_cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ){
        	textview_today.setTextColor(Color.RED);
        }else{
        	textview_today.setTextColor(Color.LTGRAY);
        }
        // Advances the Calendar returned by GetShowGetTimeCalendar in place to get the second
        // day's label.
        last_cal.add(Calendar.DAY_OF_MONTH, 1);
        date_str =  dfm.format(last_cal.getTimeInMillis()) + Day_of_Week_str[last_cal.get(Calendar.DAY_OF_WEEK)];
        textview_tommrow.setText(date_str);
        if ( last_cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ){
        	textview_tommrow.setTextColor(Color.BLUE);
        }else if ( last_cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ){
        	textview_tommrow.setTextColor(Color.RED);
        }else{
        	textview_tommrow.setTextColor(Color.LTGRAY);
        }
        
        return m_layout;
	}

	/**
	 * Renders the enabled series into a new bitmap. Its width matches the visible columns and its
	 * height is ten grid rows plus a Y_offset margin above and below. Each series is scaled to the
	 * rows on its own.
	 */
	private Bitmap DrowGraph(Context context){
        int i;
        String str;

        //グラフ枠 目盛りを書く
	    float Y_offset = (int)( 15 * m_displaymetric.scaledDensity);
	    // Label offsets relative to a point: Max labels start 17 scaled pixels left and 5 above,
	    // Min labels 17 left and 13 below.
	    float div_x_max = -17 * m_displaymetric.scaledDensity;
	    float div_Y_max = -5 * m_displaymetric.scaledDensity;
	    float div_x_min = -17 * m_displaymetric.scaledDensity;
	    float div_y_min = 13 * m_displaymetric.scaledDensity;
	
	

		Calendar last_cal = GetWeatherPageTask.GetShowGetTimeCalendar(context);
		Calendar now_cal = GetWeatherPageTask.getJapanCalendarInstance();
		final int start_array = 8;
		// Same slot computation as setWeatherView, so the graph starts at the same column as the
		// list.
		int time =  now_cal.get(Calendar.HOUR_OF_DAY) / 3;
		int pass = 0;
		if ( now_cal.get(Calendar.DAY_OF_MONTH) != last_cal.get(Calendar.DAY_OF_MONTH)){
			pass = 8;
			time += pass;
		}
		// For example, with 36 px half-slots at time 4 the width is 36 * 2 * 12 = 864 px. With a
		// 15 px row and Y_offset 15, the height is 15 * 10 + 30 = 180 px.
		float bitmap_width = m_graph_div_width * 2 * ( 2 * start_array - time );
        float bitmap_hieght = m_graph_div_hight * 10;
        bitmap_hieght += Y_offset * 2;
		// 描写先のBitmapとCanvasを作成

		Bitmap bitmap_graph_date = Bitmap.createBitmap((int)bitmap_width, (int)bitmap_hieght, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap_graph_date);

		
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize((float) (10.0 * m_displaymetric.scaledDensity));
		textPaint.setColor(Color.GRAY);

		float dstX = 0;
		float dstY = 0;


		Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setStyle(Paint.Style.FILL);
	    paint.setColor(Color.argb(128, 192, 192, 192));

		// Draws eleven horizontal grid lines, one row apart, from the bottom margin (i = 0) to the
		// top (i = 10).
		for ( i = 0; i <= 10; i++ ){
			dstX = 0;
	        dstY = bitmap_hieght - ( m_graph_div_hight * i) - Y_offset;
	        canvas.drawLine(dstX, dstY, dstX + (bitmap_width - 1), dstY, paint);
		}
		
		// Each series repeats one pattern: parse each slot (0 on failure), place it at the centre
		// of its slot, join it to the previous point, and track the first maximum and minimum by
		// strict comparison so ties keep the earliest slot. Rain is scaled at 2 mm per row with
		// integer arithmetic: with 15 px rows, 3 mm gives 45 / 2 = 22 px above the base line.
		if ( check_graph_rain == true ){
			int max_cnt = -1;
			int min_cnt = -1;
			// Starting max at 0 means a stretch with no rain at all leaves max_cnt at -1, and no
			// Max label is drawn.
			int max_value = 0;
			int min_value = 1024; 
			int temp_int;
			paint.setColor(Color.BLUE);
			textPaint.setColor(Color.BLUE);
			float old_x = 0;
			float old_y = 0;
        	paint.setStrokeWidth(2);     // 線の幅を変更
			for ( i = time; i < 2 * start_array; i++ ){
				temp_int = 0;
				try{
					temp_int = Integer.parseInt(m_dba_point.rain_array.get(i).replaceAll("mm", ""));
				}catch( Exception e){
					str = e.toString();
				}

				// x is the slot centre: with 36 px half-slots, the third visible slot lands at 36
				// * 2 * 2 + 36 = 180.
				dstX = m_graph_div_width * 2 *(i - time) + m_graph_div_width;
				dstY = bitmap_hieght - Y_offset - ( m_graph_div_hight * 0 ) - ( m_graph_div_hight * temp_int / 2 );
				
				if ( max_value < temp_int ){
					max_value = temp_int;
					max_cnt = i;
				}
				
				if ( min_value > temp_int ){
					min_value = temp_int;
					min_cnt = i;
				}
				
				// old_x is 0 only before the first point, since each x is at least
				// m_graph_div_width, so the first point gets a dot but no line.
				if ( old_x > 0 ){
					paint.setColor(Color.argb(255, 64, 64, 255));
					canvas.drawLine(old_x, old_y, dstX, dstY, paint);
				}
				paint.setColor(Color.argb(255, 0, 0, 205));
		        canvas.drawCircle(dstX, dstY, 3, paint);
		        old_x = dstX;
				old_y = dstY;
			}
			// Labels are drawn after the loop so they sit on top of the line. A minimum can be
			// found at an index past the end of the list, which parses as 0, and the size check
			// skips it there.
			if ( ( max_cnt >= 0 ) && ( m_dba_point.rain_array.size() > max_cnt ) ){
				textPaint.setColor(Color.argb(255, 0, 0, 205));
				str = m_dba_point.rain_array.get(max_cnt);
				temp_int = max_value;
				
				dstX = m_graph_div_width * 2 *(max_cnt - time) + m_graph_div_width;
				dstY = bitmap_hieght - Y_offset - ( m_graph_div_hight * 0 ) - ( m_graph_div_hight * temp_int / 2 );
	            canvas.drawText("Max." + str, dstX + div_x_max, dstY + div_Y_max , textPaint);
	    	}
			if ( ( min_cnt >= 0 ) && ( m_dba_point.rain_array.size() > min_cnt ) ){
				textPaint.setColor(Color.argb(255, 127, 127, 255));
				str = m_dba_point.rain_array.get(min_cnt);
				temp_int = min_value;
				
				dstX = m_graph_div_width * 2 *(min_cnt - time) + m_graph_div_width;
				dstY = bitmap_hieght - Y_offset - ( m_graph_div_hight * 0 ) - ( m_graph_div_hight * temp_int / 2 );
	            canvas.drawText("Min." + str, dstX + div_x_min, dstY + div_y_min , textPaint);
	    	}
		
		}
		// Temperature uses a base line two rows up and 5 degrees per row, so -10 degrees sits on
		// the bottom grid line and 20 degrees is 2 + 4 = 6 rows up.
		if ( check_graph_temp == true ){
			int max_cnt = -1;
			int min_cnt = -1;
			// Starting at -1024 lets a run of negative temperatures still record a maximum.
			int max_value = -1024;
			int min_value = 1024; 
			int temp_int;
			float old_x = 0;
			float old_y = 0;
	        paint.setStrokeWidth(2);     // 線の幅を変更
			for ( i = time; i < 2 * start_array; i++ ){
				temp_int = 0;
				try{
					temp_int = Integer.parseInt(m_dba_point.temp_array.get(i).replaceAll("℃", ""));
				}catch( Exception e){
					str = e.toString();
				}

				dstX = m_graph_div_width * 2 *(i - time) + m_graph_div_width;
				dstY = bitmap_hieght - Y_offset - ( m_graph_div_hight * 2 ) - ( m_graph_div_hight * temp_int / 5 );
				if ( max_value < temp_int ){
					max_value = temp_int;
					max_cnt = i;
				}
				
				if ( min_value > temp_int ){
					min_value = temp_int;
					min_cnt = i;
				}
				
				if ( old_x > 0 ){
					// Segment colour follows the previous point: light blue when it lies below the
					// 0 degree line, light red otherwise.
					if ( old_y > bitmap_hieght - Y_offset - ( m_graph_div_hight * 2 ) ){
						paint.setColor(Color.argb(255, 192, 192, 255));	
					}else{
						paint.setColor(Color.argb(255, 255, 127, 127));
					}
					canvas.drawLine(old_x, old_y, dstX, dstY, paint);
				}		
				
				// Dots below zero degrees are blue, others red.
				if ( temp_int < 0 ){
					paint.setColor(Color.argb(255, 127, 127, 255));
				}else{
					paint.setColor(Color.argb(255, 255, 64, 64));
				}

		        canvas.drawCircle(dstX, dstY, 3, paint);
		        old_x = dstX;
				old_y = dstY;
			}
			if ( ( max_cnt >= 0 ) && ( m_dba_point.temp_array.size() > max_cnt ) ){
				textPaint.setColor(Color.argb(255, 255, 64, 64));
				str = m_dba_point.temp_array.get(max_cnt);
				// The label position is recomputed by parsing the stored string rather than
				// reusing max_value; it gives the same value whenever the string parses.
				temp_int = 0;
				try{
					temp_int = Integer.parseInt(str.replaceAll("℃", ""));
				}catch( Exception e){
				}
				
				dstX = m_graph_div_width * 2 *(max_cnt - time) + m_graph_div_width;
				dstY = bitmap_hieght - Y_offset - ( m_graph_div_hight * 2 ) - ( m_graph_div_hight * temp_int / 5 );
		        canvas.drawText("Max." + str, dstX + div_x_max, dstY + div_Y_max , textPaint);
		    }
			if ( ( min_cnt >= 0 ) && ( m_dba_point.temp_array.size() > min_cnt ) ){
				textPaint.setColor(Color.argb(255, 127, 127, 255));
				str = m_dba_point.temp_array.get(min_cnt);
				temp_int = 0;
				try{
					temp_int = Integer.parseInt(str.replaceAll("℃", ""));
				}catch( Exception e){
				}
				
				dstX = m_graph_div_width * 2 *(min_cnt - time) + m_graph_div_width;
				dstY = bitmap_hieght - Y_offset - ( m_graph_div_hight * 2 ) - ( m_graph_div_hight * temp_int / 5 );
		        canvas.drawText("Min." + str, dstX + div_x_min, dstY + div_y_min , textPaint);
		    }
		}
		
		// Humidity uses 20 percent per row from the bottom line, so 100% reaches five rows. Both
		// half-width and full-width percent signs are stripped before parsing.
		if ( check_graph_hum == true ){
			int max_cnt = -1;
			int min_cnt = -1;
			int max_value = 0;
			int min_value = 1024; 
			int temp_int;
			float old_x = 0;
			float old_y = 0;
	        paint.setStrokeWidth(2);     // 線の幅を変更
			for ( i = time; i < 2 * start_array; i++ ){
				temp_int = 0;
				try{
					temp_int = Integer.parseInt(m_dba_point.humidity_array.get(i).replaceAll("%", "").replaceAll("％", ""));
				}catch( Exception e){
					str = e.toString();
				}

				dstX = m_graph_div_width * 2 * (i - time) + m_graph_div_width;
				dstY = bitmap_hieght - Y_offset - ( m_graph_div_hight * 0 ) - ( m_graph_div_hight * temp_int / 20 );
				
				if ( max_value < temp_int ){
					max_value = temp_int;
					max_cnt = i;
				}
				
				if ( min_value > temp_int ){
					min_value = temp_int;
					min_cnt = i;
				}
				
				if ( old_x > 0 ){
					paint.setColor(Color.argb(255, 0, 191, 255));
					canvas.drawLine(old_x, old_y, dstX, dstY, paint);
				}
				paint.setColor(Color.argb(255, 30, 144, 255));
		        canvas.drawCircle(dstX, dstY, 3, paint);
		        old_x = dstX;
				old_y = dstY;
			}
			if ( ( max_cnt >= 0 ) && ( m_dba_point.humidity_array.size() > max_cnt ) ){
				textPaint.setColor(Color.argb(255, 30, 144, 255));
				str = m_dba_point.humidity_array.get(max_cnt);
				temp_int = max_value;
				
				dstX = m_graph_div_width * 2 *(max_cnt - time) + m_graph_div_width;
				dstY = bitmap_hieght - Y_offset - ( m_graph_div_hight * 0 ) - ( m_graph_div_hight * temp_int / 20 );
        
				canvas.drawText("Max." + str, dstX  + div_x_max, dstY + div_Y_max , textPaint);
			}
			if ( ( min_cnt >= 0 ) && ( m_dba_point.humidity_array.size() > min_cnt ) ){
				textPaint.setColor(Color.argb(255, 0, 191, 255));
				str = m_dba_point.humidity_array.get(min_cnt);
				temp_int = min_value;
				
				dstX = m_graph_div_width * 2 *(min_cnt - time) + m_graph_div_width;
				dstY = bitmap_hieght - Y_offset - ( m_graph_div_hight * 0 ) - ( m_graph_div_hight * temp_int / 20 );
		        
		        canvas.drawText("Min." + str, dstX + div_x_min, dstY + div_y_min , textPaint);
		    }
		}
		// Wind uses 2 m/s per row from the bottom line, the same scale as rain, so the two series
		// share the lower rows when both are on.
		if ( check_graph_wind == true ){
			int max_cnt = -1;
			int min_cnt = -1;
			int max_value = 0;
			int min_value = 1024; 
			int temp_int;
			float old_x = 0;
			float old_y = 0;
	        paint.setStrokeWidth(2);     // 線の幅を変更
			for ( i = time; i < 2 * start_array; i++ ){
				temp_int = 0;
				try{
					temp_int = Integer.parseInt(m_dba_point.wind_speed_array.get(i).replaceAll("m/s", ""));
				}catch( Exception e){
					str = e.toString();
				}


				dstX = m_graph_div_width * 2 * (i - time) + m_graph_div_width;
				dstY = bitmap_hieght - Y_offset - ( m_graph_div_hight * 0 ) - ( m_graph_div_hight * temp_int / 2 );
				
				if ( max_value < temp_int ){
					max_value = temp_int;
					max_cnt = i;
				}
				
				if ( min_value > temp_int ){
					min_value = temp_int;
					min_cnt = i;
				}
				
				if ( old_x > 0 ){
					paint.setColor(Color.argb(255, 34, 139, 34));
					canvas.drawLine(old_x, old_y, dstX, dstY, paint);
				}
				paint.setColor(Color.argb(255, 34, 139, 34));
		        canvas.drawCircle(dstX, dstY, 3, paint);
		        old_x = dstX;
				old_y = dstY;
			}
			if ( ( max_cnt >= 0 ) && ( m_dba_point.wind_speed_array.size() > max_cnt ) ){
				textPaint.setColor(Color.argb(255, 0, 128, 0));
				str = m_dba_point.wind_speed_array.get(max_cnt);
				temp_int = max_value;
				
				dstX = m_graph_div_width * 2 *(max_cnt - time) + m_graph_div_width;
				dstY = bitmap_hieght - Y_offset - ( m_graph_div_hight * 0 ) - ( m_graph_div_hight * temp_int / 2 );
		        canvas.drawText("Max." + str, dstX + div_x_max, dstY + div_Y_max , textPaint);
		    }
			if ( ( min_cnt >= 0 ) && ( m_dba_point.wind_speed_array.size() > min_cnt ) ){
				textPaint.setColor(Color.argb(255, 50, 205, 50));
				str = m_dba_point.wind_speed_array.get(min_cnt);
				temp_int = min_value;
				
				dstX = m_graph_div_width * 2 *(min_cnt - time) + m_graph_div_width;
				dstY = bitmap_hieght - Y_offset - ( m_graph_div_hight * 0 ) - ( m_graph_div_hight * temp_int / 2 );
        
				canvas.drawText("Min." + str, dstX + div_x_min, dstY + div_y_min , textPaint);
		    }
		}

        // 描写先のbitmapを返す
		return bitmap_graph_date;
	}


}
