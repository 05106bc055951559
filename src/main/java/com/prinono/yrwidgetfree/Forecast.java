/*
 * Keeps one widget's forecast state: the chosen or searched place, the device's last position fix,
 * the parsed forecast time slots and sun times, and the flags that pace downloads and location
 * checks. The whole object is serialized to a private file per widget id, so Load is called to get
 * it and Save after each state change. A caller asks IsUpdateStart whether to begin a download or
 * a location wait. It feeds fixes to UpdateLocation, then calls Update, which fetches the forecast
 * either for the position (trying a nearby remembered place first) or for the search URL from
 * Prefs.
 */
package com.prinono.yrwidgetfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Save writes every non-transient field, so each Place and TimeNode held here must be serializable
 * too.
 */
public class Forecast implements Serializable {
	/**
	 * A stored file written with another value fails to read, and Load then falls back to a fresh
	 * object.
	 */
	private static final long serialVersionUID = 4L;

	/**
	 * Selects the storage file name and is also recorded as the widget that tracks local position.
	 */
	private int AppWidgetId;
	private Place Place = new Place(); // current place
	private Place SearchPlace = new Place(); // search place
	/**
	 * Places remembered from searches, defaults and geocoding; getHistoryPlace searches them so a
	 * nearby known place can skip reverse geocoding.
	 */
	private ArrayList<Place> SearchPlaceHistory = new ArrayList<Place>(); // place history
	private String XmlUrl = null; // current url
	private String XmlLocationName = null; // xml place
	/**
	 * Coordinates parsed from the downloaded document's location element; they stay 0.0 until a
	 * download parses them.
	 */
	private double XmlLatitude = 0.0, XmlLongitude = 0.0, XmlAltitude = 0.0;
	private ArrayList<TimeNode> TimeNodes = new ArrayList<TimeNode>(); // time nodes
	
	private Date LastUpdateDate = null;
	private Date NextUpdateDate = null;
	private Date SunRiseDate = null;
	private Date SunSetDate = null;
	private Date CheckedUpdateDate = null;
	/**
	 * Number of hours (0, 1 or 2) by which isExpired brings the expiry time forward.
	 */
	private int PreUpdates = 0;
	private int DownloadCount = 0;

	private Date PosDate = null;
	private double PositionLatitude = 0.0, PositionLongitude = 0.0, PositionAltitude = 0.0;
	/**
	 * Accuracy in metres of the stored fix; UpdateLocation compares it with 100 to decide whether
	 * a new fix is an improvement.
	 */
	private float PositionAccuracy = 10000;
	private String PositionProvider = null;

	/**
	 * Set by a forced start and cleared only at the end of Update, so it also makes UpdateLocation
	 * store the next fix and stops cached documents from being reused.
	 */
	private boolean isForced = false;
	private boolean isWaitingUpdate = false;
	private boolean isWaitingLocation = false;
	private Date UpdateStartDate = null;
	private Date LocationStartDate = null;

