/*
 * Static helpers for relaying over Commons HttpClient: they parse and rebuild k=v query or form
 * strings, and read a finished method's redirect target, headers and body.
 */
package com.taobao.loadbalance.http.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;

public class HttpUtil {

	/**
	 * "a=1&b=2&a=3" gives {a=[1, 3], b=[2]}; a pair without "=" gets the empty value. Values stay
	 * as they are written, still URL-encoded. A null or empty string gives an empty map.
	 */
	public static Map<String, Set<String>> splitKvStringToMap(String kvString) {
		Map<String, Set<String>> map = new LinkedHashMap<String, Set<String>>();
		if (kvString == null || kvString.length() == 0) {
			return map;
		}
		for (String pair : kvString.split("&")) {
			// Empty pieces, as in "a&&b" or a trailing "&", are skipped.
			if (pair.length() == 0) {
				continue;
			}
			// Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
			int eq = pair.indexOf('=');
			String key = eq == -1 ? pair : pair.substring(0, eq);
			Set<String> values = map.get(key);
			if (values == null) {
				// A LinkedHashSet keeps the first-seen order and drops repeats, so "a=1&a=1" keeps
				// a single "1".
				values = new LinkedHashSet<String>();
				map.put(key, values);
			}
			values.add(eq == -1 ? "" : pair.substring(eq + 1));
		}
		return map;
	}

	/**
	 * The reverse of splitKvStringToMap: one "k=v" a value, joined by "&".
	 */
	public static String mergeMapToKvString(Map<String, Set<String>> map) {
		StringBuilder sb = new StringBuilder();
		for (Entry<String, Set<String>> entry : map.entrySet()) {
			for (String value : entry.getValue()) {
				// The '&' goes before every pair but the first. A key whose set is empty writes
				// nothing, and a valueless "a" comes back as "a=".
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(entry.getKey()).append('=').append(value);
			}
		}
		return sb.toString();
	}

	/**
	 * 301, 302, 303 and 307 give the Location header's value; any other status gives null.
	 */
	public static String isRedirectAndReturnLocation(int statusCode, HttpMethodBase httpMethod) {
		if (statusCode != HttpStatus.SC_MOVED_PERMANENTLY && statusCode != HttpStatus.SC_MOVED_TEMPORARILY
				&& statusCode != HttpStatus.SC_SEE_OTHER && statusCode != HttpStatus.SC_TEMPORARY_REDIRECT) {
			return null;
		}
		// A redirect status without a Location header also gives null.
		Header location = httpMethod.getResponseHeader("location");
		return location == null ? null : location.getValue();
	}

	public static Map<String, List<String>> getResponseHeader(HttpMethodBase httpMethod) {
		Map<String, List<String>> headerMap = new LinkedHashMap<String, List<String>>();
		for (Header header : httpMethod.getResponseHeaders()) {
			// Map keys are case-sensitive, so names that differ only in case get separate entries.
			// A repeated name collects its values in arrival order.
			List<String> values = headerMap.get(header.getName());
			if (values == null) {
				values = new ArrayList<String>();
				headerMap.put(header.getName(), values);
			}
			values.add(header.getValue());
		}
		return headerMap;
	}

	public static String getResponseContent(HttpMethodBase httpMethod) throws IOException {
		return httpMethod.getResponseBodyAsString();
	}
}
