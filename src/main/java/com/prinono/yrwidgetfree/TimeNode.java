/*
 * One forecast period parsed from a DOM time element: weather symbol, precipitation, wind,
 * temperature, the from/to bounds and the period index. Dates are parsed through
 * Forecast.ParseDateString. The class is Serializable, so serialVersionUID has to change when the
 * fields change incompatibly.
 */
package com.prinono.yrwidgetfree;

import java.io.Serializable;
import java.util.Date;

import org.w3c.dom.Element;

public class TimeNode implements Serializable {

	private static final long serialVersionUID = 2L;
	
	public Date FromDate, ToDate;
	
	public int Period;
	
	public String SymbolName;	
	public int SymbolNumber;	
	public double Precipitation;	
	public String WindSpeed;	
	public double WindSpeedMps;	
	public String WindDirection;	
	public double Temperature;
	
	
	/**
	 * Leaves every field at its Java default (null or 0).
	 */
	public TimeNode() {}
	/**
	 * Each child is the first element with that tag anywhere below the time element. A missing
	 * child causes a NullPointerException, and a missing or non-numeric attribute comes back as an
	 * empty string that fails parsing, so the constructor either fills every field or throws.
	 */
	public TimeNode(Element timeNode) {
		
		Element symbolNode = (Element)timeNode.getElementsByTagName("symbol").item(0);
		Element precipitationNode = (Element)timeNode.getElementsByTagName("precipitation").item(0);
		Element windSpeedNode = (Element)timeNode.getElementsByTagName("windSpeed").item(0);
		Element windDirNode = (Element)timeNode.getElementsByTagName("windDirection").item(0);
		Element temperatureNode= (Element)timeNode.getElementsByTagName("temperature").item(0);
		
		SymbolName = symbolNode.getAttribute("name");
		String number = symbolNode.getAttribute("number");
		SymbolNumber = Integer.parseInt(number);
		
		String precipitation = precipitationNode.getAttribute("value");
		Precipitation = Double.parseDouble(precipitation);
		
		WindSpeed = windSpeedNode.getAttribute("name");
		String windspeedmps = windSpeedNode.getAttribute("mps");
		WindSpeedMps = Double.parseDouble(windspeedmps);
		
		WindDirection = windDirNode.getAttribute("name");
		String temperature = temperatureNode.getAttribute("value");
		Temperature = Double.parseDouble(temperature);
		
		// The 'T' between date and time is replaced with a space before parsing.
		String fromdate = timeNode.getAttribute("from").replace("T", " ");
		FromDate = Forecast.ParseDateString(fromdate);

		String todate = timeNode.getAttribute("to").replace("T", " ");
		ToDate = Forecast.ParseDateString(todate);
		
		String period = timeNode.getAttribute("period");
		Period = Integer.parseInt(period);
	};
}
