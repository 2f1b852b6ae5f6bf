/*
 * Gson-mapped middle level of that JSON, holding only the video object found under content.
 */
package com.selleto.gtap.youtube;

public class YouTubeDataContent {
	private YouTubeDataContentVideo video;

	public YouTubeDataContentVideo getVideo() {
		return video;
	}

	public void setVideo(YouTubeDataContentVideo video) {
		this.video = video;
	}
}
