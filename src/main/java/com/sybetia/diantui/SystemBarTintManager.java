/*
 * Lets each screen create a status-bar tint manager from this package; the constructor only passes
 * the activity on to the library class.
 */
package com.sybetia.diantui;

import android.app.Activity;

// 各界面使用的状态栏着色，即 com.readystatesoftware.systembartint 库中的同名类
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {
    public SystemBarTintManager(Activity activity) {
        super(activity);
    }
}
