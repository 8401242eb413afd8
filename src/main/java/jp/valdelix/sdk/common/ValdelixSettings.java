/*
 * Keeps the SDK's process-wide state in static fields: the application context, a per-install UDID
 * and an initialized flag. init fills all three. It reads the UDID from the SDK's preferences and,
 * on first use, creates a random UUID and saves it there. Before init, the getters return null and
 * false.
 */
package jp.valdelix.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import jp.valdelix.sdk.common.util.Utils;

/**
 * SDK共通モジュールの設定（アプリのContext、UDID、初期化状態）
 */
public class ValdelixSettings {

    private static final String KEY_UDID = "udid";

    private static Context context;
    private static String udid;
    private static boolean initialized = false;

    /**
     * SDKを初期化する。アプリのContextを保持し、UDIDをSharedPreferenceから読む（なければ生成して保存する）
     * @param appContext アプリのContext
     */
    public static void init(final Context appContext) {
        // The application context is held, so a passed Activity is not kept by the static field.
        context = appContext.getApplicationContext();
        SharedPreferences sharedPrefs = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
        udid = sharedPrefs.getString(KEY_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            // commit writes synchronously, so the UDID is stored before init returns, and later
            // init calls read the same value back.
            sharedPrefs.edit().putString(KEY_UDID, udid).commit();
        }
        // Set last, so isInitialized turns true only after the context and UDID are in place.
        initialized = true;
    }

    /**
     * @return アプリのContext（未初期化の場合はnull）
     */
    public static Context getContext() {
        return context;
    }

    /**
     * @return 初期化済みの場合は真
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * @return UDID（未初期化の場合はnull）
     */
    public static String getUdid() {
        return udid;
    }
}
