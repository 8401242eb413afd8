/*
 * Maps an Android SignalStrength to a bar level from SS_NONE_OR_UNKNOWN (0) to SS_GREAT (4). For
 * GSM-type readings it pulls LTE fields out of toString() by token position and rates them,
 * falling back to the GSM ASU rating when that gives 0. Other readings get a CDMA and an EVDO
 * rating instead. Each rating combines two measures by keeping the lower level, so the weaker
 * measure decides.
 */
package jp.obririx.yugiohmobile.plugins;

import android.telephony.SignalStrength;
import android.util.Log;

public class SignalStrengthLevel {
    /**
     * Indexes are token positions in SignalStrength.toString() split on single spaces, so they
     * depend on that string's layout.
     */
    private static final int LTE_SIGNAL_STRENGTH = 8; /* toString()を空白で分割した位置 */
    private static final int LTE_RSRP = 9; /* toString()を空白で分割した位置 */
    private static final int LTE_RSSNR = 11; /* toString()を空白で分割した位置 */
    
    public static final int SS_NONE_OR_UNKNOWN = 0;
    public static final int SS_POOR        = 1;
    public static final int SS_MODERATE    = 2;
    public static final int SS_GOOD        = 3;
    public static final int SS_GREAT       = 4;
    
    /**
     * RSRP bounds in dBm: values above -44 or below -140 are treated as invalid, and the inner
     * four values are level boundaries.
     */
    private static final int[] RSRP_THRESH_STRICT = {
    	-140, -115, -105, -95, -85, -44
    };
    
    /**
     * A level of -1 marks a reading as invalid. When RSRP and RSSNR are both valid the lower level
     * wins: rsrp -100 gives SS_MODERATE and rssnr 50 gives SS_GOOD, so 2 is returned. The
     * signalStrength value is rated only when both are invalid.
     */
    private static int getLteLevel(int signalStrength, int rsrp, int rssnr) {
    	final int levelStrength;
    	final int levelRsrp;
		final int levelRssnr;
		
		// A default rsrp of 0 is above -44 and so becomes -1. A default rssnr of 0 falls in [-30,
		// 10) and rates SS_POOR, so unparsed fields give SS_POOR.
		if (rsrp >  RSRP_THRESH_STRICT[5]) levelRsrp = -1;
	  	else  if (rsrp >= RSRP_THRESH_STRICT[4]) levelRsrp = SS_GREAT;
	  	else  if (rsrp >= RSRP_THRESH_STRICT[3]) levelRsrp = SS_GOOD;
	  	else  if (rsrp >= RSRP_THRESH_STRICT[2]) levelRsrp = SS_MODERATE;
	  	else  if (rsrp >= RSRP_THRESH_STRICT[1]) levelRsrp = SS_POOR;
	  	else  if (rsrp >= RSRP_THRESH_STRICT[0]) levelRsrp = SS_NONE_OR_UNKNOWN;
	  	else levelRsrp = -1;
		
	  	if (rssnr > 300) levelRssnr = -1;
	  	else if (rssnr >= 130) levelRssnr = SS_GREAT;
	  	else if (rssnr >= 45) levelRssnr = SS_GOOD;
	  	else if (rssnr >= 10) levelRssnr = SS_MODERATE;
	  	else if (rssnr >= -30) levelRssnr = SS_POOR;
	  	else if (rssnr >= -200) levelRssnr = SS_NONE_OR_UNKNOWN;
	  	else levelRssnr = -1;
    
	  	// rsrpとrssnrの小さい方を返す
	  	if (levelRssnr != -1 && levelRsrp != -1) {
	  		return (levelRssnr < levelRsrp) ? levelRssnr : levelRsrp;
	  	} else if (levelRssnr != -1) {
	  		return levelRssnr;
	  	} else if (levelRsrp != -1) {
	  		return levelRsrp;
	  	}
	    
	  	// 63を超える値は不明として扱う
	    if (signalStrength > 63) levelStrength = SS_NONE_OR_UNKNOWN;
	    else if (signalStrength >= 12) levelStrength = SS_GREAT;
	    else if (signalStrength >= 8) levelStrength = SS_GOOD;
	    else if (signalStrength >= 5) levelStrength = SS_MODERATE;
	    else if (signalStrength >= 0) levelStrength = SS_POOR;
	    else levelStrength = SS_NONE_OR_UNKNOWN;
	    
	    return levelStrength;
    }
	
    private static int getGsmLevel(SignalStrength signalStrength) {
        int asu = signalStrength.getGsmSignalStrength();
        int level = 0;
        // ASU ranges from 0 to 31
        // asu = 0 (-113dB or less) is very weak
        // signal, its better to show 0 bars to the user in such cases.
        // asu = 99 is a special case, where the signal strength is unknown.
        if (asu <= 2 || asu == 99) level = SS_NONE_OR_UNKNOWN;
        else if (asu >= 12) level = SS_GREAT;
        else if (asu >= 8)  level = SS_GOOD;
        else if (asu >= 5)  level = SS_MODERATE;
        else level = SS_POOR;
        return level;
    }
    
