/*
 * Reads and writes two boolean flags, notifications enabled and token refreshed, in a private
 * preferences file named after the package. The context comes from Unity's current activity when
 * there is one, falling back to the context the caller passes. With neither, reads return false
 * and writes are skipped. Reads default to true when a flag was never stored.
 */
package jp.obririx.yugiohmobile.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

public class YgomUtility {
	static final String PROPERTY_NOTIFICATION_ENABLED = "NOTIFICATION_ENABLED";
	static final String PROPERTY_TOKEN_REFRESHED = "TOKEN_REFRESHED";

	public static Context getApplicationContext() {
		Activity activity = UnityPlayer.currentActivity;
		return activity != null ? activity.getApplicationContext() : null;
	}
	
	/**
	 * The current activity's application context takes precedence over the argument, so passing
	 * null works only while a Unity activity exists.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		Context c = getApplicationContext();
		if (c == null) {
			c = context;
			if (c == null) {
				return null;
			}
		}

		String packageName = c.getPackageName();
		return c.getSharedPreferences(packageName, Context.MODE_PRIVATE);
	}

	public static void SetNotificationEnabled(boolean isEnabled) {
		SharedPreferences prefs = getSharedPreferences(null);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(PROPERTY_NOTIFICATION_ENABLED, isEnabled);
			// commit writes synchronously, so the value is stored before this method returns.
			editor.commit();
		}
	}

	public static boolean IsEnabledNotification(Context context) {
		boolean flag = false;

		SharedPreferences prefs = getSharedPreferences(context);
		if (prefs != null) {
			flag = prefs.getBoolean(PROPERTY_NOTIFICATION_ENABLED, true);
		}

		return flag;
	}

	public static void SetTokenRefreshed(boolean isRefresed, Context context) {
		SharedPreferences prefs = getSharedPreferences(context);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(PROPERTY_TOKEN_REFRESHED, isRefresed);
			editor.commit();
		}
	}

	public static void SetTokenRefreshed(boolean isRefresh) {
		SetTokenRefreshed(isRefresh, getApplicationContext());
	}

	public static boolean IsTokenRefresed() {
		boolean flag = false;

		SharedPreferences prefs = getSharedPreferences(null);
		if (prefs != null) {
			flag = prefs.getBoolean(PROPERTY_TOKEN_REFRESHED, true);
		}

		return flag;
	}
}
