/*
 * A plain holder filled through setters. Every field, counts and time included, is kept as the
 * string given with no parsing or checks, and each stays null until set.
 */
package com.brimenex.sysbs.bbs;

/**
 * One post of the BBS list.
 */
public class BBSItem {
	private String id;
	private String title;
	private String time;
	/**
	 * A count kept as text; it is never converted to a number here.
	 */
	private String clickQuantity;
	private String url;
	private String publisher;
	private String content;
	private String replyQuantity;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getClickQuantity() {
		return clickQuantity;
	}

	public void setClickQuantity(String clickQuantity) {
		this.clickQuantity = clickQuantity;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getReplyQuantity() {
		return replyQuantity;
	}

	public void setReplyQuantity(String replyQuantity) {
		this.replyQuantity = replyQuantity;
	}
}
