package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/**
 * Stand-in for the WeChat SDK's response base: an error code and the request's transaction,
 * carried in a Bundle.
 */
public abstract class BaseResp {
	public int errCode;
	public String transaction;

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_COMM = -1;
	}

	public void toBundle(Bundle bundle) {
		bundle.putInt("errCode", errCode);
		bundle.putString("transaction", transaction);
	}

	public void fromBundle(Bundle bundle) {
		errCode = bundle.getInt("errCode", ErrCode.ERR_COMM);
		transaction = bundle.getString("transaction");
	}
}
