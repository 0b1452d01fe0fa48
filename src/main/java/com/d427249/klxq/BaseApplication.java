/*
 * Initializes the MC SDK with the application object as the process starts, before any activity is
 * created.
 */
package com.d427249.klxq;

import android.app.Application;

import com.mchsdk.open.MCApiFactory;

/**Application信息
 * @category Application设置信息
 *                                      
 *
 */
public class BaseApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		//application启动时初始化SDK信息
		MCApiFactory.getMCApi().initApplication(this);
	}
}
