package com.talvara.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Properties;

/**
 * Stand-in for the app's server, which can't be had: answers activeUser (the switches
 * and, for an older versionCode, the update) and weather from server.properties, and
 * serves the weather picture and the update package in files/ beside it.
 * Run alone: java stubs/server/AppServer.java [data folder]
 */
public class AppServer {
	static final String[] SWITCHES = {"iadflag", "iadtime", "appwall", "adswitch", "tpswitch", "bannerswitch", "ddcreate"};

	public static void main(String[] args) throws IOException {
		Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/server");
		HttpServer server = start(dir, settings(dir));
		System.out.println("listening on port " + server.getAddress().getPort());
	}

	public static Properties settings(Path dir) throws IOException {
		Properties settings = new Properties();
		try (Reader in = Files.newBufferedReader(dir.resolve("server.properties"), StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		return settings;
	}

	public static HttpServer start(Path dir, Properties settings) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("port"))), 0);
		server.createContext("/activeUser", ex -> {
			StringBuilder json = new StringBuilder("{");
			for (String key : SWITCHES) {
				field(json, key, settings.getProperty(key));
			}
			String version = query(ex, "versionCode");
			if (version != null && Integer.parseInt(version) < Integer.parseInt(settings.getProperty("latestVersion"))) {
				field(json, "msg", settings.getProperty("msg"));
				field(json, "url", base(ex) + "update.apk");
			}
			sendJson(ex, json);
		});
		server.createContext("/weather", ex -> {
			LocalDate today = LocalDate.now();
			StringBuilder json = new StringBuilder("{");
			field(json, "city", settings.getProperty("city"));
			field(json, "temperature", settings.getProperty("temperature"));
			field(json, "weather", settings.getProperty("weather"));
			field(json, "newdate", today.getYear() + "年" + today.getMonthValue() + "月" + today.getDayOfMonth() + "日");
			field(json, "newweek", today.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.CHINA));
			field(json, "nightPictureUrl", base(ex) + "weather.png");
			sendJson(ex, json);
		});
		for (String file : new String[] {"weather.png", "update.apk"}) {
			server.createContext("/" + file, ex -> send(ex, "application/octet-stream", Files.readAllBytes(dir.resolve("files").resolve(file))));
		}
		server.start();
		return server;
	}

	static void field(StringBuilder json, String key, String value) {
		if (value != null) {
			json.append(json.length() > 1 ? ",\"" : "\"").append(key).append("\":\"")
					.append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
	}

	static void sendJson(HttpExchange ex, StringBuilder json) throws IOException {
		send(ex, "application/json; charset=utf-8", json.append('}').toString().getBytes(StandardCharsets.UTF_8));
	}

	static String base(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
	}

	static String query(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals(name) && kv.length == 2) {
				return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
