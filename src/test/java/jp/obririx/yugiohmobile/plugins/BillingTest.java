/*
 * Drives the activity's billing calls under Robolectric against a StandInBillingStore, which is
 * registered as the service for the billing bind intent. Purchase JSON is signed with a key pair
 * made per class load, whose public half the activity receives. The tests cover setup with and
 * without a bound service, item details, cancel and unknown-item answers, signature checks,
 * inventory with consume, the one-operation rule and the purchase-update broadcast. Answers from
 * worker threads are awaited with Waits.until; main-looper work runs by idling the looper.
 */
package jp.obririx.yugiohmobile.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.StandInBillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * The activity verifies with PUBLIC_KEY, so only data signed with this key pair's private half
	 * passes.
	 */
	static final KeyPair APP_KEYS = keyPair();
	/**
	 * The X.509 encoding matches the X509EncodedKeySpec that verifyPurchase uses. Basic Base64
	 * output is readable by android Base64.DEFAULT.
	 */
	static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(APP_KEYS.getPublic().getEncoded());
	static final String OWNED = "{\"productId\":\"gems_100\",\"purchaseToken\":\"token-1\",\"developerPayload\":\"p1\"}";

	/** A store, among the tests alone, in which the user has paid for gems_100. */
	static class PaidStore extends StandInBillingStore {
		PaidStore() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// Appends one signed owned purchase to the inapp lists at matching indexes, since
			// queryPurchases pairs the lists by index. Subscription answers are left as the parent
			// returns them.
			Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
			if ("inapp".equals(type)) {
				bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(OWNED);
				bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(sign(APP_KEYS.getPrivate(), OWNED));
			}
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// Token-1 is accepted with 0; any other token goes to the parent, which the inventory
			// test expects to answer 8.
			return "token-1".equals(purchaseToken) ? 0 : super.consumePurchase(apiVersion, packageName, purchaseToken);
		}
	}

	/**
	 * Counts calls to the activity's broadcast hook instead of running it.
	 */
	public static class CountingActivity extends YgomMainActivity {
		int broadcasts;

		@Override
		public void receivedBroadcast() {
			broadcasts++;
		}
	}

	static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// RSA keys to match the KeyFactory used in verifyPurchase.
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			// Wrapped as an unchecked error so the static initializer can call this method.
			throw new AssertionError(e);
		}
	}

	static String sign(PrivateKey key, String data) {
		try {
			// The same algorithm and default-charset bytes as verifyPurchase, so signatures made
			// here verify there.
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			signature.update(data.getBytes());
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static <T extends YgomMainActivity> T startWithStore(Class<T> type, StandInBillingStore store) {
		// With a null store, no service is registered for the bind intent.
		if (store != null) {
			store.addProduct("gems_100", "inapp", "100 gems", "¥120", "A pouch of gems");
			store.addProduct("gems_10", "inapp", "10 gems", "¥12", "A few gems");
			// Must carry the same action and package as the intent startSetup builds, or the
			// registration is not matched.
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", "BillingService"), store);
		}
		T activity = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN)).setup().get();
		activity.initializeIAB(PUBLIC_KEY, false);
		// Runs the bind's connection callback and the setup listener before the activity is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static YgomMainActivity startWithStore(StandInBillingStore store) {
		return startWithStore(YgomMainActivity.class, store);
	}

	/**
	 * Results are written into arrays from the lambda and filled either at once on failure or when
	 * the activity result arrives.
	 */
	static IabResult[] buy(YgomMainActivity activity, String sku, Purchase[] bought) {
		IabResult[] result = new IabResult[1];
		activity.buyItem(sku, (r, p) -> { result[0] = r; bought[0] = p; }, "p1");
		return result;
	}

	@Test
	public void withoutAStoreEveryCallAnswers3AndSetupFindsTheStore() throws Exception {
		YgomMainActivity noStore = startWithStore(null);
		assertFalse(noStore.canMakePayment());
		List<Integer> codes = new ArrayList<Integer>();
		// The four calls are checked without waiting, so each must answer 3 before returning.
		noStore.buyItem("gems_100", (r, p) -> codes.add(r.getResponse()), "");
		noStore.getInventory((r, p) -> codes.add(r.getResponse()));
		noStore.getItemDetail("gems_100", (r, d) -> codes.add(r.getResponse()));
		noStore.consumeItem(new Purchase(OWNED, ""), (r, p) -> codes.add(r.getResponse()));
		assertEquals(Arrays.asList(3, 3, 3, 3), codes);

		YgomMainActivity activity = startWithStore(new StandInBillingStore(RuntimeEnvironment.getApplication()));
		assertTrue(activity.canMakePayment());
		assertTrue(activity.isSubscriptionsSupported());
	}

	@Test
	public void itemDetailsInTheOrderAskedWithoutUnknownSkus() throws Exception {
		YgomMainActivity activity = startWithStore(new StandInBillingStore(RuntimeEnvironment.getApplication()));
		List<SkuDetails> details = new ArrayList<SkuDetails>();
		// The unknown SKU is left out, and the rest come back in the order asked.
		activity.getItemDetails(new String[] {"gems_10", "unknown", "gems_100"}, (r, d) -> details.addAll(d));
		Waits.until(() -> !details.isEmpty());
		assertEquals(2, details.size());
		assertEquals("gems_10", details.get(0).getSku());
		assertEquals("100 gems", details.get(1).getTitle());
		assertEquals("¥120", details.get(1).getPrice());
	}

	@Test
	public void buyCanceledAtThePurchaseScreenAndUnknownItem() {
		YgomMainActivity activity = startWithStore(new StandInBillingStore(RuntimeEnvironment.getApplication()));
		Purchase[] bought = new Purchase[1];
		IabResult[] result = buy(activity, "gems_100", bought);
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		// RC_IAB_REQUEST must be the request code buyItem used, or handleActivityResult ignores
		// the result.
		shadowOf(activity).callOnActivityResult(YgomMainActivity.RC_IAB_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals(1, result[0].getResponse());
		assertNull(bought[0]);

		// An unknown SKU fails in getBuyIntent and answers at once, without a purchase screen.
		assertEquals(4, buy(activity, "unknown", bought)[0].getResponse());
	}

	@Test
	public void paidPurchaseVerifiesAndAForgedSignatureIsRefused() {
		YgomMainActivity activity = startWithStore(new StandInBillingStore(RuntimeEnvironment.getApplication()));
		Purchase[] bought = new Purchase[1];
		IabResult[] result = buy(activity, "gems_100", bought);
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", OWNED)
				.putExtra("INAPP_DATA_SIGNATURE", sign(APP_KEYS.getPrivate(), OWNED));
		shadowOf(activity).callOnActivityResult(YgomMainActivity.RC_IAB_REQUEST, Activity.RESULT_OK, paid);
		assertTrue(result[0].isSuccess());
		assertEquals("gems_100", bought[0].getSku());
		assertEquals("p1", bought[0].getDeveloperPayload());

		// The first flow's result ended the async flag, so a second buy can start.
		result = buy(activity, "gems_100", bought);
		// Signed by a fresh key pair, so verification fails with -1003 and no purchase is given.
		paid.putExtra("INAPP_DATA_SIGNATURE", sign(keyPair().getPrivate(), OWNED));
		shadowOf(activity).callOnActivityResult(YgomMainActivity.RC_IAB_REQUEST, Activity.RESULT_OK, paid);
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result[0].getResponse());
		assertNull(bought[0]);
	}

	@Test
	public void inventoryListsOwnedPurchasesAndConsumeAsksTheStore() throws Exception {
		YgomMainActivity activity = startWithStore(new PaidStore());
		List<Purchase> owned = new ArrayList<Purchase>();
		activity.getInventory((r, p) -> owned.addAll(p));
		Waits.until(() -> !owned.isEmpty());
		assertEquals("token-1", owned.get(0).getToken());

		List<Integer> codes = new ArrayList<Integer>();
		activity.consumeItem(owned.get(0), (r, p) -> codes.add(r.getResponse()));
		Waits.until(() -> codes.size() == 1);
		// The signature is empty here; consume sends only the token, and t9 is unknown to
		// PaidStore.
		activity.consumeItem(new Purchase("{\"productId\":\"gems_10\",\"purchaseToken\":\"t9\"}", ""), (r, p) -> codes.add(r.getResponse()));
		Waits.until(() -> codes.size() == 2);
		assertEquals(Arrays.asList(0, 8), codes);
	}

	@Test
	public void aSecondCallWhileThePurchaseScreenIsOpenAnswers2() {
		YgomMainActivity activity = startWithStore(new StandInBillingStore(RuntimeEnvironment.getApplication()));
		buy(activity, "gems_100", new Purchase[1]);
		IabResult[] result = new IabResult[1];
		// The open purchase screen keeps the async flag set, so the activity answers this call
		// with 2 at once.
		activity.getInventory((r, p) -> result[0] = r);
		assertEquals(2, result[0].getResponse());
	}

	@Test
	public void purchaseUpdateBroadcastReachesTheActivityAfterSetup() {
		CountingActivity activity = startWithStore(CountingActivity.class, new StandInBillingStore(RuntimeEnvironment.getApplication()));
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		// Delivers the broadcast to the registered receiver, which counts exactly one call.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.broadcasts);
	}
}
