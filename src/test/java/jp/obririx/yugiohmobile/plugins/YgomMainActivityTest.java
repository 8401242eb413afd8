/*
 * Robolectric tests of YgomMainActivity's device queries: lifecycle registrations, the launch
 * link, advertising id, connection code, signal level, battery, push token, device hash, date
 * format and debug log. Each test starts its own activity through start. Network state is changed
 * through setNetwork, and asynchronous answers are awaited with Waits.until.
 */
package jp.obririx.yugiohmobile.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.NetworkInterface;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class YgomMainActivityTest {
	/**
	 * Used only as a query: it counts the receivers registered for battery broadcasts, which is
	 * how the activity's battery-and-RSSI receiver is found.
	 */
	static final Intent BATTERY_AND_RSSI = new Intent(Intent.ACTION_BATTERY_CHANGED);

	/**
	 * Returns the controller rather than the activity so tests can still drive pause, resume and
	 * newIntent.
	 */
	static ActivityController<YgomMainActivity> start(Intent intent) {
		return Robolectric.buildActivity(YgomMainActivity.class, intent).setup();
	}

	/**
	 * A negative type clears the active network, which the activity treats as no connection. Any
	 * other type becomes a connected network with the given subtype.
	 */
	static void setNetwork(Context context, int type, int subtype) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void startRegistersPhoneListenerAndPairsTheReceiverWithResume() {
		ActivityController<YgomMainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
		YgomMainActivity activity = controller.get();
		// The phone listener is in place right after start-up, and exactly one battery receiver is
		// registered.
		assertNotNull(shadowOf(activity.getTelephonyManager()).getListener());
		assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(BATTERY_AND_RSSI).size());

		// Pause unregisters the receiver and resume registers it again, so the count returns to 1
		// and never climbs to 2.
		controller.pause();
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(BATTERY_AND_RSSI).isEmpty());
		controller.resume();
		assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(BATTERY_AND_RSSI).size());
		// A result for another screen before billing is set up goes on to the player.
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
	}

	@Test
	public void launchLinkFromStartAndNewIntentOnlyForViewIntents() {
		ActivityController<YgomMainActivity> controller = start(new Intent(Intent.ACTION_VIEW, Uri.parse("ygom://duel?id=1")));
		YgomMainActivity activity = controller.get();
		assertEquals("ygom://duel?id=1", activity.getStartupURLScheme());

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ygom://shop")));
		assertEquals("ygom://shop", activity.getStartupURLScheme());
		// A MAIN intent keeps the link from the previous VIEW intent; only VIEW intents replace
		// it.
		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		assertEquals("ygom://shop", activity.getStartupURLScheme());

		activity.clearStartupURLScheme();
		// After clearing, the link is null, not an empty string.
		assertNull(activity.getStartupURLScheme());
	}

	@Test
	public void advertisingIdIsTheStoredIdAndNullWhenTrackingIsLimited() throws Exception {
		ActivityController<YgomMainActivity> controller = start(new Intent(Intent.ACTION_MAIN));
		YgomMainActivity activity = controller.get();
		// The id stays "" until the background lookup answers, then it must match what
		// AdvertisingIdClient itself reports.
		Waits.until(() -> !"".equals(activity.getAdIdentifier()));
		String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
		assertEquals(id, activity.getAdIdentifier());

		activity.getSharedPreferences(AdvertisingIdClient.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean(AdvertisingIdClient.KEY_LIMIT_AD_TRACKING, true).commit();
		// Pausing and resuming makes the activity look the id up again. With tracking limited it
		// then reports null.
		controller.pause().resume();
		Waits.until(() -> activity.getAdIdentifier() == null);
	}

	@Test
	public void connectedStatusCodes() {
		YgomMainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
		// Codes traced below: no network 0, mobile UMTS 1, Wi-Fi 2, WiMAX 3, mobile LTE 4.
		// Ethernet also gives 0.
		setNetwork(activity, -1, 0);
		assertEquals(0, activity.getConnectedStatus());
		setNetwork(activity, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
		assertEquals(1, activity.getConnectedStatus());
		setNetwork(activity, ConnectivityManager.TYPE_WIFI, 0);
		assertEquals(2, activity.getConnectedStatus());
		setNetwork(activity, ConnectivityManager.TYPE_WIMAX, 0);
		assertEquals(3, activity.getConnectedStatus());
		setNetwork(activity, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals(4, activity.getConnectedStatus());
		setNetwork(activity, ConnectivityManager.TYPE_ETHERNET, 0);
		assertEquals(0, activity.getConnectedStatus());
	}

	@Test
	public void signalLevelFromWifiRssiAndFromThePhoneListener() {
		YgomMainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
		android.net.wifi.WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setRssi(-50);
		shadowOf(activity.getWifiManager()).setConnectionInfo(wifiInfo);
		// The RSSI broadcast makes the activity read -50 dBm from the Wi-Fi manager and map it
		// onto 5 levels, the same as WifiManager.calculateSignalLevel(-50, 5).
		activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(WifiManager.calculateSignalLevel(-50, 5), activity.getSignalStrengthLevel());

		PhoneStateListener listener = shadowOf(activity.getTelephonyManager()).getListener();
		// GSM reading with RSRP -100 and RSSNR 50, which SignalStrengthLevelTest shows comes out
		// as level 2.
		SignalStrength lte = SignalStrengthLevelTest.oldLayout(true, 20, 99, "-100", "50");
		// Robolectric always has Wi-Fi info; a manager without it takes the radio path.
		ReflectionHelpers.setField(activity, "mWifiManager", new WifiManager(activity, new android.net.wifi.IWifiManager.Default(), android.os.Looper.getMainLooper()) {
			@Override
			public android.net.wifi.WifiInfo getConnectionInfo() {
				return null;
			}
		});
		// An LTE mobile network lets the listener's reading through as 2. With no network the same
		// reading gives 0.
		setNetwork(activity, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		listener.onSignalStrengthsChanged(lte);
		assertEquals(2, activity.getSignalStrengthLevel());
		setNetwork(activity, -1, 0);
		listener.onSignalStrengthsChanged(lte);
		assertEquals(0, activity.getSignalStrengthLevel());
	}

	@Test
	public void batteryLevelAndPlugFromTheBatteryBroadcast() {
		YgomMainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
		// 45 of 50 is 90 percent (level * 100 / scale), and USB counts as plugged just as AC does.
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(90, activity.getBatteryLevel());
		assertTrue(activity.isBatteryPlugged());
	}

	@Test
	public void tokenOnTheMainThreadAndEmptyWithoutNetwork() throws Exception {
		YgomMainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
		String[] token = new String[1];
		Thread[] thread = new Thread[1];
		// Records the calling thread as well, to check that the token callback runs on the main
		// looper's thread.
		activity.getToken(t -> { token[0] = t; thread[0] = Thread.currentThread(); });
		Waits.until(() -> token[0] != null);
		assertTrue(token[0].endsWith(":YOUR_GCM_SENDER_ID"));
		assertEquals(android.os.Looper.getMainLooper().getThread(), thread[0]);

		// With no active network the callback still runs, with "" instead of a token.
		setNetwork(activity, -1, 0);
		token[0] = null;
		activity.getToken(t -> token[0] = t);
		Waits.until(() -> token[0] != null);
		assertEquals("", token[0]);
	}

	@Test
	public void deviceHashIsHmacSha1OfWlan0ElseEth0Mac() throws Exception {
		// Rebuilds the expected hash from the first of wlan0 or eth0 that has a hardware address.
		// The address is written as uppercase hex pairs joined by colons, so bytes 0x0A, 0x1B
		// become "0A:1B". That text is signed with HMAC-SHA1 under "secret" and written as 40
		// lowercase hex digits. With neither interface, "" is expected.
		String mac = null;
		for (String name : new String[] {"wlan0", "eth0"}) {
			NetworkInterface intf = NetworkInterface.getByName(name);
			if (mac == null && intf != null && intf.getHardwareAddress() != null) {
				StringBuilder s = new StringBuilder();
				for (byte b : intf.getHardwareAddress()) s.append(s.length() > 0 ? ":" : "").append(String.format("%02X", b));
				mac = s.toString();
			}
		}
		String expected = "";
		if (mac != null) {
			Mac hmac = Mac.getInstance("HmacSHA1");
			hmac.init(new SecretKeySpec("secret".getBytes(), "HmacSHA1"));
			for (byte b : hmac.doFinal(mac.getBytes())) expected += String.format("%02x", b);
		}
		assertEquals(expected, YgomMainActivity.getDeviceHash("secret"));
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void dateFormatIsTheDevicePattern() {
		start(new Intent(Intent.ACTION_MAIN));
		// Under the Japanese locale the device's short date pattern comes back as "y/MM/dd".
		assertEquals("y/MM/dd", YgomMainActivity.getDateFormat());
	}

	@Test
	public void debugLogCollectsLinesAndBillingDebugLines() {
		YgomMainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
		activity.SetDebuggable(true);
		// AddLog appends each piece as given, with no separator of its own, so "first;" and
		// "second" join to "first;second".
		activity.AddLog("first;");
		activity.AddLog("second");
		assertEquals("first;second", activity.GetLog());
		activity.ClearLog();
		assertEquals("", activity.GetLog());

		// With debug logging on, billing setup writes its own debug lines into the same log once
		// the looper has run the bind.
		activity.initializeIAB("key", true);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(activity.GetLog(), activity.GetLog().contains("Binding the billing service."));
	}
}
