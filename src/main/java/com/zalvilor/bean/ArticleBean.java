/*
 * Holds one article for list and detail screens and as a row of the ORM table Article, with a
 * second set of r-prefixed fields for a reposted article. Besides plain accessors, two members
 * derive display text: getP2n turns the publish time into a relative or formatted date against the
 * server clock from TimeUtils, and the read count rc is mirrored into the string strRc either
 * eagerly by setRc or lazily by getStrRc. The reposted article's time rP2n, by contrast, is stored
 * as a ready-made string.
 */
package com.zalvilor.bean;

import android.text.TextUtils;

import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.zalvilor.tools.TimeUtils;

import java.io.Serializable;

@Table("Article")
public class ArticleBean extends DataBaseBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String COL_KEY = "_KEY";
	public static final String KEY_FAVORITE = "KEY_FAVORITE";// 收藏列表(类login数据库)
	public static final String KEY_STOCKZONE = "KEY_STOCKZONE";// 股市天地(类login数据库)

	/**
	 * The ORM key is assigned by the caller rather than generated, so uuid must be set before the
	 * bean is saved; two beans with the same uuid map to one row.
	 */
	@PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
	private String uuid;// 文章UUID
	private long uid;// 用户id
	private String nick;// 用户昵称
	private String faceUrl;
	private long time;// 文章发布时间
	private String title;
	private String summary;
	private String content;
	private int rc;// 读取次数
	/**
	 * Display form of rc, such as "1.23k"; setStrRc overwrites it without touching rc.
	 */
	private String strRc;
	private int cc;// 评论次数
	private int bc;// 买利次数
	private int type;// 文章类型
	private int focuse;// 用户关注类型
	private String uimg;// 用户头像url
	private String stockCode;// 个股编号
	private String stockName;// 个股名称
	private boolean isFavorite;// 是否已经收藏

	/* 转发 */
	private int rType;// 转发文章类型
	private String rUuid;// 转发文章UUID
	private long rUid;// 转发文章作者ID
	private String rNick;// 转发文章作者昵称
	private String rP2n;// 转发文章发布时间
	private String rSummary;// 转发文章简介
	private String rContent;// 转发文章内容
	private String rUimg;// 转发文章作者头像url
	private String rTitle;// 转发文章题目

	private int chanceType;

	/* 行情走势 */
	private int klinetype;// K线图类型

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	/**
	 * Picks one of three cases from the server's current time. On the same day, a gap under a
	 * minute gives 刚刚, under an hour whole minutes, and otherwise whole hours; for example,
	 * 5,400,000 ms is 90 minutes and divides to 1小时前. A time later than now on the same day gives
	 * a negative gap and also yields 刚刚. Other days use TimeUtils.dayFormat within the current
	 * year and yearFormat before it.
	 */
	public String getP2n() {
		TimeUtils timeUtils = TimeUtils.getInstance();
		String p2n = "";
		long now = timeUtils.getServerCurrentTime();

		long d = 0;
		if (timeUtils.isSameDay(now, time)) {// 判断为同一天
			d = now - time;
			if (d < 60 * 1000) {
				p2n = "刚刚";
			} else if (d < 60 * 60 * 1000) {
				d = d / (60 * 1000);
				if (d <= 0) {
					d = 1;
				}
				p2n = d + "分钟前";
			} else {
				d = d / (60 * 60 * 1000);
				if (d <= 0) {
					d = 1;
				}
				p2n = d + "小时前";
			}
		} else {
			if (TimeUtils.getInstance().isThisYear(time)) {
				// 判断为今年
				p2n = timeUtils.dayFormat(time);
			} else {
				p2n = timeUtils.yearFormat(time);
			}
		}
		return p2n;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getRc() {
		return rc;
	}

	/**
	 * Keeps strRc in step with rc on every call: 999 becomes "999", while 1234 is divided to 1.234
	 * and printed with two decimals as "1.23k".
	 */
	public void setRc(int rc) {
		this.rc = rc;
		if (rc >= 1000) {
			float floatRc = ((float) rc / 1000);
			String strFloatRc = String.format("%.2f", floatRc);
			setStrRc(strFloatRc + "k");
		} else {
			setStrRc(String.valueOf(rc));
		}
	}

	public int getBc() {
		return bc;
	}

	public void setBc(int bc) {
		this.bc = bc;
	}

	public int getCc() {
		return cc;
	}

	public void setCc(int cc) {
		this.cc = cc;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getChanceType() {
		return chanceType;
	}

	public void setChanceType(int chanceType) {
		this.chanceType = chanceType;
	}

	public String getUimg() {
		return uimg;
	}

	public void setUimg(String uimg) {
		this.uimg = uimg;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getFocuse() {
		return focuse;
	}

	public void setFocuse(int foucse) {
		this.focuse = foucse;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public String getrUuid() {
		return rUuid;
	}

	public void setrUuid(String rUuid) {
		this.rUuid = rUuid;
	}

	public int getrType() {
		return rType;
	}

	public void setrType(int rType) {
		this.rType = rType;
	}

	public String getrNick() {
		return rNick;
	}

	public void setrNick(String rNick) {
		this.rNick = rNick;
	}

	public long getrUid() {
		return rUid;
	}

	public void setrUid(long rUid) {
		this.rUid = rUid;
	}

	public String getrP2n() {
		return rP2n;
	}

	public void setrP2n(String rP2n) {
		this.rP2n = rP2n;
	}

	public String getrSummary() {
		return rSummary;
	}

	public void setrSummary(String rSummary) {
		this.rSummary = rSummary;
	}

	public String getrContent() {
		return rContent;
	}

	public void setrContent(String rContent) {
		this.rContent = rContent;
	}

	public String getrUimg() {
		return rUimg;
	}

	public void setrUimg(String rUimg) {
		this.rUimg = rUimg;
	}

	public String getrTitle() {
		return rTitle;
	}

	public void setrTitle(String rTitle) {
		this.rTitle = rTitle;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	// 获取股票数据用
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

	public int getKlinetype() {
		return klinetype;
	}

	public void setKlinetype(int klinetype) {
		this.klinetype = klinetype;
	}

	public String getFaceUrl() {
		return faceUrl;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	/**
	 * Builds the string only when strRc is null or empty, e.g. after setStrRc(null), since setRc
	 * already fills it. This path uses one decimal, so 1234 gives "1.2k". It caps the count at
	 * 9950 by overwriting rc itself, so getRc afterwards returns 9950 as well.
	 */
	public String getStrRc() {
		if (TextUtils.isEmpty(strRc)) {
			if (rc >= 1000) {
				if (rc > 9950) {
					rc = 9950;
				}
				float floatRc = ((float) rc) / 1000;
				String strFloatRc = String.format("%.1f", floatRc);
				strRc = (strFloatRc + "k");
			} else {
				strRc = String.valueOf(rc);
			}
		}
		return strRc;
	}

	public void setStrRc(String strRc) {
		this.strRc = strRc;
	}
}
