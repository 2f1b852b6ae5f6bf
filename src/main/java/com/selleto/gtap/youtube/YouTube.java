package com.selleto.gtap.youtube;

/**
 * What YouTubeUrlExtractor takes from a page: the title, the view count as the page gave it, and
 * the first stream's URL.
 */
public class YouTube {
	private String title;
	private String viewCount;
	private String url;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setViewCount(String viewCount) {
		this.viewCount = viewCount;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
