/*
 * Lets the user configure one widget instance from a preference screen built in code rather than
 * from XML. The widget id comes from the launching intent and is appended to the keys of
 * per-widget settings; keys without it are shared by all widgets. A place query runs in the
 * background through HttpUtils and shows its results in a dialog, and the chosen place's href is
 * stored under the widget's place key. The "follow my position" box deletes that key instead.
 * finish() returns the widget id and broadcasts an update so the widgets redraw.
 */
package com.prinono.yrwidgetfree;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.ArrayList;

public class YrWidgetPreferences extends PreferenceActivity {

	/**
	 * Stays INVALID_APPWIDGET_ID when the intent has no id extra, and then that invalid value is
	 * appended to every per-widget key.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private EditTextPreference searchPref;
	/**
	 * Null when the intent sets localDisable, so setPlace checks it before use.
	 */
	private CheckBoxPreference localPref;

	/**
	 * The search runs in doInBackground off the UI thread, and onPostExecute runs on the UI
	 * thread, where the dialog can be built. The same places list backs both the adapter and the
	 * click handler, so the clicked index selects the matching entry.
	 */
	private class SearchPlaces extends AsyncTask<String, Void, ArrayList<SearchPlace>> {

		@Override
		protected ArrayList<SearchPlace> doInBackground(String... params) {
			return HttpUtils.SearchLocation(params[0]);
		}

		@Override
		protected void onPostExecute(final ArrayList<SearchPlace> places) {
			new AlertDialog.Builder(YrWidgetPreferences.this)
				.setTitle(R.string.pref_search)
				.setAdapter(new PlaceAdapter(YrWidgetPreferences.this, places), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setPlace(places.get(which));
					}
				})
				.show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		Prefs prefs = new Prefs(getBaseContext(), appWidgetId);

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);

		// Place search: the query is searched at yr.no and the chosen place stored
		searchPref = new EditTextPreference(this);
		searchPref.setTitle(R.string.pref_search);
		// The typed query itself is never saved; only the place picked from the results is stored,
		// by setPlace.
		searchPref.setPersistent(false);
		Place place = prefs.getPlace();
		if (place != null) {
			searchPref.setSummary(place.GetPlaceName(4));
		}
		searchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning false rejects the edit, so the query text is not kept. The summary
				// changes only when a result is picked in the dialog.
				new SearchPlaces().execute((String)newValue);
				return false;
			}
		});
		screen.addPreference(searchPref);

		// Follow my position: no place stored
		if (!intent.getBooleanExtra("localDisable", false)) {
			localPref = new CheckBoxPreference(this);
			localPref.setTitle(R.string.pref_local);
			localPref.setPersistent(false);
			localPref.setChecked(prefs.isUseLocal());
			localPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Checking the box removes the stored place under the same key setPlace
					// writes. Unchecking writes nothing, so the box changes only on screen until a
					// place is chosen.
					if ((Boolean)newValue) {
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
						editor.remove("YrPlaceWidget" + appWidgetId);
						editor.commit();
						searchPref.setSummary(null);
					}
					// True accepts the change so the checkbox shows its new state.
					return true;
				}
			});
			screen.addPreference(localPref);
		}

		// The icon list has no default value. Each of these preferences is persisted under its key
		// in the default SharedPreferences.
		screen.addPreference(createList("YrIconType", R.string.pref_icons, R.array.icon_names, R.array.icon_values, null));
		screen.addPreference(createList("YrBackgroundWidget" + appWidgetId, R.string.pref_background, R.array.background_names, R.array.background_values, "1"));
		screen.addPreference(createCheckBox("YrBackgroundOn" + appWidgetId, R.string.pref_background_on, true));
		screen.addPreference(createCheckBox("YrCalendarWidget" + appWidgetId, R.string.pref_calendar, true));
		screen.addPreference(createCheckBox("YrMetric", R.string.pref_metric, true));
		screen.addPreference(createCheckBox("YrMeteogram", R.string.pref_meteogram, false));
		screen.addPreference(createList("YrProvider", R.string.pref_provider, R.array.provider_names, R.array.provider_values, "2"));
		screen.addPreference(createList("YrReposTime", R.string.pref_repos_time, R.array.repos_time_names, R.array.repos_time_values, "30"));
		screen.addPreference(createList("YrAreaType", R.string.pref_area_type, R.array.area_type_names, R.array.area_type_values, "3"));

		// Address diagnostics of the widget's position
		Preference addresses = new Preference(this);
		addresses.setTitle(R.string.pref_addresses);
		Intent addressesIntent = new Intent(this, YrWidgetAddresses.class);
		addressesIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Passes the widget id on so the addresses screen works on the same widget.
		addresses.setIntent(addressesIntent);
		screen.addPreference(addresses);

		setPreferenceScreen(screen);
	}

	@Override
	public void finish() {
		// Configure result, and redraw the widgets with the new settings
		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The result must be set before super.finish(). A widget host treats a configuration
		// activity that ends without RESULT_OK as cancelled and does not add the widget.
		setResult(RESULT_OK, result);
		// Both providers' update actions are sent whatever the size of this widget, so every
		// widget redraws.
		sendBroadcast(new Intent(YrWidgetProviderSmall.YR_WIDGET_UPDATE));
		sendBroadcast(new Intent(YrWidgetProviderLarge.YR_WIDGET_UPDATE));
		super.finish();
	}

	/**
	 * Stores the href under the same per-widget key the local checkbox removes, shows the place
	 * name as the summary, and clears the local box because a fixed place replaces position
	 * following.
	 */
	private void setPlace(SearchPlace place) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
		editor.putString("YrPlaceWidget" + appWidgetId, place.href);
		editor.commit();
		searchPref.setSummary(place.Name);
		if (localPref != null) {
			localPref.setChecked(false);
		}
	}

	private ListPreference createList(String key, int titleId, int entriesId, int valuesId, String defaultValue) {
		ListPreference list = new ListPreference(this);
		list.setKey(key);
		list.setTitle(titleId);
		list.setDialogTitle(titleId);
		list.setEntries(entriesId);
		list.setEntryValues(valuesId);
		// The default applies only while nothing is stored under the key.
		list.setDefaultValue(defaultValue);
		return list;
	}

	private CheckBoxPreference createCheckBox(String key, int titleId, boolean defaultValue) {
		CheckBoxPreference checkBox = new CheckBoxPreference(this);
		checkBox.setKey(key);
		checkBox.setTitle(titleId);
		checkBox.setDefaultValue(defaultValue);
		return checkBox;
	}
}
