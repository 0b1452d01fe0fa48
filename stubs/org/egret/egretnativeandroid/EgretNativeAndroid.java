// Stand-in for the Egret native runtime (an engine and renderer, not rebuilt here): it keeps the
// url and the game -> native callbacks, so that the game's side (a test) can call them, and
// logs and keeps what native sends the game.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {

	public static class Config {
		public boolean showFPS;
		public int fpsLogTime;
		public boolean disableNativeRender;
		public boolean clearCache;
		public long loadingTimeout;
		public String preloadPath;
	}

	public final Config config = new Config();
	public final Map<String, INativePlayer.INativeInterface> externalInterfaces = new HashMap<String, INativePlayer.INativeInterface>();
	/** What native sent the game, each as "name message". */
	public final List<String> sentToGame = new CopyOnWriteArrayList<String>();
	public String url;
	public boolean paused;
	private final Context context;
	private FrameLayout rootFrameLayout;
	private final String TAG = "EgretNativeAndroid";

	public EgretNativeAndroid(Context context) {
		this.context = context;
	}

	public boolean initialize(String url) {
		this.url = url;
		rootFrameLayout = new FrameLayout(context);
		Log.i(TAG, "initialize " + url + " preloadPath=" + config.preloadPath);
		return true;
	}

	public FrameLayout getRootFrameLayout() {
		return rootFrameLayout;
	}

	public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
		externalInterfaces.put(name, callback);
	}

	public void callExternalInterface(String name, String message) {
		Log.i(TAG, "to game: " + name + " " + message);
		sentToGame.add(name + " " + message);
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void exitGame() {
	}
}
