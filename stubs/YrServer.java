/*
 * Start loads the gazetteer rows once and serves each request through Handle. Handle picks a reply
 * by path: the search page, reverse geocoding, or varsel.xml or a meteogram PNG for a place path.
 * Any other path gets 404, and a RuntimeException becomes a 500 carrying the exception text.
 * Forecasts and meteograms both draw on Weather, so one place at one instant gives the same
 * values.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/*
 * Stand-in for the outside servers the app calls: www.yr.no and m.yr.no (forecasts, meteograms and
 * place search) and maps.googleapis.com (reverse geocoding), used by the tests and the start.
 * The JVM gets -Djdk.net.hosts.file=stubs/hosts, so those names lead to 127.0.0.1, where Start()
 * serves them on port 80. Every answer is computed from the request, the gazetteer stubs/places.tsv
 * and a plain deterministic weather model.
 */
public class YrServer {
	// Words as Norwegian/English (countries also with their ISO code)
	static final String[] COUNTRIES = "Norge/Norway/NO|Sverige/Sweden/SE|Danmark/Denmark/DK".split("\\|");
	static final String[] TYPES = "By/City|Bydel/Part of city|Tettsted/Town|Grend/Hamlet|Boligfelt/Residential area|Hovedstad/Capital".split("\\|");
	static final String[] SYMBOLS = ("/|Klarvær/Clear sky|Lettskyet/Fair|Delvis skyet/Partly cloudy|Skyet/Cloudy|Regnbyger/Rain showers"
		+ "|Regnbyger med torden/Rain showers with thunder|Sluddbyger/Sleet showers|Snøbyger/Snow showers|Regn/Rain|Kraftig regn/Heavy rain"
		+ "|Regn og torden/Rain and thunder|Sludd/Sleet|Snø/Snow|Snø og torden/Snow and thunder|Tåke/Fog").split("\\|");
	static final String[] BEAUFORT = ("Stille/Calm|Flau vind/Light air|Svak vind/Light breeze|Lett bris/Gentle breeze|Laber bris/Moderate breeze"
		+ "|Frisk bris/Fresh breeze|Liten kuling/Strong breeze|Stiv kuling/Near gale|Sterk kuling/Gale|Liten storm/Strong gale"
		+ "|Full storm/Storm|Sterk storm/Violent storm|Orkan/Hurricane").split("\\|");
	static final String[] DIRS = ("N/Nord/North|NNE/Nord-nordøst/North-northeast|NE/Nordøst/Northeast|ENE/Øst-nordøst/East-northeast|E/Øst/East"
		+ "|ESE/Øst-sørøst/East-southeast|SE/Sørøst/Southeast|SSE/Sør-sørøst/South-southeast|S/Sør/South|SSW/Sør-sørvest/South-southwest"
		+ "|SW/Sørvest/Southwest|WSW/Vest-sørvest/West-southwest|W/Vest/West|WNW/Vest-nordvest/West-northwest|NW/Nordvest/Northwest"
		+ "|NNW/Nord-nordvest/North-northwest").split("\\|");
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	static final String XML = "text/xml; charset=utf-8";
	static final long HOUR = 3600000;

	record Row(String country, String county, String community, String name, String type, double lat, double lon, double alt, String zip) {
		long seed() {
			return (country + county + community + name).hashCode();
		}
	}

	static List<Row> places = new ArrayList<>();

