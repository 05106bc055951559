/*
 * Runs the lock-screen widget from the lockscreen layout. A repeating ten-second alarm set in
 * onEnabled broadcasts the custom action, and onReceive then redraws every instance of this
 * provider. Each pass shows the date and clock; once a forecast is ready, it also shows the place
 * name, the bold temperature two hours ahead and the symbol image. The forecast comes from the
 * widget id stored under YrLocalWidgetId when that id is above 0, and otherwise from this widget's
 * own storage.
 */
package com.prinono.yrwidgetfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class YrWidgetProviderLock extends AppWidgetProvider {
	public static final String LOG_TAG = "YrWidgetLock";
	/**
	 * Its own action and request code 2 keep this alarm apart from the large widget's, so
	 * cancelling one leaves the other running.
	 */
	public static final String YR_WIDGET_UPDATE = "com.prinono.yrwidget.YR_WIDGET_UPDATE_LOCK";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());

	    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

	    for (int appWidgetId : allWidgetIds) {
	        updateAppWidget(context, appWidgetManager, appWidgetId);
	    }
	    
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	super.onReceive(context,intent);
    	String action = intent.getAction();
    	
    	if (action.equals(YR_WIDGET_UPDATE)) {
    		ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
    		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
    		for (int appWidgetID: appWidgetIds) {
    			updateAppWidget(context, appWidgetManager, appWidgetID);
    		}
    	}		
    }
    
    @Override
    public void onDisabled(Context context) {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Matches the repeating alarm from onEnabled by request code 2 and action, so cancel stops
		// it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, new Intent(YR_WIDGET_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
		alarms.cancel(pendingIntent);
    	
		super.onDisabled(context);
	}
	
    @Override
    public void onEnabled(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		for (int appWidgetId: appWidgetIds) {
			// Save default URL
			Forecast forecast = Forecast.Load(context, appWidgetId);
			if (forecast.GetXmlUrl() == null)
				forecast.Save(context);
		}
		
		YrWidgetProvider.SetAlarmClockVendor(context);
    	
		// Start alarm that will update the widget every 10 seconds
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, new Intent(YR_WIDGET_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	// Unlike the large widget, which re-arms on every pass, this is a single repeating alarm
    	// set only here; ELAPSED_REALTIME does not wake the device.
    	alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10000L, 10000L, pendingIntent);
    	Log.d(LOG_TAG, "onEnabled(): Setup alarm");
		
    	super.onEnabled(context);
    }
	
	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Has local forecast widget been set?
		int localAppId = prefs.getInt("YrLocalWidgetId", -1);
		
		Forecast forecast;
		// A stored id above 0 borrows that widget's forecast, while the -1 default or 0 uses this
		// widget's own. Prefs always come from this widget's id.
		if (localAppId > 0)
			forecast = Forecast.Load(context, localAppId);
		else
			forecast = Forecast.Load(context, appWidgetId);
		Prefs currentPrefs = new Prefs(context, appWidgetId);
		
	    // Create some RemoteViews
	    RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.lockscreen);
	    
        // Update forecast display
        updateView(context, forecast, rViews, currentPrefs);
        // Updates are requested only when the stored id is negative, as with the -1 default. There
        // is no online check here, only a check that GPS or network location is enabled.
        if (localAppId < 0) {
	        // Update forecast?
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				if (forecast.IsUpdatePending(currentPrefs) || forecast.IsLocationCheckPending(currentPrefs)) {
					// Location is available, update now in background
					Intent intent = new Intent(context, ForecastUpdateService.class);
			    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			    	intent.putExtra("layout", R.layout.lockscreen);
			    	context.startService(intent);
				}
			}
        }
		
		// Tell the AppWidgetManager to perform an update on the current app widget
	    appWidgetManager.updateAppWidget(appWidgetId, rViews);
	}
	
	private void updateView(Context context, Forecast forecast, RemoteViews rViews, Prefs prefs) {
		String locationName = null;
		String temperature = null;
		
		// Until the forecast is ready, locationName and temperature stay null, so only the date
		// and clock are drawn.
		if (forecast.IsReady(prefs)) {
			locationName = forecast.GetPlaceName(prefs.getAreaType(), prefs.isUseLocal());
			
			// Get forecast
			TimeNode tn1;
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			calendar.add(Calendar.HOUR, 2); // 2 hours in the future
			tn1 = forecast.GetTimeNode(calendar.getTime()); // Take a look in the future
			
			// Select imperial or metric temperatures
			DecimalFormat df = new DecimalFormat("#");
			if (!prefs.isUseMetric()) {
				// Rounded to whole degrees by "#": 12.0 °C gives 53.6 °F, shown as 54.
				temperature = df.format(tn1.Temperature * 9.0 / 5.0 + 32);
			} else {
				temperature = df.format(tn1.Temperature);
			}
			
			YrWidgetProvider.SetSymbolImage(prefs, forecast, context, rViews, R.id.ivDay1, tn1);
		}

	    Date nowDate = new Date();
	    nowDate.setTime(nowDate.getTime() + 5000); // Update to look good even if we update before we flip minute

	    String dateString = DateUtils.formatDateTime(context, nowDate.getTime(), DateUtils.FORMAT_SHOW_DATE);
	    // The place name is HTML-escaped because the string is parsed by Html.fromHtml to bold the
	    // temperature; a name containing < or & would otherwise be read as markup.
	    if (locationName != null && temperature != null)
	    	dateString += ", " + TextUtils.htmlEncode(locationName) + " <b>" + temperature + "°</b>";
	    rViews.setTextViewText(R.id.tvDate, Html.fromHtml(dateString));

	    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	    rViews.setTextViewText(R.id.tvClock, simpleDateFormat.format(nowDate));
  	}
}
