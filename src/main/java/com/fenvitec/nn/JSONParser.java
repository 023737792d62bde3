/*
 * Sends one HTTP request per call and returns the response body parsed as a JSONObject. Nothing is
 * kept between calls.
 */
package com.fenvitec.nn;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Sends params to url, in the query string for GET or form-encoded for POST, and returns the
	 * server's answer as a JSONObject.
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params)
			throws IOException, JSONException {
		// A new client is made on every call, so requests share no connection or cookie state.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response;
		// Only the exact string "POST" sends a form body. Any other value, such as "GET" or a
		// lowercase "post", falls to the query-string branch.
		if (method.equals("POST")) {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			response = httpClient.execute(httpPost);
		} else {
			// The parameters are UTF-8 URL-encoded after a '?'. With an empty list the URL ends in
			// a bare '?'.
			response = httpClient.execute(new HttpGet(url + "?" + URLEncodedUtils.format(params, "utf-8")));
		}
		// The whole body is read as one string before parsing. A body that is not a JSON object
		// throws JSONException, and network failures throw IOException; both reach the caller.
		return new JSONObject(EntityUtils.toString(response.getEntity()));
	}
}
