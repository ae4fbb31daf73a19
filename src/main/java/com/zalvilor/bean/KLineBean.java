/*
 * Stores one K-line chart point for a stock, both as numbers and as separately set display
 * strings, and is persisted through the litesuits ORM annotations under column names exposed as
 * constants for queries. The row key sql_key joins code, type and time with underscores, so the
 * same stock, chart type and time resolve to the same row. The constructor and setTime build that
 * key; setSql_key replaces it directly.
 */
package com.zalvilor.bean;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;

import java.io.Serializable;

public class KLineBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String COL_CODE = "CODE";
	public static final String COL_TYPE = "TYPE";
	public static final String COL_TIME = "TIME";

	/**
	 * Assigned by this class rather than generated; for example, code sh600000, type 1 and time
	 * 1000 give sh600000_1_1000.
	 */
	@PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
	private String sql_key;
	@Column(COL_CODE)
	private String companyCode;// 股票代码(sh/sz000001/600000)
	@Column(COL_TYPE)
	private int type;// k线图类型
	@Column(COL_TIME)
	private long time;// 股票历史节点
	private double ma5;
	private double ma10;
	private double ma20;
	private double c;// 当前
	private double open;// 开
	private double close;// 收
	private double hight;// 高
	private double low;// 低
	private long vol;// 成交量（手）
	private int volUtil;// 成交量单位
	private double zs;// 股票涨跌（元）
	private double zdf;// 涨跌幅（％）

	/**
	 * The str fields are not derived from the numeric ones in this class; each must be set on its
	 * own, and nothing keeps the pairs in step.
	 */
	private String strTime;
	private String strC;
	private String strOpen;
	private String strClose;
	private String strHight;
	private String strLow;
	private String strVol;
	private String strZdf;
	private String strMa5;
	private String strMa10;
	private String strMa20;

	/**
	 * Requires code, type and time up front so the key can be built at once.
	 */
	public KLineBean(String code,int type,long time){
		this.companyCode = code;
		this.type = type;
		this.time = time;
		sql_key = companyCode + "_" + type + "_" + time;
	}

	public String getSql_key() {
		return sql_key;
	}

	public void setSql_key(String sql_key) {
		this.sql_key = sql_key;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Rebuilds the key from the current code and type. setCompanyCode and setType do not, so after
	 * changing those the key still holds the old values until setTime or setSql_key is called.
	 */
	public void setTime(long time) {
		this.time = time;
		sql_key = companyCode + "_" + type + "_" + time;
	}

	public double getC() {
		return c;
	}

	public void setC(double c) {
		this.c = c;
	}

	public double getOpen() {
		return open;
	}

	public void setOpen(double open) {
		this.open = open;
	}

	public double getClose() {
		return close;
	}

	public void setClose(double close) {
		this.close = close;
	}

	public double getHight() {
		return hight;
	}

	public void setHight(double hight) {
		this.hight = hight;
	}

	public double getLow() {
		return low;
	}

	public void setLow(double low) {
		this.low = low;
	}

	public long getVol() {
		return vol;
	}

	public void setVol(long vol) {
		this.vol = vol;
	}

	public int getVolUtil() {
		return volUtil;
	}

	public void setVolUtil(int volUtil) {
		this.volUtil = volUtil;
	}

	public double getZs() {
		return zs;
	}

	public void setZs(double zs) {
		this.zs = zs;
	}

	public double getZdf() {
		return zdf;
	}

	public void setZdf(double zdf) {
		this.zdf = zdf;
	}

	public double getMa5() {
		return ma5;
	}

	public void setMa5(double ma5) {
		this.ma5 = ma5;
	}

	public double getMa10() {
		return ma10;
	}

	public void setMa10(double ma10) {
		this.ma10 = ma10;
	}

	public double getMa20() {
		return ma20;
	}

	public void setMa20(double ma20) {
		this.ma20 = ma20;
	}

	public String getStrTime() {
		return strTime;
	}

	public void setStrTime(String strTime) {
		this.strTime = strTime;
	}

	public String getStrC() {
		return strC;
	}

	public void setStrC(String strC) {
		this.strC = strC;
	}

	public String getStrOpen() {
		return strOpen;
	}

	public void setStrOpen(String strOpen) {
		this.strOpen = strOpen;
	}

	public String getStrClose() {
		return strClose;
	}

	public void setStrClose(String strClose) {
		this.strClose = strClose;
	}

	public String getStrHight() {
		return strHight;
	}

	public void setStrHight(String strHight) {
		this.strHight = strHight;
	}

	public String getStrLow() {
		return strLow;
	}

	public void setStrLow(String strLow) {
		this.strLow = strLow;
	}

	public String getStrVol() {
		return strVol;
	}

	public void setStrVol(String strVol) {
		this.strVol = strVol;
	}

	public String getStrZdf() {
		return strZdf;
	}

	public void setStrZdf(String strZdf) {
		this.strZdf = strZdf;
	}

	public String getStrMa5() {
		return strMa5;
	}

	public void setStrMa5(String strMa5) {
		this.strMa5 = strMa5;
	}

	public String getStrMa10() {
		return strMa10;
	}

	public void setStrMa10(String strMa10) {
		this.strMa10 = strMa10;
	}

	public String getStrMa20() {
		return strMa20;
	}

	public void setStrMa20(String strMa20) {
		this.strMa20 = strMa20;
	}

	public int getType() {
		return type;
	}

	/**
	 * Changes type without touching sql_key; see setTime.
	 */
	public void setType(int type) {
		this.type = type;
	}
}
