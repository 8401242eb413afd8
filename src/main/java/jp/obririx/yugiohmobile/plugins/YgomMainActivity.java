/*
 * Hosts the Unity player and exposes device state, billing, push-token and device-hash calls to
 * the game. Battery and signal figures are cached in public fields by a broadcast receiver and a
 * phone-state listener, and the getters only read those cached values. The receiver is registered
 * in onResume and unregistered in onPause. Billing goes through mHelper, so initializeIAB must run
 * first. buyItem, getInventory, getItemDetails and consumeItem check mIsIabAvailable, which only
 * the setup callback sets true, and otherwise answer their listener at once with an unavailable
 * result. The advertising ID is refreshed on a background thread at create and resume, and the
 * device hash is an HMAC-SHA1 of the wlan0 hardware address, or else the eth0 address.
 */
package jp.obririx.yugiohmobile.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passed as the listener to IabBroadcastReceiver in the billing setup callback; its
 * receivedBroadcast does nothing.
 */
public class YgomMainActivity extends UnityPlayerActivity implements IabBroadcastReceiver.IabBroadcastListener {
	public final static String TAG = "Ygom";

	/**
	 * Gates LogD and LogE; it is false by default, so nothing reaches logcat until
	 * SetDebuggable(true) is called.
	 */
	boolean mIsDebuggable = false;
	Logger mLogger;

	/**
	 * Holds the data URI of the last ACTION_VIEW intent, from launch or later. It is kept until
	 * clearStartupURLScheme, and intents without data do not replace it.
	 */
	private Uri mUri = null;
	/**
	 * Empty until the first background lookup finishes, and null when the user limits ad tracking.
	 * It keeps its previous value if the lookup throws.
	 */
	private String mAdIdentifier = "";
	/**
	 * Prevents overlapping lookups: a create or resume that happens while a lookup thread runs
	 * starts no second thread.
	 */
	private boolean mAdUpdating = false;

	private PhoneStateListener mPhoneStateListener;
	private WifiManager mWifiManager;
	private TelephonyManager mTelephonyManager;
	private BroadcastReceiver mBroardcastReceiver;

	/**
	 * On Wi-Fi this is a level from 0 to 4 (calculateSignalLevel with 5 levels). On cellular it is
	 * the SignalStrengthLevel result, and it is 0 when offline.
	 */
	public int mSignalStrengthLevel;
	/**
	 * A percentage, for example level 45 of scale 50 gives 45*100/50 = 90.
	 */
	public int mBatteryLevel;
	/**
	 * True for any positive EXTRA_PLUGGED source; 0 means the device is running on battery.
	 */
	public boolean mBatteryPlugged;
	/**
	 * Codes returned by getConnectedStatus; no connection, Ethernet and unlisted network types all
	 * give NETWORK_OFF.
	 */
	private final int NETWORK_OFF = 0;
	private final int NETWORK_MOBILE = 1;
	private final int NETWORK_WIFI = 2;
	private final int NETWORK_WIMAX = 3;
	private final int NETWORK_LTE = 4;

