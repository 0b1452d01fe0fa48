/*
 * Hosts the Egret native game and connects it to the MC SDK and the patch system. onCreate sets up
 * the window and engine, registers the SDK login, logout and real-name callbacks, and initializes
 * the SDK. It then hands the activity and engine to PatchHandler and SDKHandler and calls
 * startGame. startGame clears stale patches on first install when storage is writable, registers
 * the JavaScript-callable interfaces and starts the launcher. Lifecycle events go to both the
 * engine and the SDK, and the back key opens an SDK exit dialog whose confirmation ends the
 * process.
 */
package com.d427249.klxq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mchsdk.open.AuthenticationResult;
import com.mchsdk.open.GPExitResult;
import com.mchsdk.open.GPUserResult;
import com.mchsdk.open.IGPExitObsv;
import com.mchsdk.open.IGPSDKInitObsv;
import com.mchsdk.open.IGPUserObsv;
import com.mchsdk.open.LogoutCallback;
import com.mchsdk.open.MCApiFactory;
import com.mchsdk.open.RealNameAuthenticationCallback;

import java.io.InputStream;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

/**Activity信息
 * @category Activity设置信息. 包含Activity创建时、销毁时、切换状态时对应的
 *           方法的覆写【生命周期】，并实现Activity回调方法
 *           【startActivityForResult】方法。
 */
public class MainActivity extends Activity {

	private Activity activity;
	private EgretNativeAndroid nativeAndroid;
	public FrameLayout frameLayout;
	private ImageView imageView;
	private final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// requestWindowFeature has to run before any content is added to the window, so it comes
		// before the engine is created.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		nativeAndroid = new EgretNativeAndroid(this);
		nativeAndroid.config.showFPS = false;
		nativeAndroid.config.fpsLogTime = 30;
		nativeAndroid.config.disableNativeRender = false;
		nativeAndroid.config.clearCache = false;
		nativeAndroid.config.loadingTimeout = 0;

		MCApiFactory.getMCApi().setLoginCallback(loginCallback);
		MCApiFactory.getMCApi().initLogoutCallback(logoutCallback);
		MCApiFactory.getMCApi().initRealNameAuthenticationCallback(
				authenticationCallback);
		
		MCApiFactory.getMCApi().init(activity, true, new IGPSDKInitObsv() {
			@Override
			public void onInitFinish(int resultCode) {
			}

		});

		// Both singletons keep this activity and engine, and this must happen before startGame,
		// because getWritePermission reads the stored activity.
		PatchHandler.getInstance().setEgretNativeAndroid(this, nativeAndroid);
		SDKHandler.getInstance().setNativeLauncher(this, nativeAndroid);