	/** Starts the stand-in on port 80, once a JVM; a second call does nothing. */
	public static void Start() {
		// The flag is a system property because Robolectric may load this class in more than one class loader
		synchronized (System.getProperties()) {
			if (System.getProperty("stubs.YrServer.started") != null) return;
			try {
				for (String line : Files.readAllLines(new File("stubs/places.tsv").toPath(), UTF_8)) {
					String[] f = line.split("\t", -1);
					if (line.startsWith("#") || f.length < 9) continue;
					places.add(new Row(f[0], f[1], f[2], f[3], f[4], Double.parseDouble(f[5]), Double.parseDouble(f[6]), Double.parseDouble(f[7]), f[8]));
				}
				HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				server.createContext("/", YrServer::Handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				}));
				// Started from a daemon thread so that the server's dispatcher thread is a daemon too: it never keeps the JVM alive
				Thread starter = new Thread(server::start);
				starter.setDaemon(true);
				starter.start();
				starter.join();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("stubs.YrServer.started", "true");
		}
	}

	static void Handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath(), cookie = ex.getRequestHeaders().getFirst("Cookie");
			List<String> segs = new ArrayList<>();
			for (String s : path.split("/"))
				if (!s.isEmpty()) segs.add(URLDecoder.decode(s, UTF_8));
			int n = segs.size();
			String top = n > 2 ? segs.get(0) : "", file = n > 2 ? segs.get(n - 1) : "";
			Row r = top.equals("sted") || top.equals("place") ? Find(segs.subList(1, n - 1)) : null;
			if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD"))
				Send(ex, 404, "text/plain", "Not found");
			else if (path.equals("/wapsoek.aspx"))
				Send(ex, 200, "text/html; charset=utf-8", Search(Query(ex, "sted"), cookie != null && cookie.contains("spr=eng")));
			else if (path.equals("/maps/api/geocode/xml"))
				Send(ex, 200, XML, Geocode(Query(ex, "latlng")));
			else if (r != null && file.equals("varsel.xml"))
				Send(ex, 200, XML, Forecast(r, top.equals("place")));
			else if (r != null && (file.equals("meteogram.png") || file.equals("avansert_meteogram.png")))
				Send(ex, 200, "image/png", Meteogram(r, file.startsWith("avansert")));
			else Send(ex, 404, "text/plain", "Not found");
		} catch (RuntimeException e) {
			Send(ex, 500, "text/plain", e.toString());
		}
	}

	static void Send(HttpExchange ex, int status, String type, Object body) throws IOException {
		byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, head ? -1 : b.length);
		if (!head) ex.getResponseBody().write(b);
		ex.close();
	}

	static String Query(HttpExchange ex, String key) {
		String q = ex.getRequestURI().getRawQuery();
		for (String kv : q == null ? new String[0] : q.split("&"))
			if (kv.startsWith(key + "=")) return URLDecoder.decode(kv.substring(key.length() + 1), UTF_8);
		return "";
	}

	// A word's Norwegian and English forms (and a country's ISO code); unknown words stay as they are
	static String[] Word(String[] words, String norwegian) {
		for (String w : words)
			if (w.startsWith(norwegian + "/")) return w.split("/");
		return new String[] {norwegian, norwegian, ""};
	}

	// Path segments are compared ignoring case, with yr's "_" for a space
	static boolean Same(String segment, String name) {
		return segment.replace('_', ' ').equalsIgnoreCase(name);
	}

	// The row a yr path names: Country/County/Community/Name in Norway, Country/County/Name abroad, or Country/Postnummer/ZIP
	static Row Find(List<String> p) {
		for (Row r : places) {
			boolean norway = r.country.equals("Norge");
			if (p.isEmpty() || !Same(p.get(0), r.country) && !Same(p.get(0), Word(COUNTRIES, r.country)[1])) continue;
			if (p.size() == 3 && Same(p.get(1), "Postnummer") && p.get(2).equals(r.zip)
				|| norway && p.size() == 4 && Same(p.get(1), r.county) && Same(p.get(2), r.community) && Same(p.get(3), r.name)
				|| !norway && p.size() == 3 && Same(p.get(1), r.county) && Same(p.get(2), r.name)) return r;
		}
		return null;
	}

	// XML escape
	static String Esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// XML escape and non-ASCII as character references (the app reads the search page in its default charset)
	static String Ascii(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : Esc(s).toCharArray())
			b.append(c > 126 ? "&#" + (int) c + ";" : c);
		return b.toString();
	}

	// Smooth pseudo-random value in [-1, 1]: cosine interpolation between hashed values at whole t
	static double Noise(long seed, double t) {
		long k = (long) Math.floor(t);
		double f = (1 - Math.cos((t - k) * Math.PI)) / 2;
		return Hash(seed, k) * (1 - f) + Hash(seed, k + 1) * f;
	}

	static double Hash(long seed, long k) {
		long h = seed * 0x9E3779B97F4A7C15L + k * 0xC2B2AE3D27D4EB4FL;
		h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
		return ((h ^ h >>> 29) >>> 11) / (double) (1L << 53) * 2 - 1;
	}

	// The weather at an instant: {temperature (C), cloud cover (0-1), precipitation (mm/h), wind (m/s), wind direction (degrees)}
	static double[] Weather(Row r, long ms) {
		long seed = r.seed();
		double h = ms / (double) HOUR, lat = Math.abs(r.lat);
		double season = -Math.cos(2 * Math.PI * ((h / 24) % 365.2425 - 20) / 365.2425) * Math.signum(r.lat);
		double cloud = Math.max(0, Math.min(1, 0.55 + 0.45 * Noise(seed, h / 30) + 0.25 * Noise(seed + 1, h / 7)));
		double daily = 3 * (1 - 0.6 * cloud) * Math.cos(2 * Math.PI * (h + r.lon / 15 - 15) / 24);
		double temp = 30 - 0.42 * lat + (2 + 0.12 * lat) * season + daily
			+ 4 * Noise(seed + 2, h / 40) + 1.5 * Noise(seed + 3, h / 10) - 0.0065 * r.alt;
		double rain = cloud > 0.78 ? (cloud - 0.78) * 5 * (0.6 + 0.4 * Noise(seed + 4, h / 3)) : 0;
		double wind = Math.max(0, 3.5 + 3 * Noise(seed + 5, h / 20) + 1.5 * Noise(seed + 6, h / 5) + 2 * cloud + r.alt / 400);
		return new double[] {temp, cloud, rain, wind, (540 + 360 * Noise(seed + 7, h / 48)) % 360};
	}

	// yr's sun element for a date: rise and set from the solar declination and hour angle, in the JVM's time zone
	static String Sun(Row r, LocalDate d, ZoneId zone) {
		int n = d.getDayOfYear();
		double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (n + 10) / 365)), lat = Math.toRadians(r.lat);
		double b = 2 * Math.PI * (n - 81) / 364, eot = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
		double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(decl)) / (Math.cos(lat) * Math.cos(decl));
		if (cosH > 1) return "<sun never_rise=\"true\"/>";
		if (cosH < -1) return "<sun never_set=\"true\"/>";
		double noon = 720 - 4 * r.lon - eot, half = 4 * Math.toDegrees(Math.acos(cosH)); // minutes after midnight UTC
		Instant midnight = d.atStartOfDay(ZoneOffset.UTC).toInstant();
		return "<sun rise=\"" + TIME.format(midnight.plusSeconds((long) ((noon - half) * 60)).atZone(zone))
			+ "\" set=\"" + TIME.format(midnight.plusSeconds((long) ((noon + half) * 60)).atZone(zone)) + "\"/>";
	}

	// yr's classic varsel.xml: 36 six-hour periods from the one holding the current time
	static String Forecast(Row r, boolean en) {
		int lang = en ? 1 : 0;
		ZoneId zone = ZoneId.systemDefault();
		Instant now = Instant.now(); // the JDK clock like the app's new Date(), not a Robolectric-instrumented System.currentTimeMillis()
		LocalDateTime local = LocalDateTime.ofInstant(now, zone), start = local.toLocalDate().atTime(local.getHour() / 6 * 6, 0);
		StringBuilder x = new StringBuilder(String.format(Locale.ROOT, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata>\n"
			+ "  <location>\n    <name>%s</name><type>%s</type><country>%s</country>\n    <timezone id=\"%s\" utcoffsetMinutes=\"%d\"/>\n"
			+ "    <location altitude=\"%.0f\" latitude=\"%s\" longitude=\"%s\"/>\n  </location>\n"
			+ "  <meta><lastupdate>%s</lastupdate><nextupdate>%s</nextupdate></meta>\n  %s\n  <forecast><tabular>\n",
			Esc(r.name), Esc(Word(TYPES, r.type)[lang]), Esc(Word(COUNTRIES, r.country)[lang]), zone.getId(),
			zone.getRules().getOffset(now).getTotalSeconds() / 60, r.alt, r.lat, r.lon, TIME.format(start), TIME.format(start.plusHours(6)),
			Sun(r, local.toLocalDate(), zone)));
		for (int i = 0; i < 36; i++) {
			LocalDateTime from = start.plusHours(6 * i), to = from.plusHours(6);
			long a = from.atZone(zone).toInstant().toEpochMilli(), b = to.atZone(zone).toInstant().toEpochMilli(), k = a / (6 * HOUR);
			double[] w = Weather(r, (a + b) / 2);
			double p = 0, temp = w[0], cloud = w[1], mps = Math.round(w[3] * 10) / 10.0;
			for (long t = a + HOUR / 2; t < b; t += HOUR) p += Weather(r, t)[2];
			p = Math.round(p * 10) / 10.0;
			int sym;
			if (p < 0.1) sym = mps < 2 && Hash(r.seed() + 8, k) > 0.9 ? 15 : cloud < 0.25 ? 1 : cloud < 0.5 ? 2 : cloud < 0.75 ? 3 : 4;
			else {
				int kind = temp < -0.5 ? 2 : temp < 1.5 ? 1 : 0; // rain, sleet, snow
				boolean thunder = Hash(r.seed() + 9, k) > 0.6 && (kind == 0 && temp > 10 && p > 2 || kind == 2 && p > 5);
				if (cloud < 0.85) sym = thunder && kind == 0 ? 6 : new int[] {5, 7, 8}[kind];
				else if (thunder) sym = kind == 0 ? 11 : 14;
				else sym = new int[] {p >= 5 ? 10 : 9, 12, 13}[kind];
			}
			int dir = (int) Math.round(w[4] / 22.5) % 16, bf = (int) Math.min(12, Math.round(Math.pow(mps / 0.836, 2 / 3.0))); // v = 0.836 B^1.5
			x.append(String.format(Locale.ROOT, "    <time from=\"%s\" to=\"%s\" period=\"%d\">\n"
				+ "      <symbol number=\"%d\" name=\"%s\"/>\n      <precipitation value=\"%.1f\"/>\n"
				+ "      <windDirection deg=\"%.1f\" code=\"%s\" name=\"%s\"/>\n      <windSpeed mps=\"%.1f\" name=\"%s\"/>\n"
				+ "      <temperature unit=\"celsius\" value=\"%d\"/>\n    </time>\n",
				TIME.format(from), TIME.format(to), from.getHour() / 6, sym, SYMBOLS[sym].split("/")[lang], p,
				w[4], DIRS[dir].split("/")[0], DIRS[dir].split("/")[lang + 1], mps, BEAUFORT[bf].split("/")[lang], Math.round(temp)));
		}
		return x + "  </tabular></forecast>\n</weatherdata>\n";
	}

	// Temperature curve and hourly precipitation bars over 2 days (plain) or 5 days (detailed), lines every 5 degrees and 6 hours
	static byte[] Meteogram(Row r, boolean detailed) throws IOException {
		int w = 828, h = detailed ? 513 : 272, hours = detailed ? 120 : 48, x0 = 20, y0 = 10, y1 = h - 10;
		long start = Instant.now().toEpochMilli() / HOUR * HOUR;
		double[][] wx = new double[hours + 1][];
		double lo = 100, hi = -100;
		for (int i = 0; i <= hours; i++) {
			wx[i] = Weather(r, start + i * HOUR);
			lo = Math.min(lo, Math.floor(wx[i][0] / 5) * 5 - 5);
			hi = Math.max(hi, Math.ceil(wx[i][0] / 5) * 5);
		}
		double dx = (w - 10 - x0) / (double) hours, dy = (y1 - y0) / (hi - lo);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		for (double t = lo; t <= hi; t += 5) {
			g.setColor(t == 0 ? Color.GRAY : Color.LIGHT_GRAY);
			g.drawLine(x0, (int) (y1 - (t - lo) * dy), w - 10, (int) (y1 - (t - lo) * dy));
		}
		for (int i = 0; i <= hours; i++) {
			int x = (int) (x0 + i * dx), bar = (int) Math.round(wx[i][2] * 20);
			int hour = LocalDateTime.ofInstant(Instant.ofEpochMilli(start + i * HOUR), ZoneId.systemDefault()).getHour();
			g.setColor(hour == 0 ? Color.GRAY : Color.LIGHT_GRAY);
			if (hour % 6 == 0) g.drawLine(x, y0, x, y1);
			if (i == hours) break;
			g.setColor(new Color(0, 120, 220));
			g.fillRect(x + 1, y1 - bar, Math.max(1, (int) dx - 1), bar);
		}
		g.setStroke(new BasicStroke(2));
		for (int i = 0; i < hours; i++) {
			g.setColor(wx[i][0] > 0 ? Color.RED : Color.BLUE);
			g.drawLine((int) (x0 + i * dx), (int) (y1 - (wx[i][0] - lo) * dy), (int) (x0 + (i + 1) * dx), (int) (y1 - (wx[i + 1][0] - lo) * dy));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// m.yr.no's search page: per match a line with the link, then lines with type, community and county
	static String Search(String q, boolean en) {
		int lang = en ? 1 : 0;
		StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><title>yr.no</title></head><body>\n<table>\n");
		for (Row r : places) {
			if (q.isBlank() || !r.name.toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT))) continue;
			String href = (en ? "/place/" : "/sted/") + Word(COUNTRIES, r.country)[lang] + "/" + r.county + "/"
				+ (r.country.equals("Norge") ? r.community + "/" : "") + r.name + "/";
			h.append("<tr><th>\n<a href=\"" + Ascii(href.replace(' ', '_')) + "\">" + Ascii(r.name) + "</a>\n</th>\n");
			for (String s : new String[] {Word(TYPES, r.type)[lang], r.community, r.county})
				h.append("<td>" + Ascii(s) + "</td>\n");
			h.append("</tr>\n");
		}
		return h + "</table>\n</body></html>\n";
	}

	// Google's reverse geocoding: the nearest row within 50 km (great-circle distance)
	static String Geocode(String latlng) {
		String x = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n";
		String[] ll = latlng.split(",");
		double lat = Math.toRadians(Double.parseDouble(ll[0])), lon = Math.toRadians(Double.parseDouble(ll[1])), km = 50;
		Row best = null;
		for (Row r : places) {
			double la = Math.toRadians(r.lat), a = Math.pow(Math.sin((la - lat) / 2), 2)
				+ Math.cos(lat) * Math.cos(la) * Math.pow(Math.sin((Math.toRadians(r.lon) - lon) / 2), 2), d = 12742 * Math.asin(Math.sqrt(a));
			if (d <= km) {
				km = d;
				best = r;
			}
		}
		if (best == null) return x + " <status>ZERO_RESULTS</status>\n</GeocodeResponse>\n";
		String[] c = Word(COUNTRIES, best.country);
		x += " <status>OK</status>\n <result>\n  <type>sublocality</type>\n  <formatted_address>"
			+ Esc(best.name + ", " + (best.zip + " " + best.community).trim() + ", " + c[1]) + "</formatted_address>\n";
		String[] parts = {best.name, "sublocality", best.community, "locality", best.zip, "postal_code", best.community, "administrative_area_level_2",
			best.county, "administrative_area_level_1", c[1], "country"};
		for (int i = 0; i < parts.length; i += 2)
			if (!parts[i].isEmpty())
				x += "  <address_component><long_name>" + Esc(parts[i]) + "</long_name><short_name>" + Esc(i == 10 ? c[2] : parts[i])
					+ "</short_name><type>" + parts[i + 1] + "</type></address_component>\n";
		return x + String.format(Locale.ROOT, "  <geometry><location><lat>%s</lat><lng>%s</lng></location></geometry>\n </result>\n</GeocodeResponse>\n", best.lat, best.lon);
	}
}
