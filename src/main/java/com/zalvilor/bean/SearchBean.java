/*
 * Carries one search entry: the code, the name, a short name, the pinyin, the market type and
 * whether the stock is already in the watchlist, with plain getters and setters.
 */
package com.zalvilor.bean;

import java.io.Serializable;

/**
 * 搜索码表条目. The code carries its market after a dot, e.g. "600000.sh".
 */
public class SearchBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private String sx;// 简称
	private String py;// 拼音
	private int stockType;// 1 A股 2 港股
	/**
	 * setIms changes only this object; it does not add the stock to a stored watchlist or remove
	 * it.
	 */
	private boolean ims;// 是否已加入自选

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSx() {
		return sx;
	}

	public void setSx(String sx) {
		this.sx = sx;
	}

	public String getPy() {
		return py;
	}

	public void setPy(String py) {
		this.py = py;
	}

	public int getStockType() {
		return stockType;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public boolean isIms() {
		return ims;
	}

	public void setIms(boolean ims) {
		this.ims = ims;
	}
}
