/*
 * Builds a horizontal weekly forecast panel from the parallel weekly_* lists of a DBAccess object,
 * and draws a matching line graph of rain chance and high and low temperatures into a bitmap.
 * getLayout stores the DBAccess and context, sizes the columns through getdispmetrics, then fills
 * one column per date in setWeeklyWeatherView. The graph is not drawn there, so updateGraph must
 * be called afterwards to fill the graph image view. Three toggle buttons flip the series flags
 * and redraw through updateGraph, and releaseImage detaches and recycles the current bitmap. The
 * sizes from getdispmetrics are shared by the list and the graph, which keeps each plotted point
 * centred over its day's column.
 */
package jp.melvono.tomapps;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FlipWeeklyView {
    static final boolean D = false;
    static final String TAG = "FlipWeeklyView";
    DisplayMetrics m_displaymetric;

	/**
	 * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so the
	 * empty first entry and the last entry are never read by the code here.
	 */
	static final String[] Day_of_Week_str = {"","(日)","(月)","(火)", "(水)", "(木)", "(金)", "(土)" ,"(日)"};

    /**
     * Bitmap currently shown in the graph view; it is replaced on each updateGraph and recycled
     * only by releaseImage.
     */
    Bitmap m_weeklyBitmap = null;
	/**
	 * Series switches read by DrowGraphWeek and flipped by the three buttons; all start enabled.
	 */
	boolean check_graph_weekly_rain = true;
	boolean check_graph_weekly_temp_max = true;
	boolean check_graph_weekly_temp_min = true;
    LinearLayout m_layout = null;
    /**
     * While false, the rain text of the first two columns is drawn at half size.
     */
    boolean m_b_point = false;
	/**
	 * Source of the parallel lists weekly_date, weekly_weather, weekly_rain and weekly_temp; set
	 * only by getLayout.
	 */
	DBAccess m_dba = null;
	Context m_context = null;
	ImageView m_weeklyImageView = null;
	
	/**
	 * appwidgetid is not used by this method.
	 */
	public LinearLayout getLayout(Context context, int appwidgetid, DBAccess dba_area){
    	m_dba = dba_area;
    	m_context = context;

		getdispmetrics(context);
		return setWeeklyWeatherView(context);
	}

	/**
	 * The view's drawable is cleared before the bitmap is recycled, so the view is not left
	 * holding a recycled bitmap; a second call does nothing because both fields end up null.
	 */
	public void releaseImage(){
        if (m_weeklyImageView !=null){
        	m_weeklyImageView.setImageDrawable(null);
        	m_weeklyImageView = null;
        	}
        if (m_weeklyBitmap != null){
            m_weeklyBitmap.recycle();
            m_weeklyBitmap = null;
        	}
        return;
	}

	/**
	 * Inflates the bare panel without filling columns or wiring buttons; it reads the metrics
	 * directly, so the sizes kept by getdispmetrics stay unchanged.
	 */
	public LinearLayout getDummyLayout(Context context) {
	    DisplayMetrics displaymetric = DBAccess.getDisplayMetrics(context);
	    LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(displaymetric.widthPixels, ViewGroup.LayoutParams.FILL_PARENT); 
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    m_layout = (LinearLayout) inflater.inflate(R.layout.inner_flipview_weekly, null);
	    m_layout.setLayoutParams(layoutparams);
		return m_layout;
	}

	/**
	 * Needs m_layout from getLayout or getDummyLayout and m_dba from getLayout; the sizes are
	 * recomputed first so a change of orientation is picked up.
	 */
	public void updateGraph(Context context){
		getdispmetrics(context);
	    m_weeklyImageView = (ImageView) m_layout.findViewById(R.id.imageView_graph_weekly);
	    m_weeklyBitmap = DrowGraphWeek(m_dba, context);
		m_weeklyImageView.setImageBitmap(m_weeklyBitmap);
		}

	public void getdispmetrics(Context context){
		m_displaymetric = DBAccess.getDisplayMetrics(context);
	    // Fallbacks for metrics that report zero or less, so the column and division sizes below
	    // never come out as zero.
	    if (m_displaymetric.widthPixels <=0 )m_displaymetric.widthPixels = 480;
	    if (m_displaymetric.heightPixels <=0)m_displaymetric.heightPixels = 640;
	    if (m_displaymetric.scaledDensity <=0.0)m_displaymetric.scaledDensity = 1.0f;
		Configuration config=context.getResources().getConfiguration();
		int scale = 2;
		// large tablets get narrower columns and a taller graph
		if (m_displaymetric.widthPixels > 1000 	&& DBAccess.getInchSize(m_displaymetric) > 7.5f){
			// scale * 5 + 1 is 11, so a 1280-pixel-wide tablet gets 116-pixel columns and 58-pixel
			// graph half-columns, and the division height is doubled to 30 scaled pixels.
			m_weekly_div_width = m_displaymetric.widthPixels / (scale *5 + 1);
			m_graph_weekly_div_height = (int) (15 * m_displaymetric.scaledDensity *2);
			m_graph_weekly_div_width = m_weekly_div_width / 2;
			}
		else{
			// Landscape fits seven columns across the width; portrait example: 720 / 5.5 gives
			// 130-pixel columns after truncation and 65-pixel half-columns.
			if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				m_weekly_div_width = m_displaymetric.widthPixels / 7;
			}else{
				m_weekly_div_width = (int) (m_displaymetric.widthPixels / 5.5);
			}
			m_graph_weekly_div_height = (int) (15 * m_displaymetric.scaledDensity);
			m_graph_weekly_div_width = m_weekly_div_width / 2;
			}
		}
	/**
	 * Defaults only; getdispmetrics overwrites all three. The graph width is half a list column,
	 * so two of them span one day in the graph.
	 */
	int m_graph_weekly_div_width = 10;
	int m_weekly_div_width = 10;
	int m_graph_weekly_div_height = 15;
	
	/**
	 * Reads weekly_weather, weekly_rain and weekly_temp at the same index as weekly_date, so each
	 * list must hold at least as many entries as weekly_date.
	 */
	private LinearLayout setWeeklyWeatherView(Context context){
	    int j ,k;
	    LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(m_displaymetric.widthPixels, ViewGroup.LayoutParams.FILL_PARENT); 
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    m_layout = (LinearLayout) inflater.inflate(R.layout.inner_flipview_weekly, null);
	    m_layout.setLayoutParams(layoutparams);	    	    
	    Button btn = (Button) m_layout.findViewById(R.id.button_act_weekly_temp_max);
	    if ( btn !=null) {
	    	// Each listener flips its flag, swaps the check and uncheck background to match, and
	    	// redraws the whole graph with the new set of series.
	    	btn.setOnClickListener(new View.OnClickListener(){
		    	@Override
				public void onClick(View v) {
		    	Button parent_btn = (Button) v;
		    	if (check_graph_weekly_temp_max) {
		    		check_graph_weekly_temp_max = false;
	        		parent_btn.setBackgroundResource(R.drawable.uncheck);	    		
		    		}
		    	else {
		    		check_graph_weekly_temp_max = true;
	        		parent_btn.setBackgroundResource(R.drawable.check);
		    		}
		    	updateGraph(m_context);
		    	}
		    });
	    	}
	    Button btn1 = (Button) m_layout.findViewById(R.id.button_act_weekly_temp_min);
	    if ( btn1 !=null) {
	    	btn1.setOnClickListener(new View.OnClickListener(){
		    	@Override
				public void onClick(View v) {
		    	Button parent_btn = (Button) v;
		    	if (check_graph_weekly_temp_min) {
		    		check_graph_weekly_temp_min = false;
	        		parent_btn.setBackgroundResource(R.drawable.uncheck);	    		
		    		}
		    	else {
		    		check_graph_weekly_temp_min = true;
	        		parent_btn.setBackgroundResource(R.drawable.check);
		    		}
		    	updateGraph(m_context);
		    	}
		    });
	    	}
	    Button btn2 = (Button) m_layout.findViewById(R.id.button_act_weekly_rain);
	    if ( btn2 !=null) {
	    	btn2.setOnClickListener(new View.OnClickListener(){
		    	@Override
				public void onClick(View v) {
		    	Button parent_btn = (Button) v;
		    	if (check_graph_weekly_rain) {
		    		check_graph_weekly_rain = false;
	        		parent_btn.setBackgroundResource(R.drawable.uncheck);	    		
		    		}
		    	else {
		    		check_graph_weekly_rain = true;
	        		parent_btn.setBackgroundResource(R.drawable.check);
		    		}
		    	updateGraph(m_context);
		    	}
		    });
	    	}

	    LinearLayout liner_D = (LinearLayout) m_layout.findViewById(R.id.linearLayout_weekly_list);
	    // Clears any views the inflated layout already holds in the list before one column per
	    // date is added.
	    liner_D.removeAllViews();
		// One calendar is reused for every column; each pass resets its time from the stored
		// milliseconds.
		Calendar cal = GetWeatherPageTask.getJapanCalendarInstance();
		SimpleDateFormat dfm = new SimpleDateFormat("M/d");
    	String weekly_weather_name[] = {"晴","曇","雨","雪","暴風雨","暴風雪","不明"};
	    // One params object is shared by every column, each m_weekly_div_width wide.
	    ViewGroup.LayoutParams incLayout_parms = new ViewGroup.LayoutParams(m_weekly_div_width, ViewGroup.LayoutParams.FILL_PARENT); 
	    for (j = 0;  j < m_dba.weekly_date.size(); j++){
	    	LinearLayout incLayout = (LinearLayout) inflater.inflate(R.layout.inner_activity_weekly, null);
	    	incLayout.setLayoutParams(incLayout_parms);	    	    
	    	TextView textViewTemp; 
		    textViewTemp = (TextView)incLayout.findViewById(R.id.Act_TextView_date);
		    cal.setTimeInMillis(m_dba.weekly_date.get(j));
		    textViewTemp.setText(dfm.format(cal.getTimeInMillis())+"\n"
		    		+ Day_of_Week_str[cal.get(Calendar.DAY_OF_WEEK)]);
		    // Saturday is shown in blue and Sunday in red.
		    if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY) textViewTemp.setTextColor(Color.BLUE);
		    else if (cal.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY) textViewTemp.setTextColor(Color.RED);
                    
						    //******************  weather		    
			textViewTemp = (TextView)incLayout.findViewById(R.id.Act_TextView_weather);
			textViewTemp.setText(m_dba.weekly_weather.get(j));
			int delimita, id_A =0, id_B=0;
	    	String weekly_str_A = "", weekly_str_B = "";
			// A forecast containing a two-character connector is split around it: the text before
			// goes to the left icon and the text after to the right, so "晴時々曇" gives A "晴" and B
			// "曇".
			if (m_dba.weekly_weather.get(j).indexOf("一時") >=0){
				weekly_str_A = m_dba.weekly_weather.get(j);
				delimita=weekly_str_A.indexOf("一時");
				weekly_str_B = weekly_str_A.substring(delimita+2);
				weekly_str_A = weekly_str_A.substring(0, delimita);
				id_A = R.id.Act_image_weathL_A; id_B = R.id.Act_image_weathR_B;
				}
			else if (m_dba.weekly_weather.get(j).indexOf("時々") >=0){
				weekly_str_A = m_dba.weekly_weather.get(j);
				delimita=weekly_str_A.indexOf("時々");
				weekly_str_B = weekly_str_A.substring(delimita+2);
				weekly_str_A = weekly_str_A.substring(0, delimita);
				id_A = R.id.Act_image_weathL_A; id_B = R.id.Act_image_weathR_B;
				}
			else if (m_dba.weekly_weather.get(j).indexOf("後") >=0 
					|| m_dba.weekly_weather.get(j).indexOf("のち") >=0){
				// "後" is one character and "のち" two, hence delimita_len; "後" is searched first, so
				// "のち" is used only when "後" is absent. The centre slot gets an arrow between the
				// two icons.
				weekly_str_A = m_dba.weekly_weather.get(j);
				delimita=weekly_str_A.indexOf("後");
				int delimita_len = 1;
				if (delimita < 0) { delimita = weekly_str_A.indexOf("のち"); delimita_len = 2; }
				weekly_str_B = weekly_str_A.substring(delimita+delimita_len);
				weekly_str_A = weekly_str_A.substring(0, delimita);
				id_A = R.id.Act_image_weathL_A; id_B=R.id.Act_image_weathR_B;
				ImageView imagetemp = (ImageView) incLayout.findViewById(R.id.Act_image_weathC);
				imagetemp.setImageResource(R.drawable.arrow_weekly);
				}
			else {
				// With no connector the whole text picks a single icon for the centre slot, and B
				// stays empty so no right icon is set.
				weekly_str_A = m_dba.weekly_weather.get(j);
				id_A = R.id.Act_image_weathC;
				}
			if(weekly_str_A.length()>0){
				// The last name found in array order wins, so a storm beats plain rain or snow. k
				// also indexes DBAccess.weekly_weather_images, so both arrays must keep the same
				// order.
				for (k = weekly_weather_name.length - 1;  k >= 0; k--){
					// For example "暴風雨" also contains "雨", but k reaches index 4 before index 2,
					// so the storm icon is chosen; if no name matches, the slot keeps its layout
					// image.
					if (weekly_str_A.indexOf(weekly_weather_name[k])>=0){
						ImageView imagetemp = (ImageView) incLayout.findViewById(id_A);
						imagetemp.setImageResource(DBAccess.weekly_weather_images[k]);
						break;
						}
					}
				}
			
			if(weekly_str_B.length()>0){
				for (k = weekly_weather_name.length - 1;  k >= 0; k--){
					if (weekly_str_B.indexOf(weekly_weather_name[k])>=0){
						ImageView imagetemp = (ImageView) incLayout.findViewById(id_B);
						imagetemp.setImageResource(DBAccess.weekly_weather_images[k]);
						break;
						}
					}
				}

					    //******************  rain
			textViewTemp = (TextView)incLayout.findViewById(R.id.Act_TextView_rain);
			textViewTemp.setText(m_dba.weekly_rain.get(j));
			// Halves the size currently set on the view, in pixels.
			if(m_b_point == false && j < 2) textViewTemp.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewTemp.getTextSize()*0.5f);

						    //******************  temp	
		    delimita = m_dba.weekly_temp.get(j).indexOf(",");
		    textViewTemp = (TextView)incLayout.findViewById(R.id.Act_TextView_temp_H);
			textViewTemp.setText(m_dba.weekly_temp.get(j).substring(0, delimita));
		    textViewTemp = (TextView)incLayout.findViewById(R.id.Act_TextView_temp_L);
			textViewTemp.setText(m_dba.weekly_temp.get(j).substring(delimita+1,m_dba.weekly_temp.get(j).length()));
			liner_D.addView(incLayout);
	    }
    	return m_layout;
	}

	/**
	 * Draws into a new bitmap one list column wide per weather entry; the points of each series
	 * are joined by lines, and the highest and lowest points get text labels.
	 */
	private Bitmap DrowGraphWeek(DBAccess m_dba, Context context){

		// Y_offset is the blank margin above and below the grid; the div_ values shift labels left
		// and up for maxima and left and down for minima.
		float Y_offset = (int)(10 * m_displaymetric.scaledDensity);
		float div_x_max = -17f  * m_displaymetric.scaledDensity;
		float div_Y_max = -5f * m_displaymetric.scaledDensity;       
		float div_x_min = -17f  * m_displaymetric.scaledDensity;
		float div_y_min = 13f * m_displaymetric.scaledDensity;       

    	// Example: 65-pixel half-columns and 7 days give 910 pixels; 30-pixel divisions at density
    	// 2 give 30 * 10 + 20 * 2 = 340 pixels.
    	float bitmap_width = m_graph_weekly_div_width * 2 * m_dba.weekly_weather.size();
       	float bitmap_hieght = m_graph_weekly_div_height * 10  + Y_offset *2;
   	    Bitmap bitmap_weeklygraph = Bitmap.createBitmap((int)bitmap_width, (int)bitmap_hieght,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap_weeklygraph);
	    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    textPaint.setTextSize(10 * m_displaymetric.scaledDensity);
	    textPaint.setColor(Color.GRAY);       
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setStyle(Paint.Style.FILL);
	    paint.setColor(Color.argb(0x80, 0xc0, 0xc0, 0xc0));
	    // Eleven grid lines, the lowest Y_offset above the bottom edge and the highest Y_offset
	    // below the top.
	    for (int i = 0; i <= 10; i++){
	    	float y = bitmap_hieght - (m_graph_weekly_div_height * i) - Y_offset;
	    	canvas.drawLine(0, y, bitmap_width-1, y,paint);      	
	    	}
		int temp=0;
		// rain: one grid division per 20%
		if(check_graph_weekly_rain){
		    int max_cnt = -1, min_cnt = -1, max_value = 0, min_value = 1024;
			float old_x = 0, old_y = 0,x,y;
		    paint.setStrokeWidth(2); 
		    for (int i = 0; i < m_dba.weekly_rain.size(); i++){
		    	String str = m_dba.weekly_rain.get(i);
				try {
					// Both the half-width and the full-width percent sign are stripped; anything
					// that still fails to parse is plotted as 0.
					temp = Integer.parseInt(str.replaceAll("%", "").replaceAll("％", ""));
				} catch (Exception e) {
					temp = 0;
				}			
				// x is the centre of day i, 2i + 1 half-columns from the left.
				x = m_graph_weekly_div_width * 2 * i + m_graph_weekly_div_width;
				// 20 percent per division in integer arithmetic: with 30-pixel divisions, 60%
				// rises 30 * 60 / 20 = 90 pixels, three divisions, and 100% reaches the fifth
				// line.
				y = bitmap_hieght - Y_offset - (m_graph_weekly_div_height * (0)) - (m_graph_weekly_div_height *  temp) / 20; 
				// Strict comparisons keep the earliest day on ties; min_value starts at 1024, so
				// the first parsed value always becomes the minimum.
				if (max_value < temp) {  max_cnt = i;  max_value = temp;}
				if (min_value > temp) {  min_cnt = i;  min_value = temp;}
				// Every x is at least one half-column, so old_x is 0 only before the first point
				// and segments start from the second day.
				if (old_x > 0){                	
					paint.setColor(Color.argb(0xff, 0x7f, 0x7f, 0xff));
					canvas.drawLine(old_x,old_y ,x,y, paint);
					}
				paint.setColor(Color.argb(0xff, 0x00, 0x00, 0xff));
				canvas.drawCircle(x, y , 3, paint);
				old_x = x;
				old_y = y;
				}
	    	// The maximum label uses the raw rain text, placed above and left of its point; the
	    	// minimum label sits below and left.
	    	if (max_cnt >= 0) {
				textPaint.setColor(Color.argb(0xff, 0x40, 0x40, 0xff));
				String str = m_dba.weekly_rain.get(max_cnt);
	    		temp = max_value;
	    	    x = m_graph_weekly_div_width * 2 * max_cnt + m_graph_weekly_div_width;
	    	    y = bitmap_hieght - Y_offset - (m_graph_weekly_div_height * (0)) - (m_graph_weekly_div_height *  temp) / 20;                
	    	    canvas.drawText("Max."+ str, x+div_x_max, y+div_Y_max, textPaint);             		    			
	    	    }          	    
	    	if (min_cnt >= 0) {
				textPaint.setColor(Color.argb(0xff, 0x7f, 0x7f, 0xff));
				String str = m_dba.weekly_rain.get(min_cnt);
    			temp = min_value;
       	    	x = m_graph_weekly_div_width * 2 * min_cnt + m_graph_weekly_div_width;
       	    	y = bitmap_hieght - Y_offset - (m_graph_weekly_div_height * (0)) - (m_graph_weekly_div_height *  temp) / 20;                
       	    	canvas.drawText("Min."+ str, x+div_x_min, y+div_y_min, textPaint);                		    			
       	    	}
		}
	    	
// temperature: 5℃ per grid division, 0℃ two divisions above the bottom
		{
		    // max_value starts at -1024 because temperatures can be negative.
		    int max_cnt = -1, min_cnt = -1, max_value = -1024, min_value = 1024;
			float old_x = 0, old_y = 0,x,y;
			// Highs keep their own previous point so the high and low lines never join each other.
			float old_x_h = 0, old_y_h = 0;
		    paint.setStrokeWidth(2); 
		    for (int i = 0; i < m_dba.weekly_temp.size(); i++){
		    	String str = m_dba.weekly_temp.get(i);
                int temp_high = 0, temp_low = 0;
                String high_str = str.substring(0, str.indexOf(","));
                String low_str = str.substring(str.indexOf(",") + 1, str.length());
				try {
					temp_low = Integer.parseInt(low_str.replaceAll("℃", ""));	
				} catch (Exception e) {
					temp_low = 0;
				}
				try {
					temp_high = Integer.parseInt(high_str.replaceAll("℃", ""));	
				} catch (Exception e) {
					temp_high = 0;
				}			
// min_temp        	    
				if (check_graph_weekly_temp_min){
					if (min_value > temp_low) {  min_cnt = i;  min_value = temp_low;}
					x = m_graph_weekly_div_width * 2 * i + m_graph_weekly_div_width;
					// 0℃ sits two divisions up and each division is 5℃, so the grid spans -10℃ at
					// the bottom line to 40℃ at the top; 25℃ with 30-pixel divisions sits 60 + 150
					// = 210 pixels above the bottom line.
					y = bitmap_hieght - Y_offset - (m_graph_weekly_div_height * (2)) - (m_graph_weekly_div_height *  temp_low) / 5;
					if (i > 0){                	
						paint.setColor(Color.argb(0xff, 0x7f, 0x7f, 0xff));
						canvas.drawLine(old_x,old_y ,x,y, paint);
						}
					paint.setColor(Color.argb(0xff, 0x00, 0x00, 0xff));
					canvas.drawCircle(x, y , 3, paint);
					old_x = x;
					old_y = y;
					}
// max_temp        	    
				if (check_graph_weekly_temp_max){
					// Extremes are tracked only while their series is enabled; otherwise the count
					// stays -1 and no label is drawn.
					if (max_value < temp_high) {  max_cnt = i;  max_value = temp_high;}
					x = m_graph_weekly_div_width * 2 * i + m_graph_weekly_div_width;
					y = bitmap_hieght - Y_offset - (m_graph_weekly_div_height * (2)) - (m_graph_weekly_div_height *  temp_high) / 5;
					if (i > 0){                	
						paint.setColor(Color.argb(0xff, 0xff, 0x7f, 0x7f));
						canvas.drawLine(old_x_h,old_y_h ,x,y, paint);
						}
					paint.setColor(Color.argb(0xff, 0xff, 0x00, 0x00));
					canvas.drawCircle(x, y , 3, paint);
					old_x_h = x;
					old_y_h = y;
					}
			}
			    	if (max_cnt >= 0) {
						textPaint.setColor(Color.argb(0xff, 0x40, 0x40, 0xff));
						// The label is built from the parsed number, so an entry that failed to
						// parse is labelled 0℃.
						String str = String.valueOf(max_value)+"℃";
		    			temp = max_value;
	            	    x = m_graph_weekly_div_width * 2 * max_cnt + m_graph_weekly_div_width;
	            	    y = bitmap_hieght - Y_offset - (m_graph_weekly_div_height * (2)) - (m_graph_weekly_div_height *  temp) / 5;                
	            	    canvas.drawText("Max."+ str, x+div_x_max, y+div_Y_max, textPaint);             		    			
		            	    }          	    
			    	if (min_cnt >= 0) {
						textPaint.setColor(Color.argb(0xff, 0x7f, 0x7f, 0xff));
						String str = String.valueOf(min_value)+"℃";
		    			temp = min_value;
	            	    x = m_graph_weekly_div_width * 2 * min_cnt + m_graph_weekly_div_width;
	            	    y = bitmap_hieght - Y_offset - (m_graph_weekly_div_height * (2)) - (m_graph_weekly_div_height *  temp) / 5;                
	            	    canvas.drawText("Min."+ str, x+div_x_min, y+div_y_min, textPaint);                		    			
		            	    }          	    
        	    }
 	    return bitmap_weeklygraph;
	    }

};
