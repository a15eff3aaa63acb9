/*
 * Stand-in for the app's own HTTP services (POI search, nearby search, route solving, photo
 * upload and browsing), which can't be reached here. It answers on loopback from pois.csv beside
 * it and from what was uploaded. start() points the JVM's HTTP proxy at it, so the fixed hosts the
 * app names are never contacted.
 */
package servicestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStub {
	private static final Pattern WHERE = Pattern.compile("name contains '((?:[^']|'')*)'"
			+ "(?: and citycode='([^']*)')? and currentpage=(\\d+) and pagesize=(\\d+)");
	private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");
	private static final List<Poi> POIS = loadPois();
	private static final List<Map<String, Object>> PHOTOS = new ArrayList<Map<String, Object>>();
	private static HttpServer server;

	/** Starts the server once on a free loopback port and sends the JVM's HTTP traffic to it. */
	public static synchronized int start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ServiceStub::handle);
			server.start();
		}
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	private static class Poi {
		String name, address, city;
		double lon, lat;
	}

	private static List<Poi> loadPois() {
		List<Poi> pois = new ArrayList<Poi>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				ServiceStub.class.getResourceAsStream("pois.csv"), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null;) {
				if (line.startsWith("#"))
					continue;
				String[] f = line.split(",");// name,address,lon,lat,city
				Poi poi = new Poi();
				poi.name = f[0];
				poi.address = f[1];
				poi.lon = Double.parseDouble(f[2]);
				poi.lat = Double.parseDouble(f[3]);
				poi.city = f[4];
				pois.add(poi);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return pois;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		int status = 200;
		byte[] body;
		try {
			if (path.endsWith("/search/MapServer/0/query")) {
				body = utf8(search(q));
			} else if (path.endsWith("/rest/services/nearby")) {
				body = utf8(nearby(q));
			} else if (path.endsWith("/road_analyst/solve")) {
				body = utf8(solve(q.get("stops")));
			} else if (path.endsWith("/picItemUpload/upload")) {
				body = utf8(upload(ex));
			} else if (path.contains("/picItem/findByMapExent/")) {
				body = utf8(findByExtent(path.substring(path.lastIndexOf('/') + 1),
						ex.getRequestHeaders().getFirst("Host")));
			} else if (path.contains("/picItem/")) {
				body = image(path.substring(path.indexOf("/picItem/") + 9));
			} else {
				status = 404;
				body = utf8("not found");
			}
		} catch (RuntimeException | JSONException e) {
			status = 400;
			body = utf8(String.valueOf(e));
		}
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** name contains T [and citycode=C] and currentpage=P and pagesize=S, paged from 1. */
	private static String search(Map<String, String> q) throws JSONException {
		Matcher m = WHERE.matcher(q.get("where"));
		if (!m.find())
			throw new IllegalArgumentException("where: " + q.get("where"));
		String text = m.group(1).replace("''", "'");
		List<Poi> hits = new ArrayList<Poi>();
		for (Poi poi : POIS) {
			if (poi.name.contains(text) && (m.group(2) == null || m.group(2).equals(poi.city)))
				hits.add(poi);
		}
		JSONArray features = new JSONArray();
		for (Poi poi : page(hits, Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))))
			features.put(new JSONObject().put("attributes", poiJson(poi)));
		return new JSONObject().put("pageCount", pageCount(hits, Integer.parseInt(m.group(4))))
				.put("features", features).toString();
	}

	/** POIs whose name holds queryStr within range metres of lat/lon, nearest first. */
	private static String nearby(Map<String, String> q) throws JSONException {
		final double lat, lon, range;
		final int page, size;
		String text = q.get("queryStr") == null ? "" : q.get("queryStr").trim();
		try {
			lat = Double.parseDouble(q.get("lat"));
			lon = Double.parseDouble(q.get("lon"));
			range = Double.parseDouble(q.get("range"));
			page = Integer.parseInt(q.get("currentpage"));
			size = Integer.parseInt(q.get("pagesize"));
		} catch (RuntimeException e) {
			return new JSONObject().put("status", "error").toString();
		}
		if (text.isEmpty() || size <= 0 || !(Math.abs(lat) <= 90 && Math.abs(lon) <= 180 && range >= 0))
			return new JSONObject().put("status", "error").toString();
		List<Poi> hits = new ArrayList<Poi>();
		for (Poi poi : POIS) {
			if (poi.name.contains(text) && metres(lon, lat, poi.lon, poi.lat) <= range)
				hits.add(poi);
		}
		Collections.sort(hits, new Comparator<Poi>() {
			public int compare(Poi a, Poi b) {
				return Double.compare(metres(lon, lat, a.lon, a.lat), metres(lon, lat, b.lon, b.lat));
			}
		});
		JSONArray result = new JSONArray();
		for (Poi poi : page(hits, page, size))
			result.put(poiJson(poi));
		return new JSONObject().put("status", "success")
				.put("pageInfo", new JSONObject().put("pageCount", pageCount(hits, size)))
				.put("result", result).toString();
	}

	/** A route from the first stop to the second: east or west first, then north or south. */
	private static String solve(String stops) throws JSONException {
		double[] xy = new double[4];
		try {
			JSONArray features = new JSONObject(stops).getJSONArray("features");
			for (int i = 0; i < 2; i++) {
				JSONObject geometry = features.getJSONObject(i).getJSONObject("geometry");
				xy[2 * i] = geometry.getDouble("x");
				xy[2 * i + 1] = geometry.getDouble("y");
			}
			for (double v : xy) {
				if (Double.isNaN(v) || Double.isInfinite(v))
					throw new JSONException("not a coordinate: " + v);
			}
		} catch (JSONException | NullPointerException e) {
			return new JSONObject().put("error", new JSONObject().put("code", 400)
					.put("message", "Unable to complete operation.")
					.put("details", new JSONArray().put("Stops could not be read: " + e.getMessage())))
					.toString();
		}
		double[][] path = { { xy[0], xy[1] }, { xy[2], xy[1] }, { xy[2], xy[3] } };
		String[] turns = { xy[2] >= xy[0] ? "向东" : "向西", xy[3] >= xy[1] ? "向北" : "向南" };
		JSONArray steps = new JSONArray();
		JSONArray vertices = new JSONArray().put(new JSONArray().put(xy[0]).put(xy[1]));
		long total = 0;
		for (int i = 0; i < 2; i++) {
			vertices.put(new JSONArray().put(path[i + 1][0]).put(path[i + 1][1]));
			long length = Math.round(metres(path[i][0], path[i][1], path[i + 1][0], path[i + 1][1]));
			if (length > 0) {
				steps.put(step((steps.length() == 0 ? "从起点出发，" : "转") + turns[i] + "行驶" + length + "米", length));
				total += length;
			}
		}
		steps.put(step("到达终点", 0));
		JSONObject route = new JSONObject()
				.put("attributes", new JSONObject().put("Name", "起点 - 终点").put("Total_长度", total))
				.put("geometry", new JSONObject().put("paths", new JSONArray().put(vertices)));
		return new JSONObject()
				.put("routes", new JSONObject().put("features", new JSONArray().put(route)))
				.put("directions", new JSONArray().put(new JSONObject().put("routeName", "起点 - 终点")
						.put("summary", new JSONObject().put("totalLength", total))
						.put("features", steps)))
				.toString();
	}

	private static JSONObject step(String text, long length) throws JSONException {
		return new JSONObject().put("attributes", new JSONObject().put("text", text).put("length", length));
	}

	/** multipart/form-data with file, lon, lat, picName and picDesc; answers the new picId. */
	private static String upload(HttpExchange ex) throws IOException, JSONException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes("UTF-8");
		byte[] body = readAll(ex.getRequestBody());
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		for (int pos = indexOf(body, delimiter, 0), next; pos >= 0; pos = next) {
			next = indexOf(body, delimiter, pos + delimiter.length);
			if (next < 0)
				break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes("UTF-8"), pos);
			Matcher m = PART_NAME.matcher(new String(body, pos, headerEnd - pos, "UTF-8"));
			if (m.find())
				parts.put(m.group(1), Arrays.copyOfRange(body, headerEnd + 4, next - 2));
		}
		if (parts.get("file") == null || parts.get("file").length == 0)
			throw new IllegalArgumentException("no file");
		Map<String, Object> photo = new HashMap<String, Object>();
		photo.put("lon", Double.parseDouble(new String(parts.get("lon"), "UTF-8")));
		photo.put("lat", Double.parseDouble(new String(parts.get("lat"), "UTF-8")));
		photo.put("picName", parts.containsKey("picName") ? new String(parts.get("picName"), "UTF-8") : null);
		photo.put("picDesc", parts.containsKey("picDesc") ? new String(parts.get("picDesc"), "UTF-8") : null);
		photo.put("file", parts.get("file"));
		synchronized (PHOTOS) {
			photo.put("picId", String.valueOf(PHOTOS.size() + 1));
			PHOTOS.add(photo);
		}
		return new JSONObject().put("success", true).put("picId", photo.get("picId")).toString();
	}

	private static String findByExtent(String extent, String host) throws JSONException {
		String[] e = extent.split(",");
		double xmin = Double.parseDouble(e[0]), ymin = Double.parseDouble(e[1]);
		double xmax = Double.parseDouble(e[2]), ymax = Double.parseDouble(e[3]);
		JSONArray found = new JSONArray();
		synchronized (PHOTOS) {
			for (Map<String, Object> photo : PHOTOS) {
				double lon = (Double) photo.get("lon"), lat = (Double) photo.get("lat");
				if (lon >= xmin && lon <= xmax && lat >= ymin && lat <= ymax) {
					found.put(new JSONObject().put("picId", photo.get("picId"))
							.put("picName", photo.get("picName"))
							.put("picDesc", photo.get("picDesc") == null ? JSONObject.NULL : photo.get("picDesc"))
							.put("lon", lon).put("lat", lat)
							.put("thumbUrl", "http://" + host + "/uploadImageService/picItem/"
									+ photo.get("picId") + "/thumb"));
				}
			}
		}
		return found.toString();
	}

	/** "picId" gives the uploaded file, "picId/thumb" a copy at most 120 pixels wide. */
	private static byte[] image(String item) throws IOException {
		String[] names = item.split("/");
		Map<String, Object> photo;
		synchronized (PHOTOS) {
			photo = PHOTOS.get(Integer.parseInt(names[0]) - 1);
		}
		byte[] file = (byte[]) photo.get("file");
		BufferedImage image = names.length > 1 ? ImageIO.read(new ByteArrayInputStream(file)) : null;
		if (image == null || image.getWidth() <= 120)
			return file;
		int height = Math.max(1, image.getHeight() * 120 / image.getWidth());
		BufferedImage thumb = new BufferedImage(120, height, BufferedImage.TYPE_INT_RGB);
		thumb.getGraphics().drawImage(image.getScaledInstance(120, height, Image.SCALE_SMOOTH), 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		return out.toByteArray();
	}

	private static JSONObject poiJson(Poi poi) throws JSONException {
		return new JSONObject().put("name", poi.name).put("address", poi.address)
				.put("lon", poi.lon).put("lat", poi.lat);
	}

	private static List<Poi> page(List<Poi> hits, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		return from >= hits.size() ? new ArrayList<Poi>()
				: hits.subList(from, Math.min(hits.size(), from + size));
	}

	private static int pageCount(List<Poi> hits, int size) {
		return (hits.size() + size - 1) / size;
	}

	/** Great-circle distance in metres between two lon/lat points. */
	private static double metres(double lon1, double lat1Degrees, double lon2, double lat2Degrees) {
		double lat1 = Math.toRadians(lat1Degrees);
		double lat2 = Math.toRadians(lat2Degrees);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static byte[] utf8(String text) throws UnsupportedEncodingException {
		return text.getBytes("UTF-8");
	}
}
