package jp.valdelix.sdk.common.util;

import android.util.Log;

/**
 * SDK共通モジュールのログ出力
 */
public class LogUtils {

    private static final String TAG = "ValdelixSDK";

    /**
     * デバッグログを出力する
     * @param msg メッセージ
     */
    public static void debug(final String msg) {
        Log.d(TAG, msg);
    }

    /**
     * 例外のスタックトレースを出力する
     * @param e 例外
     */
    public static void printStackTrace(final Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
