/*
 * Drives a small home-screen weather widget. Each redraw re-arms a ten-second alarm that
 * rebroadcasts YR_WIDGET_UPDATE, so onReceive and onUpdate keep redrawing every widget id bound to
 * this provider. updateAppWidget loads the per-widget Forecast and Prefs, picks a layout from the
 * background setting and screen size, and draws the clock and background. When a forecast update
 * or location check is pending, it starts ForecastUpdateService. Once the forecast is ready, it
 * fills the forecast views through displayForecast and wires the tap actions. The same
 * background/size test chooses the layout id handed to the service and the meteogram, so they work
 * with the layout shown here.
 */
package com.prinono.yrwidgetfree;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Calls helpers inherited from YrWidgetProvider, such as SetSymbolImage, SetSymbolDesc,
 * UpdateRefreshButton and GetDayName, while building each widget's RemoteViews.
 */
public class YrWidgetProviderSmall extends YrWidgetProvider {
	
	public static final String LOG_TAG = "YrWidgetSmall";
	/**
	 * Action of the self-scheduled refresh broadcast. onReceive matches on it, updateAppWidget
	 * builds its alarm intent from it, and onDisabled builds the intent it cancels from it.
	 */
	public static String YR_WIDGET_UPDATE ="com.prinono.yrwidget.YR_WIDGET_UPDATE_SMALL";
        
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// The appWidgetIds argument is not used for the redraw; every id bound to the runtime
		// provider class is fetched and redrawn, so one system update refreshes all instances.
		ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        for (int appWidgetId : allWidgetIds) {
        	updateAppWidget(context, appWidgetManager, appWidgetId);        	
        }
		// The base class is called only after all widgets have been redrawn.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}		
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The inherited handling runs before the custom action check, so standard widget
		// broadcasts still reach it.
		super.onReceive(context, intent);
    	// Only the self-scheduled action triggers a redraw here. Each redraw re-arms the alarm, so
    	// this loop repeats about every ten seconds for as long as redraws run.
    	if (intent.getAction().equals(YR_WIDGET_UPDATE)) {
    		ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int appWidgetID: ids) {            	
                updateAppWidget(context, appWidgetManager, appWidgetID);            	
            }             
    	}
	}

	@Override
	public void onDisabled(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0, new Intent(YR_WIDGET_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancels the alarm registered for a YR_WIDGET_UPDATE broadcast built with request code 0
		// and FLAG_UPDATE_CURRENT.
		am.cancel(pendIntent);
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);        
        for (int appWidgetID: ids) {
            Forecast forecast = Forecast.Load(context, appWidgetID);
            // A forecast whose XML URL is still null is saved; forecasts that already have a URL
            // are left untouched.
            if (forecast.GetXmlUrl() == null) {
                forecast.Save(context);
            }
        }                
        // Runs once, after all instances have been visited and before the base onEnabled.
        SetAlarmClockVendor(context);
		super.onEnabled(context);
	}

	/**
	 * Builds the complete RemoteViews for one widget id and pushes it with
	 * AppWidgetManager.updateAppWidget. Each call first re-arms the refresh alarm, which keeps the
	 * ten-second cycle going.
	 */
	private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {		
		// Schedule the next YR_WIDGET_UPDATE broadcast with AlarmManager -------
		PendingIntent pendIntent = PendingIntent.getBroadcast(context, 1, new Intent(YR_WIDGET_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT);		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts from boot and does not wake the device; the alarm fires 10,000
		// ms (10 s) from now. Because every widget's call produces the same PendingIntent (same
		// action, request code 1), setExact replaces the earlier alarm instead of adding another.
		am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10000, pendIntent);
		//------------------------------------------------------------------------
		
		RemoteViews rViews;        
		Forecast forecast = Forecast.Load(context, appWidgetId);
        Prefs prefs = new Prefs(context, appWidgetId);
        // Set when local-location mode finds no enabled provider. It later blocks the
        // ready-forecast branch, so the error view set below is not hidden again.
        boolean reinit = false;
        
        // An icon type below 1 counts as unset. It is raised to 1 in Prefs, copied as the string
        // "1" under YrIconType in the default shared preferences, and then the icon screen is
        // opened.
        if (prefs.getIconType() < 1) {
        	// Switch to icon type 1 and let the user see the icon screen
        	prefs.setIconType(1);
            SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor shpe = shp.edit();  
            shpe.putString("YrIconType", "1");
            shpe.commit();        	
            Intent intentIcons = new Intent(context, YrWidgetIcons.class);            
            // Starting an activity from a non-Activity context such as a receiver requires
            // FLAG_ACTIVITY_NEW_TASK.
            intentIcons.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentIcons);
        }
        
        // Background values below 5 use R.layout.main on non-xlarge screens; values of 5 and
        // above, or any xlarge screen, use mainshadow. For example, background 3 on a phone gives
        // main and background 6 gives mainshadow. The same test is repeated for every layout extra
        // below, so all copies must change together.
        if (prefs.getBackground() < 5 && !isXlarge(context)) {
        	rViews = new RemoteViews(context.getPackageName(), R.layout.main);		
        } else {
        	rViews = new RemoteViews(context.getPackageName(), R.layout.mainshadow);
        }        
        
        // The clock and background are drawn on every pass, whatever the network or forecast
        // state.
        updateClock(context, rViews);
        updateBackground(context, rViews, forecast, prefs);
                
        // When offline, no service is started and tvLoading keeps the layout's text, but a
        // forecast that is already ready is still displayed below.
        boolean isOnline = HttpUtils.isOnline(context);
        if (isOnline) {
            rViews.setViewVisibility(R.id.llSettings, View.GONE);                   
            rViews.setTextViewText(R.id.tvLoading, context.getResources().getString(R.string.loading));            
        	LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			// Local location is enabled but both the GPS and network providers are off. The
			// forecast area is hidden, and the location error text and the settings buttons are
			// shown.
			if (prefs.isUseLocal() && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	            rViews.setViewVisibility(R.id.llMain, View.GONE);
	            rViews.setViewVisibility(R.id.tvLoading, View.VISIBLE);
	            rViews.setViewVisibility(R.id.llSettings, View.VISIBLE);
	            rViews.setTextViewText(R.id.tvLoading, context.getResources().getString(R.string.location_error));            
	            reinit = true;
			} else if (forecast.IsUpdatePending(prefs) || forecast.IsLocationCheckPending(prefs)) {
        		Intent updateForecastIntent = new Intent(context, ForecastUpdateService.class);                
                updateForecastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                if (prefs.getBackground() < 5 && !isXlarge(context)) {
                	updateForecastIntent.putExtra("layout", R.layout.main);
                } else {
                	updateForecastIntent.putExtra("layout", R.layout.mainshadow);
                }
                context.startService(updateForecastIntent);
        	}
        }        
        // Receives both the online state and whether the forecast is currently updating.
        UpdateRefreshButton(context, rViews, isOnline, forecast.IsUpdating());              
                
        // Forecast views and tap actions are filled only when the forecast is ready and no
        // location error was shown. Otherwise the widget keeps the loading or error state set
        // above.
        if (forecast.IsReady(prefs) && !reinit) {
            try {
        		displayForecast(forecast, prefs, context, rViews);
            } catch (Exception e) {
            	// A failure while filling the views is logged and swallowed. The partly filled
            	// views are still made visible and pushed.
            	Log.e(LOG_TAG, "onUpdate(): displayForecast failed (" + e.getMessage() + ")");
            }
            rViews.setViewVisibility(R.id.llMain, View.VISIBLE);
            rViews.setViewVisibility(R.id.tvLoading, View.GONE);
            rViews.setViewVisibility(R.id.llSettings, View.GONE);

            Intent meteogramIntent = new Intent(context, YrWidgetMeteogram.class);                        
            meteogramIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            // The data URI carries the widget id so each widget's PendingIntent stays distinct.
            // Intent matching ignores extras but compares data, so without the URI, widgets
            // sharing request code 0 would overwrite each other's extras through
            // FLAG_UPDATE_CURRENT.
            meteogramIntent.setData(Uri.withAppendedPath(Uri.parse("yr_widget://widget/id/"), String.valueOf(appWidgetId)));                                
            meteogramIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);                
            if (prefs.getBackground() < 5 && !isXlarge(context)) {
            	meteogramIntent.putExtra("layout", R.layout.main);
            } else {
            	meteogramIntent.putExtra("layout", R.layout.mainshadow);
            }   
            pendIntent = PendingIntent.getActivity(context, 0, meteogramIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The same meteogram action is attached to the day list, the current icon and the
            // loading text.
            rViews.setOnClickPendingIntent(R.id.llNDays, pendIntent);
            rViews.setOnClickPendingIntent(R.id.ivDay1, pendIntent);            
            rViews.setOnClickPendingIntent(R.id.tvLoading, pendIntent);            

            // In calendar mode, the calendar area opens the intent from GetAlarmClockIntent when
            // it returns one and falls back to the meteogram otherwise. Outside calendar mode it
            // always opens the meteogram.
            if (prefs.isUseCalendar()){
	            PendingIntent pendIntentAlarm = this.GetAlarmClockIntent(context);	            
	            if (pendIntentAlarm != null) {
	            	rViews.setOnClickPendingIntent(R.id.rlCalendarForecast, pendIntentAlarm);	            	
	            } else {
	            	rViews.setOnClickPendingIntent(R.id.rlCalendarForecast, pendIntent);
	            }	            
            } else {
            	rViews.setOnClickPendingIntent(R.id.rlCalendarForecast, pendIntent);
            }            
            
            /////////////////////////////////////////////////////        
            // Manual invocation of update service -------------->        
            Intent intentUpdate = new Intent(context, ForecastUpdateService.class);
            intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intentUpdate.setData(Uri.withAppendedPath(Uri.parse("yr_widget://widget/id/"), String.valueOf(appWidgetId)));
            intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Only this tap path sends force=true; the alarm-driven start above never sets it.
            intentUpdate.putExtra("force", true);            
            if (prefs.getBackground() < 5 && !isXlarge(context)) {
            	intentUpdate.putExtra("layout", R.layout.main);
            } else {
            	intentUpdate.putExtra("layout", R.layout.mainshadow);
            }       
            // This reuses request code 0, but it does not collide with the activity
            // PendingIntents, because service and activity PendingIntents are matched separately.
            pendIntent = PendingIntent.getService(context, 0, intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping the place forces a forecast update ------------------------>
            rViews.setOnClickPendingIntent(R.id.llPlace, pendIntent);        
            // ----------------------------------------------------------------------
                
        }            	    

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);                        
        // FLAG_ONE_SHOT makes each created PendingIntent usable only once; every redraw builds it
        // again. This button is wired on every pass, including the location-error state.
        pendIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        rViews.setOnClickPendingIntent(R.id.bLocactionSettings, pendIntent);   
        
        // Start configIntent activity with ACTION_APPWIDGET_CONFIGURE --------------------------------------- //               
                
        Intent configIntent = new Intent(context, YrWidgetPreferences.class);                        
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.setData(Uri.withAppendedPath(Uri.parse("yr_widget://widget/id/"), String.valueOf(appWidgetId)));                                
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.putExtra("layout", R.layout.main2);
        // The search-settings button always opens YrWidgetPreferences for this widget id with
        // layout main2 and localDisable set, whatever the background choice.
        configIntent.putExtra("localDisable", true);
        pendIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);                
        rViews.setOnClickPendingIntent(R.id.bSearchSettings, pendIntent);        
        
        // /////////////////////////////////////////////////////////////////////////////////////////////////////////        

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, rViews);
        
    }
	
	/**
	 * Fills the current-period views from the time node two hours ahead, then the three daily
	 * slots from nodes at 15:00 on successive days. Numbers are formatted according to the metric
	 * setting.
	 */
	private void displayForecast(Forecast forecast, Prefs prefs, Context context, RemoteViews rViews)
    {        
        String locationName = forecast.GetPlaceName(prefs.getAreaType(), prefs.isUseLocal());
        String temp1;
        String windSpeed;
        String precip;
        
        final String[] periodNames = context.getResources().getStringArray(R.array.period_names); 
        
        Calendar c = Calendar.getInstance();
        
        // Current forecast ------------------------------------------------------------
        c.setTime(new Date());
        // Looks up the node for two hours from now, not for the present instant.
        c.add(Calendar.HOUR, 2);
        TimeNode tn1 = forecast.GetTimeNode(c.getTime());
        
        // Next day forecast -----------------------------------------------------------
        c.setTime(tn1.FromDate);
        // The daily slots start at 15:00 on the current node's start day, skipping that day when
        // tn1.Period exceeds 1. For example, a node starting Monday with period 2 gives Tuesday,
        // Wednesday and Thursday; period 0 or 1 gives Monday, Tuesday and Wednesday.
        c.set(Calendar.HOUR_OF_DAY, 15);
        // For periods above 1 the following forecasts start from the next day
        if (tn1.Period > 1) {
        	c.add(Calendar.DATE, 1);
        }
        
        TimeNode tn2 = forecast.GetTimeNode(c.getTime());
        c.add(Calendar.DATE, 1);
        TimeNode tn3 = forecast.GetTimeNode(c.getTime());
        c.add(Calendar.DATE, 1);
        TimeNode tn4 = forecast.GetTimeNode(c.getTime());

        // Imperial conversions: °F = 9·T/5 + 32 (10 gives 50), m/s × 2.2369362920544025 = mph (5
        // m/s gives 11.18), and mm × 0.0393700787 = inches (30 mm gives 1.18). The "#" pattern
        // rounds to whole numbers and "#.##" to at most two decimals. The non-breaking space keeps
        // each number and its unit together.
        if (!prefs.isUseMetric()) {
            DecimalFormat df1 = new DecimalFormat("#");            
            temp1 = df1.format((9*tn1.Temperature/5 + 32));
            DecimalFormat df2 = new DecimalFormat("#.##");
            windSpeed = df2.format(tn1.WindSpeedMps * 2.2369362920544025) + "\u00A0mph";
            DecimalFormat df3 = new DecimalFormat("#.##");
            precip = df3.format(tn1.Precipitation * 0.0393700787) + "\u00A0in";
        } else {        	
            DecimalFormat df1 = new DecimalFormat("#");
            temp1 = df1.format(tn1.Temperature);
            // Metric wind speed reuses the whole-number pattern, so 3.6 m/s shows as 4, while
            // precipitation keeps up to two decimals.
            windSpeed = df1.format(tn1.WindSpeedMps) + "\u00A0m/s";
            DecimalFormat df3 = new DecimalFormat("#.##");
            precip = df3.format(tn1.Precipitation) + "\u00A0mm";
        }
        
        //------------------------------------------------------------------------------          
                   
        SetSymbolImage(prefs, forecast, context, rViews, R.id.ivDay1, tn1);
        // Show location        
        rViews.setTextViewText(R.id.tvLocation, locationName);
        rViews.setTextViewText(R.id.tvLocationMed, locationName);
        rViews.setTextViewText(R.id.tvLocationSmall, locationName);
        
        rViews.setViewVisibility(R.id.tvLocation, View.INVISIBLE);
        rViews.setViewVisibility(R.id.tvLocationMed, View.INVISIBLE);
        rViews.setViewVisibility(R.id.tvLocationSmall, View.INVISIBLE);        
        
        // Name length picks one of three text views, after all three were made invisible above.
        // Over 12 characters uses tvLocationSmall, 11 or 12 uses tvLocationMed, and up to 10 uses
        // tvLocation. For example, an 11-letter name goes to tvLocationMed.
        if (locationName.length() > 12) {
        	rViews.setViewVisibility(R.id.tvLocationSmall, View.VISIBLE);
        } else if (locationName.length() > 10) {
        	rViews.setViewVisibility(R.id.tvLocationMed, View.VISIBLE);
        } else {
            rViews.setViewVisibility(R.id.tvLocation, View.VISIBLE);
        }
            
        rViews.setTextViewText(R.id.tvTemp1r, temp1 + "\u00B0");        
        rViews.setTextViewText(R.id.tvTemp1b, temp1 + "\u00B0");
        rViews.setTextViewText(R.id.tvTemp1b2, temp1 + "\u00B0");
        rViews.setViewVisibility(R.id.tvTemp1r, View.INVISIBLE);
        rViews.setViewVisibility(R.id.tvTemp1b, View.GONE);
        rViews.setViewVisibility(R.id.tvTemp1b2, View.GONE);
        
        // The raw tn1.Temperature, not the converted text, picks the variant. Above 0 uses
        // tvTemp1r, -10 or below uses tvTemp1b2, and anything between uses tvTemp1b; for example,
        // -3 shows tvTemp1b.
        if (tn1.Temperature > 0) {
            rViews.setViewVisibility(R.id.tvTemp1r, View.VISIBLE);
        } else if (tn1.Temperature <= -10){
            rViews.setViewVisibility(R.id.tvTemp1b2, View.VISIBLE);
        } else {
        	rViews.setViewVisibility(R.id.tvTemp1b, View.VISIBLE);
        }
        

        String s = tn1.SymbolName + ", " + precip + " " + context.getResources().getString(R.string.precipitation) + ", " + 
        		tn1.WindSpeed.toLowerCase() + " " +  windSpeed + " " + context.getResources().getString(R.string.from) + " " + tn1.WindDirection.toLowerCase();
        
        // At 70 characters or more, the line is rebuilt with the short precipitation label. It is
        // not measured again, so it can still reach 70.
        if (s.length() >= 70) {
        	s = tn1.SymbolName + ", " + precip + " " + context.getResources().getString(R.string.precipitation_short) + ", " + 
            		tn1.WindSpeed.toLowerCase() + " " +  windSpeed + " " + context.getResources().getString(R.string.from) + " " + tn1.WindDirection.toLowerCase();
        }
        
        rViews.setTextViewText(R.id.tvForecastLarge, s);                
        
			// periodNames is indexed by tn1.Period, so every period value must fall inside the
			// period_names array.
			String period = periodNames[tn1.Period] + ": " + tn1.SymbolName;
			
			// At 0.1 or more, the amount and wind follow on one line. Otherwise only the wind is
			// added, on a new line when the text so far is 18 characters or fewer.
			if (tn1.Precipitation >= .1) {
				period += " " + precip + ", " + tn1.WindSpeed.toLowerCase();
			} else {
				if (period.length() <= 18) {					
					period += ",\n" + tn1.WindSpeed.toLowerCase();
				} else {
					period += ", " + tn1.WindSpeed.toLowerCase();
				}
			}
			
			// The composed period text is shown only in calendar mode; otherwise tvForecast gets
			// just the period name.
			if (prefs.isUseCalendar()){
	            rViews.setTextViewText(R.id.tvForecast, period);
			} else {
	            rViews.setTextViewText(R.id.tvForecast, periodNames[tn1.Period]);
			}
			
		// Show area name        
        Place place = forecast.GetPlace(prefs.isUseLocal());
        if (place != null){                    
            // Starts at index areaType-1 and steps to the next lower index while the candidate
            // already appears in the location name, trying at most three. For example, with
            // areaType 3, if name 2 is contained, name 1 is tried, then name 0, which is shown
            // unchecked. A null candidate ends the search and is shown as is.
            String countryName = place.GetPlaceName(prefs.getAreaType() - 1);
            if (countryName != null && locationName.toLowerCase().contains(countryName.toLowerCase())) {
            	countryName = place.GetPlaceName(prefs.getAreaType() - 2);
                if (countryName != null && locationName.toLowerCase().contains(countryName.toLowerCase())) {
                	countryName = place.GetPlaceName(prefs.getAreaType() - 3);
                }
            }
            rViews.setTextViewText(R.id.tvCountry, countryName);
            
        }        
        
        String dayName = GetDayName(tn1.FromDate, false);
        // Period 2 shows only the day name; any other period appends its lowercased name after a
        // space.
        if (tn1.Period != 2) {
        	period = dayName + " " + periodNames[tn1.Period].toLowerCase();
        } else {
        	period = dayName;
        }
        rViews.setTextViewText(R.id.tvPeriod, period);
        String desc = tn1.SymbolName;
        // Uses the same 0.1 threshold as above, so the amount appears on the XL line only when it
        // also appears in the period text.
        if (tn1.Precipitation >= .1) {
        	desc += " " + precip;        	
        } 
        rViews.setTextViewText(R.id.tvForecastXL, desc);
        rViews.setTextViewText(R.id.tvForecastWind, tn1.WindSpeed);

        // The three daily slots get their icons and texts from tn2 to tn4; SetSymbolDesc also
        // receives the metric flag for its own formatting.
        SetSymbolImage(prefs, forecast, context, rViews, R.id.ivDay2, tn2);
        SetSymbolImage(prefs, forecast, context, rViews, R.id.ivDay3, tn3);
        SetSymbolImage(prefs, forecast, context, rViews, R.id.ivDay4, tn4);

        SetSymbolDesc(context, rViews, R.id.tvDay2, R.id.tvTemp2r, R.id.tvTemp2b, tn2, prefs.isUseMetric());
        SetSymbolDesc(context, rViews, R.id.tvDay3, R.id.tvTemp3r, R.id.tvTemp3b, tn3, prefs.isUseMetric());
        SetSymbolDesc(context, rViews, R.id.tvDay4, R.id.tvTemp4r, R.id.tvTemp4b, tn4, prefs.isUseMetric());

    }

	/**
	 * Hides all six background images, then shows at most one, chosen by the background
	 * preference. 1 picks day or night from the current node, 2 shows day, 3 shows night, 4 shows
	 * ivBack2, and 5 to 7 show ivBack3 to ivBack5. Any other value leaves none visible.
	 */
	private void updateBackground(Context context, RemoteViews rViews, Forecast forecast, Prefs prefs ) {
		// Hide all backgrounds first
        
        rViews.setViewVisibility(R.id.ivBackDay, View.INVISIBLE);
        rViews.setViewVisibility(R.id.ivBackNight, View.INVISIBLE);
        rViews.setViewVisibility(R.id.ivBack2, View.INVISIBLE);
        rViews.setViewVisibility(R.id.ivBack3, View.INVISIBLE);
        rViews.setViewVisibility(R.id.ivBack4, View.INVISIBLE);
        rViews.setViewVisibility(R.id.ivBack5, View.INVISIBLE);
        
        // Calendar mode swaps the large forecast line for the calendar block, and the other mode
        // does the reverse.
        if (prefs.isUseCalendar()) {
        	rViews.setViewVisibility(R.id.llCalendar, View.VISIBLE);
        	rViews.setViewVisibility(R.id.tvForecastLarge, View.GONE);
        } else {
        	rViews.setViewVisibility(R.id.llCalendar, View.GONE);
        	rViews.setViewVisibility(R.id.tvForecastLarge, View.VISIBLE);
        }
        
        if (prefs.getBackground() == 1) {
        	// Auto day/night mode
            TimeNode tn = forecast.GetTimeNode(new Date());
        	// With no node for the current time, auto mode falls back to the day image.
        	if (tn != null && forecast.IsNightForecast(tn)) {
            	rViews.setViewVisibility(R.id.ivBackNight, View.VISIBLE);     
                // Text colours change only for values 1 to 4 on non-xlarge screens. tvLoading is
                // always white, the other texts are white on the night image and black otherwise,
                // and values 5 to 7 keep the layout's colours.
                if (!isXlarge(context)) {                
                	rViews.setTextColor(R.id.tvLoading, Color.WHITE);                
                	rViews.setTextColor(R.id.tvDay2, Color.WHITE);
                	rViews.setTextColor(R.id.tvDay3, Color.WHITE);
                	rViews.setTextColor(R.id.tvDay4, Color.WHITE);
                	rViews.setTextColor(R.id.tvLocation, Color.WHITE);
                	rViews.setTextColor(R.id.tvLocationSmall, Color.WHITE);
                	rViews.setTextColor(R.id.tvLocationMed, Color.WHITE);
                	rViews.setTextColor(R.id.tvForecast, Color.WHITE);
                }
            }  else {
            	rViews.setViewVisibility(R.id.ivBackDay, View.VISIBLE);
                if (!isXlarge(context)) {                
                	rViews.setTextColor(R.id.tvLoading, Color.WHITE);                
                	rViews.setTextColor(R.id.tvDay2, Color.BLACK);
                	rViews.setTextColor(R.id.tvDay3, Color.BLACK);
                	rViews.setTextColor(R.id.tvDay4, Color.BLACK);
                	rViews.setTextColor(R.id.tvLocation, Color.BLACK);
                	rViews.setTextColor(R.id.tvLocationSmall, Color.BLACK);
                	rViews.setTextColor(R.id.tvLocationMed, Color.BLACK);
                	rViews.setTextColor(R.id.tvForecast, Color.BLACK);
                }
            }
        } else if (prefs.getBackground() == 2) {
            rViews.setViewVisibility(R.id.ivBackDay, View.VISIBLE);
            if (!isXlarge(context)) {                
            	rViews.setTextColor(R.id.tvLoading, Color.WHITE);                
            	rViews.setTextColor(R.id.tvDay2, Color.BLACK);
            	rViews.setTextColor(R.id.tvDay3, Color.BLACK);
            	rViews.setTextColor(R.id.tvDay4, Color.BLACK);
            	rViews.setTextColor(R.id.tvLocation, Color.BLACK);
            	rViews.setTextColor(R.id.tvLocationSmall, Color.BLACK);
            	rViews.setTextColor(R.id.tvLocationMed, Color.BLACK);
            	rViews.setTextColor(R.id.tvForecast, Color.BLACK);
            }
        } else if (prefs.getBackground() == 3) {
            rViews.setViewVisibility(R.id.ivBackNight, View.VISIBLE);
            if (!isXlarge(context)) {                
            	rViews.setTextColor(R.id.tvLoading, Color.WHITE);                
            	rViews.setTextColor(R.id.tvDay2, Color.WHITE);
            	rViews.setTextColor(R.id.tvDay3, Color.WHITE);
            	rViews.setTextColor(R.id.tvDay4, Color.WHITE);
            	rViews.setTextColor(R.id.tvLocation, Color.WHITE);
            	rViews.setTextColor(R.id.tvLocationSmall, Color.WHITE);
            	rViews.setTextColor(R.id.tvLocationMed, Color.WHITE);
            	rViews.setTextColor(R.id.tvForecast, Color.WHITE);
            }
        } else if (prefs.getBackground() == 4) {
            rViews.setViewVisibility(R.id.ivBack2, View.VISIBLE);
            if (!isXlarge(context)) {                
            	rViews.setTextColor(R.id.tvLoading, Color.WHITE);                
            	rViews.setTextColor(R.id.tvDay2, Color.BLACK);
            	rViews.setTextColor(R.id.tvDay3, Color.BLACK);
            	rViews.setTextColor(R.id.tvDay4, Color.BLACK);
            	rViews.setTextColor(R.id.tvLocation, Color.BLACK);
            	rViews.setTextColor(R.id.tvLocationSmall, Color.BLACK);
            	rViews.setTextColor(R.id.tvLocationMed, Color.BLACK);
            	rViews.setTextColor(R.id.tvForecast, Color.BLACK);
            }
        } else if (prefs.getBackground() == 5) {
        	rViews.setViewVisibility(R.id.ivBack3, View.VISIBLE);                
        } else if (prefs.getBackground() == 6) {
            rViews.setViewVisibility(R.id.ivBack4, View.VISIBLE);
        } else if (prefs.getBackground() == 7) {
            rViews.setViewVisibility(R.id.ivBack5, View.VISIBLE);
        }		
	}
	private boolean isXlarge(Context context) {
		// Masks screenLayout down to its size bits; only SCREENLAYOUT_SIZE_XLARGE returns true, so
		// large and smaller screens return false.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	private void updateClock(Context context, RemoteViews rViews) {
		Locale loc = Locale.getDefault();
		// A default locale with country NO keeps its own language and shows tvClock. Every other
		// locale switches to English and shows tvClockEng; both clock views receive the same text.
		if (loc.getCountry().equals("NO")) {
			rViews.setViewVisibility(R.id.tvClock, View.VISIBLE);
			rViews.setViewVisibility(R.id.tvClockEng,  View.GONE);
		} else {
			loc = Locale.ENGLISH;
			rViews.setViewVisibility(R.id.tvClock, View.GONE);
			rViews.setViewVisibility(R.id.tvClockEng,  View.VISIBLE);
		}
		
		Date nowDate = new Date(); 
		// The displayed time runs five seconds ahead of now, so a minute that turns within those
		// seconds already shows the next minute.
		nowDate.setTime(nowDate.getTime() + 5000); // Add 5 seconds
		
		// Day name ------------------------------------------------------------
		DateFormat f = new SimpleDateFormat("EEEE", loc);		
		String dayname = f.format(nowDate);		
		// Only the exact English name matches; in portrait it becomes "Wedn.". After that, the
		// first letter of the name is uppercased.
		if (dayname.equals("Wednesday") && (context.getResources().getConfiguration().orientation) == Configuration.ORIENTATION_PORTRAIT) {
			dayname = "Wedn.";
		}
		rViews.setTextViewText(R.id.tvDayName, dayname.substring(0, 1).toUpperCase() + dayname.substring(1));
		
		// Month name ----------------------------------------------------------
		DateFormat f1 = new SimpleDateFormat("d");		
		// The "d" pattern has no locale argument and uses the default locale, not loc.
		String datestring = f1.format(nowDate);
		DateFormat f2 = new SimpleDateFormat("MMMM", loc);
		String monthname = f2.format(nowDate);
		// Keeps at most three characters with the first letter uppercased, so "january" becomes
		// "Jan"; Math.min covers names shorter than three characters.
		monthname = monthname.substring(0, 1).toUpperCase() + monthname.substring(1, Math.min(3, monthname.length()));		

		// Week number ---------------------------------------------------------
		DateFormat f3 = new SimpleDateFormat("w");		
		// The "w" pattern also uses the default locale's week rules, and the number follows the
		// localized week label.
		String week = context.getResources().getString(R.string.week) + " " + f3.format(nowDate);

		// Set date string -----------------------------------------------------
		if (loc.getCountry().equals("NO")) {			
			rViews.setTextViewText(R.id.tvDate, datestring + " " + monthname);			
		} else {
			rViews.setTextViewText(R.id.tvDate, monthname + " " + datestring);            			
		}
		rViews.setTextViewText(R.id.tvWeek, week);
		
		// XL date strings =============================================================
		
		// Set date string -----------------------------------------------------
		if (loc.getCountry().equals("NO")) {
			// monthname is already cut to three characters, so the XL lines also show the
			// abbreviation, such as "Jan 5 - " followed by the week text. Each XL line is written
			// twice, once for the plain view and once for the shadow view.
			rViews.setTextViewText(R.id.tvDateXL, datestring + " " + monthname.substring(0, 1).toUpperCase() + monthname.substring(1) + " - " + week);
			rViews.setTextViewText(R.id.tvDateShadowXL, datestring + " " + monthname.substring(0, 1).toUpperCase() + monthname.substring(1) + " - " + week);			
		} else {
			rViews.setTextViewText(R.id.tvDateXL, monthname.substring(0, 1).toUpperCase() + monthname.substring(1) + " " + datestring + " - " + week);            			
			rViews.setTextViewText(R.id.tvDateShadowXL, monthname.substring(0, 1).toUpperCase() + monthname.substring(1) + " " + datestring + " - " + week);			
		}
		
		// Format clock output ----------------------------------------------------------------------------
		DateFormat f4 = new SimpleDateFormat("HH:mm");
		// HH gives 24-hour time in both clock views, whatever the locale.
		rViews.setTextViewText(R.id.tvClock, f4.format(nowDate));
		rViews.setTextViewText(R.id.tvClockEng, f4.format(nowDate));
	}
	
}
