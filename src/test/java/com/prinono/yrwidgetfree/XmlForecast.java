/*
 * Builds a forecast document, serves it once from an HttpServer on a free local port, and lets
 * Forecast download it through its private downloadXmlDoc. Tests thus get a Forecast without the
 * network. Get and Set reach Forecast's private fields by reflection. Times are written without a
 * zone, in the JVM's default zone.
 */
package com.prinono.yrwidgetfree;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Test helper: a Forecast that has read a forecast document the test writes, served once on a free port of this machine
class XmlForecast {
	static final long HOUR = 60 * 60 * 1000;
	/**
	 * SimpleDateFormat keeps state, so this shared instance is meant for one thread at a time.
	 */
	static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

	static String Time(Date date) {
		return TIME.format(date);
	}

	// count 6-hour time nodes from first; sun holds the attributes of the sun element
	static Forecast Read(Date nextUpdate, String sun, Date first, int count) throws Exception {
		// sun is pasted into the sun element as it stands, so it must be attributes or empty.
		StringBuilder xml = new StringBuilder("<weatherdata><location><name>Testby</name>"
			+ "<location altitude=\"10\" latitude=\"59.9\" longitude=\"10.7\"/></location><meta><lastupdate>"
			+ Time(new Date()) + "</lastupdate><nextupdate>" + Time(nextUpdate) + "</nextupdate></meta><sun " + sun + "/><forecast><tabular>");
		for (int i = 0; i < count; i++) {
			// Node i runs from first plus 6i hours to 6 hours later, with period i mod 4, symbol i
			// mod 15 + 1 and temperature i - 5. For example, i = 2 runs from 12 to 18 hours, with
			// symbol 3 and -3 degrees.
			Date from = new Date(first.getTime() + i * 6 * HOUR);
			xml.append("<time from=\"" + Time(from) + "\" to=\"" + Time(new Date(from.getTime() + 6 * HOUR)) + "\" period=\"" + (i % 4) + "\">"
				+ "<symbol number=\"" + (i % 15 + 1) + "\" name=\"Cloudy\"/><precipitation value=\"0.5\"/>"
				+ "<windDirection deg=\"10\" code=\"N\" name=\"North\"/><windSpeed mps=\"3.0\" name=\"Light breeze\"/>"
				+ "<temperature unit=\"celsius\" value=\"" + (i - 5) + "\"/></time>");
		}
		final byte[] body = xml.append("</tabular></forecast></weatherdata>").toString().getBytes("UTF-8");
		// Port 0 lets the system pick a free port; a backlog of 0 uses the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Forecast forecast = new Forecast();
			Method download = Forecast.class.getDeclaredMethod("downloadXmlDoc", String.class);
			download.setAccessible(true);
			// invoke wraps any exception of the download in InvocationTargetException, which the
			// throws clause passes on.
			download.invoke(forecast, "http://127.0.0.1:" + server.getAddress().getPort() + "/varsel.xml");
			return forecast;
		} finally {
			// Stopped at once after the download, so each server answers only this one read.
			server.stop(0);
		}
	}

	static Object Get(Forecast forecast, String field) throws Exception {
		Field f = Forecast.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(forecast);
	}

	static void Set(Forecast forecast, String field, Object value) throws Exception {
		Field f = Forecast.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(forecast, value);
	}
}
