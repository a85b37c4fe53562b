/*
 * Exposes one SQLite table of settings rows and forecast rows through a ContentProvider. Each row
 * has a name column that says what the row holds and five text columns, valueA to valueE, whose
 * meaning depends on the kind of row. The alias constants map forecast fields onto those generic
 * columns. DatabaseHelper creates the table at schema version 2 with default rows and upgrades a
 * version 1 table by adding valueE. The provider methods pass projection, selection and arguments
 * straight to that table.
 */
package jp.melvono.tomapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class WeatherContentProvider extends ContentProvider {
	static final boolean D = false;
	
    // 天気用定義
	public static final Uri CONTENT_URI = Uri.parse(
		"content://jp.melvono.tomapps.WeatherWidgetProvider.provider");

	/**
	 * These values are stored in the name column to identify a row. SETTING_NUM is the column name
	 * "valueE" itself, not a row name.
	 */
	static final String POINT_NAME = "point_name";
	static final String POINT_URL = "point_URL";
	static final String AREA_NAME = "area_name";
	static final String AREA_URL = "area_URL";
	static final String WEATHER_NAME = "Weather";
	static final String SETTING_NUM = "valueE";
	static final String VERSION = "version";
	
	static final String WIDGET_ID_SETTING = "widget_id_setting";
	static final String READING_WEATHER_FROM_WEB = "reading_weather_from_web";
	static final String LAST_UPDATE_TIME = "last_get_weather_time";
	static final String EXTRA_WEATH_NAME = "EXTRA_Weath";


	// *** データベースフィールド定義  ***
	static final String NAME = "name";
	static final String VALUE_A = "valueA";
	static final String VALUE_B = "valueB";
	static final String VALUE_C = "valueC";
	static final String VALUE_D = "valueD";
	static final String VALUE_E = "valueE";
	// *** 天気フィールド定義  ***
	static final String TIME = VALUE_A;
	static final String WEATHER = VALUE_B;
	static final String TEMP = VALUE_D;
	static final String HUMIDITY = VALUE_B;
	static final String WIND_DIRECT = VALUE_C;
	static final String WIND_SPEED = VALUE_D;	
	static final String RAIN = VALUE_C;
	// *** 週間天気フィールド定義  ***
	static final String WEEKLY_WEATHER_NAME = "WEEKLY_WEATHER_NAME";
	/**
	 * Weekly rows put rain in valueD and temperature in valueC, the reverse of TEMP's use of
	 * valueD above.
	 */
	static final String WEEKLY_DATE = VALUE_A;
	static final String WEEKLY_WEATHER = VALUE_B;
	static final String WEEKLY_RAIN = VALUE_D;
	static final String WEEKLY_TEMP = VALUE_C;
	// ***********************************	
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// The schema version is 2. A fresh install runs onCreate with the version 2 schema
			// directly, so onUpgrade runs only on an existing older database.
			super(context, DATABASE_NAME, null, 2);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// TABLE_NAME のテーブルが存在しない場合は新規に作成
			String createtable = "CREATE TABLE " + TABLE_NAME + " ("
					+ NAME + " TEXT,"
					+ VALUE_A + " TEXT,"
					+ VALUE_B + " TEXT,"
					+ VALUE_C + " TEXT,"
					+ VALUE_D + " TEXT,"
					+ VALUE_E + " TEXT"
					+ ");";
			db.execSQL(createtable);
			String base_add_record = "insert into " + TABLE_NAME + "(" +
					NAME + "," + VALUE_A+ "," + VALUE_B + "," +  VALUE_C + "," 
					+ VALUE_D + "," + VALUE_E  + ") ";

			// データ挿入
			String base = "大阪市";
			// Each seed row keeps its value in valueA and fills the other value columns with '0'.
			String sql = base_add_record + "values ('" + POINT_NAME + "', '"	+ base 					+ "' ,'0','0','0','0');";
			db.execSQL(sql);

			base = "/p/27/81/27100.html";
			sql = base_add_record + "values ('" + POINT_URL + "', '"	+ base	+ "','0','0','0','0');";
			db.execSQL(sql);
			
			base = "0";
			sql = base_add_record + "values ('" + LAST_UPDATE_TIME + "', '"	+ base 	+ "','0','0','0','0');";
			db.execSQL(sql);
			
			base = "1";
			sql = base_add_record + "values ('" + VERSION + "', '"	+ base 	+ "','0','0','0','0');";
			db.execSQL(sql);

			// i runs 0, 3, …, 45, giving sixteen rows named Weather0 to Weather45, each with i in
			// valueA, "晴れ" in valueB and "20" in valueD.
			for (int i = 0; i < 48; i = i + 3)
			{
				String key = WEATHER_NAME + String.valueOf(i);
				String a = String.valueOf(i);
				String b = "晴れ";
				String c = "0";
				String d = "20";
				String e = "0";
				sql = base_add_record + "values ('" + key + "','" + a + "','"	+ b + "','" + c	+ "','" + d + "','" + e + "');";
				db.execSQL(sql);
			}
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the step from version 1 to 2 is handled; any other version pair leaves the
			// table unchanged.
			if (oldVersion == 1 && newVersion == 2){
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + VALUE_E + " TEXT;");
			}
		}
		
		static final String DATABASE_NAME = "WeatherContent";
		static final String TABLE_NAME = "WeatherSetting";
	}

	DatabaseHelper databaseHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// A null selection deletes every row, as SQLiteDatabase.delete does.
		return db.delete(DatabaseHelper.TABLE_NAME, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// The returned URI ends in the new row ID, or in -1 when the insert failed.
		return ContentUris.withAppendedId(uri, db.insert(DatabaseHelper.TABLE_NAME, null, values));
	}

	// プロバイダの作成時に呼び出される
	@Override
	public boolean onCreate() {
		databaseHelper = new DatabaseHelper(getContext());
		// The database itself opens lazily, on the first getReadableDatabase or
		// getWritableDatabase call.
		return true;
	}

	// データベースからデータの取得を行う
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The uri argument is not used. Every query reads this one table.
		qb.setTables(DatabaseHelper.TABLE_NAME);
		Cursor c = null;
		try{
			// Any exception from the query is swallowed and null is returned, so callers must
			// handle a null cursor.
			c = qb.query(db, projection, selection, selectionArgs, null,null,sortOrder);
		}catch (Exception e){
		}
		return c;
	}

	// データベースに記録した内容を更新する
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		// Returns the number of rows changed; the URI is not used.
		return db.update(DatabaseHelper.TABLE_NAME, values, selection, selectionArgs);
	}
}
