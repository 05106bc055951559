/*
 * Holds one yr.no location as a Country/County/Community/District/LocalName hierarchy plus zip
 * code and coordinates, and turns it into display names, path strings and yr.no page paths.
 * ReverseGeocode fills missing fields from the coordinates: it asks Android's Geocoder first,
 * calls setGoogleMapAddress when gaps remain, then normalises names and, for Oslo, looks up the
 * district from resource arrays by zip code. GetYrUrl builds candidate paths from most to least
 * detailed and keeps the first that validUrl accepts, so the fields are best filled, e.g. by
 * ReverseGeocode, before it is called. A null field means unknown, and the name and path methods
 * fall back to coarser levels.
 */
package com.prinono.yrwidgetfree;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents an area in which information from yr.no is available.
 * Location hierarchy is, limited to a level relevant for yr.no:
 * Country/County/Community/District/LocalName
 */
public class Place implements Serializable
{
	/**
	 * Serialized instances only deserialize against a class with the same value, so an
	 * incompatible change to the fields should change it.
	 */
	private static final long serialVersionUID = 2L;
	
	/**
	 * Each level stays null until known; the Android-geocoder pass in ReverseGeocode fills only
	 * levels that are still null.
	 */
	public String Country = null;
	public String County = null;
	public String Community = null;
	public String District = null;
	/**
	 * Set when the district came as Sentrum; GetPlaceName(3) and the Oslo branch of GetLocalString
	 * then append " Sentrum" to the district.
	 */
	public boolean CentreDistrict = false;
	public String LocalName = null;
	public String ZipCode = null;
	/**
	 * Coordinates default to 0; ReverseGeocode, GetLocation and the sea path in GetYrUrl read
	 * them, so they should be set first.
	 */
	public double Latitude = 0;
	public double Longitude = 0;
	public double Altitude = 0;
	
	public Place()
	{}
	
	/**
	 * Constructor to define a location in place.
	 * @param country	Name of the country
	 * @param county	Name of the county
	 * @param community	Name of the community
	 * @param district	Name of the district
	 * @param centreDistrict	Whether the district is the centre district
	 * @param localName	Local name of the place
	 * @param zipCode	Postal code
	 * @param latitude	Latitude of defined point of interest
	 * @param longitude	Longitude of defined point of interest
	 * @param altitude  Altitude of defined point of interest
	 */
	public Place(String country, String county, String community, String district, boolean centreDistrict, String localName, String zipCode, double latitude, double longitude, double altitude)
	{
		Country = country;
		County = county;
		Community = community;
		District = district;
		CentreDistrict = centreDistrict;
		LocalName = localName;
		ZipCode = zipCode;
		Latitude = latitude;
		Longitude = longitude;
		Altitude = altitude;
	}
	
	/** 
	 * Return best name for place, depending on configured level of detail
	 * (1 = county, 2 = community, 3 = district, 4 = local).
	 */
	public String GetPlaceName(int preferredDetail)
	{
		String name;
		
		// Each level tries its own field, then walks up the hierarchy; any other value, e.g. 0 or
		// 5, returns Country, which may itself be null. Example: level 3 with District "Oslo" and
		// CentreDistrict true gives "Oslo Sentrum"; with District null and Community "Bergen" it
		// gives "Bergen".
		if (preferredDetail == 1)
		{
			if (County != null)
				name = County;
			else name = Country;
		}
		else if (preferredDetail == 2)
		{
			if (Community != null)
				name = Community;
			else if (County != null)
				name = County;
			else name = Country;
		}
		else if (preferredDetail == 3)
		{
			if (District != null)
				name = District + (CentreDistrict ? " Sentrum" : "");
			else if (Community != null)
				name = Community;
			else if (County != null)
				name = County;
			else name = Country;
		}
		else if (preferredDetail == 4)
		{
			// Unlike level 3, the district fallback here does not append " Sentrum".
			if (LocalName != null)
				name = LocalName;
			else if (District != null)
				name = District;
			else if (Community != null)
				name = Community;
			else if (County != null)
				name = County;
			else name = Country;
		}
		else name = Country;
		
		return name;
	}
	
