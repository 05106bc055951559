/*
 * Checks Place: the name shown at each level of detail, the local path string, and the yr.no page
 * path with its fallbacks when a page doesn't exist. It also checks reverse geocoding of a
 * position to a postal code and an Oslo district. YrServer is started before each test. One test
 * swaps in a geocoder shadow that knows only the city; the other keeps Robolectric's geocoder,
 * which finds nothing.
 */
package com.prinono.yrwidgetfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.YrServer;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void StartServer() {
		YrServer.Start();
	}

	@Test
	public void GetPlaceNameByLevelOfDetail() {
		// Arguments as used in these tests: country, county, community, district, centre district
		// flag, local name, postal code, latitude, longitude.
		Place place = new Place("Norge", "Oslo", "Oslo", "Oslo", true, "Karl Johans gate", "0159", 59.91, 10.74, 10);
		assertEquals("Oslo", place.GetPlaceName(1));
		// A centre district is shown with Sentrum after its name, so level 3 gives Oslo Sentrum.
		assertEquals("Oslo Sentrum", place.GetPlaceName(3));
		assertEquals("Karl Johans gate", place.GetPlaceName(4));
		assertEquals("Norge", place.GetPlaceName(0));

		// Missing levels fall back upwards. No district and no local name give the community, and
		// no county gives the country.
		place = new Place("Norge", "Akershus", "Nittedal", null, false, null, null, 0, 0, 0);
		assertEquals("Nittedal", place.GetPlaceName(3));
		assertEquals("Nittedal", place.GetPlaceName(4));
		assertEquals("Akershus", place.GetPlaceName(1));
		place.County = null;
		assertEquals("Norge", place.GetPlaceName(1));
	}

	@Test
	public void GetLocalStringInOsloAndAbroad() {
		// Oslo's centre district appears as Oslo Sentrum in the path as well.
		assertEquals("Norge/Oslo/Oslo Sentrum/Karl Johans gate",
			new Place("Norge", "Oslo", "Oslo", "Oslo", true, "Karl Johans gate", null, 0, 0, 0).GetLocalString());
		assertEquals("Norge/Akershus/Sørum/Frogner/Frognerveien",
			new Place("Norge", "Akershus", "Sørum", "Frogner", false, "Frognerveien", null, 0, 0, 0).GetLocalString());
		assertEquals("Sverige/Stockholm/Stockholm",
			new Place("Sverige", "Stockholm", "Stockholm", null, false, null, null, 0, 0, 0).GetLocalString());
		assertEquals("Sverige/Stockholm",
			new Place("Sverige", "Stockholm", null, null, false, null, null, 0, 0, 0).GetLocalString());
		// A Place with nothing set gives Unknown.
		assertEquals("Unknown", new Place().GetLocalString());
	}

	@Test
	public void GetYrUrlFallsBackToPagesThatExist() {
		Place place = new Place("Norway", "Oslo", "Oslo", "Stovner", false, "Stovnerlia", "0985", 0, 0, 0);
		// Levels 4, 3 and 2 end the path with the local name, the district and the community.
		assertEquals("/place/Norway/Oslo/Oslo/Stovnerlia/", place.GetYrUrl(4));
		assertEquals("/place/Norway/Oslo/Oslo/Stovner/", place.GetYrUrl(3));
		assertEquals("/place/Norway/Oslo/Oslo/Oslo/", place.GetYrUrl(2));

		// No district page at yr.no: the postal code page
		place.District = "Ingensteds";
		place.LocalName = null;
		// YrServer has no page for this district and there is no local name, so level 3 turns to
		// the Postnummer page of postal code 0985.
		assertEquals("/place/Norway/Postnummer/0985/", place.GetYrUrl(3));

		// Abroad: the community page, else the county page
		place = new Place("Sverige", "Stockholm", "Stockholm", "Ingensteds", false, null, null, 0, 0, 0);
		assertEquals("/place/Sverige/Stockholm/Stockholm/", place.GetYrUrl(3));
		place.Community = "Ingensteds";
		assertEquals("/place/Sverige/Stockholm/Stockholm/", place.GetYrUrl(2));
		// No page exists for the county, and nothing is below it, so GetYrUrl gives null.
		assertNull(new Place("Sverige", "Ingensteds", null, null, false, null, null, 0, 0, 0).GetYrUrl(1));

		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("nb", "NO"));
		try {
			assertEquals("/sted/Norge/Oslo/Oslo/Oslo/", new Place("Norge", "Oslo", "Oslo", "Oslo", true, null, null, 0, 0, 0).GetYrUrl(3));
		} finally {
			Locale.setDefault(locale);
		}
	}

	// Android's geocoder on a phone that knows the city only; Google's API then gives the postal code
	@Implements(Geocoder.class)
	public static class ShadowCityGeocoder {
		/**
		 * Answers every position with one English address that has a country, a region and a city,
		 * but no postal code or district.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.ENGLISH);
			address.setCountryName("Norway");
			address.setAdminArea("Oslo");
			address.setLocality("Oslo");
			return Arrays.asList(address);
		}
	}

	/**
	 * The shadow gives only the city, so the postal code and district must come from the second
	 * lookup. Here 0550 leads to Grünerløkka, which is not the centre district.
	 */
	@Test
	@Config(shadows = ShadowCityGeocoder.class)
	public void ReverseGeocodeFindsTheOsloDistrictOfThePostalCode() {
		Place place = new Place();
		place.Latitude = 59.9226;
		place.Longitude = 10.7596;
		assertTrue(place.ReverseGeocode(context));
		assertEquals("0550", place.ZipCode);
		assertEquals("Grünerløkka", place.District);
		assertFalse(place.CentreDistrict);

		// Sentrum is the centre district of Oslo
		place = new Place();
		place.Latitude = 59.9127;
		place.Longitude = 10.7461;
		assertTrue(place.ReverseGeocode(context));
		assertEquals("Oslo", place.District);
		assertTrue(place.CentreDistrict);
		// District Oslo with CentreDistrict true makes level 3 the Oslo/Oslo/Oslo page.
		assertEquals("/place/Norway/Oslo/Oslo/Oslo/", place.GetYrUrl(3));
	}

	@Test
	public void ReverseGeocodeByGoogleAloneFindsTheOsloDistrict() {
		// Robolectric's geocoder finds nothing, so the country comes from Google's answer
		Place place = new Place();
		place.Latitude = 59.9127;
		place.Longitude = 10.7461;
		assertTrue(place.ReverseGeocode(context));
		assertEquals("Oslo", place.District);
		assertTrue(place.CentreDistrict);
	}
}
