/* Stand-in for Twitter's server on 127.0.0.1, for tests and the README's start: it issues request tokens, sends the browser from
   the authorization URL on to the callback with a verifier, trades a valid verifier for an access token and takes a post with
   media only with an access token it issued. start() points twitter4j at it through twitter4j's system properties. */
package com.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.*;

public class TwitterServerStandIn {
	private static TwitterServerStandIn running;
	private final HashMap<String, String> callbacks = new HashMap<String, String>(), verifiers = new HashMap<String, String>();
	private final HashSet<String> accessTokens = new HashSet<String>();
	private int issued;
	public String lastStatus;

	public static synchronized TwitterServerStandIn start() throws IOException {
		if (running == null) {
			running = new TwitterServerStandIn();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", running::handle);
			server.start();
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			System.setProperty("twitter4j.restBaseURL", base);
			for (String step : new String[] {"requestToken", "authorization", "accessToken"}) {
				System.setProperty("twitter4j.oauth." + step + "URL", base + step);
			}
		}
		return running;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
		String token = parameter(exchange.getRequestURI().getRawQuery() + "," + exchange.getRequestHeaders().getFirst("Authorization"), "oauth_token");
		String t = "t" + ++issued, answer = "oauth_token=" + t + "&oauth_token_secret=s" + issued;
		int code = 200;
		if (path.equals("/requestToken")) {
			callbacks.put(t, parameter(body, "oauth_callback"));
		} else if (path.equals("/authorization") && callbacks.containsKey(token)) {
			verifiers.put(token, "v" + issued);
			exchange.getResponseHeaders().add("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=v" + issued);
			code = 302;
		} else if (path.equals("/accessToken") && verifiers.containsKey(token) && verifiers.remove(token).equals(parameter(body, "oauth_verifier"))) {
			accessTokens.add(t);
		} else if (path.equals("/statuses/update_with_media.json") && accessTokens.contains(token) && !part(body, "media[]").isEmpty()) {
			lastStatus = part(body, "status");
			answer = "{\"id\":" + issued + ",\"text\":" + JSONObject.quote(lastStatus) + "}";
		} else {
			code = 401;
			answer = "";
		}
		byte[] bytes = answer.getBytes(UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** A parameter of a query, a form or an OAuth header. */
	private static String parameter(String text, String name) {
		Matcher m = Pattern.compile("\\b" + name + "=\"?([^\"&,]*)").matcher(text);
		return m.find() ? URLDecoder.decode(m.group(1), UTF_8) : null;
	}

	/** A part of a multipart form. */
	private static String part(String body, String name) {
		int start = body.indexOf("name=\"" + name + "\"");
		if (start < 0) {
			return "";
		}
		start = body.indexOf("\r\n\r\n", start) + 4;
		return new String(body.substring(start, body.indexOf("\r\n--", start)).getBytes(ISO_8859_1), UTF_8);
	}
}
