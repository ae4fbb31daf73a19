/*
 * Carries one comment: author, text, reply target and time, plus rContent and a styled copy
 * formatRContent that this class stores but never builds from rContent. getP2n derives the display
 * time from the server clock in TimeUtils.
 */
package com.zalvilor.bean;

import android.text.SpannableStringBuilder;

import com.zalvilor.tools.TimeUtils;

public class CommentBean {
	private String cuuid;// 评论UUID
	private String content;// 评论内容
	private int type;// 评论类型
	private long uid;// 用户id
	private String nick;// 用户昵称
	private String uimg;// 头像url
	private String at;// 评论回复
	private long time;// 评论发表时间
	private String faceUrl;
	/* 回复内容 */
	private String rContent;
	private SpannableStringBuilder formatRContent;

	public String getCuuid() {
		return cuuid;
	}

	public void setCuuid(String cuuid) {
		this.cuuid = cuuid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Uses the absolute gap, so times slightly ahead of the server clock read like past ones.
	 * Under an hour it shows whole minutes with a floor of 1; for example, 20 s gives 0, which is
	 * raised to 1分钟前. Otherwise the same day shows 今天 plus minFormat, the current year uses
	 * dayFormat, and earlier years use yearFormat.
	 */
	public String getP2n() {
		TimeUtils timeUtils = TimeUtils.getInstance();

		long d = timeUtils.getServerCurrentTime() - time;
		if (d < 0) {
			d = -d;
		}

		String p2n = "";
		if (d < 60 * 60 * 1000) {
			d = d / (60 * 1000);
			if (d <= 0) {
				d = 1;
			}
			p2n = d + "分钟前";
		} else {
			// Reads the server clock a second time rather than reusing the value behind the gap.
			if (timeUtils.isSameDay(time, timeUtils.getServerCurrentTime())) {
				String simpleDate = "今天 " + timeUtils.minFormat(time);
				p2n = simpleDate;
			} else {
				if (TimeUtils.getInstance().isThisYear(time)) {
					// 判断为今年
					p2n = timeUtils.dayFormat(time);
				} else {
					p2n = timeUtils.yearFormat(time);
				}
			}
		}
		return p2n;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getUimg() {
		return uimg;
	}

	public void setUimg(String uimg) {
		this.uimg = uimg;
	}

	public String getAt() {
		return at;
	}

	public void setAt(String at) {
		this.at = at;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getFaceUrl() {
		return faceUrl;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	public String getrContent() {
		return rContent;
	}

	public void setrContent(String rContent) {
		this.rContent = rContent;
	}

	public SpannableStringBuilder getFormatRContent() {
		return formatRContent;
	}

	public void setFormatRContent(SpannableStringBuilder formatRContent) {
		this.formatRContent = formatRContent;
	}
}
