package jp.valdelix.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

/**
 * ValdeLixSDK・SDK共通モジュールを通してアプリに提供するユーティリティメソッド集
 */
public class Utils {

    /**
     * ハッシュに使用するアルゴリズム名
     */
    private static final String ALGO_SHA256   = "SHA-256";

    /**
     * ハッシュアルゴリズム
     */
    private static final String ALGO_USING = ALGO_SHA256;

    /**
     * 外部ストレージをマウントできるかどうかを判定します
     *
     * @return true if external storage can be used; false otherwise
     */
    public static boolean canUseExternalStorage() {
        boolean isCanUse = false;

        // Only MEDIA_MOUNTED counts. A read-only mount (MEDIA_MOUNTED_READ_ONLY) or any other
        // state gives false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            isCanUse = true;
        }

        return isCanUse;
    }

    /**
     * 引数で指定したパッケージ名を持つアプリをインストールしているか判別する
     *
     * @param packageName アプリのパッケージ名
     * @return アプリをインストールしていれば true, インストールしていなければ false
     */
    public static boolean isInstalledAppli(String packageName) {
        boolean ret = false;
        if (packageName != null) {
            // Any exception, including a missing context or an unknown package, is treated as not
            // installed, so this never throws.
            try {
                ValdelixSettings.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                ret = true;
            } catch (Exception e) {
                // 見つからない場合は未インストールとみなす
            }
        }
        return ret;
    }

    /**
     * 外部ストレージディレクトリ配下の指定パスを表すFileを返す。
     * @param parentStorage 外部ストレージ配下のdirectoryPath
     * @return 外部ストレージ配下のFile
     */
    public static File getExternalStorageDirectoryHandle(final String parentStorage) {
        // The path is resolved under the external storage root without checking that it exists or
        // that storage is mounted. Use canUseExternalStorage when that matters.
        return new File(Environment.getExternalStorageDirectory(), parentStorage);
    }

    /**
     * 実行アプリのapkバージョンを返す（取得できない場合は空文字）
     * @return apkバージョン
     */
    public static String getAppVersion() {
        return getAppVersion(ValdelixSettings.getContext());
    }

    /**
     * 実行アプリのapkバージョンを返す（取得できない場合は空文字）
     * @param context アプリケーションContext
     * @return apkバージョン
     */
    public static String getAppVersion(final Context context) {
        String result = "";
        // Without a context there is no package manager, so the empty string is returned. Callers
        // cannot tell this apart from a failed lookup.
        if (context == null) {
            return result;
        }

        final PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // Returns the integer versionCode as text (e.g. "42"), not versionName.
            result = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.printStackTrace(e);
        }
        return result;
    }

    /**
     * SDKがサポート対象になっているAndroid OSかどうかを判定する
     * @return 対応するAndroid OSの場合は true, 対応しないAndroid OSの場合は false
     */
    public static boolean isSupportedAndroidVersion() {
        // FROYO is API level 8. On anything lower, every initCheck fails with
        // VALDELIX_SDK_VERSION_NOT_SUPPORTED.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
    }

    /**
     * SDKが初期化処理を行うと初期化に行った時点でtrueが返ります。
     * @return SDKの初期化状態(true:初期化済み false:まだ)
     */
    public static boolean isSDKInitialized() {
        return ValdelixSettings.isInitialized();
    }

    /**
     * ネイティブ広告が初期化処理を行うと初期化に行った時点でtrueが返ります。
     * @return ネイティブ広告の初期化状態(true:初期化済み false:まだ)
     */
    public static boolean isAdNativeInitialized() {
        return ValdelixAdViewOwn.IsInitialize();
    }

    /**
     * SDK利用、アプリ側の各SDK機能呼び出し時の共通イニシャライズ確認.
     * @param networkHandler 各SDK共通のAppliLinkネットワークのハンドラ
     * @return 初期化済みの場合は真、それ以外は偽
     */
    public static boolean initCheckSDK(final ValdelixNetworkHandler networkHandler) {
        // The OS check comes first, so an unsupported device reports the version error even when
        // the SDK has not been initialized.
        if (!isSupportedAndroidVersion()) {
            if (null != networkHandler) {
                networkHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            return false;
        }

        // This variant treats a missing UDID as "not initialized". initCheck asks
        // ValdelixSettings.isInitialized() instead.
        if (ValdelixSettings.getUdid() == null) {
            LogUtils.debug("##### initCheckSDK failed (no UDID).");
            if (null != networkHandler) {
                networkHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * SDK利用、アプリ側の各SDK機能呼び出し時の共通イニシャライズ確認.
     * オーバーロード
     * SDKで非依存対象は省略(NetworkHandler, 拡張リスナ、WebViewリスナ)
     * @return 初期化済みの場合は真、それ以外は偽
     */
    public static boolean initCheck() {
        return initCheck((ValdelixNetworkHandler) null, (ValdelixWebViewListener) null);
    }

    /**
     * SDK利用、アプリ側の各SDK機能呼び出し時の共通イニシャライズ確認.
     * オーバーロード
     * SDKで非依存対象は省略(拡張リスナ、WebViewリスナ)
     * @param networkHandler 各SDK共通のAppliLinkネットワークのハンドラ
     * @return 初期化済みの場合は真、それ以外は偽
     */
    public static boolean initCheck(final ValdelixNetworkHandler networkHandler) {
        return initCheck(networkHandler, (ValdelixWebViewListener) null);
    }

    /**
     * SDK利用、アプリ側の各SDK機能呼び出し時の共通イニシャライズ確認.
     * オーバーロード
     * SDKで非依存対象は省略(NetworkHandler)
     * @param extendedListener 拡張SDKイベントハンドラ
     * @return 初期化済みの場合は真、それ以外は偽
     */
    public static boolean initCheck(final ValdelixWebViewListener extendedListener) {
        return initCheck(null, extendedListener);
    }

    /**
     * SDK利用、アプリ側の各SDK機能呼び出し時の共通イニシャライズ確認.
     * オーバーロード
     * SDKで非依存対象は省略(NetworkHandler)
     * @param container 拡張リスナ
     * @return 初期化済みの場合は真、それ以外は偽
     */
    public static boolean initCheck(final ValdelixListenerContainer container) {
        return initCheck(null, container);
    }

    /**
     * SDK利用、アプリ側の各SDK機能呼び出し時の共通イニシャライズ確認.
     * @param networkHandler 各SDK共通のAppliLinkネットワークのハンドラ
     * @param extendedListener 拡張SDKイベントハンドラ
     * @return 初期化済みの場合は真、それ以外は偽
     */
    public static boolean initCheck(final ValdelixNetworkHandler networkHandler, final ValdelixWebViewListener extendedListener) {
        // The listener is always wrapped, so the container passed on is never null, even when
        // extendedListener is null.
        ValdelixListenerContainer container = new ValdelixListenerContainer(null, null, null, extendedListener);
        return initCheck(networkHandler, container);
    }

    /**
     * SDK利用、アプリ側の各SDK機能呼び出し時の共通イニシャライズ確認.
     *
     * @param networkHandler 各SDK共通のAppliLinkネットワークのハンドラ
     * @param container 拡張リスナ
     * @return 初期化済みの場合は真、それ以外は偽
     */
    public static boolean initCheck(final ValdelixNetworkHandler networkHandler, final ValdelixListenerContainer container) {
        // Same order as initCheckSDK: the version error wins over the initialization error. Each
        // failure goes to both the handler and the container when present, and the result is false
        // either way.
        if (!isSupportedAndroidVersion()) {
            if (null != networkHandler) {
                networkHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }
            if (container != null) {
                container.OnFailedOpen(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getValue(),
                                    ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED.getMessage(),
                                    new ValdelixException(ErrorCode.VALDELIX_SDK_VERSION_NOT_SUPPORTED));
            }

            return false;
        }

        if (!isSDKInitialized()) {
            if (null != networkHandler) {
                networkHandler.onFailure(new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            if (container != null) {
                container.OnFailedOpen(ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getValue(),
                                    ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getMessage(),
                                    new ValdelixException(ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * SDK共有用のSharedPreferenceを取得
     * @param sdkType SDKの種類
     * @return sharedPreference
     */
    public static SharedPreferences getSDKSharedPreferences(final ValdelixConstsForSDK.SdkType sdkType) {
        // Returns null until ValdelixSettings has a context, and every caller below then does
        // nothing. Each SdkType gets its own private preferences file, named by its type name.
        return ValdelixSettings.getContext() == null ? null :
                ValdelixSettings.getContext().getSharedPreferences(sdkType.getTypeName(), Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferenceへBOOL値を保存する
     * @param key データキー
     * @param data 保存データ
     */
    public static void setSharedPreferenceDataBool(final String key, final boolean data) {
        // Always writes the SDK_VALDELIX file, whichever SDK calls. commit() writes
        // synchronously, so the value is stored when this returns.
        SharedPreferences sharedPrefs = getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putBoolean(key, data);
                editor.commit();
            }
        }
    }

    /**
     * SharedPreferenceのBOOL値を取得
     * @param key キー
     * @return data 保存データ
     */
    public static boolean getSharedPreferenceDataBool(final String key) {
        SharedPreferences sharedPrefs = getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
        // A missing key and a missing context both read as false.
        return (sharedPrefs != null) ? sharedPrefs.getBoolean(key, false) : false;
    }

    /**
     * SharedPreferenceに保存されている指定のキーの値を削除する
     * @param key 削除を行いたい値のキー
     */
    public static void removeSharedPreferenceData(final String key) {
        SharedPreferences sharedPrefs = getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.remove(key);
                editor.commit();
            }
        }
    }

    /**
     * 現在時刻の日付をyyyy-MM-ddの形式で返す。
     * @return java.lang.Stringオブジェクト
     */
    public static String getDateString() {
        // A new formatter per call, because SimpleDateFormat is not thread-safe. The default time
        // zone and locale apply.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * 現在時刻をHH:mm:ssの形式で返す。
     * @return java.lang.Stringオブジェクト
     */
    public static String getTimeString() {
        return getTimeStringMills(false);
    }

    /**
     * 現在時刻をHH:mm:ss(.SSS)の形式で返す。
     * @param useMills ミリ秒を含める
     * @return java.lang.Stringオブジェクト
     */
    public static String getTimeStringMills(final boolean useMills) {
        String format = useMills ? "HH:mm:ss.SSS" : "HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * 指定されたバイト値を16進数の文字列に変換する
     * @param b バイト値
     * @return 16進数の文字列
     */
    public static String toHexString(byte b) {
        // The masks keep each nibble in 0..15 even though b is sign-extended. For example,
        // (byte)0xA5 gives b2 = 10, b1 = 5 and "A5". Output is always two uppercase characters.
        int b1 = b & 0xf;
        int b2 = (b >> 4) & 0xf;
        char[] chars = new char[]{
                "0123456789ABCDEF".charAt(b2),
                "0123456789ABCDEF".charAt(b1)};
        return new String(chars);
    }

    /**
     * 指定された文字列をSHA256でハッシュ化して出力する
     * @param msg ハッシュ化する文字列
     * @return ハッシュ結果の文字列
     */
    public static String getHashSHA256(String msg) {
        String msdStr = null;
        try {
            // Any failure, including a null msg, is swallowed and null is returned. On success the
            // result is 64 lowercase hex characters.
            MessageDigest md = MessageDigest.getInstance(ALGO_SHA256);
            md.update(msg.getBytes(Charset.forName("UTF-8")));
            byte[] digest = md.digest();
            msdStr = b2h(digest);
        } catch (Exception unused) {
        }
        return msdStr;

    }

    /**
     * バイト値を文字列に変換する
     * @param b バイト値
     * @return 16進数の文字列
     */
    private static String b2h(byte[] b) {
        StringBuffer buf = new StringBuffer();
        int j;

        for (int i = 0; i < b.length; i++) {
            // The & 0xff maps negative bytes to 0..255. Values below 16 get a leading zero so
            // every byte takes two characters; e.g. 0x0F gives "0f". Lowercase, unlike
            // toHexString.
            j = b[i] & 0xff;
            if (j < 16) {
                buf.append("0");
            }
            buf.append(Integer.toHexString(j));
        }
        return buf.toString();
    }

    /**
     * sdk名称からsdk種類を取得
     * @param sdkname SDK名称
     * @return SDK種類
     */
    public static ValdelixConstsForSDK.SdkType getSdkType(final String sdkname) {
        // When no type name equals sdkname, this returns SDK_UNKNOWN, never null.
        for (ValdelixConstsForSDK.SdkType sdkType : ValdelixConstsForSDK.SdkType.values()) {
            if (sdkType.getTypeName().equals(sdkname)) {
                return sdkType;
            }
        }
        return ValdelixConstsForSDK.SdkType.SDK_UNKNOWN;
    }

    /**
     * インプレッションIDを生成する
     * @return インプレッションId
     */
    public static String getImpressionId() {
        // A random type 4 UUID in its 36-character dashed form, so each call gives a new ID.
        return UUID.randomUUID().toString();
    }
}
