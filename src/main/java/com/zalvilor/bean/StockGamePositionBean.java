/*
 * Holds one holding in the simulated-trading account: the stock, cost and current price, profit,
 * state, and the held and sellable quantities. Plain fields with accessors; the same type is
 * filled by two different server replies, which fill profitRatio on different scales.
 */
package com.zalvilor.bean;

import java.io.Serializable;

/**
 * 模拟炒股持仓. profitRatio is a percentage from the position list (task 70) but a fraction from the
 * user page (task 79); each reader matches its own producer.
 */
public class StockGamePositionBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Example: a 5% gain arrives as 5.0 from the position list and as 0.05 from the user page, so
	 * scaling both by 100 would show 500% for the list row.
	 */
	private float profitRatio;// 盈亏比例
	private float bargainMoney;// 成交金额
	private String stockName;
	private String stockCode;
	private int stockType;
	private float costprice;// 成本价
	private float profitMoney;// 盈亏金额
	private int state;// 0正常 1停牌
	/**
	 * Kept apart from equitycount; a sell quantity should be checked against this value and not
	 * against the held count.
	 */
	private long vendibilitycount;// 可卖数量
	private float nowPrice;// 现价
	private long equitycount;// 持股数量

	public float getProfitRatio() {
		return profitRatio;
	}

	public void setProfitRatio(float profitRatio) {
		this.profitRatio = profitRatio;
	}

	public void setBargainMoney(float bargainMoney) {
		this.bargainMoney = bargainMoney;
	}

	public String getStockName() {
		return stockName;
	}

	public void setStockName(String stockName) {
		this.stockName = stockName;
	}

	public String getStockCode() {
		return stockCode;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public float getCostprice() {
		return costprice;
	}

	public void setCostprice(float costprice) {
		this.costprice = costprice;
	}

	public float getProfitMoney() {
		return profitMoney;
	}

	public void setProfitMoney(float profitMoney) {
		this.profitMoney = profitMoney;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public long getVendibilitycount() {
		return vendibilitycount;
	}

	public void setVendibilitycount(long vendibilitycount) {
		this.vendibilitycount = vendibilitycount;
	}

	public float getNowPrice() {
		return nowPrice;
	}

	public void setNowPrice(float nowPrice) {
		this.nowPrice = nowPrice;
	}

	public long getEquitycount() {
		return equitycount;
	}

	public void setEquitycount(long equitycount) {
		this.equitycount = equitycount;
	}
}