	public void SetDebuggable(boolean flag) {
		mIsDebuggable = flag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window is built without a title bar.
		setTheme(android.R.style.Theme_NoTitleBar);
		super.onCreate(savedInstanceState);

		// Billing stays unavailable until the setup callback of initializeIAB succeeds.
		mIsIabAvailable = false;

		// Create logger.
		mLogger = new Logger();

		// Because the receiver is only registered between onResume and onPause, the battery and
		// RSSI values stop updating while paused.
		mBroardcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
					// Integer division truncates, so level 7 of scale 9 gives 700/9 = 77.
					mBatteryLevel = (level * 100) / scale;
					mBatteryPlugged = plugged > 0;
				} else if( action.equals(WifiManager.RSSI_CHANGED_ACTION) ) {
					WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
					if( wifiInfo != null ) {
						int rssi = wifiInfo.getRssi();
						mSignalStrengthLevel = WifiManager.calculateSignalLevel(rssi, 5);
					} else {
						mSignalStrengthLevel = 0;
					}
				}
			}
		};

		// Uses the Wi-Fi reading whenever getConnectionInfo returns non-null, even though the
		// callback was triggered by a cellular signal change.
		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(SignalStrength signalStrength) {

				WifiInfo wifiInfo = getWifiManager().getConnectionInfo();
				if( wifiInfo != null ) {
					int rssi = wifiInfo.getRssi();
					mSignalStrengthLevel = WifiManager.calculateSignalLevel(rssi, 5);
				} else {
					int status = getConnectedStatus();
					if( status == NETWORK_OFF ) {
						mSignalStrengthLevel = 0;
					} else {
						mSignalStrengthLevel = SignalStrengthLevel.getSignalStrengthLevel(signalStrength);	
					}
				}

				super.onSignalStrengthsChanged(signalStrength);
			}
		};

		// Also registered again in every onResume, and cleared with LISTEN_NONE in onPause.
		getTelephonyManager().listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		// Captures a deep-link URI that the app was launched with.
		setUriFromIntent( getIntent() );

		updateAdIdentifier();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Errors while disposing the helper are swallowed so that teardown still reaches the
		// receiver unregistration.
		try {
			if (mHelper != null) {
				mHelper.dispose();
			}
		} catch (Exception e) {
		}
		// This receiver is only created after a successful billing setup, so the check skips it
		// when setup failed or never ran.
		if (mIabBroadcastReceiver != null) {
			unregisterReceiver(mIabBroadcastReceiver);
		}

		// With mHelper cleared, a setup callback that arrives later sees null and leaves billing
		// unavailable.
		mHelper = null;
		mLogger = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogD("onActivityResult("+requestCode+","+resultCode+","+data+")");

		// Pass on the activity result to the helper for handling
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// Not handled by IAB, so the super class handles it.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes later getIntent calls return this intent rather than the one that
		// launched the activity.
		setIntent( intent );
		setUriFromIntent( intent );
	}

	@Override
	protected void onResume() {
		super.onResume();

		getTelephonyManager().listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		IntentFilter intf = new IntentFilter();
		intf.addAction(Intent.ACTION_BATTERY_CHANGED);
		intf.addAction(WifiManager.RSSI_CHANGED_ACTION);
		registerReceiver(mBroardcastReceiver, intf);

		updateAdIdentifier();
	}

	@Override
	protected void onPause () {
		super.onPause();

		getTelephonyManager().listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

		unregisterReceiver(mBroardcastReceiver);
	}

	/**
	 * Ends the app by killing its own process, so no further activity lifecycle callbacks run.
	 */
	public static void SystemQuit() {
		android.os.Process.killProcess( android.os.Process.myPid() );
		System.exit(1);
	}

	private void setUriFromIntent(Intent intent) {
		String action = intent.getAction();
		// Calling equals on the constant avoids an exception when the intent has no action.
		if( Intent.ACTION_VIEW.equals( action ) ) {
			final Uri uri = intent.getData();
			if( uri != null ) {
				mUri = uri;
			}
		}
	}

	public String getStartupURLScheme() {
		// Returns null when no deep link is pending, either because none arrived or because it was
		// cleared.
		return mUri != null ? mUri.toString() : null;
	}

	/**
	 * After this call, getStartupURLScheme returns null until another VIEW intent with data
	 * arrives.
	 */
	public void clearStartupURLScheme() {
		mUri = null;
	}

	public String getAdIdentifier() {
		return mAdIdentifier;
	}

	private void updateAdIdentifier() {
		// The flag is checked and set on the calling thread, and the worker thread clears it when
		// it finishes.
		if( mAdUpdating ) return;
		mAdUpdating = true;

		Thread adIdThread = new Thread( new Runnable() {
			public void run() {
				try {
					// getAdvertisingIdInfo blocks, which is why it runs on its own thread instead
					// of the main thread.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());

					if( !adInfo.isLimitAdTrackingEnabled() ) {
						mAdIdentifier = adInfo.getId();
					} else {
						mAdIdentifier = null;
					}
				} catch( Exception e ) {
				}

				// The flag is reset even after a failed lookup, so the next resume tries again.
				mAdUpdating = false;
			}
		});
		adIdThread.start();
	}

	/**
	 * The service is fetched on first use and cached for later calls.
	 */
	public TelephonyManager getTelephonyManager() {
		if( mTelephonyManager == null ) {
			mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		return mTelephonyManager;
	}

	public WifiManager getWifiManager() {
		if( mWifiManager == null ) {
			mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		}
		return mWifiManager;
	}
	
	/**
	 * Maps the active network to the NETWORK_* codes. Mobile and mobile DUN give NETWORK_MOBILE,
	 * raised to NETWORK_LTE when the subtype is LTE. Wi-Fi and WiMAX give their own codes, and
	 * anything else stays NETWORK_OFF.
	 */
	public int getConnectedStatus() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null) && activeNetwork.isConnected();
        int state = NETWORK_OFF;

        if( isConnected ) {
			switch( activeNetwork.getType() ) {
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				{
					state = NETWORK_MOBILE;
					switch( activeNetwork.getSubtype() ) {
						case TelephonyManager.NETWORK_TYPE_LTE:
							state = NETWORK_LTE;
							break;
					}
				}
				break;

				// Ethernet leaves state at NETWORK_OFF even when connected.
				case ConnectivityManager.TYPE_ETHERNET:
					break;
				case ConnectivityManager.TYPE_WIFI:
					state = NETWORK_WIFI;
					break;
				case ConnectivityManager.TYPE_WIMAX:
				{
					state = NETWORK_WIMAX;
				}
				break;
			}

        }
        return state;
    }

	/**
	 * These getters return whatever the callbacks last wrote, or 0 before the first event arrives.
	 */
	public int getSignalStrengthLevel() {
		return mSignalStrengthLevel;
	}

	public int getBatteryLevel() {
		return mBatteryLevel;
	}

	public boolean isBatteryPlugged() {
		return mBatteryPlugged;
	}

	/**
	 * Required by IabBroadcastListener; inventory-change broadcasts cause no action here.
	 */
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has changed
	}
	/** In-App Billing **/
    protected IabHelper mHelper;
    protected IabBroadcastReceiver mIabBroadcastReceiver;
    /**
     * Set true only in the successful setup callback; the billing calls check it before using
     * mHelper.
     */
    protected boolean mIsIabAvailable;
    // request code for the purchase flow
    static final int RC_IAB_REQUEST = 20573;
    /**
     * Listener callbacks take the result first; on the immediate failure paths the purchase or
     * list argument is null.
     */
    public interface OnBuyFinishedListener {
		public void onBuyFinished(IabResult result, Purchase purchase);
	}
    public interface OnConsumeFinishedListener {
		public void onConsumeFinished(IabResult result, Purchase purchase);
	}
    public interface OnGetInventoryFinishedListener {
		public void onGetInventoryFinished(IabResult result, List<Purchase> purchases);
	}
	/**
	 * Must run before any billing call. Availability changes only when the asynchronous setup
	 * finishes, so calls made earlier report billing unavailable.
	 */
	protected void initializeIAB(String base64EncodedPublicKey, boolean isDebuggable) {

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(this, base64EncodedPublicKey, mLogger);

        mHelper.enableDebugLogging(isDebuggable);

        // Start setup. This is asynchronous and the specified listener will be called once setup complete.
        LogD( "IAB:Starting setup." );
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                LogD( "IAB:Setup finished." );

                if (!result.isSuccess()) {
                    // There was a problem.
                    LogE( "IAB:Problem setting up in-app billing: " + result );
                    mIsIabAvailable = false;
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                	mIsIabAvailable = false;
                	return;
                }

                // Dynamically register for broadcast messages about updated purchases.
                mIabBroadcastReceiver = new IabBroadcastReceiver(YgomMainActivity.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                registerReceiver(mIabBroadcastReceiver, broadcastFilter);

                LogD( "IAB:Setup successful." );
                mIsIabAvailable = true;
            }
        });
    }
	public boolean canMakePayment() {
		return mIsIabAvailable;
	}
	/**
	 * Does not check mIsIabAvailable and returns false while mHelper is null.
	 */
	public boolean isSubscriptionsSupported() {
		return (mHelper != null && mHelper.subscriptionsSupported());
    }
    /**
     * RC_IAB_REQUEST ties the purchase flow to onActivityResult, which offers results to mHelper
     * first. The listener is called immediately if another async operation is already running or
     * billing is unavailable.
     */
    public void buyItem(String itemId, final OnBuyFinishedListener listener, String developerMetaData) {
    	if(mIsIabAvailable) {
    		try {
            	mHelper.launchPurchaseFlow(this, itemId, RC_IAB_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                	@Override
                	public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                	{
                		listener.onBuyFinished(result, purchase);
                	}
                }, developerMetaData);
            } catch (IabHelper.IabAsyncInProgressException e) {
            	e.printStackTrace();
            	IabResult result = new IabResult(2, "IabAsyncInProgressException.");
				listener.onBuyFinished(result, null);
			}
        } else {
        	IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Iab is not available.");
			listener.onBuyFinished(result, null);
        }
    }
    /**
     * The listener receives every purchase in the queried inventory; on the immediate failure
     * paths the list is null.
     */
    public void getInventory(final OnGetInventoryFinishedListener listener) {
    	if(mIsIabAvailable) {
	    	try {
	            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
	                @Override
	                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
	            		listener.onGetInventoryFinished(result, inv.getAllPurchases());
	                }
	            });
	        } catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
				IabResult result = new IabResult(2, "IabAsyncInProgressException.");
				listener.onGetInventoryFinished(result, null);
			}
    	} else {
    		IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Iab is not available.");
			listener.onGetInventoryFinished(result, null);
    	}
    }
    
    public interface OnGetItemDetailsFinishedListener {
		public void onGetItemDetailsFinished(IabResult result, List<SkuDetails> details);
	}
    /**
     * Queries details for the given SKUs and returns them in the order of skus, skipping any the
     * inventory has no details for. A failed query gives an empty list, while the immediate
     * failure paths pass null.
     */
    public void getItemDetails(final String[] skus, final OnGetItemDetailsFinishedListener listener) {
    	if(mIsIabAvailable) {
    		List<String> skuList = Arrays.asList(skus);
	    	try {
	            mHelper.queryInventoryAsync(true, skuList, null, new IabHelper.QueryInventoryFinishedListener() {
	                @Override
	                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
	                	//リストを作って返す
	                	List<SkuDetails> details = new ArrayList<SkuDetails>();
	                	if (result.isSuccess()) {
	                		for( String sku : skus ) {
		                		SkuDetails skuDetails = inv.getSkuDetails(sku);
		                		if (skuDetails != null) {
		                			details.add(skuDetails);
		                		}
	                		}
	                	}
	            		listener.onGetItemDetailsFinished(result, details);
	                }
		        });
	        } catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
				IabResult result = new IabResult(2, "IabAsyncInProgressException.");
				listener.onGetItemDetailsFinished(result, null);
			}
    	} else {
    		IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Iab is not available.");
			listener.onGetItemDetailsFinished(result, null);
    	}
    }
    /**
     * Wraps the single SKU in an array so it takes the batch path; the listener gets a list with
     * at most one entry.
     */
    public void getItemDetail(final String sku, final OnGetItemDetailsFinishedListener listener) {
    	final String[] skus = {sku};
    	getItemDetails(skus, listener);
    }
    /**
     * The helper callback passes the purchase and then the result; this swaps them into the
     * result-first order of the public listener.
     */
    public void consumeItem(Purchase purchase, final OnConsumeFinishedListener listener) {
    	if(mIsIabAvailable) {
	    	try {
	            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
	                @Override
	                public void onConsumeFinished(Purchase purchase, IabResult result) {
	            		listener.onConsumeFinished(result, purchase);
	                }
	            });
	        } catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
				IabResult result = new IabResult(2, "IabAsyncInProgressException.");
				listener.onConsumeFinished(result, null);
			}
    	} else {
    		IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Iab is not available.");
			listener.onConsumeFinished(result, null);
    	}
    }

	public interface OnGetTokenFinishedListener {
		public void onGetTokenFinished(String token);
	}
	
	/**
	 * getToken does network I/O, so it runs in doInBackground. The listener runs on the main
	 * thread through onPostExecute and gets an empty string if an IOException is thrown.
	 */
	public void getToken(final OnGetTokenFinishedListener listener) {
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params) {
				// Uses the current Unity activity's application context, which is null when there
				// is no current activity.
				Context context = YgomUtility.getApplicationContext();

				InstanceID instanceID = InstanceID.getInstance(context);
				String token = "";
				try {
					token = instanceID.getToken(SENDER_ID, "GCM");
				} catch (IOException e) {
					e.printStackTrace();
				}
				return token;
			}

			@Override
			protected void onPostExecute(String token) {
				listener.onGetTokenFinished(token);
			}

		}.execute(null, null, null);
	}
	
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * The same algorithm name is used for both the key spec and the Mac instance.
	 */
	private static final String ALGORISM = "HmacSHA1";
	
	/**
	 * Clears and reuses the caller's builder, so bytes 0x0A and 0xFF give "0A:FF": uppercase hex
	 * with colons and no trailing separator.
	 */
	private static String getMacString(StringBuilder hexStringBuilder, byte[] data) {
		hexStringBuilder.setLength(0);
		for (int i = 0; i < data.length; i++) {
			hexStringBuilder.append(String.format("%02X", data[i]));
			if (i < data.length - 1) {
				hexStringBuilder.append(":");
			}
		}
		return hexStringBuilder.toString();
	}
	
	/**
	 * Maps each interface name to its formatted hardware address, or to null when the interface
	 * has none. Any exception discards partial results and returns null.
	 */
	private static Map<String, String> getMacAddress() {
		Map<String, String> result = new HashMap<String, String>();
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			StringBuilder hexString = new StringBuilder();
			for (NetworkInterface intf : interfaces) {
				String name = intf.getName();
				if (name != null) {
					byte[] data = intf.getHardwareAddress();
					if (data != null) {
						String macString = getMacString(hexString, data);
						result.put(name, macString);
					} else {
						result.put(name, null);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Prefers wlan0 over eth0 regardless of map iteration order. Returns null if neither has a
	 * non-empty address or the interface listing failed.
	 */
	private static String getMacAddressString() {
		String value1 = "";
		String value2 = "";

		Map<String, String> mac = getMacAddress();
		if (mac == null) {
			return null;
		}
		for (Map.Entry<String, String> ent : mac.entrySet()) {
			if (ent.getKey().equals("wlan0")) {
				value1 = ent.getValue();
			} else if (ent.getKey().equals("eth0")) {
				value2 = ent.getValue();
			}
		}

		String macAddress = null;
		if (value1 != null && !value1.isEmpty()) {
			macAddress = value1;
		} else if (value2 != null && !value2.isEmpty()) {
			macAddress = value2;
		}
		
		return macAddress;
	}

	/**
	 * Produces lowercase hex with no separators, so a 20-byte HMAC-SHA1 becomes 40 characters.
	 */
	private static String raw2str(byte[] raws) {
		StringBuilder builder = new StringBuilder(raws.length * 2);
		for (int i=0; i<raws.length; i++) {
			builder.append(String.format("%02x", raws[i]));
		}
		return builder.toString();
	}

	/**
	 * Returns the hex HMAC of value keyed by secretKey, with both strings encoded in the platform
	 * default charset. A null value, an unavailable algorithm or a rejected key gives an empty
	 * string.
	 */
	private static String getHashStr(String value, String secretKey) {
		if (value != null) {
			SecretKeySpec secret = new SecretKeySpec(secretKey.getBytes(), ALGORISM);

			try {
				Mac mac = Mac.getInstance(ALGORISM);
				mac.init(secret);
				byte[] raws = mac.doFinal(value.getBytes());
				return raw2str(raws);
			} catch (NoSuchAlgorithmException | InvalidKeyException e) {
				e.printStackTrace();
			}
		}

		return "";
	}
	
	/**
	 * The hash stays the same only while the chosen interface reports the same address; with no
	 * usable address it is the empty string.
	 */
	public static String getDeviceHash(String secretKey) {
		return getHashStr(getMacAddressString(), secretKey);
	}
	
	/**
	 * Returns the pattern string of the system date format for the current application context;
	 * the cast requires that format to be a SimpleDateFormat.
	 */
	public static String getDateFormat() {
		Context context = YgomUtility.getApplicationContext();
		DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		
		return ((SimpleDateFormat)df).toPattern();
	}
	
	/*
	 * Debug
	 */
	public String GetLog()
    {
        // These debug calls delegate to mLogger, which onDestroy sets to null.
        return mLogger.Get();
    }
	public void ClearLog() {
		mLogger.Clear();
	}
	public void AddLog(String log) {
		mLogger.Add(log);
	}

	/*
	 * Log
	 */
	void LogD(String msg) {
		if (mIsDebuggable) {
			Log.d(TAG, msg);
		}
	}
	void LogE(String msg) {
		if (mIsDebuggable) {
			Log.e(TAG, msg);
		}
	}

}
