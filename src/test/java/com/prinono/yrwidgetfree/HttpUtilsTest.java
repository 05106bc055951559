/*
 * Checks HttpUtils.SearchLocation against YrServer. The result rows become SearchPlace objects
 * with name, page path, community and region, and the path and names follow the default locale. It
 * also checks that a search leaves no session cookies behind.
 */
package com.prinono.yrwidgetfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.YrServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

	@Test
	public void SearchLocationInEnglishAndNorwegian() {
		YrServer.Start();
		ArrayList<SearchPlace> places = HttpUtils.SearchLocation("stovnerl");
		assertEquals(1, places.size());
		SearchPlace place = places.get(0);
		assertEquals("Stovnerlia", place.Name);
		// In an English locale the path starts with /place/Norway; in Norwegian Bokmål it starts
		// with /sted/Norge, as the last block shows.
		assertEquals("/place/Norway/Oslo/Oslo/Stovnerlia/", place.href);
		assertEquals("Oslo", place.Location);
		assertEquals("Oslo", place.Country);
		assertTrue(HttpUtils.sessionCookies.isEmpty());

		// A place in no municipality: its community cell is empty
		places = HttpUtils.SearchLocation("christians");
		assertEquals("Christians\u00F8", places.get(0).Name);
		assertEquals("", places.get(0).Location);
		assertEquals("Hovedstaden", places.get(0).Country);

		Locale locale = Locale.getDefault();
		// The default locale is global to the JVM, so it is put back in finally even when an
		// assertion fails. This keeps the following tests in their own locale.
		Locale.setDefault(new Locale("nb", "NO"));
		try {
			places = HttpUtils.SearchLocation("Yddin");
			assertEquals("/sted/Norge/Oppland/Øystre_Slidre/Yddin/", places.get(0).href);
			assertEquals("Øystre Slidre", places.get(0).Location);
		} finally {
			Locale.setDefault(locale);
		}
	}
}
