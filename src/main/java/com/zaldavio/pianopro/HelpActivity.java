/*
 * Shows the help layout and fills its help_6 text view with the installed package's version name,
 * read from PackageManager.
 */
package com.zaldavio.pianopro;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help);
		initViews();
		
	}
	
	void initViews(){
		try {
			TextView verText = (TextView)findViewById(R.id.help_6);
			PackageManager pManager = getPackageManager();
			PackageInfo pinfo = pManager.getPackageInfo(getPackageName(), 0);
			String version = pinfo.versionName;
			// If the lookup throws NameNotFoundException, the text view keeps its layout text.
			verText.setText("Perfect Piano: v" + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
	}

}