	/**
	 * Set by the pending checks and only read by logUpdate.
	 */
	private String UpdateReason;

	
	/**
	 * The T separator is replaced so an ISO-style stamp fits the pattern, and the result is read
	 * in the default time zone. Any failure, including null input, yields the current time.
	 */
	public static Date ParseDateString(String ds) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date d = dateFormat.parse(ds.replace("T", " "));
			return(d);
		}
		catch (ParseException e1) { }
		catch (Exception e2) { }
		// fall back to the current date
		return(new Date());
	}

	/**
	 * A missing or unreadable file leaves a fresh object with only the widget id set. The default
	 * places are offered on every load, and updatePlaceHistory drops any within 1 m of an existing
	 * entry, so they are not duplicated.
	 */
	public static Forecast Load(Context Context, int appWidgetId) {

		Forecast f = new Forecast();
		f.AppWidgetId = appWidgetId;

		FileInputStream fis = null;
		try {
			fis = Context.openFileInput("yrforecast" + appWidgetId);
			ObjectInputStream is = new ObjectInputStream(fis);
			f = (Forecast)is.readObject();
			is.close();
		} catch (Exception e) {
			try { if (fis != null) fis.close(); } catch (Exception e2) { }
		}
		
		//Add default places
		f.updatePlaceHistory(new Place("Norge", "Hedmark", "Trysil", "Flendalen", false, "Flendalen", null, 61.4536822943175, 12.2336417422976, 620));
		f.updatePlaceHistory(new Place("Norge", "Oslo", "Oslo", "Stovnerlia", false, "Stovnerlia", null, 59.9610404317994, 10.9332208839688, 209));
		f.updatePlaceHistory(new Place("Norge", "Akershus", "Nittedal", "Skytta", false, "Skytta", null, 59.9967597357718, 10.9114021514328, 213));
		f.updatePlaceHistory(new Place("Norge", "Akershus", "Sørum", "Frogner", false, "Frogner", null, 60.0246249080111, 11.1028236082298, 121));
		f.updatePlaceHistory(new Place("Norge", "Oppland", "Øystre Slidre", "Yddin", false, "Yddin", null, 61.189282224808, 9.19430749148281, 854));

		return(f);
	}

	/**
	 * Overwrites the widget's file each time; failures are only printed, so in-memory state may be
	 * ahead of the file.
	 */
	public void Save(Context Context) {
		try {
			FileOutputStream fos = Context.openFileOutput("yrforecast" + AppWidgetId, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(this);
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Local mode needs a stored position fix; search mode needs a place URL in Prefs.
	 */
	public boolean IsValid(Prefs Prefs) {
		return
			(Prefs.isUseLocal() && GetLocation() != null) ||
			(!Prefs.isUseLocal() && Prefs.getPlaceUrl() != null);
	}

	/**
	 * In search mode the loaded document must also belong to the currently selected URL.
	 */
	public boolean IsReady(Prefs Prefs) {
		return (
			IsValid(Prefs) &&
			XmlUrl != null &&
			(Prefs.isUseLocal() || XmlUrl.equals(Prefs.getPlaceUrl())) &&
			!isWaitingUpdate);
	}

	/**
	 * Due in local mode when there is no fix yet, no check has been started, or the last check
	 * began more than getReposTime minutes ago (for example 15 gives 900000 ms).
	 */
	public boolean IsLocationCheckPending(Prefs Prefs) {
		if (IsUpdating()) return(false);

		if (Prefs.isUseLocal()) {
			Date nowDate = new Date();
			return
				(PosDate == null ||
				LocationStartDate == null ||
				nowDate.getTime() > LocationStartDate.getTime() + (Prefs.getReposTime() * 60 * 1000));
		}
		else return(false);
	}

	/**
	 * Expiry is tested first; each helper also records UpdateReason for the log written by Update.
	 */
	public boolean IsUpdatePending(Prefs Prefs) {
		if (IsUpdating()) return(false);
		if (isExpired()) return(true);
		return(Prefs.isUseLocal() ? isNewLocation() : isNewSearchUrl(Prefs));
	}
	

	/**
	 * Returns true only when a download should start. Otherwise, in local mode, it opens a
	 * location wait instead. State is saved before returning so a later Load sees the flags.
	 */
	public boolean IsUpdateStart(Prefs Prefs, Context Context, boolean isForce) {
		boolean useLocal = Prefs.isUseLocal();
		if (isForce) isForced = true;

		// Update forecast if: pending, or forced when not local
		if ((IsUpdatePending(Prefs) || (!useLocal && isForce)) && IsValid(Prefs)) {
			Log.d("YrWidget", "Forecast Start Update.");

			UpdateStartDate = new Date();
			isWaitingUpdate = true;
			Save(Context);
			return(true);
		}
		else if (useLocal) {
			Log.d("YrWidget", "Forecast Check Location.");

			LocationStartDate = new Date();
			isWaitingLocation = true;
			Save(Context);
		}
		return(false);
	}

	/**
	 * The flags count only within 5 minutes of the download start or 3 minutes of the location
	 * start. A flag left set by an interrupted run therefore stops blocking after that time.
	 */
	public boolean IsUpdating() {
		Date nowDate = new Date();
		return (
			(isWaitingUpdate && nowDate.getTime() < UpdateStartDate.getTime() + (1000 * 60 * 5)) ||
			(isWaitingLocation && nowDate.getTime() < LocationStartDate.getTime() + (1000 * 60 * 3)));
	}

	/**
	 * In local mode it first tries a remembered place within 1000 m. Otherwise it reverse geocodes
	 * the fix, reuses the loaded document if the URL matches and it is neither forced nor expired,
	 * or downloads it. It then tries history again within the fix's distance to the forecast
	 * point, so a remembered place nearer than that point wins. In search mode it downloads the
	 * Prefs URL and records the place with the document's name and coordinates.
	 */
	public void Update(Context Context, Prefs Prefs) {
		logUpdate();

		if (Prefs.isUseLocal()) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Context);
			//track the id of the widget with local position
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("YrLocalWidgetId", AppWidgetId);
			editor.commit();
			
			if (!getHistoryPlace(Prefs, 1000)) {
				Location l = GetLocation();

				Place newPlace = new Place();
				newPlace.Latitude = l.getLatitude();
				newPlace.Longitude = l.getLongitude();
				if (newPlace.ReverseGeocode(Context)) {
					String xmlUrl = "http://www.yr.no" + newPlace.GetYrUrl(Prefs.getAreaType()) + "varsel.xml";
					
					if ((XmlUrl != null && xmlUrl.equals(XmlUrl) && !isForced && !isExpired()) || downloadXmlDoc(xmlUrl)) {
						float distance = GetLocation().distanceTo(GetXmlLocation());

						if (!getHistoryPlace(Prefs, distance)) {
							Place = newPlace;
							XmlUrl = xmlUrl;
							CheckedUpdateDate = new Date();
							Log.d("YrWidget", "Forecast Place Updated: " + Place.GetLocalString());
						}
					}
				}
			}
		}
		else {
			boolean isUpdated = downloadXmlDoc(Prefs.getPlaceUrl());
			if (isUpdated) {
				XmlUrl = Prefs.getPlaceUrl();
				SearchPlace = Prefs.getPlace();
				SearchPlace.LocalName = XmlLocationName;
				SearchPlace.Latitude = XmlLatitude;
				SearchPlace.Longitude = XmlLongitude;
				SearchPlace.Altitude = XmlAltitude;
				updatePlaceHistory(SearchPlace);
			}
		}

		// Cleared whether or not the download succeeded, so a failure does not block later
		// attempts.
		isWaitingUpdate = false;
		isForced = false;
		Save(Context);
	}

	/**
	 * A fix is stored when there is no earlier fix, the update is forced, it moved more than twice
	 * its own accuracy, or it is better than 100 m while the stored one is worse. For example,
	 * accuracy 30 m and distance 50 m gives a limit of 60 m, so it is kept only if the stored
	 * accuracy exceeds 100 m. A null fix changes nothing and returns false.
	 */
	public boolean UpdateLocation(Context Context, Prefs Prefs, Location ml) {
		boolean locationReady = false;
		boolean saveOnly = true;
		if (ml != null) {
			Date nowDate = new Date();
			float firstRange = -1, distance = -1, newRange = -1;
			Location fl = GetLocation();
			if (fl != null) {
				firstRange = fl.getAccuracy();
				distance = ml.distanceTo(fl);
				newRange = ml.getAccuracy() * 2;
				
				saveOnly = (isForced || distance > newRange || (ml.getAccuracy() < 100 && PositionAccuracy > 100));

				if (!Prefs.isUseLocal()) {
					isWaitingLocation = false;
				}
				else {
					// Keeps waiting while the fix is coarser than 100 m and less than 2 minutes
					// have passed since the check started.
					isWaitingLocation =	(ml.getAccuracy() > 100 && nowDate.getTime() < LocationStartDate.getTime() + (1000 * 60 * 2));
				}
			}
			else {
				isWaitingLocation = false;
			}
			
			if (saveOnly) {
				Log.d("YrWidget",
					"Forecast UpdateLocation: accuracy=" + ml.getAccuracy() +
					" (old:" + firstRange + 
					"), provider=" + ml.getProvider() +
					", distance=" + distance + 
					"m (min:" + newRange + "m)" +
					", isForced=" + isForced);
				PosDate = nowDate;
				PositionLatitude = ml.getLatitude();
				PositionLongitude = ml.getLongitude();
				PositionAltitude = ml.getAltitude();
				PositionProvider = ml.getProvider();
				PositionAccuracy = ml.getAccuracy();
			}
			// The file is written only when a fix was stored or the wait has ended.
			if (saveOnly || !isWaitingLocation) {
				Save(Context);
			}

			locationReady = !isWaitingLocation;
		}
		return(locationReady);
	}
	
	
	/**
	 * Compares hours of day only. With sunrise at 4 and sunset at 22, a slot starting at 23 is
	 * night and one at 22 is day, because the comparisons are strict. No sunset means day; no
	 * sunrise with a sunset means night.
	 */
	public boolean IsNightForecast(TimeNode tn) {
		if (SunSetDate == null) return false;
		if (SunRiseDate == null) return true;
		
		Calendar c = Calendar.getInstance();
		c.setTime(SunRiseDate);
		int sunRise = c.get(Calendar.HOUR_OF_DAY);
		c.setTime(SunSetDate);
		int sunSet = c.get(Calendar.HOUR_OF_DAY);
		c.setTime(tn.FromDate);
		int curTime = c.get(Calendar.HOUR_OF_DAY);

		if (sunSet == sunRise) {
			return(true);
		}
		// When local hours wrap so sunset comes before sunrise, night is the span between them.
		if (sunSet < sunRise) {
			if (curTime > sunSet && curTime < sunRise) {
				return(true);
			}
		}
		else if (curTime > sunSet || curTime < sunRise) {
			return(true);
		}
		
		return(false);
	}


	/**
	 * Returns true whenever a document is fetched, even if some sections are missing; each section
	 * is parsed independently.
	 */
	private boolean downloadXmlDoc(String xmlUrl) {
		if (xmlUrl != null) {
			Document doc = HttpUtils.DownloadXML(xmlUrl);

			if (doc != null) {
				DownloadCount++;
				CheckedUpdateDate = new Date();

				// location
				Element loc = (Element)doc.getElementsByTagName("location").item(0);
				if (loc != null) {
					Element element = (Element)loc.getElementsByTagName("name").item(0);
					NodeList nodes = loc.getElementsByTagName("location");
					Element pos = (Element)nodes.item(0);
					// Uses the second nested location element when there is more than one,
					// otherwise the first.
					if (nodes.getLength() > 1) {
						pos = (Element)nodes.item(1);
					} 
					try {
						XmlLocationName = element.getFirstChild().getNodeValue().replace("County", "").trim();
						XmlLatitude = Double.parseDouble(pos.getAttribute("latitude"));
						XmlLongitude = Double.parseDouble(pos.getAttribute("longitude"));
						XmlAltitude = Double.parseDouble(pos.getAttribute("altitude"));
					} catch (Exception e) {
						Log.d("YrWidget", "Forecast Download: Failed parsing position (" + e.getMessage() + ")");
					}
				}

				// next update
				Element meta = (Element)doc.getElementsByTagName("meta").item(0);
				if (meta != null) {
					Element element = (Element)meta.getElementsByTagName("lastupdate").item(0);
			        LastUpdateDate = ParseDateString(element.getFirstChild().getNodeValue());
			        element = (Element)meta.getElementsByTagName("nextupdate").item(0);
			        NextUpdateDate = ParseDateString(element.getFirstChild().getNodeValue());
			        
			        // Whole hours until the next update are counted before clamping. For example,
			        // 8 hours gives 2, 3 hours gives 1 and 1 hour gives 0.
			        long timeDiff = (NextUpdateDate.getTime() - CheckedUpdateDate.getTime()) / (1000 * 60 * 60);
			        if (timeDiff > 7) PreUpdates = 2;
			        else if (timeDiff >= 2) PreUpdates = 1;
			        else PreUpdates = 0;

			        // date never before current date
			        if (NextUpdateDate.getTime() < CheckedUpdateDate.getTime()) {
			        	// +10 minutes
			        	NextUpdateDate.setTime(CheckedUpdateDate.getTime() + (1000 * 60 * 10));
			        }
				}

				// sun
				try {
					Element element = (Element)doc.getElementsByTagName("sun").item(0);
					String sunRise = element.getAttribute("rise").replace("T", " ");
					String sunSet = element.getAttribute("set").replace("T", " ");
					String neverRise = element.getAttribute("never_rise");
					String neverSet = element.getAttribute("never_set");
					
					// With no sunrise, sunset is set to now so IsNightForecast reports night. With
					// no sunset, sunset is null so it reports day. A parse failure clears both.
					if (neverRise.equals("true")) {
						SunRiseDate = null;
						SunSetDate = new Date();
					}
					else SunRiseDate = ParseDateString(sunRise);
					if (neverSet.equals("true")) {
						SunSetDate = null;
						SunRiseDate = new Date();
					}
					else SunSetDate = ParseDateString(sunSet);
				} catch(Exception e) {
					SunRiseDate = null;
					SunSetDate = null;
				}
				
				// times (the last 14 entries are skipped)
				Element tab = (Element)doc.getElementsByTagName("tabular").item(0);
				if (tab != null) {
					// Slots are replaced only when a tabular section exists; otherwise the
					// previous slots remain.
					TimeNodes = new ArrayList<TimeNode>();
					NodeList nodes = tab.getElementsByTagName("time");
					for (int i = 0; i < nodes.getLength() - 14; i++) {
						Element element = (Element)nodes.item(i);
						TimeNodes.add(new TimeNode(element));
					}
				}

				SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
				Log.d("YrWidget",
						  "Forecast Downloaded: Url=" + xmlUrl
						+ ", NextUpdate=" + df.format(NextUpdateDate)
						+ ", PreUpdates=" + PreUpdates
						+ ", Count=" + DownloadCount);
				return(true);
			}
		}
		Log.d("YrWidget", "Forecast Download Failed: XmlUrl=" + XmlUrl + ", Place=" + Place.GetLocalString());
		return(false);
	}

	/**
	 * An entry within 1 m of an existing one counts as a duplicate and is not added.
	 */
	private void updatePlaceHistory(Place newPlace) {
		Location l = newPlace.GetLocation();
		for (Place p : SearchPlaceHistory) {
			Location h = p.GetLocation();
			float distance = h.distanceTo(l);
			if (distance < 1) return;
		}
		SearchPlaceHistory.add(newPlace);
		Log.d("YrWidget", "Forecast Update Place History: " + newPlace.GetLocalString());
	}

	/**
	 * Chooses the nearest entry at or within the given distance; ties go to the later entry
	 * because of the inclusive test. Place and XmlUrl change only when the document is reused or
	 * downloads successfully, and false means none was in range or the download failed.
	 */
	private boolean getHistoryPlace(Prefs prefs, float nearestDistance) {
		Place nearestPlace = null;
		for (Place p : SearchPlaceHistory) {
			Location l = p.GetLocation();
			float distance = l.distanceTo(GetLocation());
			if (distance <= nearestDistance) {
				nearestDistance = distance;
				nearestPlace = p;
			}
		}
		if (nearestPlace != null) {
			String xmlUrl = "http://www.yr.no" + nearestPlace.GetYrUrl(prefs.getAreaType()) + "varsel.xml";
			Log.d("YrWidget", "Forecast Getting History Place: " + nearestPlace.GetLocalString());
			if ((XmlUrl != null && xmlUrl.equals(XmlUrl) && !isForced && !isExpired()) || downloadXmlDoc(xmlUrl)) {
				CheckedUpdateDate = new Date();
				XmlUrl = xmlUrl;
				Place = nearestPlace;
				return true;
			}
		}
		return false;
	}


	private void logUpdate() {
		SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
		String sCheckedUpdate = "";
		if (CheckedUpdateDate != null) sCheckedUpdate = df.format(CheckedUpdateDate);
		String sNextUpdate = "";
		if (NextUpdateDate != null) sNextUpdate = df.format(NextUpdateDate);
		Log.d("YrWidget",
			"Forecast Update (" + UpdateReason + "): " +
			"Current Place=" + (Place != null ? Place.GetLocalString() : "") +
			", CheckedUpdate=" + sCheckedUpdate + 
			", NextUpdate=" + sNextUpdate + 
			", preUpdates=" + PreUpdates +
			", appWidgetID=" + AppWidgetId);
	}

	/**
	 * Due 2 minutes after NextUpdateDate minus PreUpdates hours. For example, a next update at
	 * 18:00 with PreUpdates 1 expires after 17:02.
	 */
	private boolean isExpired() {
		Date nowDate = new Date();
		if (NextUpdateDate != null &&
			nowDate.getTime() > NextUpdateDate.getTime() + (1000 * 60 * 2) - (PreUpdates * 60 * 60 * 1000)) {
			UpdateReason = "Forecast Expired";
			return(true);
		}
		return(false);
	}

	private boolean isNewLocation() {
		Date nowDate = new Date();
		// While a location wait is still open, a fix counts only once it is more than 2 minutes
		// old.
		boolean isReady = (PosDate != null && (!isWaitingLocation || nowDate.getTime() > PosDate.getTime() + (1000 * 60 * 2)));
		boolean isFirst =  (PosDate != null && CheckedUpdateDate == null);
		// New means the fix is newer than the last checked download.
		boolean isNew = (isReady && CheckedUpdateDate != null && CheckedUpdateDate.getTime() < PosDate.getTime());
		if (isFirst) UpdateReason = "First Position";
		else if (isNew) UpdateReason = "New Position";
		return(isFirst || isNew);
	}

	private boolean isNewSearchUrl(Prefs Prefs) {
		if (XmlUrl == null || !XmlUrl.equals(Prefs.getPlaceUrl())) {
			UpdateReason = "New Search Url";
			return(true);
		}
		return(false);
	}


	/**
	 * Rebuilt from the stored fields; null until the first fix sets a provider.
	 */
	public Location GetLocation() {
		if (PositionProvider != null) {
			Location l = new Location(PositionProvider);
			l.setLatitude(PositionLatitude);
			l.setLongitude(PositionLongitude);
			l.setAltitude(PositionAltitude);
			l.setAccuracy(PositionAccuracy);
			return(l);
		}
		return(null);
	}

	public Location GetXmlLocation() {
		// The provider is only a label; the coordinates come from the document and are 0.0 before
		// any parse.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(XmlLatitude);
		l.setLongitude(XmlLongitude);
		l.setAltitude(XmlAltitude);
		return(l);
	}
	
	public String GetPlaceName(int AreaType, boolean useLocal) {
		// Uses the geocoded place's name only in local mode when its country is known; otherwise
		// it uses the name from the document.
		return(useLocal && Place != null && Place.Country != null ? Place.GetPlaceName(AreaType) : XmlLocationName);
	}
	
	/**
	 * Returns the first slot in document order whose end, or else start, lies after the given
	 * time; null if none does.
	 */
	public TimeNode GetTimeNode(Date currentDate) {
		for (TimeNode tn : TimeNodes) {
			if ((tn.ToDate != null &&
				tn.ToDate.getTime() > currentDate.getTime()) ||
				(tn.FromDate != null &&
				 tn.FromDate.getTime() > currentDate.getTime())) {
				return(tn);
			}
		}
		return(null);
	}

	public Place GetPlace(boolean useLocal) {
		return(useLocal ? Place : SearchPlace);
	}

	/**
	 * Gives the fix time, followed by the provider and accuracy in metres when known; null before
	 * any fix.
	 */
	public String GetPositionProviderInfo() {
		if (PosDate != null) {
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
			String info = df.format(PosDate);
			if (PositionProvider != null) {
				info += " (" + PositionProvider + " " + PositionAccuracy + "m)";
			}
			return(info);
		}
		return(null);		
	}

	public String GetXmlUrl() {
		return(XmlUrl);
	}

	public Date GetLastUpdateDate() {
		return(LastUpdateDate);
	}
	
	public Date GetNextUpdateDate() {
		return(NextUpdateDate);
	}

}
