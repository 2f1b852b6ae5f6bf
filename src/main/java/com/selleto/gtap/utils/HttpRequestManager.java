package com.selleto.gtap.utils;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Sends requests to one base URL, each on a new client from Utils.getNewHttpClient. The caller
 * owns the returned response and should consume its entity.
 */
public class HttpRequestManager {

	private String baseUrl;

	/**
	 * ctx is not used by the requests.
	 */
	public HttpRequestManager(Context ctx, String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * GETs baseUrl followed by query. With queryString the query goes after a '?' (or after a
	 * '&' when baseUrl already has a query), otherwise it is appended as it is. An empty query
	 * requests baseUrl itself. The query must already be encoded.
	 */
	public HttpResponse makeGetRequest(String query, boolean queryString) throws IOException {
		String url = baseUrl;
		if (query.length() > 0)
			url += (queryString ? (baseUrl.indexOf('?') < 0 ? "?" : "&") : "") + query;
		return Utils.getNewHttpClient().execute(new HttpGet(url));
	}

	/**
	 * POSTs params to baseUrl as a UTF-8 form (application/x-www-form-urlencoded).
	 */
	public HttpResponse makePostRequest(List<NameValuePair> params) throws IOException {
		HttpPost post = new HttpPost(baseUrl);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return Utils.getNewHttpClient().execute(post);
	}

}
