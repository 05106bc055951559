/*
 * Checks the static helpers of YrWidgetProvider: the day name and colour of a temperature, the day
 * or night icon from the chosen icon set, and the alarm clock intent found from an installed clock
 * package. The views are read either by applying RemoteViews to a real layout, or by catching the
 * image resource that a RemoteViews subclass is given.
 */
package com.prinono.yrwidgetfree;

import static com.prinono.yrwidgetfree.XmlForecast.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YrWidgetProviderTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The fixed start keeps the day name the same on every run.
	 */
	private static TimeNode Node(double temperature, int symbol) {
		TimeNode tn = new TimeNode();
		tn.FromDate = new Date(1765450800000L); // Thursday 11 December 2025, 12:00 in Oslo
		tn.Temperature = temperature;
		tn.SymbolNumber = symbol;
		return tn;
	}

	/**
	 * Fills the second day's views of the main layout, then applies the RemoteViews to get real
	 * views to read.
	 */
	private View Day2(TimeNode tn, boolean useMetric) {
		RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.main);
		YrWidgetProvider.SetSymbolDesc(context, rViews, R.id.tvDay2, R.id.tvTemp2r, R.id.tvTemp2b, tn, useMetric);
		return rViews.apply(context, null);
	}

	private static String Text(View view, int id) {
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	@Test
	public void SetSymbolDescShowsWarmInRedAndColdInBlue() {
		View view = Day2(Node(3.4, 1), true);
		assertEquals("Thu", Text(view, R.id.tvDay2));
		// 3.4 appears as 3 in the red view, and the blue view is hidden.
		assertEquals("3\u00B0", Text(view, R.id.tvTemp2r));
		assertEquals(View.VISIBLE, view.findViewById(R.id.tvTemp2r).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.tvTemp2b).getVisibility());

		// Zero counts as cold: blue shows and red is hidden.
		view = Day2(Node(0, 1), true);
		assertEquals(View.GONE, view.findViewById(R.id.tvTemp2r).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.tvTemp2b).getVisibility());
		assertEquals("0\u00B0", Text(view, R.id.tvTemp2b));

		// Fahrenheit, still blue at freezing
		view = Day2(Node(-5, 1), false);
		// -5 °C is 23 °F (-5 × 9/5 + 32 = 23), and it stays blue.
		assertEquals("23\u00B0", Text(view, R.id.tvTemp2b));
		assertEquals(View.VISIBLE, view.findViewById(R.id.tvTemp2b).getVisibility());
	}

	@Test
	public void SetSymbolImageChoosesNightAndIconSet() throws Exception {
		final int[] image = new int[1];
		// The subclass records the resource instead of setting it, so the chosen drawable can be
		// read back.
		RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.main) {
			@Override
			public void setImageViewResource(int viewId, int srcId) {
				image[0] = srcId;
			}
		};
		Date now = new Date();
		// A default Prefs uses icon set 1, as the first two expectations show.
		Prefs prefs = new Prefs();
		Forecast day = XmlForecast.Read(new Date(now.getTime() + HOUR), "never_set=\"true\"", now, 20);
		Forecast night = XmlForecast.Read(new Date(now.getTime() + HOUR), "never_rise=\"true\"", now, 20);

		// never_set makes every time day, so symbol 4 gives the d icon; never_rise gives the n
		// icon.
		YrWidgetProvider.SetSymbolImage(prefs, day, context, rViews, R.id.ivDay1, Node(0, 4));
		assertEquals(R.drawable.icon1_04d, image[0]);
		YrWidgetProvider.SetSymbolImage(prefs, night, context, rViews, R.id.ivDay1, Node(0, 12));
		assertEquals(R.drawable.icon1_12n, image[0]);
		// Icon type 2 switches to the icon2 set.
		prefs.setIconType(2);
		YrWidgetProvider.SetSymbolImage(prefs, night, context, rViews, R.id.ivDay1, Node(0, 3));
		assertEquals(R.drawable.icon2_03n, image[0]);
	}

	@Test
	public void AlarmClockOfTheVendorFoundOnThePhone() {
		YrWidgetProviderSmall provider = new YrWidgetProviderSmall();
		// With no vendor clock installed, no intent is found.
		YrWidgetProvider.SetAlarmClockVendor(context);
		assertNull(provider.GetAlarmClockIntent(context));

		ActivityInfo clock = new ActivityInfo();
		clock.packageName = "com.sec.android.app.clockpackage";
		clock.name = "com.sec.android.app.clockpackage.ClockPackage";
		// SetAlarmClockVendor must run again after the clock is added, and again after it is
		// removed, for GetAlarmClockIntent to reflect the change.
		shadowOf(context.getPackageManager()).addOrUpdateActivity(clock);
		YrWidgetProvider.SetAlarmClockVendor(context);
		assertEquals(new ComponentName(clock.packageName, clock.name),
			shadowOf(provider.GetAlarmClockIntent(context)).getSavedIntent().getComponent());

		shadowOf(context.getPackageManager()).removePackage(clock.packageName);
		YrWidgetProvider.SetAlarmClockVendor(context);
		assertNull(provider.GetAlarmClockIntent(context));
	}
}
