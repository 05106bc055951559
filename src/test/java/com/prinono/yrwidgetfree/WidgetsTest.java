/*
 * Runs the three widgets end to end with HomeScreen: placing them, running rounds of services,
 * fixes and alarms, then reading the texts they show. Each test starts from a connected phone with
 * location on and permitted. The tests check the forecast at the position, the message when
 * location is off, and which widget gets a fix. They also check the tap that forces a refresh, the
 * lock screen line, and a chosen place overriding the position.
 */
package com.prinono.yrwidgetfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.HomeScreen;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private final HomeScreen home = new HomeScreen();

	@Before
	public void PhoneOn() {
		home.PhoneOn();
	}

	@Test
	public void SmallShowsTheForecastAtThePosition() throws Exception {
		home.PlaceWidgets();
		// Each round runs the started services, hands over the position and fires the alarms that
		// are due. Four rounds are enough here for the texts to be filled.
		home.Rounds(4);
		Map<String, String> texts = home.Texts(home.small);
		assertEquals("Oslo Sentrum", texts.get("tvLocationMed"));
		// Which temperature view is visible depends on the temperature, so any of the three is
		// accepted.
		assertTrue(texts.get("tvTemp1r") != null || texts.get("tvTemp1b") != null || texts.get("tvTemp1b2") != null);
		// (?s) lets .+ span the line breaks of a forecast text over several lines.
		assertTrue(texts.get("tvForecast").matches("(?s)(Night|Morning|Afternoon|Evening): .+"));
		for (int day = 2; day <= 4; day++) {
			assertTrue(texts.get("tvDay" + day).matches("Mon|Tue|Wed|Thu|Fri|Sat|Sun"));
			// Texts skips hidden views, so only the visible one of the red and blue views is
			// present.
			String temp = texts.containsKey("tvTemp" + day + "r") ? texts.get("tvTemp" + day + "r") : texts.get("tvTemp" + day + "b");
			assertTrue(temp.matches("-?\\d+\u00B0"));
		}
	}

	@Test
	public void SmallAsksToTurnLocationOn() throws Exception {
		LocationManager lm = (LocationManager)home.context.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, placing the widgets is enough, without rounds, to show the
		// location error and the settings row.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		home.PlaceWidgets();
		assertEquals(home.context.getString(R.string.location_error), home.Texts(home.small).get("tvLoading"));
		assertEquals(View.VISIBLE, home.widgets.getViewFor(home.small).findViewById(R.id.llSettings).getVisibility());
	}

	@Test
	public void SecondWidgetWaitsForTheFixOfTheFirst() throws Exception {
		home.PlaceWidgets();
		ServiceController<ForecastUpdateService> service = Robolectric.buildService(ForecastUpdateService.class).create();
		// Two start commands go to one service, Small first. Large, arriving while Small waits for
		// its fix, shows location not found.
		service.withIntent(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, home.small)).startCommand(0, 1);
		service.withIntent(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, home.large).putExtra("layout", R.layout.main2)).startCommand(0, 2);
		assertEquals(home.context.getString(R.string.location_not_found), home.Texts(home.large).get("tvLoading"));

		// The listener was started for Small, and the fix is Small's
		home.HandPosition();
		// Only Small's forecast gets the location.
		assertNotNull(Forecast.Load(home.context, home.small).GetLocation());
		assertNull(Forecast.Load(home.context, home.large).GetLocation());
	}

	@Test
	public void LargeShowsTheForecastAndRefreshesOnTap() throws Exception {
		home.PlaceWidgets();
		home.Rounds(4);
		Map<String, String> texts = home.Texts(home.large);
		assertEquals("Oslo Sentrum", texts.get("tvLocation"));
		assertTrue(texts.get("tvTemp1r") != null || texts.get("tvTemp1b") != null || texts.get("tvTemp1b2") != null);
		assertTrue(texts.get("tvDate").matches("[A-Z][a-z]+ \\d+ - Week \\d+"));
		assertTrue(texts.get("tvClock").matches("\\d\\d:\\d\\d"));

		// Cleared so that the next started service is the one the tap sends.
		shadowOf(home.context).clearStartedServices();
		// Tapping the right part of Large sends the update service an intent for that widget with
		// force true.
		home.widgets.getViewFor(home.large).findViewById(R.id.llMainRight).performClick();
		Intent intent = shadowOf(home.context).getNextStartedService();
		assertEquals(ForecastUpdateService.class.getName(), intent.getComponent().getClassName());
		assertEquals(home.large, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(intent.getBooleanExtra("force", false));
	}

	@Test
	public void LockShowsThePlaceAndTemperatureOfTheLocalWidget() throws Exception {
		home.PlaceWidgets();
		home.Rounds(4);
		// The lock line joins date, year, place and temperature of the widget that follows the
		// position.
		assertTrue(home.Texts(home.lock).get("tvDate").matches("[A-Z][a-z]+ \\d+, \\d{4}, Oslo Sentrum -?\\d+\u00B0"));
	}

	@Test
	public void ChosenPlaceIsShownInsteadOfThePosition() throws Exception {
		home.PlaceWidgets();
		PreferenceManager.getDefaultSharedPreferences(home.context).edit()
			.putString("YrPlaceWidget" + home.small, "/place/Norway/Akershus/Nittedal/Skytta/").commit();
		home.Rounds(4);
		assertEquals("Skytta", home.Texts(home.small).get("tvLocation"));
		// The XML URL is the yr.no host, then the stored path, then varsel.xml.
		assertEquals("http://www.yr.no/place/Norway/Akershus/Nittedal/Skytta/varsel.xml", Forecast.Load(home.context, home.small).GetXmlUrl());
		assertEquals("Oslo Sentrum", home.Texts(home.large).get("tvLocation"));
	}
}
