/*
 * Drives the large home-screen widget built from the main2 layout. Every update pass re-arms a
 * one-shot ten-second alarm whose broadcast comes back through onReceive, so the widget keeps
 * redrawing while that chain runs. Each pass loads the widget's stored Forecast and Prefs and
 * draws the date and clock. When the device is online and a download or location check is due, it
 * starts ForecastUpdateService. Once the forecast is ready, it fills in the current conditions and
 * three later days, and it attaches click targets before pushing the RemoteViews to
 * AppWidgetManager.
 */
package com.prinono.yrwidgetfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class YrWidgetProviderLarge extends YrWidgetProvider {
	public static final String LOG_TAG = "YrWidgetLarge";
	/**
	 * Serves both as the alarm intent's action and as the trigger checked in onReceive; together
	 * with request code 1 it identifies this widget's single pending alarm.
	 */
	public static String YR_WIDGET_UPDATE = "com.prinono.yrwidget.YR_WIDGET_UPDATE_LARGE";
	
	/**
	 * Redraws every instance of this provider class found through its ComponentName, not only the
	 * ids passed in.
	 */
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
    	if (intent.getAction().equals(YR_WIDGET_UPDATE)) {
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
		// Built with the same request code 1 and action as in updateAppWidget, so it matches the
		// armed PendingIntent and cancel removes that alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(YR_WIDGET_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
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
			// Only forecasts with no stored XML URL are saved, so a new widget gets its default
			// URL persisted and existing settings are left as they are.
			if (forecast.GetXmlUrl() == null)
				forecast.Save(context);
		}

		YrWidgetProvider.SetAlarmClockVendor(context);
		
    	super.onEnabled(context);
    }
    
	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// Each pass re-arms one exact alarm ten seconds ahead. Because the PendingIntent matches
		// on request code 1 and action, the new alarm replaces any pending one instead of adding
		// another. ELAPSED_REALTIME does not wake the device.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(YR_WIDGET_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10 * 1000, pendingIntent);
		
		Forecast forecast = Forecast.Load(context, appWidgetId);
		Prefs prefs = new Prefs(context, appWidgetId);
		
		// Using iconsets?
		if (prefs.getIconType() < 1) {
			// An icon type below 1 is raised to 1 in this Prefs object and stored as the string
			// "1" under YrIconType in the default shared preferences, and the icon installer
			// activity is launched; NEW_TASK is needed because this context is not an activity.
			prefs.setIconType(1);
			// Update preferences for future references
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();  
			editor.putString("YrIconType", "1");
			editor.commit();
			// Start icon installer
			Intent intent = new Intent(context, YrWidgetIcons.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		
 		RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.main2);
    	
		// Update clock
		updateClock(context, rViews, prefs);
		
		// Hide settings while we are updating, but show loading
        if (forecast.GetLocation() != null) {
    		// The settings panel gives way to the loading text only when a location is already
    		// known; otherwise its visibility is not touched here.
    		rViews.setViewVisibility(R.id.llSettings, View.GONE);
    		rViews.setTextViewText(R.id.tvLoading, context.getResources().getString(R.string.loading));
        }
        
        // Update forecast?
        boolean isOnline = HttpUtils.isOnline(context);
        boolean locationDisabled = false;
		if (isOnline) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// A local forecast needs GPS or network location. With both off, the forecast area is
			// hidden and the error and settings are shown. locationDisabled then keeps the
			// forecast from being drawn below, even if an older one is ready.
			if (prefs.isUseLocal() && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// User wants to get local forecast but location is turned off
				rViews.setViewVisibility(R.id.llMain, View.INVISIBLE);
				rViews.setViewVisibility(R.id.tvLoading, View.VISIBLE);
				rViews.setViewVisibility(R.id.llSettings, View.VISIBLE);
				rViews.setTextViewText(R.id.tvLoading, context.getResources().getString(R.string.location_error));
				locationDisabled = true;
			} else if (forecast.IsUpdatePending(prefs) || forecast.IsLocationCheckPending(prefs)) {
				// We have network connection, update now in background
				Intent intent = new Intent(context, ForecastUpdateService.class);
		    	// The service is started only when an update or location check is due, and never
		    	// while offline.
		    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		    	intent.putExtra("layout", R.layout.main2);
		    	context.startService(intent);
			}
		}
	    
        // Update forecast display
		UpdateRefreshButton(context, rViews, isOnline, forecast.IsUpdating());
        // The forecast panel and its click targets are set up only when the forecast is ready and
        // location is not blocking it; otherwise the loading or error state set above remains.
        if (forecast.IsReady(prefs) && !locationDisabled) {
			// Display forecast
	 		try {
	 			displayForecast(forecast, prefs, context, rViews);
	 		} catch (Exception e) {
	 			// A failure while filling in the forecast is only logged, and the panel is still
	 			// made visible below, so a partly drawn forecast replaces the loading text.
	 			Log.e(LOG_TAG, "onUpdate(): displayForecast failed (" + e.getMessage() + ")");
	 		}
	 		
	 		rViews.setViewVisibility(R.id.llMain, View.VISIBLE);
			rViews.setViewVisibility(R.id.tvLoading, View.GONE);
			rViews.setViewVisibility(R.id.llSettings, View.GONE);
			
			// Link to meteogram
			Intent meteogramIntent = new Intent(context, YrWidgetMeteogram.class);
			meteogramIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			// The per-widget data URI makes each widget's intent distinct under
			// Intent.filterEquals; since all share request code 0, widgets would otherwise
			// overwrite one another's extras through FLAG_UPDATE_CURRENT.
			meteogramIntent.setData(Uri.withAppendedPath(Uri.parse("yr_widget://widget/id/"), String.valueOf(appWidgetId)));
			meteogramIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			meteogramIntent.putExtra("layout", R.layout.main2);
	        pendingIntent = PendingIntent.getActivity(context, 0, meteogramIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        rViews.setOnClickPendingIntent(R.id.llForecast, pendingIntent);
	        rViews.setOnClickPendingIntent(R.id.ivDay1, pendingIntent);
	        rViews.setOnClickPendingIntent(R.id.llNDays, pendingIntent);
	        rViews.setOnClickPendingIntent(R.id.tvLoading, pendingIntent);
	        
			// Force refresh when clicking the right side
			Intent intentUpdate = new Intent(context, ForecastUpdateService.class);
			intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intentUpdate.setData(Uri.withAppendedPath(Uri.parse("yr_widget://widget/id/"), String.valueOf(appWidgetId)));
			intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intentUpdate.putExtra("layout", R.layout.main2);
			// Only this tap target on llMainRight sends the force extra; the background start
			// above does not.
			intentUpdate.putExtra("force", true);
	        pendingIntent = PendingIntent.getService(context, 0, intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
	        rViews.setOnClickPendingIntent(R.id.llMainRight, pendingIntent);
	        
			// Link to clock
	        PendingIntent alarmClockPendingIntent = GetAlarmClockIntent(context);
	        if (alarmClockPendingIntent != null) {
	        	rViews.setOnClickPendingIntent(R.id.rlCalendarForecast, alarmClockPendingIntent);
	        } else {
	        	// With no alarm-clock intent, the date area falls back to pendingIntent, which at
	        	// this point still holds the forced-refresh service intent.
	        	rViews.setOnClickPendingIntent(R.id.rlCalendarForecast, pendingIntent);
	        }
        }

		// Link to location settings
		Intent locationServiceIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// The location and search settings links are attached on every pass, whether or not a
		// forecast is shown, so the error panel's buttons stay usable.
		pendingIntent = PendingIntent.getActivity(context, 0, locationServiceIntent, PendingIntent.FLAG_ONE_SHOT);
		rViews.setOnClickPendingIntent(R.id.bLocactionSettings, pendingIntent);

		// Link to search settings
		Intent settingsIntent = new Intent(context, YrWidgetPreferences.class);
		settingsIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		settingsIntent.setData(Uri.withAppendedPath(Uri.parse("yr_widget://widget/id/"), String.valueOf(appWidgetId)));
		settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		settingsIntent.putExtra("layout", R.layout.main2);
		settingsIntent.putExtra("localDisable", true);
		pendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rViews.setOnClickPendingIntent(R.id.bSearchSettings, pendingIntent);
        
		// Tell the AppWidgetManager to perform an update on the current app widget
	    appWidgetManager.updateAppWidget(appWidgetId, rViews);
	}
	
	/**
	 * Fills the current conditions from the time node two hours ahead and three day slots at 15:00
	 * on later days.
	 */
	private void displayForecast(Forecast forecast, Prefs prefs, Context context, RemoteViews rViews) {
		String locationName = forecast.GetPlaceName(prefs.getAreaType(), prefs.isUseLocal());
		
		String[] periodNames = context.getResources().getStringArray(R.array.period_names);
		
		// Get forecast
		TimeNode tn1;
		TimeNode tn2;
		TimeNode tn3;
		TimeNode tn4;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		calendar.add(Calendar.HOUR, 2); // 2 hours in the future
		tn1 = forecast.GetTimeNode(calendar.getTime()); // Take a look in the future
		// The day slots start from tn1's start date with the hour set to 15, minutes unchanged.
		// With tn1.Period above 1 the first slot moves a day on: a period-2 node starting Monday
		// gives tn2 Tuesday, tn3 Wednesday and tn4 Thursday. Period 0 or 1 gives Monday, Tuesday
		// and Wednesday.
		calendar.setTime(tn1.FromDate);
		calendar.set(Calendar.HOUR_OF_DAY, 15); // Point at 15:00
		if (tn1.Period > 1) {
			calendar.add(Calendar.DATE, 1); // Add one day for the later periods
		}
		tn2 = forecast.GetTimeNode(calendar.getTime());
		calendar.add(Calendar.DATE, 1); // Proceed to next day
		tn3 = forecast.GetTimeNode(calendar.getTime()); // Use next day at 15:00
		calendar.add(Calendar.DATE, 1); // Proceed to next day
		tn4 = forecast.GetTimeNode(calendar.getTime()); // Use next day at 15:00
		
		// Select imperial or metric temperatures and precipitation
		String temperature;
		String precipitation;
		if (!prefs.isUseMetric()) {
			DecimalFormat df = new DecimalFormat("#");
			// Imperial mode converts Celsius to Fahrenheit and millimetres to inches: 20.0 becomes
			// 68, and 2.5 mm becomes 0.0984, shown as "0.1in" by the #.## pattern.
			temperature = df.format(tn1.Temperature * 9.0 / 5.0 + 32);
			df = new DecimalFormat("#.##");
			precipitation = df.format(tn1.Precipitation * 0.0393700787) + "in";
		} else {
			DecimalFormat df = new DecimalFormat("#");
			temperature = df.format(tn1.Temperature);
			df = new DecimalFormat("#.##");
			precipitation = df.format(tn1.Precipitation) + "mm";
		}
		
		SetSymbolImage(prefs, forecast, context, rViews, R.id.ivDay1, tn1);
		rViews.setTextViewText(R.id.tvLocation, locationName);
		rViews.setTextViewText(R.id.tvLocationMed, locationName);
		rViews.setTextViewText(R.id.tvLocationSmall, locationName);
		rViews.setViewVisibility(R.id.tvLocation, View.GONE);
		rViews.setViewVisibility(R.id.tvLocationMed, View.GONE);
		rViews.setViewVisibility(R.id.tvLocationSmall, View.GONE);
		// All three location views are hidden first, then one is shown by length: more than 17
		// characters uses the small view, 15 to 17 the medium one, and 14 or fewer the normal one.
		if (locationName.length() > 17) {
			rViews.setViewVisibility(R.id.tvLocationSmall, View.VISIBLE);
		} else if (locationName.length() > 14) {
			rViews.setViewVisibility(R.id.tvLocationMed, View.VISIBLE);
		} else {
			rViews.setViewVisibility(R.id.tvLocation, View.VISIBLE);
		}
		Place place = forecast.GetPlace(prefs.isUseLocal());
		if (place != null) {
			// Shows the place one area level above the chosen type. If that name already appears
			// in the location name, case-insensitively, it steps to two and then three levels
			// above.
			String countryName = place.GetPlaceName(prefs.getAreaType() - 1); 
			if (countryName != null && locationName.toLowerCase().contains(countryName.toLowerCase())) {
				// Try one level away if countryname is also locationName
				countryName = place.GetPlaceName(prefs.getAreaType() - 2);
				if (countryName != null && locationName.toLowerCase().contains(countryName.toLowerCase())) {
					// Try two levels away
					countryName = place.GetPlaceName(prefs.getAreaType() - 3);
				}
			}
			rViews.setTextViewText(R.id.tvCountry, countryName);
		}
		rViews.setTextViewText(R.id.tvTemp1r, temperature + "°");
		rViews.setTextViewText(R.id.tvTemp1b, temperature + "°");
		rViews.setTextViewText(R.id.tvTemp1b2, temperature + "°");
		rViews.setViewVisibility(R.id.tvTemp1r, View.GONE);
		rViews.setViewVisibility(R.id.tvTemp1b, View.GONE);
		rViews.setViewVisibility(R.id.tvTemp1b2, View.GONE);
		// The colour variant is picked from the Celsius value even in imperial mode: above 0 uses
		// tvTemp1r, -10 or below uses tvTemp1b2, and values in between, such as -3, use tvTemp1b.
		if (tn1.Temperature > 0.0) {
			rViews.setViewVisibility(R.id.tvTemp1r, View.VISIBLE);
		} else if (tn1.Temperature <= -10.0) {
			rViews.setViewVisibility(R.id.tvTemp1b2, View.VISIBLE);
		} else {
			rViews.setViewVisibility(R.id.tvTemp1b, View.VISIBLE);
		}
		String dayname = GetDayName(tn1.FromDate, false);
		String periodName;
		// Period 2 shows only the day name; other periods append their lowercased entry from
		// period_names, indexed directly by tn1.Period.
		if (tn1.Period != 2)
			periodName = dayname + " " + periodNames[tn1.Period].toLowerCase();
		else
			periodName = dayname;
		rViews.setTextViewText(R.id.tvPeriod, periodName);
		String description = tn1.SymbolName;
		// The threshold is checked on the raw millimetre value, before any inch conversion.
		if (tn1.Precipitation >= 0.1)
			description += " " + precipitation;
		rViews.setTextViewText(R.id.tvForecast, description);
		rViews.setTextViewText(R.id.tvForecastWind, tn1.WindSpeed);
		SetSymbolImage(prefs, forecast, context, rViews, R.id.ivDay2, tn2);
		SetSymbolImage(prefs, forecast, context, rViews, R.id.ivDay3, tn3);
		SetSymbolImage(prefs, forecast, context, rViews, R.id.ivDay4, tn4);
	    
		SetSymbolDesc(context, rViews, R.id.tvDay2, R.id.tvTemp2r, R.id.tvTemp2b, tn2, prefs.isUseMetric());
		SetSymbolDesc(context, rViews, R.id.tvDay3, R.id.tvTemp3r, R.id.tvTemp3b, tn3, prefs.isUseMetric());
		SetSymbolDesc(context, rViews, R.id.tvDay4, R.id.tvTemp4r, R.id.tvTemp4b, tn4, prefs.isUseMetric());
	}
	
	/**
	 * Writes the date, week number and clock for a moment five seconds ahead, then switches
	 * between the background image with tvDate and the shadow date, setting the description colour
	 * to match.
	 */
	private void updateClock(Context context, RemoteViews rViews, Prefs prefs) {
		Locale loc = Locale.getDefault();
	    Date nowDate = new Date();
	    nowDate.setTime(nowDate.getTime() + 5000); // Update to look good even if we update before we flip minute
	    DateFormat dayFormat = new SimpleDateFormat("d");
	    String datestring = dayFormat.format(nowDate); // Get day of month
	    DateFormat monthFormat = new SimpleDateFormat("MMMM", loc);
	    String monthname = monthFormat.format(nowDate); // Get month name
	    DateFormat weekFormat = new SimpleDateFormat("w");
	    String weekname = context.getResources().getString(R.string.week) + " " + weekFormat.format(nowDate); // Get week number
	    // Under a Norwegian default locale, tvDate puts the day before the capitalised month;
	    // other locales put the month first. The shadow text always uses day-first order.
	    if (loc.getCountry().equals("NO")) {
	        rViews.setTextViewText(R.id.tvDate, datestring + " " + monthname.substring(0, 1).toUpperCase(loc) + monthname.substring(1) + " - " + weekname);
	        // Shadow always starts with day of month
	        rViews.setTextViewText(R.id.tvDateShadow, datestring + " " + monthname.substring(0, 1).toUpperCase(loc) + monthname.substring(1) + " - " + weekname);
	    } else {
	        rViews.setTextViewText(R.id.tvDate, monthname.substring(0, 1).toUpperCase(loc) + monthname.substring(1) + " " + datestring + " - " + weekname);
	        rViews.setTextViewText(R.id.tvDateShadow, datestring + " " + monthname.substring(0, 1).toUpperCase(loc) + monthname.substring(1) + " - " + weekname);
	    }
	    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
	    rViews.setTextViewText(R.id.tvClock, simpleDateFormat.format(nowDate));
	    
	    // Exactly one of tvDate and tvDateShadow is visible: with the background the text turns a
	    // muted blue-grey, and without it the text is white.
	    if (prefs.isUseBackground()) {
	    	rViews.setViewVisibility(R.id.ivBackDay, View.VISIBLE); // Show image
	    	rViews.setViewVisibility(R.id.tvDate, View.VISIBLE); // Show date
	    	rViews.setViewVisibility(R.id.tvDateShadow, View.GONE); // Hide shadow date
	    	// Turn symbol desc darker blue
	    	rViews.setTextColor(R.id.tvForecast, Color.rgb(176, 176, 208));
	    	rViews.setTextColor(R.id.tvForecastWind, Color.rgb(176, 176, 208));
	    } else {
	    	rViews.setViewVisibility(R.id.ivBackDay, View.INVISIBLE); // Hide image
	    	rViews.setViewVisibility(R.id.tvDate, View.GONE); // Hide date
	    	rViews.setViewVisibility(R.id.tvDateShadow, View.VISIBLE); // Show shadow date
	    	// Turn symbol desc white
	    	rViews.setTextColor(R.id.tvForecast, Color.WHITE);
	    	rViews.setTextColor(R.id.tvForecastWind, Color.WHITE);
	    }
  	}
}
