/*
 * Pulls a stream URL out of a page's HTML by finding a JSON block after a fixed marker, unescaping
 * it and mapping it with Gson onto YouTubeData; with no marker found the static method returns
 * null.
 */
package com.selleto.gtap.youtube;

import com.google.gson.Gson;

import java.util.Iterator;

public class YouTubeUrlExtractor {
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public static String estractYoutubeUrl(String html) throws Exception {

		String url = null;
		String JSONStart = null;
		String JSONStartFull = "ls.setItem('PIGGYBACK_DATA', \")]}'";
		String JSONStartShrunk = JSONStartFull.replace(" ", "");
		// The marker is tried as written first, then with all spaces removed.
		if (html.indexOf(JSONStartFull) > 0)
			JSONStart = JSONStartFull;
		else if (html.indexOf(JSONStartShrunk) > 0)
			JSONStart = JSONStartShrunk;

		if (JSONStart != null) {
			int x0 = html.indexOf(JSONStart);
			int x1 = html.indexOf("\");", x0);
			String json = html.substring(x0 + JSONStart.length(), x1).replace("\\\\\\\"", "'").replace("\\\"", "\"")
					.replace("\\", "").replace("u0026", "&");
			YouTube youtube = new YouTube();
			YouTubeData youTubeData = new Gson().fromJson(json, YouTubeData.class);
			youtube.setTitle(youTubeData.getContent().getVideo().getTitle());
			youtube.setViewCount(youTubeData.getContent().getVideo().getView_count());
			Iterator<YouTubeDataContentVideoStream> iterator = youTubeData.getContent().getVideo().getFmt_stream_map()
					.iterator();
			// Only the first stream's URL is used; with an empty list no URL is set.
			if (iterator.hasNext()) {
				YouTubeDataContentVideoStream stream = iterator.next();
				youtube.setUrl(stream.getUrl());
			}
			url = youtube.getUrl();
		}
		return url;
	}
}
