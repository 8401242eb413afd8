/*
 * Turns each incoming GCM message into a system notification, unless YgomUtility reports
 * notifications as disabled. The text comes from the message's "message" entry and the title is
 * always the app_name string. Tapping opens YgomMainActivity through the same launcher
 * PendingIntent, with request code 0, that the local-notification receiver uses.
 */
package jp.obririx.yugiohmobile.plugins;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class YgomGcmListenerService extends GcmListenerService {
	/**
	 * メッセージを受信
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		
		Context context = getBaseContext();
		if( !YgomUtility.IsEnabledNotification(context) ) return;
		
		// The context from YgomUtility is used when available; otherwise the service's own base
		// context stays in use.
		Context _context = YgomUtility.getApplicationContext();
		if(_context != null ) context = _context;
		
		Intent intentLauncher = new Intent(Intent.ACTION_MAIN);
		intentLauncher.addCategory(Intent.CATEGORY_LAUNCHER);
		intentLauncher.setClassName(context.getPackageName(), YgomMainActivity.class.getName());
		intentLauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentLauncher, PendingIntent.FLAG_UPDATE_CURRENT);

		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			// Nothing is posted if the package info can't be read.
			return;
		}
		// アプリケーションのアイコンを取得.
		int largeIconId = appInfo.icon;
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
		int smallIconId = context.getResources().getIdentifier("ic_notify", "drawable", context.getPackageName());
		int resID = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
		String title = context.getResources().getString(resID);
		
		// If the entry is missing, message is null and the notification shows no text or ticker.
		String message = data.getString("message");

		// Bundle does not override hashCode, so this is an identity hash. Separate messages
		// usually get separate notifications instead of replacing each other.
		int id = data.hashCode();
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		 builder.setContentIntent(contentIntent);
		 builder.setTicker( message );
		 builder.setSmallIcon( smallIconId );
		 builder.setContentTitle( title );
		 builder.setContentText( message );
		 builder.setWhen(System.currentTimeMillis());
		 builder.setLargeIcon(largeIcon);
		 builder.setDefaults(Notification.DEFAULT_ALL);
		 builder.setAutoCancel(true);
		 NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		 notificationManager.notify( id, builder.build());
		
	}
}