	public String GetCommunityString()
	{
		String path;
		
		// All three levels are needed; if any is missing the literal "Unknown" is returned rather
		// than a partial path.
		if (Country != null && County != null && Community != null)
		{
			if (Country.equals("Norway") || Country.equals("Norge"))
				path = Country + "/" + County + "/" + Community;
			else
				path = Country + "/" + County + "/" + Community;
		}
		else path = "Unknown";
		
		return path;
	}

	public String GetLocalString()
	{
		String path;
		
		// A null Country gives "Unknown"; otherwise the path is built from whichever levels are
		// present, using separate rules for Norway and for other countries.
		if (Country == null)
		{
			path = "Unknown";
		}
		else if (Country.equals("Norway") || Country.equals("Norge"))
		{
			// For Oslo the county is left out, and the district with any Sentrum suffix sits under
			// the community. The local name is only appended when it differs from the district,
			// e.g. Norge, Oslo, Nord and Bryggen give "Norge/Oslo/Nord/Bryggen".
			if (County != null && County.equals("Oslo") && District != null && LocalName != null && !LocalName.equals(District))
				path = Country + "/" + Community + "/" + District + (CentreDistrict ? " Sentrum" : "") + "/" + LocalName;
			else if (District != null && LocalName != null && !LocalName.equals(District)) 
				path = Country + "/" + County + "/" + Community + "/" + District + "/" + LocalName;
			else if (District != null) 
				path = Country + "/" + County + "/" + Community + "/" + District;
			else if (LocalName != null) 
				path = Country + "/" + County + "/" + Community + "/" + LocalName;
			else
				path = Country + "/" + County + "/" + Community;
		}
		else if (County != null && Community != null && District != null && LocalName != null)
		{
			// Outside Norway a level is only included when every coarser level is present, so a
			// null Community cuts the path at the county even when District is known.
			path = Country + "/" + County + "/" + Community + "/" + District + "/" + LocalName;
		}
		else if (County != null && Community != null && District != null)
		{
			path = Country + "/" + County + "/" + Community + "/" + District;
		}
		else if (County != null && Community != null && LocalName != null)
		{
			path = Country + "/" + County + "/" + Community + "/" + LocalName;
		}
		else if (County != null && Community != null)
		{
			path = Country + "/" + County + "/" + Community;
		}
		else if (County != null)
		{
			path = Country + "/" + County;
		}
		else
		{
			path = Country;
		}
		
		return path;
	}

	private boolean validUrl(String url)
	{
		return url != null && HttpUtils.urlExists("http://www.yr.no" + url + "varsel.xml");
	}
	
