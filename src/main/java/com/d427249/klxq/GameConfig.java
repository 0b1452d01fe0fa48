/*
 * Static settings for the game shell: the entry page URL, the base URL that patch files are
 * fetched from, the local preload root, the game name and the permissions to check.
 */
package com.d427249.klxq;

public class GameConfig {
    //游戏门户入口
	public static final String GameUrl = "http://cdn.game-host.example/publish/d427/index.html?pf=KLXQ&pfid=249&lzGameId=249&isDebug=true";
	public static final String ResUrl = "http://cdn.game-host.example/publish/d427/";
	public static final String PreloadPath = "/sdcard/egretGame/d427/";
	public static final String App_id = "YOUR_APP_ID";
	public static final String GameName = "d427";
	/**
	 * PatchHandler only checks index 0, so the write permission must stay first.
	 */
	public static String[] permissions = { 
			"android.permission.WRITE_EXTERNAL_STORAGE"
	};
}
