package com.zalvilor.bean;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

/**
 * Stored in the "User" table by uid. The one row with _IsLogin true is the logged-in user.
 * gender true means female; status is the relation to the viewer: -2 unknown, -1 not followed,
 * 0 followed, 1 mutual.
 */
@Table("User")
public class User implements Serializable {

	private static final long serialVersionUID = 1L;
	// 拼音首字母分界: 每个字母在汉语排序中的第一个字
	private static final String LETTER_BOUNDS = "啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝";
	private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

	@PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
	private long uid;// 用户id
	private String nick;// 昵称
	private String userName;
	private String userPicSrc;// 头像url
	private boolean gender;// 性别(true 女)
	private String prov;
	private String city;
	private String area;
	private String desc;// 简介
	private int status;// 关注关系
	private int followCount;// 关注数
	private int befollowCount;// 粉丝数
	private int articleCount;// 文章数
	private String token;
	@Column("_IsLogin")
	private boolean isLogin;// 是否为当前登录用户
	private long loginTime;// 登录时间

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPicSrc() {
		return userPicSrc;
	}

	public void setUserPicSrc(String userPicSrc) {
		this.userPicSrc = userPicSrc;
	}

	public boolean isGender() {
		return gender;
	}

	public void setGender(boolean gender) {
		this.gender = gender;
	}

	public String getProv() {
		return prov;
	}

	public void setProv(String prov) {
		this.prov = prov;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getFollowCount() {
		return followCount;
	}

	public void setFollowCount(int followCount) {
		this.followCount = followCount;
	}

	public int getBefollowCount() {
		return befollowCount;
	}

	public void setBefollowCount(int befollowCount) {
		this.befollowCount = befollowCount;
	}

	public int getArticleCount() {
		return articleCount;
	}

	public void setArticleCount(int articleCount) {
		this.articleCount = articleCount;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	/**
	 * The letter the contact list groups by: the pinyin initial of the nick's first character, taken
	 * from its place in the Chinese collation, or "#".
	 */
	public String getFirstCharacterSpelling() {
		if (nick == null || nick.length() == 0) {
			return "#";
		}
		String first = nick.substring(0, 1);
		char c = Character.toUpperCase(first.charAt(0));
		if (c >= 'A' && c <= 'Z') {
			return String.valueOf(c);
		}
		Collator collator = Collator.getInstance(Locale.CHINA);
		String letter = "#";
		if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
			for (int i = 0; i < LETTER_BOUNDS.length(); i++) {
				if (collator.compare(first, String.valueOf(LETTER_BOUNDS.charAt(i))) >= 0) {
					letter = String.valueOf(LETTERS.charAt(i));
				}
			}
		}
		return letter;
	}
}
