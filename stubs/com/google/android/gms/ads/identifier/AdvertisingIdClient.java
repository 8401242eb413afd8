package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client, which needs the Play services app.
 * The id is a random UUID made once and kept in this stand-in's own preferences, beside the
 * user's limit-ad-tracking choice (off unless set there).
 */
public class AdvertisingIdClient {
	public static final String PREFERENCES = "advertising_id";
	public static final String KEY_ID = "id";
	public static final String KEY_LIMIT_AD_TRACKING = "limit_ad_tracking";

	public static Info getAdvertisingIdInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return new Info(id, prefs.getBoolean(KEY_LIMIT_AD_TRACKING, false));
	}

	public static final class Info {
		private final String mId;
		private final boolean mLimitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			mId = id;
			mLimitAdTracking = limitAdTracking;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTracking;
		}
	}
}