		startGame();
	}

	/**
	 * 开始游戏，检查是否有更新
	 */
	private void startGame() {
		// Without write permission the preload path stays unset and the cleanup is skipped, so
		// isFirstInstall stays true until a launch that has permission.
		if (PatchHandler.getInstance().getWritePermission()) {
			nativeAndroid.config.preloadPath = GameConfig.PreloadPath;
			SharedPreferences sp = getSharedPreferences("SHARE_APP_TAG",
					Context.MODE_PRIVATE);
			boolean isFirst = sp.getBoolean("isFirstInstall", true);
			if (isFirst)// 首次安装，删除补丁
			{
				PatchHandler.getInstance().deletePatch();
				// commit writes synchronously, so the flag is stored before the game starts;
				// deletePatch removes the whole preload directory derived from the game URL.
				sp.edit().putBoolean("isFirstInstall", false).commit();
			}
		}
		// Interfaces are registered before startLauncher so that handlers exist when the game
		// first calls them.
		setExternalInterfaces();
		SDKHandler.getInstance().startLauncher();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Back presses open the SDK exit dialog and skip the default handling; the activity only
		// finishes through mExitObsv.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
			MCApiFactory.getMCApi().exitDialog(activity, mExitObsv);
			return false;
		} else
			return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		nativeAndroid.pause();
		MCApiFactory.getMCApi().stopFloating(activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		nativeAndroid.resume();
		MCApiFactory.getMCApi().onResume(activity);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MCApiFactory.getMCApi().onStop(activity);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MCApiFactory.getMCApi().onDestroy();
	}

	// ==========================================
	/**
	 * 回调方法
	 */
	private void setExternalInterfaces() {
		// closeLoadingView undoes showLoadingView by removing its image view.
		nativeAndroid.setExternalInterface("closeLoadingView",
				new INativePlayer.INativeInterface() {
					public void callback(String message) {
						hideLoadingView();
					}
				});
		// The message is the JSON patch list; PatchHandler reports back through the
		// patchDownProgress and patchDownComplete interfaces.
		nativeAndroid.setExternalInterface("DownPathFile",
				new INativePlayer.INativeInterface() {
					public void callback(String message) {
						PatchHandler.getInstance().downloadPatch(message);
					}
				});
		// This and the remaining @-prefixed interfaces only print their messages to standard
		// output.
		nativeAndroid.setExternalInterface("@onState",
				new INativePlayer.INativeInterface() {
					public void callback(String message) {
						System.out.println("Mygame OnState：" + message);
					}
				});
		nativeAndroid.setExternalInterface("@egretGameStarted",
				new INativePlayer.INativeInterface() {
					public void callback(String message) {
						System.out.println("Mygame EgretGameStarted：" + message);
					}
				});
		nativeAndroid.setExternalInterface("@onError",
				new INativePlayer.INativeInterface() {
					public void callback(String message) {
						System.out.println("Mygame OnError：" + message);
					}
				});
		nativeAndroid.setExternalInterface("@egretCustomGameStarted",
				new INativePlayer.INativeInterface() {
					public void callback(String message) {
						System.out.println("Mygame EgretCustomGameStarted："
								+ message);
					}
				});
		nativeAndroid.setExternalInterface("@onJSError",
				new INativePlayer.INativeInterface() {
					public void callback(String message) {
						System.out.println("Mygame OnJSError：" + message);
					}
				});
	}

	/**
	 * frameLayout must already be assigned here and in hideLoadingView. The bundled splash
	 * drawable shows at once, and a second later the delayed task may replace it.
	 */
	public void showLoadingView() {
		imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_START);
		int idSplash = getResources().getIdentifier("splash", "drawable",
				getPackageName());
		imageView.setImageResource(idSplash);
		frameLayout.addView(imageView);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Prefers a patched splash image from the preload directory and falls back to the
				// bundled asset; if neither decodes, the drawable stays.
				Bitmap bm = BitmapFactory.decodeFile(PatchHandler.getInstance()
						.getPreloadDir() + "resource/splashScreen.jpg");
				if (bm == null) {
					try {
						InputStream is = getResources().getAssets().open(
								"game/resource/splashScreen.jpg");
						bm = BitmapFactory.decodeStream(is);
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (bm != null)
				{
					imageView.setImageBitmap(bm);
				}

			}
		}, 1000);
	}

	private void hideLoadingView() {
		frameLayout.removeView(imageView);
	}

	/**
	 * 登录回调
	 */
	private IGPUserObsv loginCallback = new IGPUserObsv() {

		@Override
		public void onFinish(GPUserResult result) {
			// Only code 1 continues the flow, by passing the result to SDKHandler; -1 is logged
			// and any other code is ignored.
			switch (result.getmErrCode()) {
			case 1:// 登陆成功
				SDKHandler.getInstance().loginSucHandler(result);
				break;

			case -1:// 登陆失败
				Log.e(TAG, "sdk登录回调：登录失败");
				break;

			default:
				break;
			}

		}
	};

	/**
	 * 注销回调
	 */
	private LogoutCallback logoutCallback = new LogoutCallback() {

		@Override
		public void logoutResult(String resultCode) {
			// Null or empty codes are ignored. For "1" the floating ball is hidden before
			// SDKHandler logs the user out, and any other value is only logged.
			if (!TextUtils.isEmpty(resultCode)) {
				if ("1".equals(resultCode)) {// 注销
					Log.i(TAG, "sdk注销回调：注销成功");
					MCApiFactory.getMCApi().stopFloating(activity);
					SDKHandler.getInstance().letUserLogout();
				} else {// 未注销
					Log.e(TAG, "sdk注销回调：注销失败");
				}
			}

		}
	};

	/**
	 * 实名认证回调
	 */
	private RealNameAuthenticationCallback authenticationCallback = new RealNameAuthenticationCallback() {
		@Override
		public void authenticationResult(
				AuthenticationResult authenticationResult) {
			// Status and birthday are read from static fields of AuthenticationResult. Status 2
			// logs the birthday, and 1 or any other value does nothing.
			int ageStatus = AuthenticationResult.AgeStatus;// 用户年龄状态
			String userBirthday = AuthenticationResult.UserBirthday;// 用户生日
			switch (ageStatus) {
			case 2:
				Log.i(TAG,
						"sdk实名认证回调：成功在sdk内进行了实名认证，且已满18周岁，现在游戏可以对该玩家解除相关防沉迷限制,该玩家生日为："
								+ userBirthday);
				break;
			case 1:
				break;

			}
		}
	};

	/**
	 * 退出
	 */
	private IGPExitObsv mExitObsv = new IGPExitObsv() {
		@Override
		public void onExitFinish(GPExitResult exitResult) {
			// Only code 1 exits: the floating ball is closed, the activity is finished and the
			// engine is stopped. System.exit then ends the process, so it must come last.
			switch (exitResult.mResultCode) {
			case 1:
				Log.i(TAG, "退出回调:点击了退出程序确认弹窗中确定按钮");
				// 关闭悬浮球
				MCApiFactory.getMCApi().stopFloating(activity);
				MainActivity.this.finish();
				nativeAndroid.exitGame();
				System.exit(0);// 执行系统提供的退出方法
				break;
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so the SDK receives results from activities it started.
		MCApiFactory.getMCApi().onActivityResult(requestCode, resultCode, data);
	}

}
