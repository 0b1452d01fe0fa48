/*
 * Robolectric tests that start MainActivity as Android would, with the engine and SDK stubs, and
 * check what the screen sets up. They cover the fullscreen window, the engine's url and registered
 * calls, the splash loading view, deletion of old patches only on first install, printing of game
 * reports, and pause/resume forwarding. All tests share the PatchHandler singleton's on-disk
 * preload directory, which is cleared after each one.
 */
package com.d427249.klxq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mchsdk.open.MCApiFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the splash screens for real
public class GameScreenTest {

	/**
	 * The preload dir outlives each test, so without this a file left over could look like a patch
	 * that survived or was deleted in the next test.
	 */
	@After
	public void removePatches() {
		PatchHandler.getInstance().deletePatch();
	}

	/**
	 * Makes an empty resource/a.json in the preload dir, as a patch left by an earlier install
	 * would be; mkdirs is needed because the dir may not exist yet.
	 */
	private static File oldPatch() throws Exception {
		File patch = new File(PatchHandler.getInstance().getPreloadDir() + "resource/a.json");
		patch.getParentFile().mkdirs();
		patch.createNewFile();
		return patch;
	}

	@Test
	public void appStartOpensGameScreen() throws Exception {
		MainActivity activity = Game.start(true);
		EgretNativeAndroid engine = Game.engine(activity);

		assertTrue(activity.getApplication() instanceof BaseApplication);
		// The same Application object must have reached the SDK's initApplication.
		assertSame(activity.getApplication(), MCApiFactory.getMCApi().application);
		int flags = activity.getWindow().getAttributes().flags;
		// Each flag is masked out, so a nonzero result means that bit is set on the window.
		assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(GameConfig.GameUrl, engine.url);
		assertTrue(engine.externalInterfaces.containsKey("login"));
		assertSame(engine.getRootFrameLayout(), activity.frameLayout);
		// The engine's root layout must be the first child of the content area, which shows it is
		// the screen setContentView put up.
		assertSame(activity.frameLayout, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// Child 0 of the root layout is the splash ImageView, which already has an image at start.
		assertNotNull(((ImageView) activity.frameLayout.getChildAt(0)).getDrawable());
	}

	@Test
	public void firstInstallDeletesOldPatchesOnce() throws Exception {
		File patch = oldPatch();
		MainActivity activity = Game.start(true);
		// The first start finds no isFirstInstall value (read with default true), deletes the old
		// patch, stores false and points the engine at the preload path.
		assertEquals(GameConfig.PreloadPath, Game.engine(activity).config.preloadPath);
		assertFalse(patch.exists());
		assertFalse(activity.getSharedPreferences("SHARE_APP_TAG", Context.MODE_PRIVATE)
				.getBoolean("isFirstInstall", true));

		// Second start: the flag is now false, so a freshly made file at the same path must
		// survive.
		oldPatch();
		Game.start(true);
		assertTrue(patch.exists());
	}

	@Test
	public void withoutWritePermissionPatchesAndPreloadPathAreLeft() throws Exception {
		File patch = oldPatch();
		MainActivity activity = Game.start(false);
		// Without write permission the deletion and the flag write are both skipped, and the
		// engine gets no preload path.
		assertNull(Game.engine(activity).config.preloadPath);
		assertTrue(patch.exists());
		assertTrue(activity.getSharedPreferences("SHARE_APP_TAG", Context.MODE_PRIVATE)
				.getBoolean("isFirstInstall", true));
	}

	@Test
	public void loadingViewShowsSplashScreenUntilGameClosesIt() throws Exception {
		MainActivity activity = Game.start(true);
		ImageView splash = (ImageView) activity.frameLayout.getChildAt(0);
		// Runs the main looper's tasks due within one second, so a posted or delayed splash load
		// finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// No splash exists in the preload dir yet, so the built-in image is shown; here it decodes
		// 48 px wide.
		assertEquals(48, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());

		activity = Game.start(true);
		File preloaded = new File(PatchHandler.getInstance().getPreloadDir() + "resource/splashScreen.jpg");
		preloaded.getParentFile().mkdirs();
		// The 30×20 JPEG is written after start, yet it is shown, so the splash file is picked
		// only when the looper runs.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", preloaded);
		splash = (ImageView) activity.frameLayout.getChildAt(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(30, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());

		// The game's closeLoadingView call removes the splash; indexOfChild gives -1 once the view
		// is no longer a child.
		Game.engine(activity).externalInterfaces.get("closeLoadingView").callback("");
		assertEquals(-1, activity.frameLayout.indexOfChild(splash));
	}

	@Test
	public void gameReportsArePrinted() throws Exception {
		EgretNativeAndroid engine = Game.engine(Game.start(true));
		// All five report calls must be registered; otherwise get returns null and the callback
		// call throws.
		String[] reports = { "@onState", "@egretGameStarted", "@onError", "@egretCustomGameStarted", "@onJSError" };
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Printing is captured in a buffer, and the old stream is restored in finally even if a
		// callback throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			for (String report : reports)
				engine.externalInterfaces.get(report).callback(report + " message");
		} finally {
			System.setOut(out);
		}
		for (String report : reports)
			assertTrue(printed.toString("UTF-8").contains("：" + report + " message\n"));
	}

	@Test
	public void pauseAndResumeReachEngineAndFloatingBall() throws Exception {
		// The controller is kept so it can pause and resume; setup runs create, start and resume,
		// so the floating ball is already shown.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		EgretNativeAndroid engine = Game.engine(controller.get());
		assertTrue(MCApiFactory.getMCApi().floatingShown);
		// Pausing must pause the engine and hide the ball, and resuming must undo both.
		controller.pause();
		assertTrue(engine.paused);
		assertFalse(MCApiFactory.getMCApi().floatingShown);
		controller.resume();
		assertFalse(engine.paused);
		assertTrue(MCApiFactory.getMCApi().floatingShown);
	}
}
