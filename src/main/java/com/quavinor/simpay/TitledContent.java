/*
 * Holds a title string and a content string with plain setters and getters; both start as null.
 */
package com.quavinor.simpay;

public class TitledContent {
	private String title;
	private String content;

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
