/*
 * Sets the stored token-refreshed flag to true each time the instance ID service reports a token
 * refresh.
 */
package jp.obririx.yugiohmobile.plugins;

import com.google.android.gms.iid.InstanceIDListenerService;

public class YgomInstanceIDListenerService extends InstanceIDListenerService {
	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();

		YgomUtility.SetTokenRefreshed(true, getBaseContext());
	}
}
