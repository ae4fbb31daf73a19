/*
 * Holds one completed simulated trade: the stock, the cost and deal prices, the deal time, the
 * count and whether it was a buy or a sell. Plain fields with accessors, Serializable with a fixed
 * serialVersionUID.
 */
package com.zalvilor.bean;

import java.io.Serializable;

/**
 * 模拟炒股成交记录. bargainType 0 is a buy, anything else a sell.
 */
public class StockGameTransactionBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int stockType;
	private float costPrice;// 成本价
	private String stockCode;
	private String stockName;
	/**
	 * A float price, so compare it with costPrice using a tolerance rather than ==.
	 */
	private float bargainPrice;// 成交价
	private long bargainTime;// 成交时间
	/**
	 * An int, unlike the long counts in the order and position beans, so a count above 2147483647
	 * cannot be held here.
	 */
	private int bargainCount;// 成交数量
	private int bargainType;// 0买入 其它卖出

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public float getCostPrice() {
		return costPrice;
	}

	public void setCostPrice(float costPrice) {
		this.costPrice = costPrice;
	}

	public String getStockCode() {
		return stockCode;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	public String getStockName() {
		return stockName;
	}

	public void setStockName(String stockName) {
		this.stockName = stockName;
	}

	public float getBargainPrice() {
		return bargainPrice;
	}

	public void setBargainPrice(float bargainPrice) {
		this.bargainPrice = bargainPrice;
	}

	public long getBargainTime() {
		return bargainTime;
	}

	public void setBargainTime(long bargainTime) {
		this.bargainTime = bargainTime;
	}

	public int getBargainCount() {
		return bargainCount;
	}

	public void setBargainCount(int bargainCount) {
		this.bargainCount = bargainCount;
	}

	public int getBargainType() {
		return bargainType;
	}

	public void setBargainType(int bargainType) {
		this.bargainType = bargainType;
	}
}
