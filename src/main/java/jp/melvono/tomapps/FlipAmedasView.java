/*
 * Builds a page that shows weather map images. getLayout maps the widget's saved area to an area
 * code and inflates the view, and two spinners choose the image type and the area. On each
 * selection change the age of the cached PNG is checked: a missing or stale file is downloaded by
 * a background task into app-private storage, and a fresh one is shown at once. The view fields,
 * m_context and m_filename are shared state, so getLayout must run before any other call, and
 * setFilename is rerun before each file or URL use so the name follows the current spinners.
 */
package jp.melvono.tomapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.apache.http.HttpException;

public class FlipAmedasView {
	static final boolean D = false;
	static final String TAG = "FlipAmedasView";
	SharedPreferences mWidgetSharedPrefs = null;
	SharedPreferences mAllSharedPrefs = null;
	LinearLayout m_layout = null;
	Context m_context = null;
	ZoomImageView m_imageview = null;
	int m_areanum = 0;
	String m_filename = "";
	ProgressBar mLinearLayoutProgress = null;
	Spinner m_spinner_area;
	Spinner m_spinner_type;

	/**
	 * Indexed by the type spinner's position, so its order must match that spinner's entries;
	 * position 6, gms_c, is the one with its own area list and an unshifted area number.
	 */
	String[] typename = {
			"radar",
			"rain",
			"wind",
			"temp",
			"sun",
			"snow",
			"gms_c"
	};

	// 保存されている地点番号からアメダスのエリア番号への変換表
	int[] convert_areanum = {
			0, 201, 201, 201, 203, 203, 203, 202, 202, 202, // 0-9
			202, 202, 202, 203, 203, 203, 203, 204, 204, 204, // 10-19
			204, 204, 204, 204, 204, 205, 205, 205, 205, 205, // 20-29
			205, 205, 205, 205, 210, 210, 210, 210, 210, 210, // 30-39
			210, 210, 211, 211, 209, 209, 209, 209, 209, 209, // 40-49
			208, 208, 208, 206, 206, 206, 206, 206, 206, 206, // 50-59
			206, 206, 206, 206, 210, 210, 210, 206, 206, 206, // 60-69
			206, 206, 207, 207, 207, 207, 207, 211, 211, 211, // 70-79
			211, 211, 211, 211, 211, 211, 211, 211, 212, 212, // 80-89
			212, 212, 212, 212, 212, 212, 212, 212, 212, 212, // 90-99
			212, 213, 213, 213, 213, 213, 213, 213, 213, 213, // 100-109
			214, 214, 214, 214, 214, 214, 214, 214, 214, 214, // 110-119
			214, 214, 214, 214, 215, 215, 215, 215, 215, 215, // 120-129
			215, 215, 215, 215, 216, 216, 217, 217, 217, 218, // 130-139
			219, 219, 219 // 140-142
	};

	/**
	 * Keeps only the text after the last slash of the saved area URL, with the html suffix
	 * removed, and looks that number up in convert_areanum; for example a path ending in 12.html
	 * gives 12 and then area 202. The remainder must parse as an int from 0 to 142, the table's
	 * range, and the default "0" maps to area 0.
	 */
	public LinearLayout getLayout(Context context, int appwidgetid) {
		mWidgetSharedPrefs = DBAccess.getWidgetSharedPreferences(context.getApplicationContext(), appwidgetid);
		mAllSharedPrefs = DBAccess.getSettingSharedPreferences(context.getApplicationContext());
		// 保存されている数値をエリアIDに変換
		String areaurl = mWidgetSharedPrefs.getString(context.getString(R.string.key_area_url), "0");
		areaurl = areaurl.replaceAll(".html", "");
		int lastindex = areaurl.lastIndexOf("/");
		if (lastindex >= 0) {
			areaurl = areaurl.substring(lastindex + 1);
		}
		m_areanum = convert_areanum[Integer.parseInt(areaurl)];
		// m_context is set only here, and the spinner listeners and the download task all read it.
		m_context = context;
		return setAmedasView(context);
	}

