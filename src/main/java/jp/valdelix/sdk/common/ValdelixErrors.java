/*
 * Defines the SDK's error codes, each pairing a number with an English message. ValdelixException
 * wraps one code and takes its message.
 */
package jp.valdelix.sdk.common;

/**
 * SDK共通モジュールのエラー定義
 */
public class ValdelixErrors {

    /**
     * エラーコード
     */
    public enum ErrorCode {
        /**
         * The values are distinct (1 and 2), and getValue is the only number callers receive, so a
         * new code needs its own value.
         */
        VALDELIX_SDK_VERSION_NOT_SUPPORTED(1, "This Android version is not supported by the SDK."),
        VALDELIX_NEED_TO_INITIALIZE(2, "The SDK has not been initialized.");

        private final int value;
        private final String message;

        ErrorCode(final int value, final String message) {
            this.value = value;
            this.message = message;
        }

        /**
         * @return エラーコード値
         */
        public int getValue() {
            return value;
        }

        /**
         * @return エラーメッセージ
         */
        public String getMessage() {
            return message;
        }
    }
}
