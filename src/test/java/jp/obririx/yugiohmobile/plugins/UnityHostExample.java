package jp.obririx.yugiohmobile.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.android.vending.billing.StandInBillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.Utils;

/**
 * Does Unity's part: starts the game's activity from a link, as the device would, then calls each
 * entry that the game's scripts use once and prints the answer. Robolectric plays the device.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Prefixes every line so the example's output can be picked out of the test log.
	 */
	static void print(String what, Object answer) {
		System.out.println("[example] " + what + ": " + answer);
	}

	@Test
	public void run() throws Exception {
		// Robolectric answers bindService for exactly this intent with the store below. The intent
		// is the billing action restricted to the Play package.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		StandInBillingStore store = new StandInBillingStore(RuntimeEnvironment.getApplication());
		// The only product in the catalogue; getItemDetail below reads back its title and price.
		store.addProduct("gems_100", "inapp", "100 gems", "¥120", "A pouch of gems");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "BillingService"), store);

		YgomMainActivity game = Robolectric.buildActivity(YgomMainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("ygom://duel?room=42"))).setup().get();
		print("launch link", game.getStartupURLScheme());
		print("network status", game.getConnectedStatus());

		// Level 45 out of scale 50 reads as 90 percent, as YgomMainActivityTest also expects, and
		// AC power counts as plugged.
		game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		shadowOf(Looper.getMainLooper()).idle();
		print("battery", game.getBatteryLevel() + "%, plugged " + game.isBatteryPlugged());

		// The advertising id reads "" until the background lookup has answered.
		Waits.until(() -> !"".equals(game.getAdIdentifier()));
		print("advertising id", game.getAdIdentifier());

		// A one-element array gives the callback a place to write, since a lambda cannot assign a
		// local.
		String[] token = new String[1];
		game.getToken(t -> token[0] = t);
		Waits.until(() -> token[0] != null);
		print("push token", token[0]);
		print("device hash", YgomMainActivity.getDeviceHash("example-secret"));
		print("date format", YgomMainActivity.getDateFormat());

		LocalPushNotification push = new LocalPushNotification();
		// Triggers one hour ahead, so the alarm is still pending when the scheduled count is
		// printed, and is gone after Cancel.
		push.Set(1, "{\"title\":\"Duel\",\"msg\":\"Your stamina is full\",\"trigger_at_millis\":" + (System.currentTimeMillis() + 3600000L) + "}");
		print("local notification set, alarms", shadowOf((AlarmManager) game.getSystemService(Activity.ALARM_SERVICE)).getScheduledAlarms().size());
		push.Cancel(1);
		print("local notification cancelled, alarms", shadowOf((AlarmManager) game.getSystemService(Activity.ALARM_SERVICE)).getScheduledAlarms().size());
		YgomUtility.SetNotificationEnabled(false);
		print("notifications enabled", YgomUtility.IsEnabledNotification(game));

		game.initializeIAB("not-a-real-key", false);
		// Idling delivers the queued service connection, so canMakePayment sees the bound store.
		shadowOf(Looper.getMainLooper()).idle();
		print("billing available", game.canMakePayment());
		String[] details = new String[1];
		game.getItemDetail("gems_100", (result, list) -> details[0] = result + " " + list.get(0).getTitle() + " " + list.get(0).getPrice());
		Waits.until(() -> details[0] != null);
		print("item details", details[0]);
		game.buyItem("gems_100", (result, purchase) -> print("buy, left the purchase screen unpaid", result + ", purchase " + purchase), "");
		// Stands in for the purchase screen closing with RESULT_CANCELED, which routes through the
		// billing request code to the buyItem callback above.
		shadowOf(game).callOnActivityResult(YgomMainActivity.RC_IAB_REQUEST, Activity.RESULT_CANCELED, null);

		// Utils.initCheck reports false until the SDK settings have a context, as UtilsTest shows.
		ValdelixSettings.init(game);
		print("SDK initialized", Utils.initCheck());
		print("SDK app version", Utils.getAppVersion());
	}
}