	public String GetYrUrl(int preferredDetail)
	{
		// Stays null when Country is null, when preferredDetail is not 1 to 4, or when every
		// candidate fails validUrl and the level has no unchecked fallback.
		String url = null;
		
		if (Country != null)
		{
			String countryAddress = "/place/";
			// The path prefix follows the device locale country: /sted/ for NO, /place/ otherwise.
			// GetGpsUrl uses the same rule.
			if (Locale.getDefault().getCountry().equals("NO"))
				countryAddress = "/sted/";
			
			String seaUrl = countryAddress + "/Hav/" + Latitude + "_" + Longitude + "/";
			boolean useSea = false;
			
			if (Country.equals("Norway") || Country.equals("Norge"))
			{
				String countyUrl = null;
				// Norwegian county pages repeat the county name for the two lower segments:
				// Country/County/County/County/.
				if (Country != null && County != null)
					countyUrl = countryAddress + HttpUtils.UrlEncode(Country) + "/" 
						+ HttpUtils.UrlEncode(County) + "/"
						+ HttpUtils.UrlEncode(County) + "/"
						+ HttpUtils.UrlEncode(County) + "/";
				
				String communityUrl = null;
				// Norwegian community pages repeat the community name as the last segment, e.g.
				// Norge/Oslo/Oslo/Oslo/ before encoding.
				if (Country != null && County != null && Community != null)
					communityUrl = countryAddress + HttpUtils.UrlEncode(Country) + "/" 
						+ HttpUtils.UrlEncode(County) + "/"
						+ HttpUtils.UrlEncode(Community) + "/"
						+ HttpUtils.UrlEncode(Community) + "/";
				
				String districtUrl = null;
				if (Country != null && County != null && Community != null && District != null)
					districtUrl = countryAddress + HttpUtils.UrlEncode(Country) + "/" 
						+ HttpUtils.UrlEncode(County) + "/" 
						+ HttpUtils.UrlEncode(Community) + "/" 
						+ HttpUtils.UrlEncode(District) + "/";
				
				String localUrl = null;
				if (Country != null && County != null && Community != null && LocalName != null)
					localUrl = countryAddress + HttpUtils.UrlEncode(Country) + "/" 
						+ HttpUtils.UrlEncode(County) + "/" 
						+ HttpUtils.UrlEncode(Community) + "/" 
						+ HttpUtils.UrlEncode(LocalName) + "/";
				
				String zipCodeUrl = null;
				// The zip code is inserted as it is, without URL encoding.
				if (Country != null && ZipCode != null)
					zipCodeUrl = countryAddress + HttpUtils.UrlEncode(Country) + "/Postnummer/" + ZipCode + "/";
				
				// Try most detailed page first
				if (preferredDetail == 1)
				{
					// Each validUrl call checks one address, so candidates are tried in order and
					// later ones are only checked when earlier ones fail.
					if (validUrl(countyUrl))
						url = countyUrl;
					else if (useSea)
						url = seaUrl;
				}
				else if (preferredDetail == 2)
				{
					if (validUrl(communityUrl))
						url = communityUrl;
					else if (useSea)
						url = seaUrl;
					else if (validUrl(countyUrl))
						url = countyUrl;
				}
				else if (preferredDetail == 3)
				{
					// At levels 3 and 4 the last fallback is the zip-code path, which is returned
					// without a validUrl check and is null when ZipCode is null.
					if (validUrl(districtUrl))
						url = districtUrl;
					else if (useSea)
						url = seaUrl;
					else
						url = zipCodeUrl;
				}
				else if (preferredDetail == 4)
				{
					if (validUrl(localUrl))
						url = localUrl;
					else if (validUrl(districtUrl))
						url = districtUrl;
					else if (useSea)
						url = seaUrl;
					else
						url = zipCodeUrl;
				}
			}
			else
			{
				// Try most detailed page first
				
				String countryUrl = null;
				// Outside Norway a country page under Other is the last fallback at every level,
				// and the other paths have one segment fewer than the Norwegian ones.
				if (Country != null)
					countryUrl = countryAddress + HttpUtils.UrlEncode(Country) + "/Other/" + HttpUtils.UrlEncode(Country) + "/";
				
				String countyUrl = null;
				if (Country != null && County != null)
					countyUrl = countryAddress + HttpUtils.UrlEncode(Country) + "/" 
						+ HttpUtils.UrlEncode(County) + "/" 
						+ HttpUtils.UrlEncode(County) + "/";
				
				String communityUrl = null;
				if (Country != null && County != null && Community != null)
					communityUrl = countryAddress + HttpUtils.UrlEncode(Country) + "/" 
						+ HttpUtils.UrlEncode(County) + "/" 
						+ HttpUtils.UrlEncode(Community) + "/";
				
				String districtUrl = null;
				// District and local paths skip the community, so besides their own field they
				// only need Country and County.
				if (Country != null && County != null && District != null)
					districtUrl = countryAddress + HttpUtils.UrlEncode(Country) + "/" 
						+ HttpUtils.UrlEncode(County) + "/" 
						+ HttpUtils.UrlEncode(District) + "/";
				
				String localUrl = null;
				if (Country != null && County != null && LocalName != null)
					localUrl = countryAddress + HttpUtils.UrlEncode(Country) + "/" 
						+ HttpUtils.UrlEncode(County) + "/" 
						+ HttpUtils.UrlEncode(LocalName) + "/";
				
				if (preferredDetail == 1)
				{
					if (validUrl(countyUrl))
						url = countyUrl;
					else if (useSea)
						url = seaUrl;
					else if (validUrl(countryUrl))
						url = countryUrl;
				}
				else if (preferredDetail == 2)
				{
					if (validUrl(communityUrl))
						url = communityUrl;
					else if (useSea)
						url = seaUrl;
					else if (validUrl(countyUrl))
						url = countyUrl;
					else if (validUrl(countryUrl))
						url = countryUrl;
				}
				else if (preferredDetail == 3)
				{
					// Level 3 falls back through community, county and country, each checked;
					// outside Norway there is no zip-code path.
					if (validUrl(districtUrl))
						url = districtUrl;
					else if (useSea)
						url = seaUrl;
					else if (validUrl(communityUrl))
						url = communityUrl;
					else if (validUrl(countyUrl))
						url = countyUrl;
					else if (validUrl(countryUrl))
						url = countryUrl;
				}
				else if (preferredDetail == 4)
				{
					if (validUrl(localUrl))
						url = localUrl;
					else if (validUrl(districtUrl))
						url = districtUrl;
					else if (useSea)
						url = seaUrl;
					else if (validUrl(communityUrl))
						url = communityUrl;
					else if (validUrl(countyUrl))
						url = countyUrl;
					else if (validUrl(countryUrl))
						url = countryUrl;
				}
			}
		}

		return url;
	}
	
