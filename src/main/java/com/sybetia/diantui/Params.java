/*
 * Holds the app's shared session state as mutable static fields that activities read and write
 * directly. Values live only as long as the process, unless an activity also stores them in the
 * "info" preferences.
 */
package com.sybetia.diantui;

import android.os.Environment;

import java.io.File;

/*
* 全局参数
* */
public class Params {
    /**
     * Multiplier for the hard-coded pixel sizes in the screens; SpecFourActivity reloads it from
     * the "info" preferences.
     */
    public static float scale = 1;
    public static int screen_width, screen_height;

    public static String user_phonenum, signature, token, username, headpic_url, alipay_account, IPAddress;
    public static String phone_num_input, identity_input;
    // 验证码 verify_num 发往的手机号
    public static String verify_phone;
    /**
     * id, category and the two times describe a pending read report. WebActivity sends it when
     * endTime is non-empty and id is set, then resets all four.
     */
    public static String id, category, startTime = "", endTime = "";

    /**
     * user_identity stays -1 until an identity is chosen or restored; SpecFourActivity treats
     * values below 2 as student identities.
     */
    public static int user_identity = -1, detail_info = -1, times = 0, verify_num, headpic_need_update = 0;
    public static double account = 0, lastAccount = 0;

    // 与 AndroidManifest.xml 中的 versionName 一致
    public static String version = "1.0";
    // ChangeAccountInfo 创建的 diantui/head_pic/ 文件夹中保存的头像
    public static String headpic_address = Environment.getExternalStorageDirectory() + File.separator
            + "diantui" + File.separator + "head_pic" + File.separator + "headpic.png";
}
