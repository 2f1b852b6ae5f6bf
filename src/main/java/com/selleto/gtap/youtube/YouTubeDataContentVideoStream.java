package com.selleto.gtap.youtube;

/**
 * Gson target for one entry of the video's "fmt_stream_map" array. Only its "url" is read.
 */
public class YouTubeDataContentVideoStream {
	private String url;

	public String getUrl() {
		return url;
	}
}
