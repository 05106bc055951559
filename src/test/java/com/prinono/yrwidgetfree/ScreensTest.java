/*
 * Drives the app's activities under Robolectric, with HomeScreen playing the phone. It covers the
 * icon choice screens, the address screen, the place search in the preferences, the preferences
 * without the position option, and the meteogram. Background work is awaited with
 * HomeScreen.WaitFor, which idles the main looper until a condition holds or about ten seconds
 * pass. A condition that is never met therefore shows up as a failed assertion after the wait.
 */
package com.prinono.yrwidgetfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.HomeScreen;
import stubs.YrServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
	private final HomeScreen home = new HomeScreen();

	/**
	 * Each screen reads its widget id from EXTRA_APPWIDGET_ID in this intent.
	 */
	private static Intent ForWidget(Context context, Class<?> screen, int appWidgetId) {
		return new Intent(context, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	}

	@Test
	public void IconButtonsStoreTheIconTypeAndClose() {
		// Both screens use the same button ids and the same YrIconType setting. Classic stores 2
		// and modern stores 1, and each click finishes the activity.
		for (Class<? extends Activity> screen : new Class[] { YrWidgetIcons.class, YrWidgetActivity.class }) {
			Activity activity = Robolectric.buildActivity(screen).setup().get();
			activity.findViewById(R.id.buttonClassic).performClick();
			assertEquals("2", PreferenceManager.getDefaultSharedPreferences(home.context).getString("YrIconType", null));
			assertTrue(activity.isFinishing());

			activity = Robolectric.buildActivity(screen).setup().get();
			activity.findViewById(R.id.buttonModern).performClick();
			assertEquals("1", PreferenceManager.getDefaultSharedPreferences(home.context).getString("YrIconType", null));
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void AddressesShowTheGoogleAnswerForThePosition() throws Exception {
		YrServer.Start();
		// Forecast 5 gets a position near Stovner. The addresses screen for widget 5 fills its
		// text only after its background lookups, hence the wait.
		Forecast forecast = Forecast.Load(home.context, 5);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(59.9622);
		l.setLongitude(10.9220);
		forecast.UpdateLocation(home.context, new Prefs(home.context, 5), l);

		final Activity activity = Robolectric.buildActivity(YrWidgetAddresses.class, ForWidget(home.context, YrWidgetAddresses.class, 5)).setup().get();
		final TextView tv = (TextView)activity.findViewById(R.id.tvAddresses);
		HomeScreen.WaitFor(() -> tv.getText().length() > 0);
		String text = tv.getText().toString();
		assertTrue(text.startsWith("Gecoder:\n"));
		assertTrue(text.contains("Google Api:\n"));
		assertTrue(text.contains("<status>OK</status>"));
		assertTrue(text.contains("<long_name>Stovner</long_name>"));
	}

	/**
	 * Resets the dialog shadow so that the latest dialog is the one this search opens. It then
	 * calls the search preference's change listener as typing would and returns the result
	 * dialog's list once the dialog appears. The search must be the first preference on the
	 * screen.
	 */
	private ListAdapter Search(PreferenceScreen screen, String query) throws Exception {
		ShadowAlertDialog.reset();
		EditTextPreference search = (EditTextPreference)screen.getPreference(0);
		search.getOnPreferenceChangeListener().onPreferenceChange(search, query);
		HomeScreen.WaitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter();
	}

	@Test
	public void PreferencesSearchAndChooseAPlace() throws Exception {
		home.PhoneOn();
		home.PlaceWidgets();
		YrWidgetPreferences preferences = Robolectric.buildActivity(YrWidgetPreferences.class,
			ForWidget(home.context, YrWidgetPreferences.class, home.small)).setup().get();
		PreferenceScreen screen = preferences.getPreferenceScreen();
		// For a placed widget, position 1 holds the local option.
		assertEquals(home.context.getString(R.string.pref_local), screen.getPreference(1).getTitle());

		// A query with no match still opens a dialog, with an empty list; without a dialog the
		// wait ends and getListView fails.
		assertEquals(0, Search(screen, "Ingensteds").getCount());

		ListAdapter places = Search(screen, "stov");
		assertTrue(places instanceof PlaceAdapter);
		assertEquals(2, places.getCount());
		SearchPlace stovner = (SearchPlace)places.getItem(0);
		assertEquals("Stovner", stovner.Name);
		assertEquals("Stovnerlia", ((SearchPlace)places.getItem(1)).Name);

		// Choosing the first row stores its path under YrPlaceWidget plus the widget id, and shows
		// its name as the search summary.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("/place/Norway/Oslo/Oslo/Stovner/",
			PreferenceManager.getDefaultSharedPreferences(home.context).getString("YrPlaceWidget" + home.small, null));
		assertEquals("Stovner", screen.getPreference(0).getSummary());

		preferences.finish();
		// The rounds that follow run the started update service, so the Small widget comes to show
		// the chosen place.
		assertEquals(Activity.RESULT_OK, shadowOf(preferences).getResultCode());
		home.Rounds(3);
		assertEquals("Stovner", home.Texts(home.small).get("tvLocation"));
	}

	@Test
	public void PreferencesStartedWithLocalDisableOfferNoPosition() {
		YrWidgetPreferences preferences = Robolectric.buildActivity(YrWidgetPreferences.class,
			ForWidget(home.context, YrWidgetPreferences.class, 3).putExtra("localDisable", true)).setup().get();
		PreferenceScreen screen = preferences.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			assertFalse(home.context.getString(R.string.pref_local).equals(preference.getTitle()));
		}
	}

	/**
	 * Opens the meteogram for the widget and waits for the bitmap. Its height is what tells the
	 * plain and detailed pictures apart.
	 */
	private int MeteogramHeight(int appWidgetId) throws Exception {
		Activity activity = Robolectric.buildActivity(YrWidgetMeteogram.class,
			ForWidget(home.context, YrWidgetMeteogram.class, appWidgetId)).setup().get();
		final ImageView iv = (ImageView)activity.findViewById(R.id.ivMeteogram);
		HomeScreen.WaitFor(() -> iv.getDrawable() != null);
		return ((BitmapDrawable)iv.getDrawable()).getBitmap().getHeight();
	}

	@Test
	public void MeteogramOfTheWidgetsPlace() throws Exception {
		YrServer.Start();
		// Widget 4 gets a fixed place and a downloaded forecast, because the meteogram URL comes
		// from the forecast's XML URL.
		PreferenceManager.getDefaultSharedPreferences(home.context).edit().putString("YrPlaceWidget4", "/place/Norway/Troms/Tromsø/Tromsø/").commit();
		Forecast forecast = Forecast.Load(home.context, 4);
		forecast.Update(home.context, new Prefs(home.context, 4));

		int height = MeteogramHeight(4);
		// YrMeteogram true picks the detailed picture, which must come out taller.
		PreferenceManager.getDefaultSharedPreferences(home.context).edit().putBoolean("YrMeteogram", true).commit();
		int detailedHeight = MeteogramHeight(4);
		assertTrue(height > 0);
		assertTrue(detailedHeight > height);
	}
}
