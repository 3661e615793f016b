package com.norlanex.doodlecar;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Fetches a URL with an HTTP GET and parses the body as a JSON object. Any failure, including an
 * error status, throws.
 */
public class JSONParser {

	public JSONObject getJSONFromUrl(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