	/**
	 * Inflates the page at full display width, wires both spinners, and fills the area spinner
	 * with the regular area list.
	 */
	private LinearLayout setAmedasView(Context context) {

		// widthとheightを取得
		DisplayMetrics displaymetric = DBAccess.getDisplayMetrics(context);
		LinearLayout.LayoutParams layoutparams;
		layoutparams = new LinearLayout.LayoutParams(
				displaymetric.widthPixels,
				LinearLayout.LayoutParams.FILL_PARENT);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_layout = (LinearLayout) inflater.inflate(
				R.layout.inner_flipview_amedas,
				null);

		m_layout.setLayoutParams(layoutparams);

		mLinearLayoutProgress = (ProgressBar) m_layout
				.findViewById(R.id.progressBar_amedas);

		m_imageview = (ZoomImageView) m_layout.findViewById(R.id.imageView_amedas);
		m_spinner_type = (Spinner) m_layout.findViewById(R.id.spinner_type);
		m_spinner_area = (Spinner) m_layout.findViewById(R.id.spinner_area);
		m_spinner_type.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				ArrayAdapter<CharSequence> adapter;
				// Type position 6 uses its own area list and every other type shares the regular
				// one, so the area adapter is rebuilt on every type change.
				if (position == 6) {
					adapter = ArrayAdapter.createFromResource(
							m_context,
							R.array.list_gmc_area_name,
							android.R.layout.simple_spinner_item
							);
				} else {
					adapter = ArrayAdapter.createFromResource(
							m_context,
							R.array.list_amedas_area_name,
							android.R.layout.simple_spinner_item
							);
				}
				adapter.setDropDownViewResource(
						android.R.layout.simple_spinner_dropdown_item
						);
				m_spinner_area.setAdapter(adapter);
				// Regular list positions line up with area codes minus 200, so area 202 selects
				// position 2; an m_areanum of 0 falls back to the first entry.
				if (position == 6) {
					m_spinner_area.setSelection(0);
				} else {
					if (m_areanum > 0) {
						m_spinner_area.setSelection(m_areanum - 200);
					} else {
						m_spinner_area.setSelection(0);
					}
				}

				// Download when the cached file is missing or stale; otherwise show the cached
				// file straight away.
				if (checkUpdate(m_context)) {
					updateImage(m_context);
				} else {
					loadImage(m_context);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		m_spinner_area
				.setOnItemSelectedListener(
						new Spinner.OnItemSelectedListener() {

							public void onItemSelected(
									AdapterView<?> parent, View view,
									int position,
									long id) {

								if (checkUpdate(m_context)) {
									updateImage(m_context);
								} else {
									loadImage(m_context);
								}
							}

							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});

		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(
						context,
						R.array.list_amedas_area_name,
						android.R.layout.simple_spinner_item
						);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spinner_area.setAdapter(adapter);

		return m_layout;
	}

	/**
	 * Decodes the cached file once, only to hand its pixel size to the image view, frees that
	 * bitmap, then lets the view load the same URI and fit it. Each step has its own try, so an
	 * error in one does not skip the rest; with no file, the view keeps its current image.
	 */
	public void loadImage(Context context) {
		File file = getfilepath(context);
		if (file.exists()) {
			Uri uri = Uri.fromFile(file);
			Bitmap bitmap = null;
			try {
				bitmap = MediaStore.Images.Media.getBitmap(m_context
						.getContentResolver(), uri);
				m_imageview.m_imagewidth = bitmap.getWidth();
				m_imageview.m_imageheight = bitmap.getHeight();
			} catch (Exception e) {
			}
			try {
				bitmap.recycle();
			} catch (Exception e) {
			}

			try {
				m_imageview.setImageURI(uri);
				m_imageview.fitcenter(m_context);
			} catch (Exception e) {
			}
		}
		m_layout.invalidate();
	}

	/**
	 * Shows the progress bar, which onPostExecute hides again once the download ends.
	 */
	public void updateImage(Context context) {
		mLinearLayoutProgress.setVisibility(ProgressBar.VISIBLE);
		GetAmedasImage task = new GetAmedasImage();
		task.execute(context);
	}

	/**
	 * Clears the drawable and drops the view reference; getLayout is the only place that sets
	 * m_imageview again.
	 */
	public void releaseImage() {
		if (m_imageview != null) {
			m_imageview.setImageDrawable(null);
			m_imageview = null;
		}
	}

	/**
	 * Downloads the image for the current spinner selection on a background thread and returns
	 * whether it succeeded; onPostExecute then runs on the UI thread.
	 */
	public class GetAmedasImage extends
			AsyncTask<Context, Void, Boolean> {

		Context context;

		@Override
		protected Boolean doInBackground(Context... params) {
			context = params[0];
			HttpURLConnection http = null;
			DataInputStream dataInStream = null;
			DataOutputStream dataOutStream = null;
			try {
				URL url = getURL(m_context);
				// Fixes m_filename from the spinners before writing, so the bytes land under the
				// same name that getfilepath and loadImage look for.
				setFilename();

				http = (HttpURLConnection) url.openConnection();
				http.setRequestProperty("User-Agent",
						"PinpointWeatherWidget version:" +
								GetWeatherPageTask.getVersionNumber(context));
				http.connect();

				if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// http 200 OK

				} else {
					// HTTP 200 OK以外の戻り値が戻った場合のエラー処理
					throw new HttpException();
				}

				dataInStream = new DataInputStream(http
						.getInputStream());

				dataOutStream = new DataOutputStream(
						new BufferedOutputStream(context.openFileOutput(
								m_filename,
								Context.MODE_PRIVATE)));

				// Copies in 4096-byte chunks until read returns -1, writing only the bytes
				// actually read each time.
				byte[] buffer = new byte[4096];
				int readByte = 0;
				while (-1 != (readByte = dataInStream.read(buffer))) {
					dataOutStream.write(buffer, 0, readByte);
				}

				dataInStream.close();
				dataOutStream.close();
			} catch (IOException e) {
				Log.d(TAG, "IOException");
				try {
					if (dataInStream != null) dataInStream.close();
					if (dataOutStream != null) dataOutStream.close();
				} catch (IOException e1) { }
				// A download broken off after the file was opened leaves no truncated image.
				if (dataOutStream != null) context.deleteFile(m_filename);
				return false;
			} catch (HttpException e) {
				Log.d(TAG, "HttpException");
				return false;
			} finally {
				// Disconnects on every exit path, whether the download succeeded or failed.
				if (http != null) http.disconnect();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// ProgressBarを消去
			mLinearLayoutProgress.setVisibility(ProgressBar.INVISIBLE);
			// Runs whatever the result, so after a failed download an older cached file is still
			// shown, and with no file nothing changes.
			loadImage(m_context);

			super.onPostExecute(result);
		}
	}

	/**
	 * Names the cache file from the type name and area position; for example rain with area
	 * position 3 gives rain-3.png, so each pair has its own file.
	 */
	public String setFilename() {
		m_filename = typename[m_spinner_type.getSelectedItemPosition()]
				+ "-"
				+ String.valueOf(m_spinner_area.getSelectedItemPosition())
				+ ".png";
		return m_filename;
	}

	/**
	 * Builds the path by hand from the app data directory, the files folder and m_filename;
	 * calling it also updates m_filename.
	 */
	public File getfilepath(Context context) {
		setFilename();
		File file = new File(context.getApplicationInfo().dataDir
				+ "/files/"
				+ m_filename);
		return file;
	}

	/**
	 * Regular types send the position plus 200 as the area, so rain at position 3 sends 203, and
	 * position 0 gives 200, which is sent as 000; type 6 sends the bare position. If the URL
	 * cannot be built, null is returned.
	 */
	public URL getURL(Context context) {
		int type = m_spinner_type.getSelectedItemPosition();
		int area = m_spinner_area.getSelectedItemPosition();

		if (type != 6) {
			area += 200;
		}

		String areaStr = String.valueOf(area);
		if (area == 200) {
			areaStr = "000";
		}

		URL url = null;
		try {
			url = new URL("http://weather-images.example/image70.php?area=" + areaStr
					+ "&type=" + typename[type]
					+ "&version=" + GetWeatherPageTask.getVersionNumber(context)
			);
		} catch (Exception e) {
		}
		return url;
	}

	/**
	 * An absent or empty file always needs an update. Otherwise the next update time is worked out
	 * from the file's modification time, and the file counts as fresh until that time has passed.
	 */
	private boolean checkUpdate(Context context) {
		boolean needUpdate = true;

		File file = getfilepath(context);
		if (file.exists() && file.length() >= 1) {

			int type = m_spinner_type.getSelectedItemPosition();
			int area = m_spinner_area.getSelectedItemPosition();

			Calendar nextUpdateTime = Calendar.getInstance();
			Calendar nowtime = Calendar.getInstance();
			nextUpdateTime.setTimeInMillis(file.lastModified());
			// For example, a radar file written at 10:07 gets 5 - 7 % 5 = 3 more minutes, so
			// 10:10; one written at 10:05 gets a full 5 minutes, also 10:10.
			if (type == 0) {
				// type == 0(radar)は次の5分区切りが次のアップデート時刻
				nextUpdateTime.add(Calendar.MINUTE,
						5 - nextUpdateTime.get(Calendar.MINUTE) % 5);
			} else {
				// その他アメダス系は1時間毎のアップデート
				nextUpdateTime.add(Calendar.HOUR, 1);
				// Adding an hour and then setting the minute to 10 means a file written at 10:07
				// stays fresh until 11:10, and one written at 10:45 also only until 11:10.
				nextUpdateTime.set(Calendar.MINUTE, 10);
			}
			if (nextUpdateTime.getTimeInMillis() >= nowtime
					.getTimeInMillis()) {
				needUpdate = false;
			}
		}
		return needUpdate;
	}

}
