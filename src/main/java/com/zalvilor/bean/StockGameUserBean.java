/*
 * Holds the profile of a player in the ranked game: nick, face image, investing style, daily,
 * weekly and monthly return rates, follow and subscription state, rank and subscriber count. Plain
 * fields with accessors.
 */
package com.zalvilor.bean;

import java.io.Serializable;

/**
 * 排位赛用户信息. The return rates are fractions (0.0123 is 1.23%).
 */
public class StockGameUserBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private long uid;
	private String nick;
	private String faceUrl;
	private String desc;// 投资风格
	private float drr;// 日收益率
	/**
	 * The sign gives the direction: -0.05 means a 5% loss over the week.
	 */
	private float wrr;// 周收益率
	private float mrr;// 月收益率
	private int followStat;
	/**
	 * Changing this flag does not change subscribeCount; keep the two in step when the
	 * subscription is toggled.
	 */
	private boolean subscribe;// 是否已订阅
	private long rank;// 排名
	private long subscribeCount;// 订阅数

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getFaceUrl() {
		return faceUrl;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public float getDrr() {
		return drr;
	}

	public void setDrr(float drr) {
		this.drr = drr;
	}

	public float getWrr() {
		return wrr;
	}

	public void setWrr(float wrr) {
		this.wrr = wrr;
	}

	public float getMrr() {
		return mrr;
	}

	public void setMrr(float mrr) {
		this.mrr = mrr;
	}

	public void setFollowStat(int followStat) {
		this.followStat = followStat;
	}

	public boolean isSubscribe() {
		return subscribe;
	}

	public void setSubscribe(boolean subscribe) {
		this.subscribe = subscribe;
	}

	public long getRank() {
		return rank;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}

	public long getSubscribeCount() {
		return subscribeCount;
	}

	public void setSubscribeCount(long subscribeCount) {
		this.subscribeCount = subscribeCount;
	}
}
