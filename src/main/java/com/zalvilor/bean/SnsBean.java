/*
 * Describes the binding of one third-party platform for display: a shown name, a platform number
 * and the bound account.
 */
package com.zalvilor.bean;

import java.io.Serializable;

/**
 * 第三方帐号绑定状态. snsAccount stays null while the platform is not bound.
 */
public class SnsBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String snsName;// 显示名称
	/**
	 * Only the Constant.PLATFORM_* values are meaningful here; this class defines no meaning for
	 * any other int.
	 */
	private int platForm;// Constant.PLATFORM_*
	private String snsAccount;// 绑定的帐号

	public String getSnsName() {
		return snsName;
	}

	public void setSnsName(String snsName) {
		this.snsName = snsName;
	}

	public int getPlatForm() {
		return platForm;
	}

	public void setPlatForm(int platForm) {
		this.platForm = platForm;
	}

	public String getSnsAccount() {
		return snsAccount;
	}

	public void setSnsAccount(String snsAccount) {
		this.snsAccount = snsAccount;
	}
}
