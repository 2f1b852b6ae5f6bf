package com.selleto.gtap.youtube;

import java.util.List;

/**
 * Gson target for the JSON "video" object. Field names are the JSON keys. view_count is a String
 * so it binds whether the JSON holds a number or a string.
 */
public class YouTubeDataContentVideo {
	private String title;
	private String view_count;
	private List<YouTubeDataContentVideoStream> fmt_stream_map;

	public String getTitle() {
		return title;
	}

	public String getView_count() {
		return view_count;
	}

	public List<YouTubeDataContentVideoStream> getFmt_stream_map() {
		return fmt_stream_map;
	}
}