	/**
	 * Returns the yr.no URL path for the given GPS location, or null if no location is given.
	 */
	public String GetGpsUrl(Location location)
	{
		// Example: latitude 59.9 and longitude 10.7 on a non-NO locale give
		// "/place/Hav/59.9_10.7/". The numbers are written with Java's default double formatting,
		// which does not depend on the locale.
		String url = null;
		String countryAddress = "/place/";
		
		if (Locale.getDefault().getCountry().equals("NO"))
		{
			countryAddress = "/sted/";
		}
		
		if (location != null)
		{
			url = countryAddress + "Hav/" + location.getLatitude() + "_" + location.getLongitude() + "/";
		}

		return url;
	}

	/**
	 * Converts the place's latitude, longitude and altitude values to a Location item.
	 */
	public Location GetLocation()
	{
		// The provider name only labels the Location; no position fix is requested.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Latitude);
		location.setLongitude(Longitude);
		location.setAltitude(Altitude);
		return location;
	}
	
	/** Reverse geocodes the place, first using Android's built-in reverse geocoding,
	 *  and if details are still missing, by sending an inquiry to the GoogleMaps service. 
	 * @return True if geocoder worked successfully.
	 */
	public boolean ReverseGeocode(Context context)
	{
		boolean result = false;
		
		// Devices with a NO locale get geocoder names in their own locale; all others get English,
		// which the "Norway" checks below expect.
		Locale defaultLocale = Locale.getDefault();
		if (!defaultLocale.getCountry().equals("NO"))
		{
			defaultLocale = Locale.ENGLISH;
		}
		Geocoder geocoder = new Geocoder(context, defaultLocale);
		
		boolean androidGeocoderWorked = false;
		boolean googleGeocoderWorked = false;
		List<Address> addressList = null;
		
		try
		{
			// At most one address is requested. Any exception is logged and leaves addressList
			// null, so the Google fallback runs if fields are still missing.
			addressList = geocoder.getFromLocation(Latitude, Longitude, 1);
			androidGeocoderWorked = true;
		}
		catch (Exception ex) 
		{
			Log.e("YrWidget", "Android Geocoder failed: " + ex.getMessage());
		}
		
		try
		{
			// Starts from an existing Country and is updated when an address supplies one. It
			// decides which address fields feed LocalName and District.
			boolean isNorway = this.Country != null && (this.Country.equals("Norge") || this.Country.equals("Norway"));
			// Records which Address field supplied County (1 admin area, 2 sub-admin area, 3 Oslo
			// locality), so Community is taken from the next level down; if County was already set
			// it stays 1.
			int stage = 1;
			
			if (addressList != null)
			{
				for (int i = 0; i < addressList.size(); i++)
				{
					Address addr = addressList.get(i);
					
					if (addr != null)
					{
						if (this.Country == null && addr.getCountryName() != null)
						{
							this.Country = addr.getCountryName();
							if (this.Country.equals("Norge") || this.Country.equals("Norway"))
							{
								isNorway = true;
							}
							else isNorway = false;
						}
						
						if (this.County == null)
						{
							if (addr.getAdminArea() != null)
							{
								this.County = addr.getAdminArea();
								stage = 1;
							}
							else if (addr.getSubAdminArea() != null)
							{
								this.County = addr.getSubAdminArea();
								stage = 2;
							}
							else if (addr.getLocality() != null && addr.getLocality().equals("Oslo"))
							{
								// With no admin areas but locality Oslo, Oslo becomes the county
								// and, through stage 3, also the community.
								this.County = "Oslo"; // HACK
								stage = 3;
							}
						}
						
						if (this.Community == null)
						{
							if (stage == 1)
							{
								if (addr.getSubAdminArea() != null)
									this.Community = addr.getSubAdminArea();
								else if (addr.getLocality() != null)
									this.Community = addr.getLocality();
								else this.Community = addr.getAdminArea();
							}
							else if (stage == 2)
							{
								if (addr.getLocality() != null)
									this.Community = addr.getLocality();
								else if (addr.getSubAdminArea() != null)
									this.Community = addr.getSubAdminArea();
							}
							else 
							{
								if (addr.getLocality() != null)
									this.Community = addr.getLocality();
							}
						}
						
						if (this.LocalName == null)
						{
							// In Norway the street name, stripped of apostrophes, is preferred as
							// the local name, then the sub-locality; elsewhere only the locality
							// is used.
							if (isNorway && addr.getThoroughfare() != null)
								this.LocalName = addr.getThoroughfare().replace("'", "");
							else if (isNorway && addr.getSubLocality() != null)
								this.LocalName = addr.getSubLocality();
							else if (addr.getLocality() != null)
								this.LocalName = addr.getLocality();
						}
							
						if (this.ZipCode == null)
						{
							if (addr.getPostalCode() != null && addr.getPostalCode().length() > 0)
								this.ZipCode = addr.getPostalCode();
						}
						
						// Districts are only derived for Norway, and only once a county is known;
						// empty strings are skipped.
						if (this.District == null && this.County != null && isNorway)
						{
							if (addr.getSubLocality() != null && addr.getSubLocality().length() > 0)
								this.District = addr.getSubLocality().replace("'", "");
							else
							if (addr.getLocality() != null && addr.getLocality().length() > 0)
								this.District = addr.getLocality().replace("'", "");
						}
					}
				}
			}
			
			// The Google lookup runs when county, community or local name is missing, or when a
			// Norwegian place lacks a zip code; only then can its outcome count toward the return
			// value.
			if (this.County == null || this.Community == null || this.LocalName == null || (isNorway && this.ZipCode == null))
			{
				// Lookup address at Google geocoder instead
				
				googleGeocoderWorked = setGoogleMapAddress(Latitude, Longitude, isNorway);
				// setGoogleMapAddress may change Country, and the isNorway it received was a copy,
				// so the flag is recomputed here.
				isNorway = this.Country != null && (this.Country.equals("Norge") || this.Country.equals("Norway"));
				
				if (this.Country != null && defaultLocale.getCountry().equals("NO") )
				{
					// On NO locales the English country name is replaced, so that later
					// comparisons and URLs use Norge.
					this.Country = this.Country.replace("Norway", "Norge");
				}
				
				if (this.Community == null)
				{
					// If neither source gave a community, the county stands in, so
					// GetCommunityString and the community URLs still have a value.
					this.Community = this.County;
				}
			}
			
			if (isNorway && this.County != null && this.County.equals("Oslo"))
			{
				// Find district name among the available zip codes
				String[] zipcodes = context.getResources().getStringArray(R.array.zipcodes_array);
				// zipcodes_array and districts_array are read as parallel arrays: the index of the
				// matching zip code picks the district at the same index and overrides any
				// district already set. A null or unmatched ZipCode leaves District unchanged.
				for (int i = 0; i < zipcodes.length; i++)
				{
					if (zipcodes[i].equals(ZipCode))
					{
						String[] districts = context.getResources().getStringArray(R.array.districts_array);
						this.District = districts[i];
						break;
					}
				}
			}
			
			if (this.District != null)
			{
				// Sentrum is stored as district Oslo with CentreDistrict set, which the name and
				// path builders turn back into "Oslo Sentrum".
				if (this.District.equals("Sentrum"))
				{
					this.District = "Oslo";
					this.CentreDistrict = true;
				}
				
				// Everything from the first " i " onward is cut, e.g. "Nord i Dalen" becomes
				// "Nord".
				if (this.District.contains(" i "))
				{
					this.District = this.District.substring(0, this.District.indexOf(" i "));
				}
			}
			
			// Rewrites this one community name as the geocoder returns it into the longer form.
			if (this.Community != null && this.Community.equals("Øystre Slidr"))
			{
				this.Community = this.Community.replace("Øystre Slidr", "Øystre Slidre");
			}
			// Removes the "s län" suffix from community and county names, e.g. "Skånes län"
			// becomes "Skåne".
			if (this.Community != null && this.Community.contains("s län"))
			{
				this.Community = this.Community.replace("s län", "");
			}
			if (this.County != null && this.County.contains("s län"))
			{
				this.County = this.County.replace("s län", "");
			}
			
			// Success means at least one geocoder call completed. An exception during the
			// processing above skips this line and returns false, even though fields may already
			// have changed.
			result = androidGeocoderWorked || googleGeocoderWorked;
		}
		catch (Exception ex) 
		{
			Log.e("YrWidget", "Reverse geocoding location failed: " + ex.getMessage());
		}

		return result;
	}
	
