package com.zalvilor.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;

/** Issue 9: start, sign-in and account. */
public class StartAndAccountTest extends JobTestBase {

	@Test
	public void phoneLoginOpensMainScreen() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et_account, "13800000001");
		type(login, R.id.et_passwd, "abc123");
		click(login, R.id.ll_loginBtn);
		waitFor(() -> login.isFinishing());
		Intent main = nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertNotNull(app.getLoginUser());
		assertEquals(1001, app.getLoginUser().getUid());
	}
}