    private static int getCdmaLevel(SignalStrength signalStrength) {
        final int cdmaDbm = signalStrength.getCdmaDbm();
        final int cdmaEcio = signalStrength.getCdmaEcio();
        int levelDbm = 0;
        int levelEcio = 0;
        
        if (cdmaDbm >= -75) levelDbm = SS_GREAT;
        else if (cdmaDbm >= -85) levelDbm = SS_GOOD;
        else if (cdmaDbm >= -95) levelDbm = SS_MODERATE;
        else if (cdmaDbm >= -100) levelDbm = SS_POOR;
        else levelDbm = SS_NONE_OR_UNKNOWN;

        // Ec/Io are in dB*10
        if (cdmaEcio >= -90) levelEcio = SS_GREAT;
        else if (cdmaEcio >= -110) levelEcio = SS_GOOD;
        else if (cdmaEcio >= -130) levelEcio = SS_MODERATE;
        else if (cdmaEcio >= -150) levelEcio = SS_POOR;
        else levelEcio = SS_NONE_OR_UNKNOWN;
        
        // For example, cdmaDbm -90 rates SS_MODERATE and cdmaEcio -100 rates SS_GOOD, so 2 is
        // returned.
        return (levelDbm < levelEcio) ? levelDbm : levelEcio;
    }

    private static int getEvdoLevel(SignalStrength signalStrength) {
        int evdoDbm = signalStrength.getEvdoDbm();
        int evdoSnr = signalStrength.getEvdoSnr();
        int levelEvdoDbm = 0;
        int levelEvdoSnr = 0;
        
        if (evdoDbm >= -65) levelEvdoDbm = SS_GREAT;
        else if (evdoDbm >= -75) levelEvdoDbm = SS_GOOD;
        else if (evdoDbm >= -90) levelEvdoDbm = SS_MODERATE;
        else if (evdoDbm >= -105) levelEvdoDbm = SS_POOR;
        else levelEvdoDbm = SS_NONE_OR_UNKNOWN;

        if (evdoSnr >= 7) levelEvdoSnr = SS_GREAT;
        else if (evdoSnr >= 5) levelEvdoSnr = SS_GOOD;
        else if (evdoSnr >= 3) levelEvdoSnr = SS_MODERATE;
        else if (evdoSnr >= 1) levelEvdoSnr = SS_POOR;
        else levelEvdoSnr = SS_NONE_OR_UNKNOWN;

        // Same lower-of-two rule as the CDMA rating, applied to EVDO dBm and SNR.
        return (levelEvdoDbm < levelEvdoSnr) ? levelEvdoDbm : levelEvdoSnr;
    }

    
    public static int getSignalStrengthLevel(SignalStrength signalStrength) {
    	Log.d("Ygom", signalStrength.toString());
        int level = 0;
        if (signalStrength.isGsm()) {
        	// Any field beyond the end of the split string, or not a number, keeps its value of 0.
        	String[] tokens = signalStrength.toString().split(" ");
        	int strength = 0, rsrp = 0, rssnr = 0;
        	try {
        		if( tokens.length > LTE_SIGNAL_STRENGTH ){
        			strength = Integer.parseInt(tokens[LTE_SIGNAL_STRENGTH]);
        			if( tokens.length > LTE_RSRP ){
        				rsrp = Integer.parseInt(tokens[LTE_RSRP]);
        				if( tokens.length > LTE_RSSNR ){
        					rssnr = Integer.parseInt(tokens[LTE_RSSNR]);
        				}
        			}
        		}
        	} catch (NumberFormatException e) {
        	}
        	
            // A result of 0 sends the reading to the ASU-based GSM rating instead.
            level = getLteLevel(strength,rsrp,rssnr);
            if(level == SS_NONE_OR_UNKNOWN) level = getGsmLevel(signalStrength);
        } else {
            int cdmaLevel = getCdmaLevel(signalStrength);
            int evdoLevel = getEvdoLevel(signalStrength);
            // A zero level on one side is read as that service being absent, so the other side
            // decides; only when both are nonzero is the lower one taken.
            if (evdoLevel == SS_NONE_OR_UNKNOWN) {// VoiceのみCdma
                level = cdmaLevel;
            } else if (cdmaLevel == SS_NONE_OR_UNKNOWN) {// VoiceなしCdma
                level = evdoLevel;
            } else {
                level = (cdmaLevel < evdoLevel) ? cdmaLevel : evdoLevel;
            }
        }
        return level;
    }

}
