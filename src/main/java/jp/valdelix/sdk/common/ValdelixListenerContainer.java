package jp.valdelix.sdk.common;

/**
 * アプリから渡された拡張リスナをまとめて保持する
 */
public class ValdelixListenerContainer {

    private final ValdelixWebViewListener webViewListener;

    /**
     * @param listener1 拡張リスナ（未使用）
     * @param listener2 拡張リスナ（未使用）
     * @param listener3 拡張リスナ（未使用）
     * @param webViewListener WebViewリスナ
     */
    public ValdelixListenerContainer(final Object listener1, final Object listener2, final Object listener3,
                                     final ValdelixWebViewListener webViewListener) {
        this.webViewListener = webViewListener;
    }

    /**
     * 失敗をWebViewリスナへ通知する（リスナがない場合は何もしない）
     * @param code エラーコード値
     * @param message エラーメッセージ
     * @param e 例外
     */
    public void OnFailedOpen(final int code, final String message, final ValdelixException e) {
        if (webViewListener != null) {
            webViewListener.OnFailedOpen(code, message, e);
        }
    }
}
