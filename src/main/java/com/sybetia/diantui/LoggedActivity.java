/*
 * Shows the signed-in user's balance and lets them request a payout from a dialog, talking to a
 * server through NetworkUtils and sharing state through the static Params fields. onCreate
 * registers JPush notification styles, loads saved user data from the "info" preferences and
 * builds the views in code. onResume then sends the user to ToLogActivity if no phone number is
 * known, or reloads the balance. The payout dialog checks input locally, posts a request and acts
 * on the returned status code. onStop writes the Params values back to preferences so a later
 * initDatabase can restore them.
 */
package com.sybetia.diantui;

import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.Set;

import org.json.JSONObject;

/**
 * Registered as the click listener for its own views; onClick tells them apart by the string tags
 * set in initWidget rather than by view id.
 */
public class LoggedActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Message code used only to carry a retried JPush alias request through mHandler;
     * handleMessage reads the alias string from msg.obj.
     */
    private static final int MSG_SET_ALIAS = 1001;

    /**
     * Both point at the private "info" file; initDatabase must run before onResume, the alias
     * callback and onStop, which all use them.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    ToggleView toggleView;

    LinearLayout toggle_wrapper;
    DrawerLayout drawerLayout;
    ImageView back;
    ImageView headpicView;
    TextView cur_account_num;
    Button toMoney;

    NetworkUtils network;
    ProgressDialog progressDialog;
    PopUpDialog popUpDialog;
    Toast toast;

    /**
     * Request scratch state shared between onClick and refreshMoney: params and server_url are
     * rebuilt before each post, and account keeps the last entered payout account.
     */
    String account;
    String params;
    String server_url;
    /**
     * Holds the last payout status string; onClick resets it to "-1" before each request, so a
     * failed parse reaches the generic failure branch.
     */
    String payTake_status = "0";
    String location_status = "0";

    /**
     * Runs after onCreate on first start and again on each return to the screen, so preferences
     * and widgets already exist here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocationUtils.startLocation(this);
        // A flag of 1 makes the drawer head image reload from the saved file path each time the
        // screen resumes.
        if (Params.headpic_need_update == 1)
            headpicView.setImageBitmap(BitmapFactory.decodeFile(Params.headpic_address));
        if (network == null)
            network = new NetworkUtils(this);
        Params.user_identity = sharedPreferences.getInt("category", 0);
        Params.detail_info = sharedPreferences.getInt("age", 0);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(R.string.handle_and_wait));

        // String.valueOf on a null String gives "null", so this matches both a missing phone
        // number and a stored literal "null" and sends the user to log in.
        if (String.valueOf(Params.user_phonenum).equals("null")) {
            Intent intent = new Intent(this, ToLogActivity.class);
            startActivity(intent);
            finish();
        } else if (network.isNetworkAvailable())
            refreshMoney();
    }

    /**
     * The order matters: JPush is initialised before its notification builders are set, and
     * initDatabase must precede initWidget because the layout sizes use Params.scale read from
     * preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logged_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);//通知栏所需颜色
        }
        // JPush needs the application context here; the two builders below are registered under
        // ids 1 and 2 so pushes can choose a style.
        JPushInterface.init(getApplicationContext());
        setStyleBasic();
        setStyleCustom();

        network = new NetworkUtils(this);

        initDatabase();
        initWidget();
    }

    /**
     * 读取本地保存的用户信息，并在需要时设置推送别名
     */
    private void initDatabase() {
        sharedPreferences = this.getSharedPreferences("info", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        if (Params.user_phonenum == null) {
            Params.user_phonenum = sharedPreferences.getString("phone_num", null);
            Params.signature = sharedPreferences.getString("signature", null);
        }
        // Scale defaults to 1 and width to 1080 when nothing was stored; every pixel size in this
        // class is multiplied by this scale.
        Params.scale = sharedPreferences.getFloat("scale", 1);
        Params.screen_width = sharedPreferences.getInt("screen_width", 1080);

        // The alias is the phone number; once the callback reports code 0 the flag is saved, and
        // later starts skip this call.
        boolean aliasSetSuccess = sharedPreferences.getBoolean("aliasSetSuccess", false);
        if (!aliasSetSuccess)
            JPushInterface.setAlias(this, Params.user_phonenum, mAliasCallback);
    }

    /**
     * Builds the screen partly from XML and partly in code. Sizes are written for a 1080-wide
     * design and multiplied by Params.scale, e.g. a scale of 1.5 turns the 80 px side padding into
     * 120 px.
     */
    private void initWidget() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        toggle_wrapper = (LinearLayout) findViewById(R.id.toggle_wrapper);
        toggleView = new ToggleView(this);
        toggle_wrapper.addView(toggleView);
        // The head image lives inside the drawer's ToggleView and is found by its tag so onResume
        // can swap its bitmap.
        headpicView = (ImageView) toggleView.findViewWithTag("headView");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        back = (ImageView) toolbar.findViewById(R.id.back);
        back.setTag("back");
        back.setOnClickListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Tagged for onClick, but no case in onClick matches "outer_wrapper", so taps on it do
        // nothing.
        LinearLayout outer_wrapper = (LinearLayout) findViewById(R.id.outer_wrapper);
        outer_wrapper.setTag("outer_wrapper");
        outer_wrapper.setOnClickListener(this);

        LinearLayout wrapper = (LinearLayout) findViewById(R.id.wrapper);
        wrapper.setPadding((int) (80 * Params.scale), (int) (192 * Params.scale), (int) (80 * Params.scale),
                (int) (72 * Params.scale));

        TextView cur_account = new TextView(this);
        cur_account.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        cur_account.setText(getText(R.string.cur_account));
        cur_account.setTextColor(getResources().getColor(R.color.textColor));
        cur_account.setTextSize(26);

        LinearLayout horizontal_wrapper = new LinearLayout(this);
        LinearLayout.LayoutParams horizontal_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        horizontal_layout.gravity = Gravity.CENTER_HORIZONTAL;
        horizontal_layout.setMargins(0, (int) (160 * Params.scale), 0, (int) (376 * Params.scale));
        horizontal_wrapper.setLayoutParams(horizontal_layout);
        horizontal_wrapper.setOrientation(LinearLayout.HORIZONTAL);

        // Empty until refreshMoney writes either the fresh balance or Params.lastAccount into it.
        cur_account_num = new TextView(this);
        LinearLayout.LayoutParams account_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cur_account_num.setLayoutParams(account_layout);
        cur_account_num.setTextColor(getResources().getColor(R.color.cur_account));
        cur_account_num.setTextSize(48);
        cur_account_num.setTextColor(getResources().getColor(R.color.cur_account));

        TextView yuan = new TextView(this);
        yuan.setText(getText(R.string.yuan));
        yuan.setTextColor(getResources().getColor(R.color.textColor));
        yuan.setTextSize(24);

        horizontal_wrapper.addView(cur_account_num);
        horizontal_wrapper.addView(yuan);

        TextView bottom_slogan = new TextView(this);
        bottom_slogan.setText(getText(R.string.bottom_slogan));
        bottom_slogan.setTextColor(getResources().getColor(R.color.bottom_slogan));
        bottom_slogan.setTextSize(16);
        bottom_slogan.setTextColor(getResources().getColor(R.color.textColor));
        LinearLayout.LayoutParams bottom_slogan_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        bottom_slogan_layout.gravity = Gravity.CENTER_HORIZONTAL;
        bottom_slogan_layout.setMargins(0, 0, 0, (int) (112 * Params.scale));
        bottom_slogan.setLayoutParams(bottom_slogan_layout);

        // Tag "toMoney" makes onClick open the payout dialog; it is added to outer_wrapper, not to
        // the centred wrapper.
        toMoney = new Button(this);
        LinearLayout.LayoutParams button_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        button_layout.setMargins((int) (32 * Params.scale), 0, (int) (32 * Params.scale), 0);
        toMoney.setLayoutParams(button_layout);
        toMoney.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_textshape));
        toMoney.setText(getText(R.string.to_money));
        toMoney.setTag("toMoney");
        toMoney.setTextColor(getResources().getColor(R.color.baseColor));
        toMoney.setOnClickListener(this);
        toMoney.setTextSize(16);

        TextView underline = new TextView(this);
        underline.setBackgroundColor(getResources().getColor(R.color.underline));
        underline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (2 * Params.scale)));

        TextView another_underline = new TextView(this);
        another_underline.setBackgroundColor(getResources().getColor(R.color.underline));
        another_underline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (2 * Params.scale)));

        wrapper.addView(cur_account);
        wrapper.addView(horizontal_wrapper);
        wrapper.addView(bottom_slogan);

        outer_wrapper.addView(toMoney);

    }

    /**
     * Style 1 uses the app icon in the status bar, clears the notification when tapped and
     * vibrates on arrival.
     */
    private void setStyleBasic() {
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);
        builder.statusBarDrawable = R.drawable.sign;
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为自动消失
        builder.notificationDefaults = Notification.DEFAULT_VIBRATE;  //设置为震动
        JPushInterface.setPushNotificationBuilder(1, builder);
    }

    /**
     * Style 2 inflates notification_layout, using the given view ids for the logo, title and text.
     */
    private void setStyleCustom() {
        CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(this,
                R.layout.notification_layout, R.id.notification_logo, R.id.notification_title, R.id.notification_content);
        builder.layoutIconDrawable = R.drawable.sign;
        builder.developerArg0 = "developerArg2";
        JPushInterface.setPushNotificationBuilder(2, builder);
    }

    /**
     * Handles the result of each alias request: code 0 saves the success flag, code 6002 schedules
     * a retry after 60000 ms, and any other code is dropped without retrying.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    editor.putBoolean("aliasSetSuccess", true);
                    editor.apply();
                    break;
                // 1000 * 60 gives 60000 ms; the long literals keep the product in long arithmetic.
                case 6002:
                    // 设置别名超时，一分钟后重试
                    mHandler.sendMessageDelayed(
                            mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000l * 60l);
                    break;
            }
        }
    };

    /**
     * Retries the alias with the same callback, so repeated 6002 results keep retrying once a
     * minute until another code arrives or onDestroy clears the queue.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    JPushInterface.setAlias(getApplicationContext(), (String) msg.obj, mAliasCallback);
                    break;
            }
        }
    };

    /**
     * Each tap on "toMoney" builds a new PopUpDialog and stores it in popUpDialog, which the inner
     * listener later uses to read the fields and to dismiss it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getTag().toString()) {
            case "back":
                finish();
                break;
            case "toMoney":
                // Only the positive button has a case; the progress dialog is shown at the start
                // and dismissed at the end of that branch on every path.
                popUpDialog = new PopUpDialog(this, R.layout.paytake_dialog, new PopUpDialog.PopUpDialogListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.dialog_positive_button:
                                EditText alipay_account;
                                EditText alipay_money;
                                EditText alipay_name;
                                progressDialog.show();
                                if (!network.isNetworkAvailable()) {
                                    Toast toast = Toast.makeText(LoggedActivity.this, getText(R.string.network_unconnected), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.TOP, 0, (int) (1332 * Params.scale));
                                    toast.show();
                                } else {
                                    alipay_account = (EditText) popUpDialog.findViewById(R.id.dialog_alipay_account);
                                    alipay_money = (EditText) popUpDialog.findViewById(R.id.dialog_alipay_money);
                                    alipay_name = (EditText) popUpDialog.findViewById(R.id.dialog_alipay_name);
                                    account = alipay_account.getText().toString();
                                    String money = alipay_money.getText().toString();
                                    // Checks run in this order and stop at the first failure:
                                    // empty account, empty name, then an amount that is empty or
                                    // made only of dots, e.g. "." or "..".
                                    if (account.equals("")) {
                                        toast = Toast.makeText(LoggedActivity.this, getText(R.string.empty_alipay_account), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.TOP, 0, (int) (1370 * Params.scale));
                                        toast.show();
                                    } else if (alipay_name.getText().toString().equals("")) {
                                        toast = Toast.makeText(LoggedActivity.this, getText(R.string.empty_name_take), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.TOP, 0, (int) (1370 * Params.scale));
                                        toast.show();
                                    } else if (money.replace(".", "").equals("")) {
                                        toast = Toast.makeText(LoggedActivity.this, getText(R.string.empty_money_take), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.TOP, 0, (int) (1370 * Params.scale));
                                        toast.show();
                                    } else {
                                        payTake_status = "-1";
                                        // The account must pass either the email check or the
                                        // phone check in NetworkUtils before the amount is
                                        // compared with the balance.
                                        if (!NetworkUtils.isEmail(account) && !NetworkUtils.checkPhone(account)) {
                                            toast = Toast.makeText(LoggedActivity.this, getText(R.string.error_alipay_account), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.TOP, 0, (int) (1370 * Params.scale));
                                            toast.show();
                                        } else if (Double.parseDouble(money) <= Params.account) {
                                            if (Double.parseDouble(money) <= 0.5) {
                                                toast = Toast.makeText(LoggedActivity.this, getText(R.string.illegal_money), Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.TOP, 0, (int) (1370 * Params.scale));
                                                toast.show();
                                            } else {
                                                params = "&token=" + Params.token +
                                                        "&signature=" + Params.signature +
                                                        "&phone=" + Params.user_phonenum +
                                                        "&type=zhifubao" +
                                                        "&accountnum=" + account +
                                                        "&money=" + money;
                                                server_url = "http://203.0.113.1/diantui/index.php?s=/Home/Pay/take";
                                                // A missing or malformed "status" makes the get call
                                                // throw; the catch leaves payTake_status at "-1" and
                                                // the finally block shows fail_submit.
                                                JSONObject jsonResult = network.networkPostRequest(params, server_url);
                                                try {
                                                    payTake_status = jsonResult.get("status").toString();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    // Status 1 is success, 2 means the payout cannot be
                                                    // made, 0 is a rejected amount, 10 means the login
                                                    // expired; anything else is a general failure.
                                                    if (payTake_status.equals("1")) {
                                                        // Only the first successful account is kept, and it
                                                        // prefills the account field the next time the
                                                        // dialog opens.
                                                        if (Params.alipay_account == null) {
                                                            Params.alipay_account = account;
                                                        }
                                                        // Reloads the balance so the displayed amount
                                                        // reflects the payout before the dialog closes.
                                                        refreshMoney();
                                                        popUpDialog.dismiss();
                                                        Toast toast = Toast.makeText(LoggedActivity.this, getText(R.string.pay_take_success), Toast.LENGTH_LONG);
                                                        toast.setGravity(Gravity.TOP, 0, (int) (1332 * Params.scale));
                                                        toast.show();
                                                    } else if (payTake_status.equals("2")) {
                                                        Toast toast = Toast.makeText(LoggedActivity.this, getText(R.string.unable_money_take), Toast.LENGTH_LONG);
                                                        toast.setGravity(Gravity.TOP, 0, (int) (1370 * Params.scale));
                                                        toast.show();
                                                    } else if (payTake_status.equals("0")) {
                                                        Toast toast = Toast.makeText(LoggedActivity.this, getText(R.string.illegal_money), Toast.LENGTH_LONG);
                                                        toast.setGravity(Gravity.TOP, 0, (int) (1370 * Params.scale));
                                                        toast.show();
                                                    } else if (payTake_status.equals("10")) {
                                                        // An expired login sends the user back to
                                                        // ToLogActivity and closes this screen.
                                                        Toast.makeText(LoggedActivity.this, getText(R.string.log_expired).toString(), Toast.LENGTH_LONG).show();
                                                        Intent intent = new Intent(LoggedActivity.this, ToLogActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                    } else {
                                                        Toast toast = Toast.makeText(LoggedActivity.this, getText(R.string.fail_submit), Toast.LENGTH_LONG);
                                                        toast.setGravity(Gravity.TOP, 0, (int) (1370 * Params.scale));
                                                        toast.show();
                                                    }
                                                }
                                            }
                                        } else {
                                            toast = Toast.makeText(LoggedActivity.this, getText(R.string.error_money_take), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.TOP, 0, (int) (1370 * Params.scale));
                                            toast.show();
                                        }
                                    }
                                }
                                progressDialog.dismiss();
                                break;
                        }
                    }
                });
                // Prefills the account field from Params; this runs after the dialog is
                // constructed so its views can be found.
                EditText alipay_account = (EditText) popUpDialog.findViewById(R.id.dialog_alipay_account);
                alipay_account.setText(Params.alipay_account);
                DialogStandardSetting(popUpDialog);
                break;
        }
    }

    /**
     * show() comes before the window changes so the dialog's window is set up when they are
     * applied. The dialog sits at the top, offset down by 640 * scale, e.g. 960 px at a scale of
     * 1.5.
     */
    private void DialogStandardSetting(PopUpDialog dialog) {
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.y = (int) (640 * Params.scale);
        dialogWindow.setAttributes(lp);
    }

    /**
     * Posts the stored token, signature and phone number to the login endpoint and reads back
     * "status" and "account". On success the balance is shown and saved as lastAccount; on failure
     * or with no network the previous lastAccount is shown instead.
     */
    private void refreshMoney() {
        network = new NetworkUtils(this);
        if (network.isNetworkAvailable()) {
            server_url = "http://203.0.113.1/diantui/index.php?s=/Home/User/login";
            params = "&token=" + Params.token + "&signature=" + Params.signature + "&phone=" + Params.user_phonenum;
            JSONObject jsonResult = network.networkPostRequest(params, server_url);
            // Starts at "0" so a failed request or parse falls to the error branch. If "status"
            // parses but "account" is missing, status may still be "1" while Params.account keeps
            // its old value.
            String status = "0";
            try {
                status = jsonResult.get("status").toString();
                Params.account = jsonResult.getDouble("account");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (status.equals("1")) {
                    cur_account_num.setText(Params.account + "");
                    // lastAccount is the fallback value shown when a later refresh fails; onStop
                    // saves it as "last_account".
                    Params.lastAccount = Params.account;
                } else if (status.equals("10")) {
                    Toast.makeText(this, getText(R.string.log_expired).toString(), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, ToLogActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast toast = Toast.makeText(this, getText(R.string.refresh_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, (int) (1332 * Params.scale));
                    toast.show();
                    cur_account_num.setText(Params.lastAccount + "");
                }
            }
        } else {
            Toast toast = Toast.makeText(this, getText(R.string.network_unconnected), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, (int) (1332 * Params.scale));
            toast.show();
            cur_account_num.setText(Params.lastAccount + "");
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending alias retry so the handler does not call JPush after this activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        LocationUtils.stopLocation();
        // Saves the shared Params values into the same "info" file that initDatabase reads, so
        // phone number and signature survive a process restart.
        editor.putString("last_account", Params.lastAccount + "");
        editor.putString("alipay_account", Params.alipay_account);
        editor.putString("phone_num", Params.user_phonenum);
        editor.putString("signature", Params.signature);
        editor.apply();
        super.onStop();
    }
}
