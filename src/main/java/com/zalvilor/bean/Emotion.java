/*
 * Pairs an emoticon's source string with its resource ID and tag, with plain accessors, no checks
 * and no derived values.
 */
package com.zalvilor.bean;

public class Emotion{
	private String src;
	private int srcID;// 表情的资源ID
	private String tag;//标签

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public int getSrcID() {
		return srcID;
	}

	public void setSrcID(int srcID) {
		this.srcID = srcID;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
