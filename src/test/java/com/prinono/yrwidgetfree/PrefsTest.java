/*
 * Checks Prefs.getPlace, which turns the place path stored under YrPlaceWidget plus the widget id
 * into a Place. Paths with three or four parts after the country prefix give a Place, with
 * underscores read back as spaces. Shorter or longer paths, and a missing key, give null.
 */
package com.prinono.yrwidgetfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private Place GetPlace(String placeRef) {
		// commit writes at once, so the Prefs built on the next line sees the value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("YrPlaceWidget7", placeRef).commit();
		return new Prefs(context, 7).getPlace();
	}

	@Test
	public void GetPlaceReadsThreeOrFourParts() {
		Place place = GetPlace("/sted/Norge/Oppland/Øystre_Slidre/Yddin/");
		assertEquals("Norge/Oppland/Øystre Slidre/Yddin", place.GetLocalString());

		place = GetPlace("/place/Sverige/Stockholm/Stockholm/");
		assertEquals("Sverige/Stockholm/Stockholm", place.GetLocalString());
		// A three-part path fills no district.
		assertNull(place.District);

		assertNull(GetPlace("/place/Norway/Oslo/"));
		assertNull(GetPlace("/place/Norway/Oslo/Oslo/Stovner/Stovnerlia/"));
		// Nothing is stored for widget 8.
		assertNull(new Prefs(context, 8).getPlace());
	}
}
