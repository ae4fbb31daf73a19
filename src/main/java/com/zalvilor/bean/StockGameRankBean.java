/*
 * Holds one leaderboard entry: the user, face image, rank, market value, profit, return rate, and
 * whether the viewer subscribes along with the subscriber count.
 */
package com.zalvilor.bean;

import java.io.Serializable;

/**
 * 排行榜条目. revenueratio is a fraction.
 */
public class StockGameRankBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String faceUrl;
	/**
	 * setSubscribe changes only this flag and does not touch subscribeCount, so code that toggles
	 * a subscription must update both values itself.
	 */
	private boolean subscribe;// 是否已订阅
	private float marketValue;// 市值
	private String nickName;
	private float profit;// 盈利
	private long rank;// 排名
	/**
	 * Example: 0.0123 means 1.23%, so multiply by 100 before adding a percent sign.
	 */
	private float revenueratio;// 收益率
	private long subscribeCount;// 订阅数
	private long uid;

	public String getFaceUrl() {
		return faceUrl;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	public boolean isSubscribe() {
		return subscribe;
	}

	public void setSubscribe(boolean subscribe) {
		this.subscribe = subscribe;
	}

	public void setMarketValue(float marketValue) {
		this.marketValue = marketValue;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public void setProfit(float profit) {
		this.profit = profit;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}

	public float getRevenueratio() {
		return revenueratio;
	}

	public void setRevenueratio(float revenueratio) {
		this.revenueratio = revenueratio;
	}

	public long getSubscribeCount() {
		return subscribeCount;
	}

	public void setSubscribeCount(long subscribeCount) {
		this.subscribeCount = subscribeCount;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}
}
