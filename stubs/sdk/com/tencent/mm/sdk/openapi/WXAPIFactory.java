// Stand-in for the WeChat SDK's factory: no WeChat app is here, so the handle it makes keeps the app id
// it was registered with and every request it was asked to send, for a run to see.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api();
    }

    public static class Api implements IWXAPI {
        public String registeredAppId;
        public final List<SendMessageToWX.Req> sent = new ArrayList<SendMessageToWX.Req>();

        @Override
        public boolean registerApp(String appId) {
            registeredAppId = appId;
            return true;
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            sent.add(req);
            return true;
        }
    }
}
