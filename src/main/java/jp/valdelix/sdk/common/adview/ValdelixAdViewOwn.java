/*
 * Tracks in one static flag whether native ads were initialized. Only Initialize writes it, and
 * only ever sets it to true.
 */
package jp.valdelix.sdk.common.adview;

/**
 * ネイティブ広告の初期化状態
 */
public class ValdelixAdViewOwn {

    private static boolean initialized = false;

    /**
     * ネイティブ広告を初期化する
     */
    public static void Initialize() {
        initialized = true;
    }

    /**
     * @return ネイティブ広告の初期化状態(true:初期化済み false:まだ)
     */
    public static boolean IsInitialize() {
        return initialized;
    }
}
