package jp.valdelix.sdk.common.network;

import jp.valdelix.sdk.common.ValdelixException;

/**
 * SDKを利用するアプリが実装するネットワーク処理のハンドラ
 */
public interface ValdelixNetworkHandler {

    /**
     * 処理に失敗した場合に呼ばれる
     * @param e 失敗を表す例外
     */
    void onFailure(ValdelixException e);
}
