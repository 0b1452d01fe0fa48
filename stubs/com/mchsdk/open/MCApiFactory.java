// Stand-in for the game-platform SDK (a sign-in service, not rebuilt here).
package com.mchsdk.open;

public class MCApiFactory {
	private static MCApi mcApi;

	public static MCApi getMCApi() {
		if (mcApi == null)
			mcApi = new MCApi();
		return mcApi;
	}
}
