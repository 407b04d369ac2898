/*
 * Receives the callbacks of a share started through IUiListener and only logs each outcome under
 * the tag "what": the response on completion, the error code and message on failure, or a plain
 * cancel.
 */
package com.sybetia.diantui;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

// QQ 分享结果
public class BaseUiListener implements IUiListener {
    @Override
    public void onComplete(Object response) {
        Log.i("what", "qq share complete:" + response);
    }

    @Override
    public void onError(UiError e) {
        Log.i("what", "qq share error:" + e.errorCode + " " + e.errorMessage);
    }

    @Override
    public void onCancel() {
        Log.i("what", "qq share cancel");
    }
}
