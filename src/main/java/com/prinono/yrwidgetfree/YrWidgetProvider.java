/*
 * Holds helpers shared by the widget providers. These fill RemoteViews and keep the choice of the
 * alarm clock app to open. SetAlarmClockVendor probes a fixed list of clock activities and stores
 * the first one installed under YrAlarmClock. GetAlarmClockIntent reads that value back, so it
 * returns null until the probe has found a clock. The remaining static helpers set the refresh
 * icon, the weather symbol image, and the day name and temperature texts of one forecast period.
 */
package com.prinono.yrwidgetfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class YrWidgetProvider extends AppWidgetProvider {
	// Known alarm clock activities (package, activity), the first one found is used
	private static final String[][] ALARM_CLOCKS = {
		{"com.android.deskclock", "com.android.deskclock.DeskClock"}, // Stock Android
		{"com.google.android.deskclock", "com.android.deskclock.DeskClock"}, // Google
		{"com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"}, // HTC
		{"com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage"}, // Samsung
		{"com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock"}, // Motorola
		{"com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer_WorldClock"} // Sony Ericsson
	};

	static void UpdateRefreshButton(Context context, RemoteViews rViews, boolean isOnline, boolean isUpdating) {
		// Offline, the button is removed from the layout (GONE), not just hidden. Online, the busy
		// drawable shows while an update runs.
		if (isOnline) {
			rViews.setImageViewResource(R.id.ivRefresh, isUpdating ? R.drawable.refresh_busy : R.drawable.refresh);
			rViews.setViewVisibility(R.id.ivRefresh, View.VISIBLE);
		} else {
			rViews.setViewVisibility(R.id.ivRefresh, View.GONE);
		}
	}

	static void SetAlarmClockVendor(Context context) {
		PackageManager pm = context.getPackageManager();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// If no clock is found, the key stays removed and no stale value survives. If a clock is
		// found, the later putString in the same editor replaces the removal.
		editor.remove("YrAlarmClock");
		for (String[] clock : ALARM_CLOCKS) {
			ComponentName cn = new ComponentName(clock[0], clock[1]);
			try {
				// getActivityInfo throws NameNotFoundException when the activity is not installed,
				// and the empty catch moves on to the next entry.
				pm.getActivityInfo(cn, 0);
				editor.putString("YrAlarmClock", cn.flattenToString());
				Log.d("YrWidget", "Alarm clock found: " + cn.flattenToString());
				break;
			} catch (PackageManager.NameNotFoundException e) { }
		}
		editor.commit();
	}

	PendingIntent GetAlarmClockIntent(Context context) {
		String clock = PreferenceManager.getDefaultSharedPreferences(context).getString("YrAlarmClock", null);
		if (clock == null) return null;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(ComponentName.unflattenFromString(clock));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes it with
		// the current intent.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	static String GetDayName(Date date, boolean isShort) {
		Locale loc = Locale.getDefault();
		// The weekday is Norwegian only when the device country is NO; every other country gets
		// English. For example, Friday gives "Friday", or "Fri" when isShort is set, and a
		// Norwegian Friday gives "Fredag" or "Fre".
		if (!loc.getCountry().equals("NO")) {
			loc = Locale.ENGLISH;
		}
		String dayname = new SimpleDateFormat("EEEE", loc).format(date);
		if (isShort) {
			dayname = dayname.substring(0, 3);
		}
		return dayname.substring(0, 1).toUpperCase() + dayname.substring(1);
	}

	static void SetSymbolImage(Prefs prefs, Forecast forecast, Context context, RemoteViews rViews, int viewId, TimeNode tn) {
		// Drawables are named icon<icon type>_<symbol number><d|n>, e.g. icon1_04n
		String name = String.format(Locale.US, "icon%d_%02d%s", prefs.getIconType(), tn.SymbolNumber, forecast.IsNightForecast(tn) ? "n" : "d");
		// The drawable is looked up by name at run time, so a symbol or icon type without a
		// matching drawable gets identifier 0.
		rViews.setImageViewResource(viewId, context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
	}

	static void SetSymbolDesc(Context context, RemoteViews rViews, int dayId, int tempRedId, int tempBlueId, TimeNode tn, boolean useMetric) {
		rViews.setTextViewText(dayId, GetDayName(tn.FromDate, true));

		DecimalFormat df = new DecimalFormat("#");
		// For example, 10 °C becomes 9 * 10 / 5 + 32 = 50, which is shown as "50°". The "#"
		// pattern prints no decimals.
		String temp = df.format(useMetric ? tn.Temperature : 9 * tn.Temperature / 5 + 32) + "\u00B0";
		rViews.setTextViewText(tempRedId, temp);
		rViews.setTextViewText(tempBlueId, temp);
		// The colour follows the Celsius value even when Fahrenheit is shown. Above 0 the text is
		// red; 0 and below is blue. Both views get the text, and only one is visible.
		if (tn.Temperature > 0) {
			rViews.setViewVisibility(tempRedId, View.VISIBLE);
			rViews.setViewVisibility(tempBlueId, View.GONE);
		} else {
			rViews.setViewVisibility(tempRedId, View.GONE);
			rViews.setViewVisibility(tempBlueId, View.VISIBLE);
		}
	}
}
