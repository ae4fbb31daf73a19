/*
 * Holds one simulated-trading order as the server sends it: order id, quantity, time, stock,
 * state, direction, and the order and current prices. Plain fields with accessors, Serializable
 * with a fixed serialVersionUID.
 */
package com.zalvilor.bean;

import java.io.Serializable;

/**
 * 模拟炒股委托. id is the order id that a cancel request sends back.
 */
public class StockGameDelegationBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;// 委托编号
	/**
	 * A long, so order quantities above the int limit of 2147483647 still fit.
	 */
	private long delegationCount;// 委托数量
	private long time;// 委托时间
	private int stockType;
	private String stockCode;
	private String stockName;
	private int state;
	private int bargainType;// 0买入 其它卖出
	/**
	 * A float, like the other prices in the stock-game beans, so a value such as 10.15 is held
	 * only approximately; compare with a tolerance rather than with ==.
	 */
	private float delegationPrice;// 委托价
	private float nowPrice;// 现价

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDelegationCount() {
		return delegationCount;
	}

	public void setDelegationCount(long delegationCount) {
		this.delegationCount = delegationCount;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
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

	public void setState(int state) {
		this.state = state;
	}

	public int getBargainType() {
		return bargainType;
	}

	public void setBargainType(int bargainType) {
		this.bargainType = bargainType;
	}

	public float getDelegationPrice() {
		return delegationPrice;
	}

	public void setDelegationPrice(float delegationPrice) {
		this.delegationPrice = delegationPrice;
	}

	public void setNowPirce(float nowPrice) {
		this.nowPrice = nowPrice;
	}
}
