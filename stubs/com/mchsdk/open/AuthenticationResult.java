// Stand-in for the game-platform SDK (a sign-in service, not rebuilt here).
// The SDK sets the result of its real-name check here before it calls back.
package com.mchsdk.open;

public class AuthenticationResult {
	public static int AgeStatus;
	public static String UserBirthday;
}
