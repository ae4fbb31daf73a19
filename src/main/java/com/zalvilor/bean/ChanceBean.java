/*
 * Holds one article row with its author, counters and linked stock quote, which litesuits ORM
 * stores in the Chance table keyed by uuid. Through DataBaseBean it also carries the COL_KEY
 * group, so a cached list can be read back under its key. All members are plain getter and setter
 * pairs with no logic.
 */
package com.zalvilor.bean;

import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.io.Serializable;

/**
 * Stored in the "Chance" table with the article uuid as key. c, zde and zdf are display text: while
 * the stock does not trade c holds "停牌", "退市" or "--".
 */
@Table("Chance")
public class ChanceBean extends DataBaseBean implements Serializable {

	/**
	 * Fixed at 1 so that Java serialization keeps reading saved or passed instances as long as the
	 * class changes only in compatible ways.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * With AssignType.BY_MYSELF the ORM does not generate this key, so uuid must be set before the
	 * bean is saved.
	 */
	@PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
	private String uuid;// 文章UUID
	private long uid;// 用户id
	private String title;
	private String summary;
	private long time;// 发布时间
	private String nick;// 用户昵称
	private String imageUrl;// 图片
	private int kLineType;// K线图类型
	private int brocastCount;// 转发数
	private int commentCount;// 评论数
	private int recommendCount;// 点赞数
	private int topicFrom;// 1 公司(code:name) 2 话题
	/**
	 * Read together with topicFrom: when that is 1 the text is a company in code:name form, and
	 * when it is 2 it is a topic.
	 */
	private String topic;
	private int chanceType;// 1,2 个股 3 博文
	private String stockcode;
	private String stockname;
	private int stockState;// 0交易 1停牌 2退市
	/**
	 * Text rather than a number, as are zde and zdf, so any code that needs the price as a number
	 * must first handle the non-numeric values named in the class comment.
	 */
	private String c;// 现价
	private String zde;// 涨跌额
	private String zdf;// 涨跌幅
	private long equityCount;// 模拟持仓

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getkLineType() {
		return kLineType;
	}

	public void setkLineType(int kLineType) {
		this.kLineType = kLineType;
	}

	public int getBrocastCount() {
		return brocastCount;
	}

	public void setBrocastCount(int brocastCount) {
		this.brocastCount = brocastCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getRecommendCount() {
		return recommendCount;
	}

	public void setRecommendCount(int recommendCount) {
		this.recommendCount = recommendCount;
	}

	public int getTopicFrom() {
		return topicFrom;
	}

	public void setTopicFrom(int topicFrom) {
		this.topicFrom = topicFrom;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public int getChanceType() {
		return chanceType;
	}

	public void setChanceType(int chanceType) {
		this.chanceType = chanceType;
	}

	public String getStockcode() {
		return stockcode;
	}

	public void setStockcode(String stockcode) {
		this.stockcode = stockcode;
	}

	public String getStockname() {
		return stockname;
	}

	public void setStockname(String stockname) {
		this.stockname = stockname;
	}

	public int getStockState() {
		return stockState;
	}

	public void setStockState(int stockState) {
		this.stockState = stockState;
	}

	public String getC() {
		return c;
	}

	public void setC(String c) {
		this.c = c;
	}

	public String getZde() {
		return zde;
	}

	public void setZde(String zde) {
		this.zde = zde;
	}

	public String getZdf() {
		return zdf;
	}

	public void setZdf(String zdf) {
		this.zdf = zdf;
	}

	public long getEquityCount() {
		return equityCount;
	}

	public void setEquityCount(long equityCount) {
		this.equityCount = equityCount;
	}
}
