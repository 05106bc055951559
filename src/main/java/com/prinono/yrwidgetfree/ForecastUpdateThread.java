/*
 * Runs Forecast.Update with the context and prefs captured at construction, so
 * ForecastUpdateService can refresh a forecast on its own thread.
 */
package com.prinono.yrwidgetfree;

import android.content.Context;

public class ForecastUpdateThread implements Runnable {
	private Forecast forecast;
	private Prefs prefs;
	private Context context;
	public ForecastUpdateThread(Context c, Forecast f, Prefs p){
		forecast = f; context=c; prefs=p;
	}
	
	@Override
	public void run(){
		// Load the forecast in the background
		forecast.Update(context, prefs);
	}

}
