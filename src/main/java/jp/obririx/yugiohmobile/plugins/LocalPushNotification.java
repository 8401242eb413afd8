/*
 * Schedules, cancels and clears local notifications for the Unity activity, using AlarmManager
 * alarms that broadcast to LocalPushNotificationReceiver, which posts each notification. Set reads
 * text and timing from a JSON string and registers a PendingIntent whose request code is the
 * caller's id. Cancel rebuilds a matching PendingIntent from the same id to remove that alarm.
 * Clear removes notifications already shown, not pending alarms. Every method reads
 * UnityPlayer.currentActivity, so an activity must exist when they are called.
 */
package jp.obririx.yugiohmobile.plugins;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPushNotification {

	public void Set(int id, String json) {
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();
		Log.d("DBG", json );
		
		try {
			JSONObject jsonobj = new JSONObject(json);

			/* jsonから情報を取得. */
			String ticker = jsonobj.optString("ticker");
			String title = jsonobj.optString("title");
			if( title == null || title.length() == 0 ){
				int resID = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
				title = context.getResources().getString(resID);
			}
			String msg = jsonobj.optString("msg"); 
			// optLong yields 0 when a key is absent, so a missing trigger time takes the one-shot
			// branch below and a missing interval becomes 0.
			long millis = jsonobj.optLong("trigger_at_millis");
			long repeatMillis = jsonobj.optLong("repeat_interval_millis");

			/* 通知用意. */
			Intent intent = new Intent(context, LocalPushNotificationReceiver.class);
			intent.putExtra("ticker", ticker);
			intent.putExtra("title", title);
			intent.putExtra("msg", msg);
			intent.putExtra("id", id);

			/* 定期発動設定. */
			PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			if(millis == 0){
				am.set(AlarmManager.RTC_WAKEUP, millis, sender);
			}else{
				am.setRepeating(AlarmManager.RTC_WAKEUP, millis, repeatMillis, sender);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void Cancel(int id){
		Activity activity = UnityPlayer.currentActivity;
		PendingIntent sender = getPendingIntent(null, id);
		AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	/**
	 * Extras play no part in PendingIntent matching, so an intent for the same receiver with the
	 * same request code finds the alarm that Set registered under that id.
	 */
	private static PendingIntent getPendingIntent(String intentType, int primaryKey) {
		Activity activity = UnityPlayer.currentActivity;
		Intent i = new Intent(activity.getApplicationContext(), LocalPushNotificationReceiver.class);
		i.putExtra("MESSAGE", intentType);
		i.putExtra("PRIMARY_KEY", primaryKey);
		return PendingIntent.getBroadcast(activity, primaryKey, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public void Clear(){
		Log.d("DBG", "Clear");
		NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
	
}
