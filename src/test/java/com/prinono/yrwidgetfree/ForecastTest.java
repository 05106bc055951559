/*
 * Checks Forecast against documents written by XmlForecast. It covers how many time nodes are kept
 * and how the next update is set, when a time counts as night from sunrise and sunset, and which
 * node GetTimeNode returns. It also covers when an update is pending, and that a history place
 * near a position wins over reverse geocoding. Only the last test goes through YrServer; the
 * others use XmlForecast's one-shot local server.
 */
package com.prinono.yrwidgetfree;

import static com.prinono.yrwidgetfree.XmlForecast.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.YrServer;

@RunWith(RobolectricTestRunner.class)
public class ForecastTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final Date now = new Date();

	/**
	 * Each node's ToDate is the key for the next, until GetTimeNode returns null. The count is the
	 * number of consecutive nodes from the given time onward.
	 */
	private static int CountTimeNodes(Forecast forecast, Date from) {
		int count = 0;
		for (TimeNode tn = forecast.GetTimeNode(from); tn != null; tn = forecast.GetTimeNode(tn.ToDate)) count++;
		return count;
	}

	/**
	 * Gives today at the given hour and minute zero. Seconds and milliseconds stay those of the
	 * current time.
	 */
	private static Date At(int hour) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c.getTime();
	}

	/**
	 * Only FromDate is set, so IsNightForecast judges the node on its start alone.
	 */
	private static boolean IsNightAt(Forecast forecast, int hour) {
		TimeNode tn = new TimeNode();
		tn.FromDate = At(hour);
		return forecast.IsNightForecast(tn);
	}

	@Test
	public void DownloadReadsTimeNodesAndNextUpdate() throws Exception {
		// The last 14 entries are skipped
		Forecast forecast = XmlForecast.Read(new Date(now.getTime() + 9 * HOUR), "", now, 20);
		// Starting an hour before now still finds the first node, which starts now and isn't over
		// yet.
		assertEquals(6, CountTimeNodes(forecast, new Date(now.getTime() - HOUR)));
		assertEquals(2, XmlForecast.Get(forecast, "PreUpdates"));

		forecast = XmlForecast.Read(new Date(now.getTime() + 3 * HOUR), "", now, 20);
		assertEquals(1, XmlForecast.Get(forecast, "PreUpdates"));

		// A next update in the past is moved to 10 minutes from now
		forecast = XmlForecast.Read(new Date(now.getTime() - 2 * HOUR), "", now, 20);
		assertEquals(0, XmlForecast.Get(forecast, "PreUpdates"));
		long next = forecast.GetNextUpdateDate().getTime() - now.getTime();
		// The 9 to 11 minute window leaves room for the time that passes between the read and this
		// check.
		assertTrue(next > 9 * 60 * 1000 && next < 11 * 60 * 1000);
	}

	@Test
	public void IsNightForecastFollowsTheSun() throws Exception {
		// XmlForecast puts sun straight into the sun element, so the rise and set attributes are
		// written here as times of today.
		Forecast forecast = XmlForecast.Read(now, "rise=\"" + XmlForecast.Time(At(8)) + "\" set=\"" + XmlForecast.Time(At(16)) + "\"", now, 20);
		assertFalse(IsNightAt(forecast, 12));
		assertTrue(IsNightAt(forecast, 20));
		assertTrue(IsNightAt(forecast, 5));

		// Sunset after midnight: the hour of sunset is before the hour of sunrise
		forecast = XmlForecast.Read(now, "rise=\"" + XmlForecast.Time(At(10)) + "\" set=\"" + XmlForecast.Time(At(2)) + "\"", now, 20);
		assertTrue(IsNightAt(forecast, 5));
		assertFalse(IsNightAt(forecast, 12));
		assertFalse(IsNightAt(forecast, 1));

		// Without a rise the sun counts as down even at noon; without a set it counts as up even
		// at midnight.
		forecast = XmlForecast.Read(now, "never_rise=\"true\"", now, 20);
		assertTrue(IsNightAt(forecast, 12));
		forecast = XmlForecast.Read(now, "never_set=\"true\"", now, 20);
		assertFalse(IsNightAt(forecast, 0));
	}

	@Test
	public void GetTimeNodeGivesTheNodeNotYetOver() throws Exception {
		Forecast forecast = XmlForecast.Read(now, "", now, 20);
		TimeNode first = forecast.GetTimeNode(now);
		// Compared in whole seconds, since the document's times carry no milliseconds.
		assertEquals(now.getTime() / 1000, first.FromDate.getTime() / 1000);
		// 13 hours on lies in the third node, which runs from 12 to 18 hours. XmlForecast gives
		// node i the temperature i - 5, so the third node (i = 2) has -3.
		TimeNode third = forecast.GetTimeNode(new Date(now.getTime() + 13 * HOUR));
		assertEquals(first.FromDate.getTime() + 12 * HOUR, third.FromDate.getTime());
		assertEquals(-3.0, third.Temperature, 0);
		// Only six nodes are kept, covering 36 hours, so 37 hours on there is no node.
		assertNull(forecast.GetTimeNode(new Date(now.getTime() + 37 * HOUR)));
	}

	@Test
	public void ExpiredForecastIsPendingUpdate() throws Exception {
		Prefs prefs = new Prefs(context, 1);
		Forecast forecast = XmlForecast.Read(new Date(now.getTime() + 3 * HOUR), "", now, 20);
		assertFalse(forecast.IsUpdatePending(prefs));
		// NextUpdateDate is overwritten by reflection, so no second download is needed. Half an
		// hour ahead counts as pending, while three hours ahead does not.
		XmlForecast.Set(forecast, "NextUpdateDate", new Date(now.getTime() + 30 * 60 * 1000));
		assertTrue(forecast.IsUpdatePending(prefs));
	}

	@Test
	public void HistoryPlaceNearPositionIsUsedInsteadOfGeocoding() throws Exception {
		YrServer.Start();
		Prefs prefs = new Prefs(context, 1);
		Forecast forecast = Forecast.Load(context, 1);
		// About 300 m from Stovnerlia of the place history
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(59.9637);
		l.setLongitude(10.9332);
		l.setAccuracy(20);
		// UpdateLocation records the fix; Update then downloads the forecast for the place found
		// for it.
		forecast.UpdateLocation(context, prefs, l);
		forecast.Update(context, prefs);

		// Geocoding would have given Norway
		assertEquals("Norge/Oslo/Oslo/Stovnerlia", forecast.GetPlace(true).GetLocalString());
		// The XML URL is the yr.no page of the history place with varsel.xml added.
		assertEquals("http://www.yr.no/place/Norge/Oslo/Oslo/Stovnerlia/varsel.xml", forecast.GetXmlUrl());
		assertTrue(forecast.IsReady(prefs));
	}
}
