/*
 * Handles the alarm broadcasts set by LocalPushNotification and turns each into a system
 * notification, unless the app's process is in the foreground. The notification text and id come
 * from the intent's extras. Tapping the notification opens YgomMainActivity, and the notification
 * is removed once tapped. Icons come from the app's launcher icon and an ic_notify drawable, and
 * the title falls back to the app_name string when the extra is missing or empty.
 */
package jp.obririx.yugiohmobile.plugins;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

public class LocalPushNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		/* 起動済みのアプリをチェック. */
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> infoList = am.getRunningAppProcesses();
		// Only the first process named after the package is checked. If it is in the foreground
		// the alarm is dropped; if no such process is listed, the notification is still posted.
		for( ActivityManager.RunningAppProcessInfo info : infoList ){
			if( !info.processName.equals(context.getPackageName()) ) continue;
			if( info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ){
				/* フォアグランドの場合は以降処理しない. */
				Log.d("LPN", "id:" + intent.getIntExtra("id", 0));
				return;
			}
			/* 一度だけ見れば良い */
			break;
		}

		Intent intentLauncher = new Intent(Intent.ACTION_MAIN);
		intentLauncher.addCategory(Intent.CATEGORY_LAUNCHER);
		intentLauncher.setClassName(context.getPackageName(), YgomMainActivity.class.getName());
		intentLauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// Request code 0 means all notifications share one launcher intent, kept for the ones still
		// shown.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentLauncher, PendingIntent.FLAG_UPDATE_CURRENT);

		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			// If the package info can't be read, nothing is posted.
			appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		// アプリケーションのアイコンを取得.
		int largeIconId = appInfo.icon;
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
		int smallIconId = context.getResources().getIdentifier("ic_notify", "drawable", context.getPackageName());
		
		String title = intent.getStringExtra("title");
		if( title == null || title.length() == 0 ){
			int resID = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
			title = context.getResources().getString(resID);
		}


		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		 builder.setContentIntent(contentIntent);
		 builder.setTicker( intent.getStringExtra("ticker") );
		 builder.setSmallIcon( smallIconId );
		 builder.setContentTitle( title );
		 builder.setContentText( intent.getStringExtra("msg") );
		 builder.setWhen(System.currentTimeMillis());
		 builder.setLargeIcon(largeIcon);
		 builder.setDefaults(Notification.DEFAULT_ALL);
		 builder.setAutoCancel(true);
		 NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		 // Posting under the id given to Set means a later alarm with the same id replaces the
		 // notification already shown; a missing id becomes 0.
		 notificationManager.notify( intent.getIntExtra("id", 0), builder.build());
	}
}
