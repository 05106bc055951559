/*
 * Holds one widget's display and data settings, read once from the app's default SharedPreferences
 * when built with a context and widget id. Keys for place, background and calendar have the widget
 * id appended, so each widget keeps its own values. Icon type, units, meteogram, provider,
 * repositioning time and area type are shared by all widgets. Numeric settings are stored as
 * strings and parsed, so a non-numeric stored value makes the constructor throw
 * NumberFormatException.
 */
package com.prinono.yrwidgetfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {
	private String PlaceRef;
	private int IconType;
	private int Background;
	private int Provider;
	private int ReposTime;
	private int AreaType;	
	private boolean useBackground;
	private boolean useCalendar;
	private boolean useMetric;
	private boolean useLocal;
	private boolean useDetailMeteogram;
	
	/**
	 * Defaults only, with no stored values read; with no place reference, useLocal starts true.
	 */
	public Prefs(){
		PlaceRef = null;
		IconType = 1;
		Background = 1;
		Provider = 2;
		ReposTime = 30;
		AreaType = 3;
		useBackground = true;
		useCalendar = true;
		useMetric = true;
		useLocal = true;
		useDetailMeteogram = false;
	}
	
	/**
	 * Fields first get the same defaults as the no-argument constructor, then are overwritten from
	 * storage; the stored icon type falls back to 0 rather than the default 1.
	 */
	public Prefs(Context context, int appWidgetId){
		PlaceRef = null;
		IconType = 1;
		Background = 1;
		Provider = 2;
		ReposTime = 30;
		AreaType = 3;
		useBackground = true;
		useCalendar = true;
		useMetric = true;
		useLocal = true;
		useDetailMeteogram = false;
		
        SharedPreferences config=PreferenceManager.getDefaultSharedPreferences(context);
        // Per-widget key: for widget 7 this reads YrPlaceWidget7.
        PlaceRef = config.getString("YrPlaceWidget"+appWidgetId, null);
        IconType = Integer.parseInt(config.getString("YrIconType", "0"));
        Background = Integer.parseInt(config.getString("YrBackgroundWidget"+appWidgetId, "1"));
        useBackground = config.getBoolean("YrBackgroundOn"+appWidgetId, true);        
        useCalendar = config.getBoolean("YrCalendarWidget"+appWidgetId, true);        
        useMetric = config.getBoolean("YrMetric", true);    
        useDetailMeteogram = config.getBoolean("YrMeteogram", false);
        Provider = Integer.parseInt(config.getString("YrProvider", "2"));
        ReposTime = Integer.parseInt(config.getString("YrReposTime", "30"));
        AreaType = Integer.parseInt(config.getString("YrAreaType", "3"));        
        // useLocal is true exactly when no place reference is stored for this widget.
        useLocal = (PlaceRef != null)? false:true;
	}
		
	/**
	 * The reference sits between a fixed host prefix and the varsel.xml suffix, so it must begin
	 * and end with '/' to form a valid path.
	 */
	public String getPlaceUrl(){		
		return "http://www.yr.no"+PlaceRef+"varsel.xml";
	}	
			
	public Place getPlace(){
		if(PlaceRef != null){
			// Every "/sted/" or "/place/" is removed and the rest is split on '/'; for
			// "/place/Norway/Oslo/Oslo/Oslo/" the trailing empty piece is dropped, giving 4
			// segments.
			String[] paNames = PlaceRef.replace("/sted/",  "").replace("/place/",  "").split("/");
			// Only 3 or 4 segments make a place; any other count, or no reference, returns null.
			if(paNames.length == 3 || paNames.length == 4){				
				Place place = new Place();
				// Underscores in each segment become spaces.
				place.Country = paNames[0].replace("_", " ");
				place.County = paNames[1].replace("_", " ");
				place.Community = paNames[2].replace("_", " ");
				if(paNames.length == 4){
					place.District = paNames[3].replace("_", " ");
				}
				return place;
			}
		}
		return null;
	}
		
	public int getIconType() {
		return IconType;
	}
		
	public int setIconType(int iconType) {
		this.IconType = iconType;
		return this.IconType;
	}
		
	public int getBackground() {
		return Background;
	}
		
	public int getProvider() {
		return Provider;
	}
		
	public int getReposTime() {
		return ReposTime;
	}	
		
	public int getAreaType(){
		return AreaType;
	}

	public boolean isUseBackground() {
		return useBackground;
	}
		
	public boolean isUseCalendar() {
		return useCalendar;
	}
		
	public boolean isUseMetric() {
		return useMetric;
	}	
		
	public boolean isUseDetailMeteogram() {
		return useDetailMeteogram;
	}
		
	public boolean isUseLocal() {
		return useLocal;
	}	
}
