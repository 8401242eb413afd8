package jp.obririx.yugiohmobile.plugins;

import static org.junit.Assert.assertEquals;

import android.telephony.SignalStrength;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalStrengthLevelTest {
	/**
	 * A reading whose toString() has the old layout that SignalStrengthLevel splits: GSM strength
	 * and error rate, CDMA dBm and Ec/Io, EVDO dBm, Ec/Io and SNR, then LTE strength, RSRP, RSRQ,
	 * RSSNR and CQI.
	 */
	static SignalStrength oldLayout(boolean gsm, int gsmAsu, int lteStrength, String rsrp, String rssnr) {
		return reading(gsm, gsmAsu, -120, -160, -120, -160, 0, "SignalStrength: " + gsmAsu + " 0 -120 -160 -120 -160 0 "
				+ lteStrength + " " + rsrp + " -10 " + rssnr + " 0 gsm|lte");
	}

	static SignalStrength reading(final boolean gsm, final int gsmAsu, final int cdmaDbm, final int cdmaEcio,
			final int evdoDbm, final int evdoEcio, final int evdoSnr, final String text) {
		return new SignalStrength() {
			@Override public boolean isGsm() { return gsm; }
			@Override public int getGsmSignalStrength() { return gsmAsu; }
			@Override public int getCdmaDbm() { return cdmaDbm; }
			@Override public int getCdmaEcio() { return cdmaEcio; }
			@Override public int getEvdoDbm() { return evdoDbm; }
			@Override public int getEvdoSnr() { return evdoSnr; }
			@Override public String toString() { return text; }
		};
	}

	@Test
	public void lteTakesTheWeakerOfRsrpAndRssnrThenFallsBackToStrengthAndGsm() {
		assertEquals(2, SignalStrengthLevel.getSignalStrengthLevel(oldLayout(true, 99, 99, "-100", "50")));
		assertEquals(3, SignalStrengthLevel.getSignalStrengthLevel(oldLayout(true, 99, 99, "-90", "2147483647")));
		assertEquals(1, SignalStrengthLevel.getSignalStrengthLevel(oldLayout(true, 99, 99, "2147483647", "0")));
		// Both LTE readings out of range: the LTE strength decides.
		assertEquals(3, SignalStrengthLevel.getSignalStrengthLevel(oldLayout(true, 99, 9, "2147483647", "2147483647")));
		// No LTE reading at all (0): the GSM ASU decides.
		assertEquals(4, SignalStrengthLevel.getSignalStrengthLevel(oldLayout(true, 15, 99, "2147483647", "2147483647")));
		// The platform's own layout has no number at those positions: they read as missing.
		assertEquals(1, SignalStrengthLevel.getSignalStrengthLevel(reading(true, 15, 0, 0, 0, 0, 0, new SignalStrength().toString())));
	}

	@Test
	public void cdmaAndEvdoUseTheWeakerReadingAndEachOtherWhenOneIsSilent() {
		// CDMA -90 dBm (2) with Ec/Io -100 (3) gives 2; EVDO silent.
		assertEquals(2, SignalStrengthLevel.getSignalStrengthLevel(reading(false, 99, -90, -100, -120, -160, 0, "cdma")));
		// CDMA silent: EVDO -70 dBm (3) with SNR 8 (4) gives 3.
		assertEquals(3, SignalStrengthLevel.getSignalStrengthLevel(reading(false, 99, -120, -160, -70, -160, 8, "cdma")));
		// Both report: the lower, CDMA 4 against EVDO 1.
		assertEquals(1, SignalStrengthLevel.getSignalStrengthLevel(reading(false, 99, -70, -80, -100, -160, 2, "cdma")));
	}
}
