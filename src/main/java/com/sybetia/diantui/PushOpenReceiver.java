/*
 * Reacts only to the notification-opened broadcast. It parses the notification's extra JSON and
 * starts AdvertiseActivity with the id and category from it and the reload flag set.
 */
package com.sybetia.diantui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/*
* 用户打开推送通知：以重新加载方式打开推送的广告或文章
* */
public class PushOpenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            try {
                // A missing or malformed extra, or one without "id" or "category", throws into the
                // catch, and then nothing opens.
                JSONObject extra = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
                Intent open = new Intent(context, AdvertiseActivity.class);
                open.putExtra("reload", true);
                open.putExtra("id", extra.getString("id"));
                open.putExtra("category", extra.getString("category"));
                // A receiver's context is not an activity, so the new-task flag is needed to start
                // an activity from it.
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(open);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
