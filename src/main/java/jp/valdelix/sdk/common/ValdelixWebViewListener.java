package jp.valdelix.sdk.common;

/**
 * SDKを利用するアプリが実装するWebViewイベントのリスナ
 */
public interface ValdelixWebViewListener {

    /**
     * 画面を開けなかった場合に呼ばれる
     * @param code エラーコード値
     * @param message エラーメッセージ
     * @param e 例外
     */
    void OnFailedOpen(int code, String message, ValdelixException e);
}
