/*
 * An exception that carries one ErrorCode and uses that code's message as its detail message.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;

/**
 * SDKのエラーを表す例外
 */
public class ValdelixException extends Exception {

    private final ErrorCode errorCode;

    /**
     * @param errorCode エラーコード
     */
    public ValdelixException(final ErrorCode errorCode) {
        // A null errorCode throws NullPointerException here.
        super(errorCode.getMessage());
        this.errorCode = errorCode;
    }

    /**
     * @return エラーコード
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
