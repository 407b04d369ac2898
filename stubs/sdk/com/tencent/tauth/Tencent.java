// Stand-in for the QQ SDK's entry point: no QQ app is here to hand a share to, so it keeps each share's
// bundle (title, address) for a run to see, and answers nothing in the QQ app's name.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Tencent {
    public final String appId;
    public final List<Bundle> sharedToQQ = new ArrayList<Bundle>();
    public final List<Bundle> sharedToQzone = new ArrayList<Bundle>();

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public synchronized void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        sharedToQQ.add(params);
    }

    public synchronized void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        sharedToQzone.add(params);
    }

    // the QQ app's answer would come back here; none comes without it
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
