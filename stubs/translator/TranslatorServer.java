// Stand-in for the outside machine translation service that mas/agents/utils/Translator posts to:
// answers POST {"lang":"xx","text":"..."} with {"success":true,"text":"...","error":null}, writing the
// text in the letters of the target language (Cyrillic <-> Latin transliteration).
package translator;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: java -cp target/classes:$(cat cp.txt) translator.TranslatorServer [PORT]  (default 8931, the
 * port of Translator's default "translator.url" http://127.0.0.1:8931/api/translate).
 */
public class TranslatorServer {
	private static final String[][] LETTERS = {
		{"а", "a"}, {"б", "b"}, {"в", "v"}, {"г", "g"}, {"д", "d"}, {"е", "e"}, {"ё", "yo"}, {"ж", "zh"},
		{"з", "z"}, {"и", "i"}, {"й", "y"}, {"к", "k"}, {"л", "l"}, {"м", "m"}, {"н", "n"}, {"о", "o"},
		{"п", "p"}, {"р", "r"}, {"с", "s"}, {"т", "t"}, {"у", "u"}, {"ф", "f"}, {"х", "kh"}, {"ц", "ts"},
		{"ч", "ch"}, {"ш", "sh"}, {"щ", "shch"}, {"ъ", ""}, {"ы", "y"}, {"ь", ""}, {"э", "e"}, {"ю", "yu"},
		{"я", "ya"}};

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/translate", exchange -> {
			JsonObject answer = new JsonObject();
			try {
				JsonObject request = new Gson().fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
				String lang = request.get("lang").getAsString();
				String text = request.get("text").getAsString();
				answer.addProperty("success", true);
				answer.addProperty("text", "ru".equals(lang) ? toCyrillic(text) : toLatin(text));
			} catch (RuntimeException e) {
				answer.addProperty("success", false);
				answer.addProperty("text", "");
				answer.addProperty("error", "bad request: " + e.getMessage());
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String toLatin(String text) {
		Map<Character, String> map = new HashMap<>();
		for (String[] l : LETTERS)
			map.put(l[0].charAt(0), l[1]);
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			String s = map.get(Character.toLowerCase(c));
			if (s == null)
				sb.append(c);
			else if (Character.isUpperCase(c) && !s.isEmpty())
				sb.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1));
			else
				sb.append(s);
		}
		return sb.toString();
	}

	static String toCyrillic(String text) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			String best = null, bestLat = "";
			for (String[] l : LETTERS)
				if (l[1].length() > bestLat.length() && text.regionMatches(true, i, l[1], 0, l[1].length())) {
					best = l[0];
					bestLat = l[1];
				}
			if (best == null) {
				sb.append(text.charAt(i++));
			} else {
				sb.append(Character.isUpperCase(text.charAt(i)) ? best.toUpperCase() : best);
				i += bestLat.length();
			}
		}
		return sb.toString();
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8931);
		System.out.println("translator stand-in listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "8931"));
	}
}
