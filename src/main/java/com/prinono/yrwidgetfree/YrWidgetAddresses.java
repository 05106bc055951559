/*
 * For one widget, shows address text for the location stored in its saved Forecast. A background
 * task reverse-geocodes the coordinates with the platform Geocoder (English locale, at most one
 * result). It then downloads the Google geocoding XML for the same coordinates and puts both texts
 * into a TextView. Any exception along the way leaves the view with an empty string.
 */
package com.prinono.yrwidgetfree;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class YrWidgetAddresses extends Activity {
	
	/**
	 * doInBackground runs the lookups off the UI thread; onPostExecute then sets the text on the
	 * UI thread.
	 */
	private class ShowAddressData extends AsyncTask<String, Void, String> {      

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try{
				// The widget id arrives as a string because the task's parameter type is String.
				int appWidgetId = Integer.parseInt(params[0]);
				
				Forecast forecast = Forecast.Load(getBaseContext(), appWidgetId);
				Location location = forecast.GetLocation();
				// Without a forecast location, the empty result is shown.
				if(forecast == null || forecast.GetLocation() == null){
					return result;
				}
				
				Geocoder geoCoder = new Geocoder(getBaseContext(), new Locale("en"));
				List<Address> addresses =  
						geoCoder.getFromLocation(
								location.getLatitude(),
								location.getLongitude(), 1);
				
				String adrLines = "Gecoder:\n";
				
				for(int i = 0; i< addresses.size(); i++){
					Address address = addresses.get(i);
					// Address.toString output is split onto lines by breaking after the opening
					// bracket and at every comma.
					String adrText = address.toString().replace("Address[", "Address[\n").replace(',', '\n');
					adrLines += adrText + "\n";
				}
				
				String address = HttpUtils.DownloadText(
						"http://maps.googleapis.com/maps/api/geocode/xml?latlng=" + 
				        location.getLatitude() + "," + location.getLongitude() + "&sensor=true");
				return adrLines + "\nGoogle Api:\n" + address;
				
			} catch (Exception e) {}

			// Reached only after an exception, giving empty text.
			return result;			
		}

		@Override
		protected void onPostExecute(String result) {
			TextView tv = findViewById(R.id.tvAddresses);		
			tv.setText(result);		
		}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// A missing id falls back to INVALID_APPWIDGET_ID, which is passed on to the task
		// unchanged.
		int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);	 		
	
		setContentView(R.layout.addresses);
		
		new ShowAddressData().execute(""+appWidgetId);
	}	
}
