package com.d427249.klxq;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.lang.reflect.Field;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the game screen as Android does and reaches the engine it runs in. */
class Game {

	static MainActivity start(boolean writePermission) {
		if (!writePermission) {
			PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
			// Robolectric grants the app each permission its manifest asks for
			info.requestedPermissions = new String[0];
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static EgretNativeAndroid engine(MainActivity activity) throws Exception {
		Field field = MainActivity.class.getDeclaredField("nativeAndroid");
		field.setAccessible(true);
		return (EgretNativeAndroid) field.get(activity);
	}
}
