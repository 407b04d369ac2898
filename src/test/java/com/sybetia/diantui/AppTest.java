package com.sybetia.diantui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import server.Backend;

import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the backend stand-in, which the JVM's proxy settings point at. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // canvas drawing is real, as the round head picture needs
public abstract class AppTest {
    static Backend backend;
    static int phones = 0;

    @Before
    public void freshProcess() throws Exception {
        if (backend == null) {
            backend = new Backend("127.0.0.1", Integer.getInteger("http.proxyPort"));
        }
        // static state starts as in a new process
        Params.scale = 1;
        Params.user_phonenum = Params.signature = Params.token = Params.username = Params.alipay_account = null;
        Params.phone_num_input = Params.identity_input = Params.id = Params.category = null;
        Params.startTime = Params.endTime = "";
        Params.user_identity = Params.detail_info = -1;
        Params.times = Params.headpic_need_update = Params.verify_num = 0;
        Params.verify_phone = null;
        Params.account = Params.lastAccount = 0;
        ChangeAccountInfo.type = ChangeAccountInfo.index = -1;
        Params.headpic_address = Environment.getExternalStorageDirectory() + "/diantui/head_pic/headpic.png";
        JPushInterface.resumePush(null);
    }

    /** A phone number no test has used yet. */
    static String newPhone() {
        return String.valueOf(13900000000L + System.nanoTime() % 1000000 * 100 + phones++);
    }

    /** Registers a user on the backend stand-in as registration step 4 does. */
    static String registered(int isstudent, String detail) throws Exception {
        String phone = newPhone();
        new NetworkUtils(RuntimeEnvironment.getApplication()).networkPostRequest("&phone=" + phone + "&signature="
                + Backend.signature(phone) + "&isstudent=" + isstudent + "&" + detail, "http://203.0.113.1/diantui/index.php?s=/Home/User/register");
        return phone;
    }

    /** Logs a registered user in through the login screen with the SMS code, landing on home. */
    static WebActivity loggedIn(String phone) {
        ToLogActivity login = Robolectric.buildActivity(ToLogActivity.class).setup().get();
        login.phone_input.setText(phone);
        login.send.performClick();
        login.timer.cancel(); // as its onDestroy would
        login.identify_input.setText(smsCode(phone));
        login.log.performClick();
        return (WebActivity) next(login);
    }

    /** A phone home screen for the screens whose Back or logout goes there; returns its intent filter's component name. */
    static String installHome() {
        android.content.pm.ResolveInfo home = new android.content.pm.ResolveInfo();
        home.activityInfo = new android.content.pm.ActivityInfo();
        home.activityInfo.packageName = "phone.home";
        home.activityInfo.name = "phone.home.Launcher";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        return home.activityInfo.name;
    }

    static String smsCode(String phone) {
        return backend.lastSms(phone).replaceAll("\\D", "").substring(0, 4);
    }

    static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : (Activity) Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs r with the phone off the network. */
    static void offline(Runnable r) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo on = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        r.run();
        shadowOf(manager).setActiveNetworkInfo(on);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits for work on other threads, running the main looper meanwhile, until done holds (at most 10 s). */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under root with the given tag or text. */
    static View find(View root, String tagOrText) {
        if (tagOrText.equals(String.valueOf(root.getTag()))
                || root instanceof TextView && tagOrText.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), tagOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
