/*
 * Stand-in for the app's web API (http://m.stib.be/api), the lines JSON host (http://lines.example/)
 * and the works RSS feed (www.stib.be), for running and testing the app here, where they can't be
 * reached. It answers the eight requests built by be.valrilix.stib.api.ApiUrls in the formats that
 * the app's parsers read, computing each answer from the network data file stubs/server/network.txt
 * and the current time. Point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>:
 * the request line then holds the absolute URL, whose path is dispatched here.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Reads the network data file once in the constructor, splitting each non-blank row that does not
 * start with # on | into stops (kept in id order), lines (kept in file order), the two routes of
 * each line, one message row and news rows; a route row must come after its line row, or the
 * constructor throws. start then runs a JDK HttpServer, and every request goes through handle.
 * handle decodes the query string and picks a generator by path. It sends 404 with no body when no
 * path matches, or when parsing a parameter or building the answer throws a RuntimeException. The
 * generators build XML or JSON text by hand and compute times in minutes since midnight from each
 * line's first and last departure, its headway, STOP_MINUTES per stop along a route, and the
 * replaceable static clock. Both routes of every line must be set, since halt, waitingTimes and
 * linesJson read the routes of all lines.
 */
public class ApiStubServer {
	/** The network's time zone; tests may replace the clock to fix "now". */
	public static Clock clock = Clock.system(ZoneId.of("Europe/Brussels"));
	/** Travel time between two consecutive stops, in minutes. */
	private static final int STOP_MINUTES = 2;
	/** Closest stops are those within this distance, in metres. */
	private static final double NEARBY_METRES = 1000;
	/** Waiting times look this far ahead, in minutes, and give this many departures per route. */
	private static final int WAITING_HORIZON = 90, WAITING_COUNT = 2;
	private static final String RSS_PATH = "/irj/go/km/docs/STIB-MIVB/INTERNET/RSS/travaux-werken_";

	static class Stop {
		int id;
		double lat, lon;
		String name;
	}

	static class Line {
		int number, first, last, headway;
		String mode, fg, bg;
		/** Stop ids of directions 1 and 2, the last one being the terminus. */
		final List<List<Integer>> routes = new ArrayList<>(Collections.nCopies(2, (List<Integer>) null));
	}

	private final HttpServer server;
	private final Map<Integer, Stop> stops = new TreeMap<>();
	private final Map<Integer, Line> lines = new LinkedHashMap<>();
	private final List<String[]> news = new ArrayList<>();
	private String[] message;

	private ApiStubServer(int port, String dataPath) throws IOException {
		for (String row : Files.readAllLines(Paths.get(dataPath), StandardCharsets.UTF_8)) {
			if (row.trim().isEmpty() || row.startsWith("#")) {
				continue;
			}
			String[] f = row.split("\\|");
			if (f[0].equals("stop")) {
				Stop s = new Stop();
				s.id = Integer.parseInt(f[1]);
				s.lat = Double.parseDouble(f[2]);
				s.lon = Double.parseDouble(f[3]);
				s.name = f[4];
				stops.put(s.id, s);
			} else if (f[0].equals("line")) {
				Line l = new Line();
				l.number = Integer.parseInt(f[1]);
				l.mode = f[2];
				l.fg = f[3];
				l.bg = f[4];
				l.first = LocalTime.parse(f[5]).toSecondOfDay() / 60;
				// A last departure before the first one is after midnight
				l.last = LocalTime.parse(f[6]).toSecondOfDay() / 60 + (f[6].compareTo(f[5]) < 0 ? 1440 : 0);
				l.headway = Integer.parseInt(f[7]);
				lines.put(l.number, l);
			} else if (f[0].equals("route")) {
				List<Integer> ids = new ArrayList<>();
				for (String id : f[3].trim().split(" +")) {
					ids.add(Integer.parseInt(id));
				}
				lines.get(Integer.parseInt(f[1])).routes.set(Integer.parseInt(f[2]) - 1, ids);
			} else if (f[0].equals("message")) {
				message = f;
			} else if (f[0].equals("news")) {
				news.add(f);
			}
		}
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
	}

