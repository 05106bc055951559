/*
 * Static network and XML helpers for the widget. They check connectivity, URL-encode strings, and
 * fetch over HTTP with Apache's DefaultHttpClient, returning raw streams, text, bitmaps or DOM
 * documents. Failures are mostly printed and turned into null or empty results. The static
 * sessionCookies list is sent with every GET, and SearchLocation fills and clears it around a
 * place search. That search scrapes the result page with regular expressions, parses each matched
 * link as a tiny XML fragment and pairs it with the table cells that follow it.
 */
package com.prinono.yrwidgetfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HttpUtils
{
	
	/**
	 * True only when an active network exists and reports connected; with no active network it
	 * returns false.
	 */
	public static boolean isOnline(Context c) {
	    ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnected();
	}
	
	/**
	 * Example: "Oslo sentrum" becomes "Oslo%20sentrum". A literal plus in the input is already
	 * encoded as %2B, so the replacement only touches spaces. On failure the input is returned
	 * unchanged.
	 */
	public static String UrlEncode(String s) {
        String urlEncoded = s;
        try {
            // Encode spaces as %20 instead of +
            urlEncoded = URLEncoder.encode(s, "UTF-8");
            urlEncoded = urlEncoded.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return urlEncoded;
    }

    /**
     * A plus decodes to a space; on failure the input is returned unchanged.
     */
    public static String UrlDecode(String s) {
        String urlDecoded = s;
        try {
            urlDecoded = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return urlDecoded;
    }

	/**
	 * Sends HEAD and returns true only for status 200 with a Content-Type containing "xml" in any
	 * case. Any exception, including a missing Content-Type header, yields false.
	 */
	public static boolean urlExists(String url){
		boolean isExisting = false;
		try{
			HttpHead httpHead = new HttpHead(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpHead);
			StatusLine sl = response.getStatusLine();
			if(sl.getStatusCode() == 200){
				Header contenttypeheader = response.getFirstHeader("Content-Type");
				String contenttype = contenttypeheader.getValue();
				if(contenttype != null && contenttype.toLowerCase().contains("xml")) isExisting=true;
			}
		}catch(Exception ex){
			//url doesn't exist
		}
		return isExisting;
	}

	/**
	 * Formatted into Cookie headers on each OpenHttpConnection call.
	 */
	public static List<Cookie> sessionCookies = new ArrayList<Cookie>();
	/**
	 * Uses a new client per call and returns the body stream regardless of status code; the caller
	 * owns the stream and must close it. Every failure is rethrown as IOException with a fixed
	 * message.
	 */
	public static InputStream OpenHttpConnection(String urlString) 
	    	throws IOException
	    {
	    	try{
		    	HttpGet httpGet = new HttpGet(urlString);
				DefaultHttpClient httpclient = new DefaultHttpClient();
		    	CookieSpecBase cookieSpecBase = new BrowserCompatSpec();
		    	if (sessionCookies.size()>0){
					List<Header> cookieHeader = cookieSpecBase.formatCookies(sessionCookies);
					for (int i=0; i< cookieHeader.size(); i++) {
						// setHeader replaces any earlier header with the same name rather than
						// adding another.
						httpGet.setHeader(cookieHeader.get(i));
					}
		    	}
	    		HttpResponse response = httpclient.execute(httpGet);
	    		HttpEntity entity = response.getEntity();
	    		return entity.getContent();
  	    	} catch (Exception e){
	    		throw new IOException("Error connecting");
	    	}
	    }       
		
	    /**
	     * Returns a mutable copy of the decoded image, or null on any failure; an undecodable body
	     * makes decodeStream return null, and the copy then throws into the catch.
	     */
	    public static Bitmap DownloadBitmap(String URL) {
	        Bitmap bitmap = null;
	        InputStream in = null;        
	        try {
	            in = OpenHttpConnection(URL);
	            Bitmap bm = BitmapFactory.decodeStream(in);
	            in.close();
	            bitmap = bm.copy(bm.getConfig(), true);
	        } catch (Exception e1) {        	
	            e1.printStackTrace();
	        }
	        return bitmap;        
	    }
		
	    /**
	     * Returns "" when the connection fails or reading throws. Reads with the platform default
	     * charset in chunks of up to 2000 chars, so 4500 chars arrive as 2000, 2000 and 500.
	     */
	    public static String DownloadText(String URL)
		{
	    	InputStream in=null;
			try{
				in = OpenHttpConnection(URL);
			}catch(IOException e1){
				e1.printStackTrace();
				return "";
			}
			InputStreamReader isr = new InputStreamReader(in);
			int charRead;
			String str = "";
			int BUFFER_SIZE = 2000;
			char[] inputBuffer = new char[BUFFER_SIZE];
			try {
				while ((charRead=isr.read(inputBuffer))>0)
				{
					//---convert the chars to a String---
					String readString = String.copyValueOf(inputBuffer, 0, charRead);
					str += readString;
					inputBuffer = new char [BUFFER_SIZE];
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				str = "";
				try { in.close(); } catch (IOException e2) { }
			}
			return str;
		}
		
	    /**
	     * The stream is closed in finally. A parse error leaves doc null, and normalize then
	     * throws into the generic catch, so callers get null.
	     */
	    public static Document DownloadXML(String URL) {
	    	try {
		        InputStream in = OpenHttpConnection(URL);
		        Document doc = null;
		        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        DocumentBuilder db;        
		        try {
		            db = dbf.newDocumentBuilder();
		            doc = db.parse(in);
		        } catch (ParserConfigurationException e) {
		            e.printStackTrace();
		        } catch (SAXException e) {
		            e.printStackTrace();
		        } finally {
		        	in.close();
		        }
		        doc.getDocumentElement().normalize();
		        return doc; 
	    	} catch (IOException e1) {
				e1.printStackTrace();
	    	} catch (Exception e){
	    	}
	    	return null;
	    }
	    
	    /**
	     * Encodes the string with the platform default charset before parsing and returns null
	     * when parsing fails.
	     */
	    public static Document GetXmlDocument(String data)	{
	    	Document xmlDoc = null;
		  	try {
		  		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		  		DocumentBuilder builder;
		  		builder = factory.newDocumentBuilder();
		  		xmlDoc = builder.parse(new ByteArrayInputStream(data.getBytes()));
		  		xmlDoc.getDocumentElement().normalize();
		  	} catch (SAXException e) {
		  		e.printStackTrace();
		  	} catch (IOException e) {
		  		e.printStackTrace();
		  	} catch (ParserConfigurationException e) {
		  		e.printStackTrace();
		  	} catch (FactoryConfigurationError e) {
		  		e.printStackTrace();
		  	}
	    	return xmlDoc;
	    }

	    /**
	     * Reads the attribute of the first element named tag, or "" if it is absent. With no such
	     * element, item(0) is null and the NullPointerException reaches the caller.
	     */
	    public static String GetXmlAttribute(String data, String tag, String attribute)	{
		  	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db;        
	        try {
	            db = dbf.newDocumentBuilder();
	        	Document doc = db.parse(new InputSource(new StringReader(data)));
	        	doc.getDocumentElement().normalize();
	        	Element node = (Element) doc.getElementsByTagName(tag).item(0);
	        	return node.getAttribute(attribute);	        	            
	        } catch (ParserConfigurationException e) {
	            e.printStackTrace();
	        } catch (SAXException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
		  		e.printStackTrace();		  		
		  	}
	    	return "";
	    }

	    /**
	     * Returns the value of the first child only; for example, <a href="x">Bergen</a> gives
	     * "Bergen" and an empty element gives "".
	     */
	    public static String GetXmlText(String data, String tag) {
		  	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        DocumentBuilder db;        
	        try {
	            db = dbf.newDocumentBuilder();
	        	Document doc = db.parse(new InputSource(new StringReader(data)));
	        	doc.getDocumentElement().normalize();
	        	Element node = (Element) doc.getElementsByTagName(tag).item(0);
	        	return node.getFirstChild() != null ? node.getFirstChild().getNodeValue() : "";	        	            
	        } catch (ParserConfigurationException e) {
	            e.printStackTrace();
	        } catch (SAXException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
		  		e.printStackTrace();		  		
		  	}
	    	return "";
	    }
	    
		public static ArrayList<SearchPlace> SearchLocation(String query) {
			// Non-NO default locales switch the country word, the link pattern and add a session
			// cookie before downloading. The cookie is sent by DownloadText and cleared at the
			// end.
			String urlString = "http://m.yr.no/wapsoek.aspx?sted=" + HttpUtils.UrlEncode(query);
			String country = "Norge";
			Pattern pLocation = Pattern.compile("<a href=\"/sted/.*\">.*</a>");
			if (!Locale.getDefault().getCountry().equals("NO")){
				country = "Norway";
				pLocation = Pattern.compile("<a href=\"/place/.*\">.*</a>");
				BasicClientCookie cookie = new BasicClientCookie("brp", "spr=eng");
				sessionCookies.add(cookie);
			}
			String data = HttpUtils.DownloadText(urlString);
			Matcher m = pLocation.matcher(data);
			// This matcher keeps its own position, independent of the link matcher.
			Pattern pType = Pattern.compile("<td>.*</td>");
			Matcher mType = pType.matcher(data);
			ArrayList<SearchPlace> hrefList=new ArrayList<SearchPlace>();
			while(m.find()){
				String s = m.group();
				String name = HttpUtils.GetXmlText(s, "a");
				String href = HttpUtils.GetXmlAttribute(s, "a", "href");
				if (href != null && href.length()>1){
					// Splits after the leading slash. "/place/Norway/A/B/C/" gives five parts
					// because the trailing empty string is dropped.
					String[] hparts = href.substring(1).split("/");
					int urlParts = 4;
					// Links containing the country name after index 0 need 5 parts, others 4; only
					// links with at least 4 parts are kept.
					if (href.indexOf(country)>0) urlParts = 5;
					if (hparts.length>3) {
						// Pad the link by repeating its last part until it has enough parts
						while (hparts.length < urlParts){
							// Example: "/place/Norway/A/B/" has 4 parts against 5 needed, so "B/"
							// is appended, giving "/place/Norway/A/B/B/".
							href += hparts[hparts.length-1] + '/';
							hparts = href.substring(1).split("/");
						}   
						if (!Locale.getDefault().getCountry().equals("NO")) href = href.replace("/sted/", "/place/"); 
						// find(m.end()) resets the cell matcher to just after the current link;
						// the next two cells are read in order as location and county, and missing
						// cells give "".
						String type = mType.find(m.end()) ? HttpUtils.GetXmlText(mType.group(), "td") : "";
						String location = mType.find() ? HttpUtils.GetXmlText(mType.group(), "td") : "";
						String county = mType.find() ? HttpUtils.GetXmlText(mType.group(), "td") : "";
						// Capitalises the first letter only, for example "city" becomes "City".
						if (type.length() > 0) type = type.substring(0, 1).toUpperCase() + type.substring(1);
						hrefList.add(new SearchPlace(name, type, location, county, href));
					}
				}
			}
			// Clears the whole list, not just the cookie added above.
			sessionCookies.clear();
			return hrefList;
		}
}
