/*
 * Names the SDK kinds. ValdelixSettings.init passes SDK_VALDELIX to Utils to choose its preference
 * store.
 */
package jp.valdelix.sdk.common;

/**
 * SDK共通モジュールの定数
 */
public class ValdelixConstsForSDK {

    /**
     * SDKの種類（種類名はSharedPreferenceのファイル名にも使用する）
     */
    public enum SdkType {
        SDK_VALDELIX("valdelix"),
        SDK_UNKNOWN("unknown");

        /**
         * Fixed per constant and never null.
         */
        private final String typeName;

        SdkType(final String typeName) {
            this.typeName = typeName;
        }

        /**
         * @return SDK種類名
         */
        public String getTypeName() {
            return typeName;
        }
    }
}
