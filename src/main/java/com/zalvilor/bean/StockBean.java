package com.zalvilor.bean;

import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.io.Serializable;

/**
 * 自选股, stored in the "MyStock" table by code. Gson fills it from the quote replies, so the field
 * names are the reply keys.
 */
@Table("MyStock")
public class StockBean implements Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
	private String code;// 股票代码(600000.sh)
	private String name;// 股票名称
	private float c;// 现价
	private float zs;// 昨收
	private String cjl;// 成交量
	private long updataTime;// 行情时间
	private String jk;// 今开
	private String zg;// 最高
	private String zd;// 最低
	private String cje;// 成交额
	private String sz;// 市值
	private String syl;// 市盈率
	private int stockType;// 1 A股 2 港股
	private long time;// 加入自选的时间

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

	public float getC() {
		return c;
	}

	public void setC(float c) {
		this.c = c;
	}

	public float getZs() {
		return zs;
	}

	public String getCjl() {
		return cjl;
	}

	public long getUpdataTime() {
		return updataTime;
	}

	public String getJk() {
		return jk;
	}

	public String getZg() {
		return zg;
	}

	public String getZd() {
		return zd;
	}

	public String getCje() {
		return cje;
	}

	public String getSz() {
		return sz;
	}

	public String getSyl() {
		return syl;
	}

	public int getStockType() {
		return stockType;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
