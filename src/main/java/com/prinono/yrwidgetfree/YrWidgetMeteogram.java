/*
 * Shows the meteogram picture of a widget's place. onCreate reads the widget id from the launching
 * intent, loads that widget's forecast and preferences, and builds the picture URL. ShowMeteogram
 * downloads the bitmap off the main thread and puts it into the layout's image view.
 */
package com.prinono.yrwidgetfree;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

public class YrWidgetMeteogram extends Activity {

	private class ShowMeteogram extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			// params[0] is the single URL passed by execute in onCreate.
			return HttpUtils.DownloadBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// onPostExecute runs on the main thread, so the view can be touched here. It is found
			// because setContentView ran before execute.
			ImageView iv = findViewById(R.id.ivMeteogram);
			iv.setImageBitmap(result);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		Forecast forecast = Forecast.Load(getBaseContext(), appWidgetId);
		Prefs prefs = new Prefs(getBaseContext(), appWidgetId);

		setContentView(R.layout.meteogram);

		// The picture URL is the forecast's XML URL with its file name swapped, so
		// .../Stovnerlia/varsel.xml becomes .../Stovnerlia/meteogram.png.
		String image = prefs.isUseDetailMeteogram() ? "avansert_meteogram.png" : "meteogram.png";
		new ShowMeteogram().execute(forecast.GetXmlUrl().replace("varsel.xml", image));
	}
}
