/*
 * Serializable holder for stock game figures: rank, asset and available values, yield rate and
 * gain. Values are kept as float and stored as given; nothing here derives yieldRate or gain from
 * the others.
 */
package com.zalvilor.bean;

import java.io.Serializable;

public class StockGameBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private long rank;// 股市游戏当前排行
	private float stockValue;// 股市资产
	private float availValue;// 可用余额
	private float yieldRate;// 收益率

	private float gain;// 游戏收益

	public long getRank() {
		return rank;
	}

	public void setRank(long rank) {
		this.rank = rank;
	}

	public float getStockValue() {
		return stockValue;
	}

	public void setStockValue(float stockValue) {
		this.stockValue = stockValue;
	}

	public float getAvailValue() {
		return availValue;
	}

	public void setAvailValue(float availValue) {
		this.availValue = availValue;
	}

	public float getYieldRate() {
		return yieldRate;
	}

	public void setYieldRate(float yieldRate) {
		this.yieldRate = yieldRate;
	}

	public float getGain() {
		return gain;
	}

	public void setGain(float gain) {
		this.gain = gain;
	}

}
