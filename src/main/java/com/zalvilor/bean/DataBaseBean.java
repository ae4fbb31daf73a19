package com.zalvilor.bean;

import com.litesuits.orm.db.annotation.Column;

import java.io.Serializable;

/**
 * Base of the cached beans. The COL_KEY column groups the rows of one list, so that
 * StockApplication.getDataFromDB(key, clazz) reads back what was saved under that key.
 */
public class DataBaseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column("COL_KEY")
	private String key;// 缓存分组

	public void setKey(String key) {
		this.key = key;
	}
}