	public static ApiStubServer start(int port) throws IOException {
		ApiStubServer stub = new ApiStubServer(port, "stubs/server/network.txt");
		stub.server.start();
		return stub;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ApiStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("API stand-in listening on port " + stub.getPort()
				+ "; run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + stub.getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String body;
		try {
			if (path.equals("/api/getclosestops.php")) {
				body = closestStops(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")));
			} else if (path.equals("/api/search.php")) {
				body = search(q.get("query"));
			} else if (path.equals("/api/getitinerary.php")) {
				body = itinerary(lines.get(number(q.get("line"))), direction(q));
			} else if (path.equals("/api/getwaitingtimes.php")) {
				body = waitingTimes(lines.get(number(q.get("line"))), stops.get(number(q.get("halt"))), q.get("lang"));
			} else if (path.equals("/api/getschedule.php")) {
				body = schedule(lines.get(number(q.get("line"))), direction(q), number(q.get("halt")), q.get("lang"));
			} else if (path.equals("/api/getmessage.php")) {
				body = "<message id=\"" + message[1] + "\"><title>" + xml(message[2]) + "</title><content>"
						+ xml(message[3]) + "</content></message>";
			} else if (path.matches(".*/lines_[a-z]+\\.json")) {
				body = linesJson();
			} else if (path.startsWith(RSS_PATH) && path.endsWith(".xml")) {
				body = rss();
			} else {
				body = null;
			}
		} catch (RuntimeException e) {
			// A missing or malformed parameter
			body = null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] bytes = (path.endsWith(".json") ? body : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body)
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type",
					(path.endsWith(".json") ? "application/json" : "text/xml") + "; charset=UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	private static int number(String s) {
		return s == null ? 0 : Integer.parseInt(s.trim());
	}

	/** The direction index 0 (code 1) or 1 (any other code), as the app reads the iti codes. */
	private static int direction(Map<String, String> q) {
		return "1".equals(q.get("iti")) ? 0 : 1;
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	/** A halt with its coordinates and the line+direction codes that leave from it. */
	private String halt(Stop s) {
		StringBuilder b = new StringBuilder("<halt><id>").append(s.id).append("</id><name>").append(xml(s.name))
				.append("</name><latitude>").append(s.lat).append("</latitude><longitude>").append(s.lon)
				.append("</longitude><destinations>");
		for (Line l : lines.values()) {
			for (int d = 0; d < 2; d++) {
				List<Integer> route = l.routes.get(d);
				if (route.indexOf(s.id) >= 0 && route.indexOf(s.id) < route.size() - 1) {
					b.append("<destination><line>").append(l.number).append("</line><destcode>").append(d + 1)
							.append("</destcode></destination>");
				}
			}
		}
		return b.append("</destinations></halt>\n").toString();
	}

	private static double distance(Stop s, double lat, double lon) {
		double dLat = Math.toRadians(s.lat - lat), dLon = Math.toRadians(s.lon - lon) * Math.cos(Math.toRadians(lat));
		return 6371000 * Math.sqrt(dLat * dLat + dLon * dLon);
	}

	private String closestStops(double lat, double lon) {
		List<Stop> near = new ArrayList<>();
		for (Stop s : stops.values()) {
			if (distance(s, lat, lon) <= NEARBY_METRES) {
				near.add(s);
			}
		}
		near.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
		StringBuilder b = new StringBuilder("<halts>\n");
		for (Stop s : near) {
			b.append(halt(s));
		}
		return b.append("</halts>").toString();
	}

	private String search(String query) {
		StringBuilder b = new StringBuilder("<halts>\n");
		for (Stop s : stops.values()) {
			if (fold(s.name).contains(fold(query.trim()))) {
				b.append(halt(s));
			}
		}
		return b.append("</halts>").toString();
	}

	/** Minutes since midnight, with the seconds as a fraction. */
	private static double nowMinutes() {
		return LocalTime.now(clock).toSecondOfDay() / 60.0;
	}

	private String itinerary(Line l, int d) {
		StringBuilder b = new StringBuilder("<stops>\n");
		if (l != null) {
			List<Integer> route = l.routes.get(d);
			boolean[] present = new boolean[route.size()];
			double now = nowMinutes();
			boolean inService = false;
			// Vehicles of yesterday's, today's service; each is at stop i for STOP_MINUTES
			for (int day = -1440; day <= 0; day += 1440) {
				inService |= now - day >= l.first && now - day <= l.last;
				for (int dep = l.first; dep <= l.last; dep += l.headway) {
					double elapsed = now - (dep + day);
					if (elapsed >= 0 && elapsed < route.size() * STOP_MINUTES) {
						present[(int) (elapsed / STOP_MINUTES)] = true;
					}
				}
			}
			// Like the real API: no terminus (the app appends it) and empty coordinates (the app
			// takes them from the lines' index)
			for (int i = 0; i < route.size() - 1; i++) {
				Stop s = stops.get(route.get(i));
				b.append("<stop><id>").append(String.format(Locale.US, "%04d", s.id)).append("</id><name>")
						.append(xml(s.name)).append("</name><latitude></latitude><longitude></longitude>")
						.append(present[i] ? "<present>1</present>" : "").append("</stop>\n");
			}
			if (!inService) {
				b.append("<unavailabilityMessage>Pas de service en ce moment</unavailabilityMessage>\n");
			}
		}
		return b.append("</stops>").toString();
	}

	private String waitingTimes(Line line, Stop s, String lang) {
		StringBuilder b = new StringBuilder("<waitingtimes>\n");
		if (line != null && s != null) {
			b.append("<stopname>").append(xml(s.name)).append("</stopname>\n<position><latitude>").append(s.lat)
					.append("</latitude><longitude>").append(s.lon).append("</longitude></position>\n");
			double now = nowMinutes();
			List<Line> order = new ArrayList<>(lines.values());
			order.remove(line);
			order.add(0, line);
			for (Line l : order) {
				for (int dir = 0; dir < 2; dir++) {
					List<Integer> route = l.routes.get(dir);
					int i = route.indexOf(s.id);
					if (i < 0 || i == route.size() - 1) {
						continue;
					}
					String dest = stops.get(route.get(route.size() - 1)).name;
					int count = 0;
					for (int day = -1440; day <= 1440 && count < WAITING_COUNT; day += 1440) {
						for (int dep = l.first; dep <= l.last && count < WAITING_COUNT; dep += l.headway) {
							double wait = dep + i * STOP_MINUTES + day - now;
							if (wait >= 0 && wait <= WAITING_HORIZON) {
								count++;
								b.append("<waitingtime><line>").append(l.number >= 200 ? String.format("N%02d", l.number - 200) : l.number)
										.append("</line><destination>").append(xml(dest)).append("</destination><minutes>")
										.append((int) wait).append("</minutes>")
										.append(dep + l.headway > l.last ? "<message>" + ("nl".equals(lang) ? "Laatste doorgang" : "Dernier passage") + "</message>" : "")
										.append("</waitingtime>\n");
							}
						}
					}
				}
			}
		}
		return b.append("</waitingtimes>").toString();
	}

	private String schedule(Line l, int d, int haltId, String lang) {
		int i = l == null ? -1 : l.routes.get(d).indexOf(haltId);
		if (i < 0 || i == l.routes.get(d).size() - 1) {
			// No departure here
			return "<schedules><error/></schedules>";
		}
		Map<Integer, StringBuilder> hours = new LinkedHashMap<>();
		for (int dep = l.first; dep <= l.last; dep += l.headway) {
			int t = dep + i * STOP_MINUTES;
			hours.computeIfAbsent(t / 60, h -> new StringBuilder())
					.append(String.format(Locale.US, "<minute>%02d%s</minute>", t % 60, dep + l.headway > l.last ? "a" : ""));
		}
		StringBuilder b = new StringBuilder("<schedules>\n");
		for (Map.Entry<Integer, StringBuilder> h : hours.entrySet()) {
			b.append("<schedule><hour>").append(h.getKey() % 24).append("</hour><minutes>").append(h.getValue())
					.append("</minutes></schedule>\n");
		}
		// The note of the last departure, marked "a"
		b.append("<notes><note><indicator>a</indicator><destination>").append("nl".equals(lang) ? "Laatste doorgang" : "Dernier passage")
				.append("</destination></note></notes>\n");
		return b.append("</schedules>").toString();
	}

	private String linesJson() {
		StringBuilder b = new StringBuilder("[");
		boolean firstLine = true;
		for (Line l : lines.values()) {
			b.append(firstLine ? "" : ",\n").append("{\"id\":\"").append(l.number).append("\",\"mode\":\"").append(l.mode)
					.append("\",\"fgcolor\":\"").append(l.fg).append("\",\"bgcolor\":\"").append(l.bg).append('"');
			for (int d = 0; d < 2; d++) {
				List<Integer> route = l.routes.get(d);
				Stop terminus = stops.get(route.get(route.size() - 1));
				String key = d == 0 ? "fromdestination" : "todestination";
				b.append(",\"").append(key).append("id\":").append(terminus.id).append(",\"").append(key).append("\":\"")
						.append(terminus.name.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
			// One index for the whole document, whose ids must rise: all stops go with the first line
			b.append(",\"halts\":[");
			if (firstLine) {
				String sep = "[";
				for (Stop s : stops.values()) {
					b.append(sep).append(s.id).append(',').append(Float.floatToIntBits((float) s.lat)).append(',')
							.append(Float.floatToIntBits((float) s.lon));
					sep = ",";
				}
				b.append(']');
			}
			b.append("]}");
			firstLine = false;
		}
		return b.append("]").toString();
	}

	private String rss() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(clock.getZone()));
		LocalDate today = LocalDate.now(clock);
		StringBuilder b = new StringBuilder("<rss version=\"2.0\" xmlns:ev=\"http://purl.org/rss/1.0/modules/event/\">"
				+ "<channel><title>Travaux - Werken</title>\n");
		for (String[] n : news) {
			ZonedDateTime start = today.plusDays(Integer.parseInt(n[2])).atTime(5, 0).atZone(clock.getZone());
			ZonedDateTime end = today.plusDays(Integer.parseInt(n[3])).atTime(23, 59, 59).atZone(clock.getZone());
			b.append("<item><title>").append(xml(n[4])).append("</title><link>").append(xml(n[5]))
					.append("</link><description>").append(xml(n[6].replace("\\n", "\n"))).append("</description><guid>")
					.append(xml(n[1])).append("</guid><ev:startdate>").append(format.format(Date.from(start.toInstant())))
					.append("</ev:startdate><ev:enddate>").append(format.format(Date.from(end.toInstant())))
					.append("</ev:enddate></item>\n");
		}
		return b.append("</channel></rss>").toString();
	}
}
