// Stand-in for the game-platform SDK (a sign-in service, not rebuilt here).
// It keeps the callbacks it is given, so that the SDK's side (a test) can fire them; login and
// exit are plain dialogs; the floating ball is a shown/hidden flag.
package com.mchsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.util.UUID;

public class MCApi {
	public Application application;
	public IGPUserObsv loginCallback;
	public LogoutCallback logoutCallback;
	public RealNameAuthenticationCallback realNameCallback;
	public boolean floatingShown;

	public void initApplication(Application application) {
		this.application = application;
	}

	public void setLoginCallback(IGPUserObsv callback) {
		loginCallback = callback;
	}

	public void initLogoutCallback(LogoutCallback callback) {
		logoutCallback = callback;
	}

	public void initRealNameAuthenticationCallback(RealNameAuthenticationCallback callback) {
		realNameCallback = callback;
	}

	public void init(Context context, boolean isLandscape, IGPSDKInitObsv initObsv) {
		initObsv.onInitFinish(1);
	}

	public void startlogin(Activity activity) {
		final EditText account = new EditText(activity);
		new AlertDialog.Builder(activity).setTitle("Login").setView(account)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = account.getText().toString();
						loginCallback.onFinish(name.isEmpty() ? new GPUserResult(-1, null, null)
								: new GPUserResult(1, name, UUID.randomUUID().toString()));
					}
				}).show();
	}

	public void exitDialog(Activity activity, final IGPExitObsv exitObsv) {
		new AlertDialog.Builder(activity).setMessage("Exit the game?")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						exitObsv.onExitFinish(new GPExitResult(1));
					}
				}).setNegativeButton("Cancel", null).show();
	}

	public void onResume(Activity activity) {
		floatingShown = true;
	}

	public void stopFloating(Context context) {
		floatingShown = false;
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
