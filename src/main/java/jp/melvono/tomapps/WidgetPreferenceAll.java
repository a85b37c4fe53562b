/*
 * Settings screen for widget skins, built from an XML preference resource, showing under each skin
 * entry the file name stored for its key. Clicking a skin entry records it in SkinCilckPref and
 * opens an image picker. onActivityResult then copies the chosen file into app-private storage and
 * saves its bare name under that entry's key. A separate clear entry writes an empty string to
 * every key in DBAccess.SkinKeylist. SetSummary is rerun after a clear and after any preference
 * change once onResume has registered the listener, and an ad layout is laid over the bottom of
 * the screen.
 */
package jp.melvono.tomapps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class WidgetPreferenceAll extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	static final String TAG = "WidgetPreferenceAll";
	static final boolean D = false;
	static final int REQUEST_GALLERY = 1;

	WidgetPreferenceAll parent = this;
	SharedPreferences m_allWidgetSharedprefs = null;
	Preference SkinCilckPref = null;
    DialogInterface.OnClickListener dlglistener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing in this class sets another result, so a caller waiting on this activity always
        // gets RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        ErrorReporter.setup(this);
		// D is a compile-time false, so this branch always runs as written.
		if ( !D ) {
	        ErrorReporter.bugreport( this );
		}


        addPreferencesFromResource(R.xml.widgetpreferenceall);

        // This must follow addPreferencesFromResource, because SetSummary looks up each preference
        // by key and findPreference returns null before the XML is loaded.
        m_allWidgetSharedprefs = getPreferenceManager().getSharedPreferences();
        SetSummary( m_allWidgetSharedprefs );

        AdLayout adlayout = new AdLayout(this);
        adlayout.startAd();
        LinearLayout linearlayout = new LinearLayout(getApplicationContext());
        linearlayout.addView(adlayout);
        linearlayout.setGravity(Gravity.BOTTOM);

        // The wrapper fills the whole window, and bottom gravity pins the ad to the lower edge
        // above the preference list.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
        addContentView(linearlayout,layoutParams);
        
        // One listener is shared by every skin entry; storing the clicked preference is what lets
        // onActivityResult know which key the picked file belongs to.
        Preference.OnPreferenceClickListener SkinClick = new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SkinCilckPref = preference;
				SelectImage();
				return false;
			}
        };
        
        // Clearing writes "" instead of removing keys, so later reads with a "" default behave the
        // same; only SkinKeylist is cleared, while SetSummary also refreshes the weekly keys.
        Preference skinclear = findPreference(getString(R.string.key_pref_skin_clear));
        skinclear.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences.Editor edit = m_allWidgetSharedprefs.edit();
				for (int key : DBAccess.SkinKeylist) {
					edit.putString(getString(key), "");
				}				
				edit.commit();
				SetSummary( m_allWidgetSharedprefs );
				return false;
			}
        });
        // Only SkinKeylist entries get the picker listener here; SkinKeylistWeekly entries are
        // given summaries by SetSummary but no click handler.
        for (int i = 0; i < DBAccess.SkinKeylist.length; i++) {
			Preference skinpreference = findPreference( getString( DBAccess.SkinKeylist[i] ) );
	        skinpreference.setOnPreferenceClickListener( SkinClick );
	        skinpreference.setSummary(m_allWidgetSharedprefs.getString( skinpreference.getKey(),"") );
        }

    }

    /**
     * The picked image comes back through onActivityResult tagged with REQUEST_GALLERY.
     */
    public void SelectImage ( ) {
    	Intent intent = new Intent( );
    	intent.setType( "image/*" );
    	intent.setAction( Intent.ACTION_GET_CONTENT );
    	startActivityForResult( intent , REQUEST_GALLERY );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   		super.onActivityResult(requestCode, resultCode, data);   		

   		// A cancelled pick or any other request code leaves preferences untouched.
   		if ( resultCode == RESULT_OK && requestCode == REQUEST_GALLERY ) {
   			Uri uri = data.getData();
   			if (uri != null) {
   				ContentResolver cr = getContentResolver();
   				// The content URI is turned into a file path through the DATA column; with no
   				// cursor or no row, path stays null and a toast ends the handler.
   				String[] columns = {MediaStore.Images.Media.DATA};
   				Cursor c = cr.query(uri, columns, null, null, null);
   				String path = null;
   				if (c != null) {
   					if (c.moveToFirst()) path = c.getString(0);
   					c.close();
   				}
   				if (path == null) {
   					Toast.makeText(this, "画像を読み込めませんでした", Toast.LENGTH_SHORT).show();
   					return;
   				}
   				File infile = new File( path );
   				FileInputStream inputstream = null;
   				FileOutputStream outputstream = null;
   				try {
					inputstream = new FileInputStream( infile );   					
   					// On a freshly opened local file available() gives its size: 40000 bytes is
   					// accepted, 40001 is rejected with a toast and nothing stored.
   					if ( inputstream.available() > 40000 ) {
   	                	Toast.makeText(this, "画像サイズが大きすぎます。40kbyte以下のファイルを使用してください", Toast.LENGTH_SHORT).show();
   					} else {
   						FileChannel channel_In = inputstream.getChannel();
   						// Only the source file's name is kept, so two pictures with the same name
   						// from different folders overwrite each other in the app's files
   						// directory.
   						outputstream = openFileOutput( infile.getName(), Context.MODE_WORLD_READABLE);
   						FileChannel channel_Out = outputstream.getChannel();
   						channel_In.transferTo(0, channel_In.size(), channel_Out);
   						channel_In.close();
   						channel_Out.close();
   						Toast.makeText(this, infile.getPath(), Toast.LENGTH_SHORT).show();
   						SkinCilckPref.setSummary(infile.getName());
   						SharedPreferences.Editor edit = m_allWidgetSharedprefs.edit();
   						edit.putString(SkinCilckPref.getKey(), infile.getName()  );
   						edit.commit();
   						inputstream.close();
   					}
   				} catch (Exception e) {
   					Toast.makeText(this, "画像を読み込めませんでした", Toast.LENGTH_SHORT).show();
   				} finally {
   					try {
   						if (inputstream != null) inputstream.close();
   						if (outputstream != null) outputstream.close();
   					} catch (IOException e) { }
   				}
   			}
   		}
    }

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
  		return super.onCreateView(name, context, attrs);
  	}	

	/**
	 * Any key change refreshes every skin summary, not just the changed one.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		SetSummary( sharedPreferences );
	}

	/**
	 * Each key in both lists must have a matching preference in the XML, because findPreference
	 * returns null for a missing key.
	 */
	public void SetSummary( SharedPreferences sharedPreferences ) {
        for (int key : DBAccess.SkinKeylist) {
			Preference pref = findPreference(getString(key));
			pref.setSummary(sharedPreferences.getString( getString(key) , "" ) );
        }
        for (int key : DBAccess.SkinKeylistWeekly) {
			Preference pref = findPreference(getString(key));
			pref.setSummary(sharedPreferences.getString( getString(key), "" ) );
        }
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Registering in onResume is what makes summaries follow changes while the screen is
        // shown.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();
    }
}
