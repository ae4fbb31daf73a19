/*
 * Models one chat message and, through the Message table, its local copy; the same class also
 * carries summary data such as unread counts, linked stocks, K-line charts and articles. Rows are
 * keyed by a uuid supplied by the caller, and otherUid is stored under the named column
 * COL_OTHERUID that queries can refer to. Besides accessors, setImageUrl accumulates a list one
 * URL per call, and getP2n turns the send time into display text against the server clock.
 */
package com.zalvilor.bean;

import android.text.SpannableStringBuilder;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.zalvilor.tools.TimeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table("Message")
public class MessageBean extends DataBaseBean implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Key strings exposed for other code; this class does not read them itself.
	 */
	public static final String KEY_CHAT_DETAIL = "KEY_CHAT_DETAIL";
	public static final String KEY_CHAT_ENTER = "KEY_ENTER";
	public static final String COL_OTHERUID = "COL_OTHERUID";
	
	@PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
	private String uuid;
	@Column(COL_OTHERUID)
	private long otherUid;
	private int type;
	private boolean isCompany;//是否是企业
	private String companyCode;
	private String stockCode;//股票代码/股性分析
	private String stockName;//股票名称/股性分析
	private int kLineType;//K线图类型
	private String kLineCode;//K线图code
	private int unreadSize;//未读数据
	private String content;
	private long time;
	/**
	 * Null until set.
	 */
	private SENDING_STATE sendSate;
	/**
	 * Created on the first setImageUrl call, so getImageUrl returns null for a message that never
	 * received a URL.
	 */
	private List<String> imageUrl;
	
	private long sUid;
	private String sNick;
	private String sUserPicSrc;
	
	private String otherNick;
	private String otherUserPic;
	
	private long dUid;
	private String dNick;
	private String dUserPicSrc;
	
	private String title;//关联文章标题
	private String articleURL;//关联文章URL
	private long articleUid;
	private String articleUuid;

	/**
	 * Any state may be set at any time; no transitions are enforced here.
	 */
	public enum SENDING_STATE{
		ERROR,SENDING,SUCCESS
	}
	
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isCompany() {
		return isCompany;
	}

	public void setCompany(boolean isCompany) {
		this.isCompany = isCompany;
	}

	public String getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	public int getkLineType() {
		return kLineType;
	}

	public void setkLineType(int kLineType) {
		this.kLineType = kLineType;
	}

	public String getkLineCode() {
		return kLineCode;
	}

	public void setkLineCode(String kLineCode) {
		this.kLineCode = kLineCode;
	}

	public int getUnreadSize() {
		return unreadSize;
	}

	public void setUnreadSize(int unreadSize) {
		this.unreadSize = unreadSize;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public SENDING_STATE getSendSate() {
		return sendSate;
	}

	public void setSendSate(SENDING_STATE sendSate) {
		this.sendSate = sendSate;
	}

	public List<String> getImageUrl() {
		return imageUrl;
	}

	/**
	 * Appends rather than replaces: calling it with a then b leaves [a, b], and a repeated URL is
	 * added again. A null argument is appended as a null entry.
	 */
	public void setImageUrl(String imageUrl) {
		if(this.imageUrl == null){
			this.imageUrl = new ArrayList<String>();
		}
		this.imageUrl.add(imageUrl);
	}

	public long getsUid() {
		return sUid;
	}

	public void setsUid(long sUid) {
		this.sUid = sUid;
	}

	public String getsNick() {
		return sNick;
	}

	public void setsNick(String sNick) {
		this.sNick = sNick;
	}

	public String getsUserPicSrc() {
		return sUserPicSrc;
	}

	public void setsUserPicSrc(String sUserPicSrc) {
		this.sUserPicSrc = sUserPicSrc;
	}

	public long getOtherUid() {
		return otherUid;
	}

	public void setOtherUid(long otherUid) {
		this.otherUid = otherUid;
	}

	public String getOtherNick() {
		return otherNick;
	}

	public void setOtherNick(String otherNick) {
		this.otherNick = otherNick;
	}

	public String getOtherUserPic() {
		return otherUserPic;
	}

	public void setOtherUserPic(String otherUserPic) {
		this.otherUserPic = otherUserPic;
	}

	public long getdUid() {
		return dUid;
	}

	public void setdUid(long dUid) {
		this.dUid = dUid;
	}

	public String getdNick() {
		return dNick;
	}

	public void setdNick(String dNick) {
		this.dNick = dNick;
	}

	public String getdUserPicSrc() {
		return dUserPicSrc;
	}

	public void setdUserPicSrc(String dUserPicSrc) {
		this.dUserPicSrc = dUserPicSrc;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getArticleUuid() {
		return articleUuid;
	}

	public void setArticleUuid(String articleUuid) {
		this.articleUuid = articleUuid;
	}

	public long getArticleUid() {
		return articleUid;
	}

	public void setArticleUid(long articleUid) {
		this.articleUid = articleUid;
	}

	public String getArticleURL() {
		return articleURL;
	}

	public void setArticleURL(String articleURL) {
		this.articleURL = articleURL;
	}

	//消息聊天界面用
	private SpannableStringBuilder formatContent;

	/**
	 * Styled text held for the chat screen; this class never fills it from content, so it stays
	 * null until set.
	 */
	public SpannableStringBuilder getFormatContent() {
		return formatContent;
	}

	public void setFormatContent(SpannableStringBuilder formatContent) {
		this.formatContent = formatContent;
	}
	
	/**
	 * Follows the same rules as the comment time, but reads the server clock once into now. The
	 * absolute gap is shown as minutes when under an hour, with a minimum of 1: 150,000 ms gives
	 * 2分钟前, and 30,000 ms rounds down to 0 and is raised to 1分钟前. Longer gaps use 今天 plus
	 * minFormat on the same day, dayFormat within this year and yearFormat otherwise.
	 */
	public String getP2n(){
		TimeUtils timeUtils = TimeUtils.getInstance();
		String p2n = "";
		long now = timeUtils.getServerCurrentTime();
		
		long d = now - time;
		if (d < 0) {
			d = -d;
		}

		if (d < 60 * 60 * 1000) {// 一小时内
			d = d / (60 * 1000);
			if (d <= 0) {
				d = 1;
			}
			p2n = d + "分钟前";
		} else {
			if (timeUtils.isSameDay(time, now)) {
				String simpleDate = "今天 " + timeUtils.minFormat(time);
				p2n = simpleDate;
			} else {
				if (TimeUtils.getInstance().isThisYear(time)) {
					// 判断为今年
					p2n = timeUtils.dayFormat(time);
				} else {
					p2n = timeUtils.yearFormat(time);
				}
			}
		}
		return p2n;
	}
}