	/** Reverse geocodes the place using Google Maps' reverse geocoding API. 
	 * @return True if the reverse geocoding was completed without exceptions, otherwise false.
	 */
	private boolean setGoogleMapAddress(double latitude, double longitude, boolean isNorway)
	{
		boolean worked = false;
		
		try
		{
			// The coordinates go into the request as Double.toString text; fetching and parsing
			// are left to HttpUtils.DownloadXML.
			String url = "http://maps.googleapis.com/maps/api/geocode/xml?latlng=" + latitude + "," + longitude + "&sensor=true";
			Document xml = HttpUtils.DownloadXML(url);

			// A null document or a missing root still ends with worked set to true; only an
			// exception gives false.
			if (xml != null)
			{
				Element root = (Element) xml.getElementsByTagName("GeocodeResponse").item(0);
				if (root != null)
				{
					NodeList mainList = root.getElementsByTagName("result");
						
					// Every result is processed in order. For Country, County and Community each
					// later matching component overwrites the earlier value, while the fields
					// checked for null keep the first value found.
					for (int h = 0; h < mainList.getLength(); h++)
					{
						Element locationElement = (Element) mainList.item(h);
						
						if (locationElement != null)
						{
							// When Country is unknown, a first pass over this result's components
							// finds the country, so isNorway is correct before the Norway-only
							// rules in the second pass run.
							if (this.Country == null)
							{
								NodeList list = locationElement.getElementsByTagName("address_component");
								for (int i = 0; i < list.getLength(); i++)
								{
									Element element = (Element) list.item(i);
									if (element.getElementsByTagName("type").getLength() > 0 && element.getElementsByTagName("long_name").getLength() > 0)
									{
										Element typeElement = (Element) element.getElementsByTagName("type").item(0);
										Element valueElement = (Element) element.getElementsByTagName("long_name").item(0);
										// Only the first type element of each component is
										// compared.
										String typeName = typeElement.getFirstChild().getNodeValue();
										
										if (typeName.equals("country"))
										{
											this.Country = valueElement.getFirstChild().getNodeValue();
											isNorway = (this.Country.equals("Norge") || this.Country.equals("Norway"));
										}
									}
								}
							}
							
							NodeList list = locationElement.getElementsByTagName("address_component");
							for (int i = 0; i < list.getLength(); i++)
							{
								Element element = (Element) list.item(i);
								if (element.getElementsByTagName("type").getLength() > 0 && element.getElementsByTagName("long_name").getLength() > 0)
								{
									Element typeElement = (Element) element.getElementsByTagName("type").item(0);
									Element valueElement = (Element) element.getElementsByTagName("long_name").item(0);
									String typeName = typeElement.getFirstChild().getNodeValue();
		
									// The first-level admin area becomes County with the word
									// County removed and the rest trimmed, e.g. "Oslo County"
									// gives "Oslo"; the second level becomes Community.
									if (typeName.equals("country"))
									{
										this.Country = valueElement.getFirstChild().getNodeValue();
										isNorway = (this.Country.equals("Norge") || this.Country.equals("Norway"));
									}
									else if (typeName.equals("administrative_area_level_1")) 
										this.County = valueElement.getFirstChild().getNodeValue().replace("County", "").trim();
									else if (typeName.equals("administrative_area_level_2"))
										this.Community = valueElement.getFirstChild().getNodeValue();
									
									// In Norway community, district, local name and zip code are
									// filled only while still null; for other countries locality
									// or postal town gives the district and sub_locality gives the
									// local name.
									if (isNorway)
									{
										// Norwegian-specific hacks
										if (typeName.equals("locality") && this.Community == null)
										{
											this.Community = valueElement.getFirstChild().getNodeValue();
										}
										else if (typeName.equals("sublocality") && this.District == null)
										{
											this.District = valueElement.getFirstChild().getNodeValue().replace("'", "");
										}
										else if (typeName.equals("postal_town") && this.District == null)
										{
											this.District = valueElement.getFirstChild().getNodeValue();
										}
										else if (typeName.equals("route") && this.LocalName == null)
										{
											this.LocalName = valueElement.getFirstChild().getNodeValue();
										}
										else if (typeName.equals("postal_code") && this.ZipCode == null)
										{
											this.ZipCode = valueElement.getFirstChild().getNodeValue();
										}
									}
									else
									{
										// Other countries
										if (typeName.equals("locality") && this.District == null)
										{
											this.District = valueElement.getFirstChild().getNodeValue();
										}
										else if (typeName.equals("postal_town") && this.District == null)
										{
											this.District = valueElement.getFirstChild().getNodeValue();
										}
										else if (typeName.equals("sub_locality") && this.LocalName == null)
										{
											this.LocalName = valueElement.getFirstChild().getNodeValue();
										}
									}
								}
							}
						}
					}
				}
			}
			worked = true;
		}
		catch (Exception ex)
		{
			Log.e("YrWidget", "Google maps geocode failed: " + ex.getMessage());
		}
		
		return worked;
	}
}
