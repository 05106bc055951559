/*
 * Refreshes a widget's forecast from a sticky service. Each start command carries a widget id and
 * shows the refresh state on that widget. It then either runs ForecastUpdateThread on a new
 * thread, when Forecast.IsUpdateStart agrees and the device is online, or, for widgets that use
 * their local position, registers a location listener. When Forecast.UpdateLocation accepts a fix,
 * the listener unregisters itself and schedules the widget update broadcast about 100 ms later.
 * The widget id and the listener live in static fields, so one listener serves all widgets and
 * each start command overwrites the id.
 */
package com.prinono.yrwidgetfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class ForecastUpdateService extends Service {
    // Handles the background service for location and getting the forecast

    private static int appWidgetID = 0;
    /**
     * The single registered listener shared by all widgets; null means none is registered, and
     * handleStart creates one only in that case.
     */
    private static LocationListener locationListener;

    /**
     * Builds the listener, stores it in the static field and registers it with minimum time and
     * distance 0, so every fix is delivered. Callers invoke it only while locationListener is
     * null, since an existing listener would be replaced without being unregistered.
     */
    private void CreateLocationListener(LocationManager lm, String provider){
    	Log.d("YrWidget", "Location listener started.");
    	locationListener = new LocationListener() {
    		// The widget this listener was started for
    		private final int appWidgetID = ForecastUpdateService.appWidgetID;
    		@Override
    		public void onLocationChanged(Location l) {
    			Log.d("YrWidget", "LocationListener onLocationChanged() accuracy=" + l.getAccuracy() + "m : " + appWidgetID);
    	    	Prefs prefs = new Prefs(getBaseContext(), appWidgetID);
        		Forecast forecast = Forecast.Load(getBaseContext(), appWidgetID);
    			if (forecast.UpdateLocation(getBaseContext(), prefs, l)){
    				// Location changed, set an alarm to trigger an update right away
    				StopLocationListener();
    				Intent intent = new Intent(YrWidgetProviderLarge.YR_WIDGET_UPDATE);
    				// Request code 1 with the same action yields the same PendingIntent each time,
    				// so a new alarm replaces any earlier one still pending.
    				PendingIntent pIntent = PendingIntent.getBroadcast(getBaseContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    				AlarmManager am = (AlarmManager) getBaseContext().getSystemService(Context.ALARM_SERVICE);
                    // ELAPSED_REALTIME counts from boot and does not wake the device; the
                    // broadcast is due 100 ms from now.
                    am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+100, pIntent);
    			}
    		}
   
    		@Override
    		public void onStatusChanged(String provider, int status, Bundle extras) {
    			Log.d("YrWidget", "LocationListener onStatusChanged(" + provider + ", " + status + "): " + appWidgetID);
    			// Any status other than AVAILABLE drops this listener and falls back to the other
    			// of GPS and network, at most every 30000 ms. For any other provider name the
    			// listener stays unregistered.
    			if (status!=LocationProvider.AVAILABLE) {
    				LocationManager lm = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                    lm.removeUpdates(this);
                    if (provider.equals(LocationManager.GPS_PROVIDER)){
			    		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 0, this);
			    	} else if (provider.equals(LocationManager.NETWORK_PROVIDER)){
			    		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 0, this);
			    	}
    			}
    		}
   
    		@Override
    		public void onProviderEnabled(String provider) {
    			Log.d("YrWidget", "LocationListener onProviderEnabled(" + provider + "): " + appWidgetID);
    	    	Prefs prefs = new Prefs(getBaseContext(), appWidgetID);
    			// Returns to the preferred provider once it is enabled again: preference 1 maps to
    			// GPS and 2 to network, replacing a 30-second fallback registration with
    			// unthrottled updates.
    			if (provider.equals(LocationManager.GPS_PROVIDER)){
    				if (prefs.getProvider() == 1) {
                        LocationManager lm = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                        lm.removeUpdates(this);
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		    		}
		    	}
		    	if (provider.equals(LocationManager.NETWORK_PROVIDER)){
		    		if (prefs.getProvider() == 2){
                        LocationManager lm = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                        lm.removeUpdates(this);
                        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		    		}
		    	}
    		}
   
    		@Override
    		public void onProviderDisabled(String provider) {
    			Log.d("YrWidget", "LocationListener onProviderDisabled(" + provider + "): " + appWidgetID);
		    	// Switches to the other provider only if it is enabled; with both off, the
		    	// listener remains unregistered but still referenced by the static field.
		    	if (provider.equals(LocationManager.GPS_PROVIDER)){
		    		LocationManager lm = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                    lm.removeUpdates(this);
		    		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
		    			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		    		}
		    	}
		    	if (provider.equals(LocationManager.NETWORK_PROVIDER)){
		    		LocationManager lm = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
                    lm.removeUpdates(this);
		    		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
		    			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		    		}
		    	}
    		}
    	};
        lm.requestLocationUpdates(provider, 0, 0, locationListener);
    }
    
    /**
     * No-op when no listener is set. Any exception is logged and swallowed, and if removal throws,
     * the field keeps its old value.
     */
    private void StopLocationListener(){
    	try {
	        LocationManager lm = (LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE);
	        if (locationListener != null && lm != null) {
	        	lm.removeUpdates(locationListener);
	        	locationListener = null;
	        	Log.d("YrWidget", "Removed location listener");
	        }
    	} catch(Exception e){
    		Log.d("YrWidget", "Failed stopping location listener: " + e.getMessage());
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null){
    		handleStart(intent, startId);
    	}
    	// With START_STICKY the system may restart the service with a null intent, which
    	// onStartCommand ignores.
    	return START_STICKY;
    }
    
    /**
     * Does nothing without extras. A missing widget id reads as 0.
     */
    void handleStart(Intent intent, int startId)
    {
		Bundle extras = intent.getExtras();
		if (extras != null){
    		appWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
    		Log.d("YrWidget", "ForecastUpdateService onStart(): " + appWidgetID);
    		Prefs prefs = new Prefs(getBaseContext(), appWidgetID);
    		Forecast forecast = Forecast.Load(getBaseContext(), appWidgetID);
            // Preference 1 selects GPS; any other value falls back to network.
            String provider=LocationManager.NETWORK_PROVIDER;
   	   		if (prefs.getProvider() == 1)
   	   		{
   	   			provider=LocationManager.GPS_PROVIDER;
   	   		}
			boolean isOnline = HttpUtils.isOnline(getBaseContext());
   	   		boolean force = extras.getBoolean("force", false);
    		// Update widget
   			int layout_id = extras.getInt("layout", R.layout.main);
   			RemoteViews rViews = new RemoteViews(getBaseContext().getPackageName(), layout_id);
   			// While an update is running, neither the button nor the location handling is touched.
   			if (forecast.IsUpdating())
			{
   				Log.d("YrWidget", "Update already started.");
			}
			else
			{
				try
				{
					// The refresh button state is pushed before work starts; failures here are
					// ignored so the update or location step still runs.
					YrWidgetProvider.UpdateRefreshButton(getBaseContext(), rViews, isOnline, true);
					AppWidgetManager.getInstance(getBaseContext()).updateAppWidget(appWidgetID, rViews);
				}
				catch(Exception ex){
					// Ignore failures updating the widget
				}
		        // IsUpdateStart is evaluated even when offline. Once a fetch is launched the
		        // listener is stopped, since a location fix is not awaited.
		        if (forecast.IsUpdateStart(prefs, getBaseContext(), force) && isOnline){
		        	Runnable r = new ForecastUpdateThread(getBaseContext(), forecast, prefs);
		        	new Thread(r).start();
		        	StopLocationListener();
		        } else if (prefs.isUseLocal()) {
	        		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	        		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
	        		    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) 
	        		) {
        		    	// Swaps to the other provider when the preferred one is off but the other
        		    	// is on, for example preference 1 with GPS off and network on registers on
        		    	// network. The == comparisons hold because provider was assigned from
        		    	// these constants.
        		    	if (locationListener == null){
        		    		if (provider == LocationManager.NETWORK_PROVIDER && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)){
        		    			provider = LocationManager.GPS_PROVIDER;
        		    		} else if (provider == LocationManager.GPS_PROVIDER && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
        		    			provider = LocationManager.NETWORK_PROVIDER;
        		    		}
       		    			CreateLocationListener(lm, provider);
        		    	} else if (forecast.GetLocation() == null) {
        		    		Location l = lm.getLastKnownLocation(provider);
        		    		if (l != null) {
        		    			Log.d("YrWidget", "Use last known location from " + provider);
        		    			forecast.UpdateLocation(getBaseContext(), prefs, l);
        		    		} else {
                    			// With no fix at all, the forecast panel is hidden and the
                    			// location-not-found text and settings are shown.
                    			rViews.setViewVisibility(R.id.llMain, View.INVISIBLE);
                    			rViews.setViewVisibility(R.id.tvLoading, View.VISIBLE);
                    			rViews.setViewVisibility(R.id.llSettings, View.VISIBLE);
                    			rViews.setTextViewText(R.id.tvLoading, getBaseContext().getResources().getString(R.string.location_not_found));
                    			AppWidgetManager.getInstance(getBaseContext()).updateAppWidget(appWidgetID, rViews);
        		    		}
        		    	}
	        		} else {
	        			// Neither provider is enabled, so no listener is kept.
	        			StopLocationListener();
	        		}
	        	} else StopLocationListener(); 
			}
		}	    	
    }
    
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy(){ 
		Log.d("YrWidget", "Forecast Update Service onDestroy(): " + appWidgetID);
	    StopLocationListener();
    }

}
