package com.norlanex.doodlecar;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Fetches a URL with an HTTP GET and parses the body as a JSON object. Any failure, including an
 * error status, throws.
 */
public class JSONParser {

	public JSONObject getJSONFromUrl(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The whole body, read in a way that every Android version has.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}
}
