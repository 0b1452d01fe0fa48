// Stand-in for the game-platform SDK (a sign-in service, not rebuilt here).
package com.mchsdk.open;

public interface LogoutCallback {
	void logoutResult(String resultCode);
}
