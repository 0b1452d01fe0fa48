// Stand-in for the game-platform SDK (a sign-in service, not rebuilt here).
package com.mchsdk.open;

public class GPExitResult {
	public int mResultCode;

	public GPExitResult(int resultCode) {
		mResultCode = resultCode;
	}
}
