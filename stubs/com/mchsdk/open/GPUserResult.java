// Stand-in for the game-platform SDK (a sign-in service, not rebuilt here).
package com.mchsdk.open;

public class GPUserResult {
	private final int mErrCode;
	private final String account;
	private final String token;

	public GPUserResult(int errCode, String account, String token) {
		mErrCode = errCode;
		this.account = account;
		this.token = token;
	}

	public int getmErrCode() {
		return mErrCode;
	}

	public String getAccount() {
		return account;
	}

	public String getToken() {
		return token;
	}
}
