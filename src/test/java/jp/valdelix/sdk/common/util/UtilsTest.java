/*
 * Robolectric tests of the SDK's static Utils helpers: initialization and Android-version checks
 * with their listener reports, SDK preferences, external storage, app version and installed
 * packages, date and time text, hex and SHA-256, SDK type lookup and impression ids.
 * ValdelixSettings keeps static state that outlives a single call. Tests reset it by reflection
 * where needed and set it up through init.
 */
package jp.valdelix.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Gives ValdelixSettings the application context; most Utils calls here need it set first.
     */
    private static Context init() {
        Context context = RuntimeEnvironment.getApplication();
        ValdelixSettings.init(context);
        return context;
    }

    @Test
    public void initChecksReportTheMissingInitAndTheOldVersionToEveryListener() {
        List<ErrorCode> failures = new ArrayList<ErrorCode>();
        // Clearing both static fields makes the SDK look never initialized.
        ReflectionHelpers.setStaticField(ValdelixSettings.class, "initialized", false);
        ReflectionHelpers.setStaticField(ValdelixSettings.class, "udid", null);
        assertFalse(Utils.initCheckSDK(e -> failures.add(e.getErrorCode())));
        assertFalse(Utils.initCheck(e -> failures.add(e.getErrorCode()), (code, message, e) -> failures.add(e.getErrorCode())));
        assertFalse(Utils.initCheck(new ValdelixListenerContainer(null, null, null, (code, message, e) -> failures.add(e.getErrorCode()))));
        // Four reports: one from initCheckSDK, one to each of initCheck's two listeners, and one
        // to the only listener set in the container.
        assertEquals(4, failures.size());
        for (ErrorCode code : failures) {
            assertEquals(ErrorCode.VALDELIX_NEED_TO_INITIALIZE, code);
        }

        init();
        assertTrue(Utils.isSDKInitialized());
        // A null listener is accepted when there is nothing to report.
        assertTrue(Utils.initCheckSDK(null));
        assertTrue(Utils.initCheck());
        assertFalse(Utils.isAdNativeInitialized());
        ValdelixAdViewOwn.Initialize();
        // Native ads keep their own initialized flag, set only by ValdelixAdViewOwn.Initialize.
        assertTrue(Utils.isAdNativeInitialized());

        failures.clear();
        // API 7 is reported as unsupported. That gives three reports, one from initCheckSDK and
        // two from initCheck, each a version error.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.ECLAIR_MR1);
        assertFalse(Utils.isSupportedAndroidVersion());
        assertFalse(Utils.initCheckSDK(e -> failures.add(e.getErrorCode())));
        assertFalse(Utils.initCheck(e -> failures.add(e.getErrorCode()), (code, message, e) -> failures.add(e.getErrorCode())));
        assertEquals(3, failures.size());
        for (ErrorCode code : failures) {
            assertEquals(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED, code);
        }
    }

    @Test
    public void sdkPreferencesSetGetAndRemove() {
        init();
        // A key never written reads false, and removing it brings that default back.
        assertFalse(Utils.getSharedPreferenceDataBool("tutorial_done"));
        Utils.setSharedPreferenceDataBool("tutorial_done", true);
        assertTrue(Utils.getSharedPreferenceDataBool("tutorial_done"));
        Utils.removeSharedPreferenceData("tutorial_done");
        assertFalse(Utils.getSharedPreferenceDataBool("tutorial_done"));
    }

    @Test
    public void externalStorageOnlyWhenMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Utils.canUseExternalStorage());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        assertFalse(Utils.canUseExternalStorage());
        // The handle is just the name resolved under the external storage directory, whatever the
        // mount state.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "saves"), Utils.getExternalStorageDirectoryHandle("saves"));
    }

    @Test
    public void installedAppliAndAppVersion() {
        ReflectionHelpers.setStaticField(ValdelixSettings.class, "context", null);
        // With no context the version is ""; after init it reads "1" under this test setup.
        assertEquals("", Utils.getAppVersion());
        Context context = init();
        assertEquals("1", Utils.getAppVersion());

        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(context.getPackageManager()).installPackage(other);
        assertTrue(Utils.isInstalledAppli("com.example.other"));
        assertFalse(Utils.isInstalledAppli("com.example.missing"));
        // A null package name gives false.
        assertFalse(Utils.isInstalledAppli(null));
    }

    @Test
    public void dateAndTimeStrings() {
        assertTrue(Utils.getDateString().matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(Utils.getTimeString().matches("\\d{2}:\\d{2}:\\d{2}"));
        // Passing true adds three digits of milliseconds after a dot.
        assertTrue(Utils.getTimeStringMills(true).matches("\\d{2}:\\d{2}:\\d{2}\\.\\d{3}"));
    }

    @Test
    public void hexAndSha256() {
        // Uppercase and always two digits, so 0x0F keeps its leading zero.
        assertEquals("A5", Utils.toHexString((byte) 0xA5));
        assertEquals("0F", Utils.toHexString((byte) 0x0F));
        // The well-known SHA-256 digest of "abc", written in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Utils.getHashSHA256("abc"));
    }

    @Test
    public void sdkTypeByNameAndFreshImpressionIds() {
        assertEquals(SdkType.SDK_VALDELIX, Utils.getSdkType(SdkType.SDK_VALDELIX.getTypeName()));
        // An unknown name gives SDK_UNKNOWN rather than null.
        assertEquals(SdkType.SDK_UNKNOWN, Utils.getSdkType("no-such-sdk"));
        // Each call makes a new id, so two calls in a row differ.
        assertNotEquals(Utils.getImpressionId(), Utils.getImpressionId());
    }
}
