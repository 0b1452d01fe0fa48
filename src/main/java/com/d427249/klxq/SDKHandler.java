/*
 * Bridges the Egret engine and the platform SDK through one lazily created shared instance.
 * setNativeLauncher must run before startLauncher, which makes the game's "login" call open the
 * SDK login, starts the engine at GameConfig.GameUrl and puts its root layout on screen with the
 * loading view. loginSucHandler and letUserLogout pass SDK results back to the game as a
 * "loginSuc" JSON message and an empty "logout" message.
 */
package com.d427249.klxq;

import java.util.HashMap;
import java.util.Map;

import com.mchsdk.open.GPUserResult;
import com.mchsdk.open.MCApiFactory;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

public class SDKHandler {

	private static SDKHandler _instance;
	private EgretNativeAndroid _nativeAndroid;
	private MainActivity _activity;

	public static SDKHandler getInstance() {
		if (_instance == null)
			_instance = new SDKHandler();
		return _instance;
	}

	public void setNativeLauncher(MainActivity activity, EgretNativeAndroid android) {
		this._activity = activity;
		this._nativeAndroid = android;
	}

	/**
	 * 注册登录接口，启动引擎并显示加载页
	 */
	public void startLauncher() {
		_nativeAndroid.setExternalInterface("login",
				new INativePlayer.INativeInterface() {
					// The message the game sends with login is ignored, because the SDK shows its
					// own login screen.
					public void callback(String message) {
						MCApiFactory.getMCApi().startlogin(_activity);
					}
				});
		_nativeAndroid.initialize(GameConfig.GameUrl);
		// The layout is stored and shown before showLoadingView, which places the splash as a
		// child of this layout.
		_activity.frameLayout = _nativeAndroid.getRootFrameLayout();
		_activity.setContentView(_activity.frameLayout);
		_activity.showLoadingView();
	}

	public void loginSucHandler(GPUserResult result) {
		Map<String, Object> obj = new HashMap<String, Object>();
		obj.put("account", result.getAccount());
		obj.put("token", result.getToken());
		// For account player1 the game receives a JSON object with "account":"player1" and the
		// token; a null account or token leaves that key out of the JSON.
		_nativeAndroid.callExternalInterface("loginSuc", new JSONObject(obj).toString());
	}

	public void letUserLogout() {
		_nativeAndroid.callExternalInterface("logout", "");
	}
}
