/*
 * Shows the info layout and lets the user pick an icon style. One button stores "1" and the other
 * stores "2" under the shared YrIconType key, which Prefs reads for every widget; either button
 * then closes the activity. Before the layout is set, a MAIN intent in the HOME category is
 * broadcast.
 */
package com.prinono.yrwidgetfree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class YrWidgetActivity extends Activity {
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        	        
	        Intent startMain = new Intent(Intent.ACTION_MAIN);
	        startMain.addCategory(Intent.CATEGORY_HOME);
	        // Sent as a broadcast, so it reaches registered receivers rather than starting an
	        // activity.
	        sendBroadcast(startMain);
	        	       
	        setContentView(R.layout.info);
	        
	        Button modernBtn = findViewById(R.id.buttonModern);
	        modernBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {			
					SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor appState = config.edit();
					// Stored as a string because Prefs reads it back with Integer.parseInt.
					appState.putString("YrIconType", "1");
			        // commit writes synchronously, so the value is saved before finish closes the
			        // activity.
			        appState.commit();	
					finish();					
				}
			});
	        
	        Button classicBtn = findViewById(R.id.buttonClassic);
	        classicBtn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {						
					SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor appState = config.edit();
					appState.putString("YrIconType", "2");
			        appState.commit();	
					finish();									
				}
			});
	}
}
