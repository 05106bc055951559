/*
 * Stand-in for the Android home screen and the phone, which this project can't have:
 * Robolectric is Android here, and HomeScreen does the home screen's and the phone's part.
 * It places one Small, one Large and one Lock widget, starts the services the app asks for,
 * hands the phone's position to the app's location listeners, sends the alarms that fall due,
 * then prints what each widget shows and saves a picture of it under target/homescreen/.
 * Started by the README's start command (its name is left out of `mvn test`):
 *     mvn -q test -Dtest=HomeScreen -Dlat=59.91 -Dlon=10.75
 * The widget tests use its steps as their own.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinono.yrwidgetfree.ForecastUpdateService;
import com.prinono.yrwidgetfree.R;
import com.prinono.yrwidgetfree.YrWidgetProviderLarge;
import com.prinono.yrwidgetfree.YrWidgetProviderLock;
import com.prinono.yrwidgetfree.YrWidgetProviderSmall;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {
	public final Application context = RuntimeEnvironment.getApplication();
	public final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
	public double latitude = Double.parseDouble(System.getProperty("lat", "59.91"));
	public double longitude = Double.parseDouble(System.getProperty("lon", "10.75"));
	public int small, large, lock;
	private ServiceController<ForecastUpdateService> service;
	private int startId = 0;

	@Test
	public void Start() throws Exception {
		PhoneOn();
		PlaceWidgets();
		Rounds(8);
		Show("Small", small, 320, 180);
		Show("Large", large, 360, 180);
		Show("Lock", lock, 320, 120);
	}

	// 1. The yr.no stand-in, a connected network, location on and permitted
	public void PhoneOn() {
		YrServer.Start();
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	// 2. Placing a widget sends its provider APPWIDGET_UPDATE; Robolectric sends APPWIDGET_ENABLED to the first one only
	public void PlaceWidgets() {
		small = widgets.createWidget(YrWidgetProviderSmall.class, R.layout.main);
		large = widgets.createWidget(YrWidgetProviderLarge.class, R.layout.main2);
		lock = widgets.createWidget(YrWidgetProviderLock.class, R.layout.lockscreen);
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(context, YrWidgetProviderLarge.class));
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(context, YrWidgetProviderLock.class));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 3. Rounds of about ten seconds of phone time
	public void Rounds(int count) throws InterruptedException {
		ShadowAlarmManager alarms = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
		for (int round = 0; round < count; round++) {
			Intent intent;
			while ((intent = shadowOf(context).getNextStartedService()) != null) {
				if (service == null) {
					service = Robolectric.buildService(ForecastUpdateService.class, intent).create();
				}
				service.withIntent(intent).startCommand(0, ++startId);
				HandPosition();
			}
			Thread.sleep(1000); // the app's background download
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				// Due alarms fire only at the end of a round, up to ten seconds late, unlike
				// AlarmManager on a phone, which fires at the trigger time.
				if (alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
					alarms.fireAlarm(alarm);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// The phone's fix, as its last known location and to the listeners
	public void HandPosition() {
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			l.setAccuracy(20);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setLastKnownLocation(provider, l);
			shadowOf(lm).simulateLocation(l);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Lets the app's background work end, running the main looper, for at most ten seconds
	public static void WaitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// The visible texts of a widget, by view id name
	public Map<String, String> Texts(int appWidgetId) {
		Map<String, String> texts = new LinkedHashMap<String, String>();
		AddTexts(widgets.getViewFor(appWidgetId), texts);
		return texts;
	}

	private void AddTexts(View view, Map<String, String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && view.getId() != View.NO_ID) {
			texts.put(context.getResources().getResourceEntryName(view.getId()), ((TextView)view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				AddTexts(((ViewGroup)view).getChildAt(i), texts);
			}
		}
	}

	// 4. What a widget shows, printed and saved as a picture
	public void Show(String name, int appWidgetId, int width, int height) throws Exception {
		System.out.println(name + " widget:");
		for (Map.Entry<String, String> text : Texts(appWidgetId).entrySet()) {
			System.out.println("  " + text.getKey() + ": " + text.getValue().replace("\n", " / "));
		}
		View view = widgets.getViewFor(appWidgetId);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.DKGRAY); // the wallpaper
		view.draw(canvas);
		File file = new File("target/homescreen/" + name.toLowerCase() + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("  picture: " + file.getPath());
	}
}
