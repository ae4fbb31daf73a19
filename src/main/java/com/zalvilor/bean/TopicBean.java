package com.zalvilor.bean;

import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.io.Serializable;

/**
 * Stored in the "Topic" table by name. Filled by Gson in TopicAction, so the field names are the
 * reply keys. In a list row title, summary, time, uid and uuid belong to the latest article of
 * the topic; in the detail uid is the host. focusState: 1 subscribed, -1 not, 0 no button.
 */
@Table("Topic")
public class TopicBean extends DataBaseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	@PrimaryKey(PrimaryKey.AssignType.BY_MYSELF)
	private String name;// 话题名称
	private String desc;// 话题描述
	private String logoUrl;// 话题图片
	private String masterName;// 主持人
	private String browseCount;// 浏览数
	private String articleCount;// 讨论数
	private String focusCount;// 订阅数
	private int focusState;// 订阅状态
	private String title;
	private String summary;
	private long time;
	private long uid;
	private String uuid;// 文章UUID

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getMasterName() {
		return masterName;
	}

	public String getBrowseCount() {
		return browseCount;
	}

	public String getArticleCount() {
		return articleCount;
	}

	public String getStrFocusCount() {
		return focusCount;
	}

	public int getFocusState() {
		return focusState;
	}

	public void setFocusState(int focusState) {
		this.focusState = focusState;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public long getTime() {
		return time;
	}

	public long getUid() {
		return uid;
	}

	public String getUuid() {
		return uuid;
	}
}
