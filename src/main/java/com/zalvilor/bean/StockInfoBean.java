/*
 * Holds what the server returns before a simulated order is placed: available funds, fee,
 * suspension and trading state, the price, and the limits on how much can be bought or ordered.
 * Plain fields, mostly setters.
 */
package com.zalvilor.bean;

import java.io.Serializable;

/**
 * 模拟炒股下单前的股票信息 (task 74).
 */
public class StockInfoBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private float availValue;// 可用资金
	private float brokerageFee;// 佣金
	/**
	 * An int flag, not a boolean, so test it against the server's value rather than treating it as
	 * true or false.
	 */
	private int isStop;// 是否停牌
	/**
	 * One of two separate limits; an order quantity should respect both this and maxDelegateCount.
	 */
	private long maxCount;// 最大可买数量
	private long maxDelegateCount;// 最大委托数量
	private float price;// 价格
	private boolean sgvp;
	private int ste;
	private int stockType;
	private int tradeState;// 交易状态

	public float getAvailValue() {
		return availValue;
	}

	public void setAvailValue(float availValue) {
		this.availValue = availValue;
	}

	public float getBrokerageFee() {
		return brokerageFee;
	}

	public void setBrokerageFee(float brokerageFee) {
		this.brokerageFee = brokerageFee;
	}

	public void setIsStop(int isStop) {
		this.isStop = isStop;
	}

	public long getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(long maxCount) {
		this.maxCount = maxCount;
	}

	public void setMaxDelegateCount(long maxDelegateCount) {
		this.maxDelegateCount = maxDelegateCount;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setSgvp(boolean sgvp) {
		this.sgvp = sgvp;
	}

	public void setSte(int ste) {
		this.ste = ste;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public void setTradeState(int tradeState) {
		this.tradeState = tradeState;
	}
}
