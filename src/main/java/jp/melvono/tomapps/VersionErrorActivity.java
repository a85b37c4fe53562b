/*
 * Shows a dialog on creation that cannot be dismissed with Back, telling users who upgraded from
 * an older version to uninstall and reinstall. Its single button opens the app's store search and
 * then finishes the activity. No layout is set, so the dialog is the only content.
 */
package jp.melvono.tomapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public class VersionErrorActivity extends Activity{
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	alertDialogBuilder.setTitle("更新について");
    	alertDialogBuilder.setMessage("3.0以降のバージョンにおいて、設定項目の変更が行われているため、正常に動作しない可能性があります。大変お手数ですが、3.0以前の古いバージョンからアップデートされる場合、一度アンインストールしていただき、再度インストールをおこなってください。");
    	alertDialogBuilder.setPositiveButton("マーケット",new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			Uri uri;
    			// Searches the store by this app's package name. If no app handles the market
    			// scheme, startActivity throws ActivityNotFoundException, which is caught and
    			// shown as a toast.
    			uri = Uri.parse( "market://search?q=pname:jp.melvono.tomapps" );
    			Intent intent;
    			intent = new Intent( Intent.ACTION_VIEW, uri );
    			try {
    				startActivity( intent );
    			} catch (ActivityNotFoundException e) {
    				Toast.makeText(VersionErrorActivity.this, "マーケットを開けませんでした", Toast.LENGTH_SHORT).show();
    			}
    			// Ends this activity once the store is opened, or its absence shown, so it does not
    			// stay behind the store screen.
    			finish();
    		}
    	});  
    	// With cancel disabled, the button is the only way out of the dialog.
    	alertDialogBuilder.setCancelable(false);
    	AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
