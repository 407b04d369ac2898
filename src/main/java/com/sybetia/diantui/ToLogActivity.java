/*
 * Presents a phone-number login screen built entirely in code: the user asks for a four-digit SMS
 * code, then logs in with the phone number and that code. onCreate loads cached profile values
 * from the private "info" preferences into the shared Params fields and assembles the views.
 * onClick dispatches by view tag to getVerifyCode, checkAccount or the registration screen. Login
 * succeeds only when the server reports status "1" for the phone and both the phone and code match
 * what getVerifyCode stored in Params. A Timer drives a resend countdown through timeHandler, with
 * progress kept in Params.times so it survives pause, resume and destroy.
 */
package com.sybetia.diantui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Every clickable view shares this activity as its listener, and onClick tells them apart by the
 * string tag set on each view, not by id.
 */
public class ToLogActivity extends AppCompatActivity implements View.OnClickListener{

    EditText phone_input,identify_input;

    Button send,log;
    TextView goRegister;
    /**
     * A single editor on the "info" preferences, created in onCreate and reused by checkAccount
     * and the log branch; each batch of puts is committed with apply().
     */
    SharedPreferences.Editor editor;

    /**
     * Recreated on every checkAccount call; the log branch of onClick creates it only when it is
     * still null.
     */
    NetworkUtils network;
    /**
     * Assigned when a code is sent successfully; cancelled when the countdown reaches 60 or the
     * activity is destroyed.
     */
    Timer timer;
    ProgressDialog progressDialog;


    Intent intent;
    /**
     * Written only when checkAccount reaches the server; when the network is unavailable it keeps
     * its previous value, and onClick then shows the network toast instead of reading it.
     */
    boolean accountExists = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.to_log_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }
        // Push delivery is stopped while this screen is shown; the check skips stopPush when push
        // is already stopped.
        if (!JPushInterface.isPushStopped(getApplicationContext())) {
            JPushInterface.stopPush(getApplicationContext());
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(R.string.handle_and_wait));
        network = new NetworkUtils(this);
        SharedPreferences sharedPreferences = getSharedPreferences("info",MODE_PRIVATE);
        editor = sharedPreferences.edit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }
        //检查信息
        Params.user_phonenum = sharedPreferences.getString("phone_num",null);
        Params.signature = sharedPreferences.getString("signature",null);
        // last_account is stored as a string; when it is absent, the default is the current
        // Params.lastAccount turned into text, so parsing gives the same value back, e.g. 0.0
        // becomes "0.0" and then 0.0 again.
        Params.lastAccount = Double.parseDouble(sharedPreferences.getString("last_account",Params.lastAccount+""));
        Params.alipay_account = sharedPreferences.getString("alipay_account",null);

        //构建登陆界面
        LinearLayout wrapper = (LinearLayout)findViewById(R.id.spec_wrapper);
        //去注册
        goRegister = new TextView(this);
        LayoutParams go_register_layout = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        // Params.scale converts design pixel values to this screen, and every size in this layout
        // is multiplied by it; e.g. 64 with a scale of 0.5 gives a 32 px top margin.
        go_register_layout.setMargins(0,(int)(64*Params.scale),0,0);
        go_register_layout.gravity = Gravity.CENTER_HORIZONTAL;
        goRegister.setLayoutParams(go_register_layout);
        ColorStateList csl = getResources().getColorStateList(R.color.register_clicked);
        goRegister.setTextColor(csl);
        goRegister.setText(getText(R.string.go_register));
        goRegister.setClickable(true);
        // The tag strings set here and below are the keys that onClick switches on.
        goRegister.setTag("go_register");
        goRegister.setOnClickListener(this);
        //请输入电话
        phone_input = new EditText(this);
        LayoutParams phone_input_layout = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        phone_input_layout.setMargins((int)(32*Params.scale),(int)(64*Params.scale),
                (int)(32*Params.scale),0);
        phone_input.setPadding((int)(16*Params.scale),(int)(36*Params.scale),(int)(16*Params.scale),(int)(36*Params.scale));
        phone_input.setLayoutParams(phone_input_layout);
        phone_input.setBackgroundDrawable(getResources().getDrawable(R.drawable.paytake_outline));
        phone_input.setHintTextColor(getResources().getColor(R.color.hintColor));
        phone_input.setHint(getResources().getText(R.string.phone_hint));
        phone_input.setTag("phone_input");
        // Numeric input only brings up a digit keyboard; the phone format is still checked by
        // NetworkUtils.checkPhone before a code is sent.
        phone_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        phone_input.setTextColor(getResources().getColor(R.color.hintColor));
        phone_input.setTextSize(16);


        //横向的LinearLayout
        LinearLayout horizontal_wrapper = new LinearLayout(this);
        LayoutParams horizontal_wrapper_layout = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        horizontal_wrapper_layout.setMargins((int)(32*Params.scale),(int)(32*Params.scale),(int)(32*Params.scale),0);
        horizontal_wrapper.setLayoutParams(horizontal_wrapper_layout);
        horizontal_wrapper.setOrientation(LinearLayout.HORIZONTAL);
        //验证码
        identify_input = new EditText(this);
        // A zero width with a weight makes the row split by weight, giving 6 of 10 parts to the
        // code field and 4 of 10 to the send button.
        LayoutParams identify_input_layout = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
        identify_input_layout.weight=6f;
        identify_input_layout.setMargins(0,0,(int)(32*Params.scale),0);
        identify_input.setLayoutParams(identify_input_layout);
        identify_input.setPadding((int)(16*Params.scale),(int)(36*Params.scale),(int)(16*Params.scale),(int)(36*Params.scale));
        identify_input.setBackgroundDrawable(getResources().getDrawable(R.drawable.paytake_outline));
        identify_input.setTag("identify_input");
        identify_input.setHintTextColor(getResources().getColor(R.color.hintColor));
        identify_input.setTextSize(16);
        identify_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        identify_input.setHint(getResources().getText(R.string.identify_hint));
        identify_input.setTextColor(getResources().getColor(R.color.hintColor));
        //send
        send = new Button(this);
        LayoutParams send_layout = new LayoutParams(0,LayoutParams.WRAP_CONTENT);
        send_layout.weight = 4f;
        //不用设置margin
        initButton();
        send.setLayoutParams(send_layout);
        send.setOnClickListener(this);
        send.setTag("send");


        //log
        log = new Button(this);
        LayoutParams log_layout = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        // The large scaled top margin places the login button well below the input row.
        log_layout.setMargins((int)(32*Params.scale),(int)(880*Params.scale),(int)(32*Params.scale),0);
        log.setLayoutParams(log_layout);
        log.setOnClickListener(this);
        log.setTag("log");
        log.setText(getText(R.string.log));
        log.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_textshape));
        log.setTextColor(getResources().getColor(R.color.baseColor));

        //开装
        horizontal_wrapper.addView(identify_input);
        horizontal_wrapper.addView(send);
        wrapper.addView(phone_input);
        wrapper.addView(horizontal_wrapper);
        wrapper.addView(log);
        wrapper.addView(goRegister);
    }
    /**
     * Asks the login endpoint whether phone_num has an account; on status "1" it copies the
     * returned token, name, picture and identity fields into Params and the preferences. phone_num
     * must be a decimal integer string, because the BigInteger constructor runs outside the try
     * block. The signature is the MD5 of 2 × phone + 2 written in decimal, e.g. 13800000000 gives
     * the MD5 of "27600000002".
     */
    private void checkAccount(String phone_num){
        network = new NetworkUtils(this);
        if(network.isNetworkAvailable()) {
            String server_url = "http://203.0.113.1/diantui/index.php?s=/Home/User/login";
            String params = "&signature=" + MD5Utils.MD5("" + new BigInteger(phone_num).multiply(new BigInteger("2")).add(new BigInteger("2")))+
            "&phone="+phone_num;
            JSONObject jsonResult = network.networkPostRequest(params, server_url);
            // status is read first, so if a later field is missing or fails to parse, the catch
            // leaves status as already read, and finally decides accountExists from status alone.
            String status = "0";
            try {
                status = jsonResult.get("status").toString();
                Params.token = jsonResult.get("token").toString();
                Params.username = jsonResult.get("username").toString();
                Params.headpic_url = jsonResult.get("picture").toString();
                // isstudent is shifted to a zero-based value; identities below 2 read
                // studentdegree, others read age, and both are also shifted down by one into the
                // same detail_info. E.g. isstudent 3 gives identity 2, so age is used.
                Params.user_identity = Integer.parseInt(jsonResult.get("isstudent").toString())-1;
                if(Params.user_identity<2){
                    Params.detail_info=Integer.parseInt(jsonResult.get("studentdegree").toString())-1;
                }
                else{
                    Params.detail_info=Integer.parseInt(jsonResult.get("age").toString())-1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if(status.equals("1")){
                    accountExists = true;
                    editor.putString("token", Params.token);
                    editor.putInt("category", Params.user_identity);
                    // detail_info is stored under "age" whichever of the two server fields it came
                    // from.
                    editor.putInt("age",Params.detail_info);
                    editor.putString("username",Params.username);
                    editor.putString("headpic_url",Params.headpic_url);
                    editor.apply();
                }
                else{
                    accountExists = false;
                }
            }
        }
        else{
            Toast toast = Toast.makeText(this, getText(R.string.network_unconnected), Toast.LENGTH_LONG);
            // The toast is anchored to the top with a scaled vertical offset.
            toast.setGravity(Gravity.TOP, 0, (int)(1332*Params.scale));
            toast.show();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getTag().toString()){
            case "send":
                // The soft keyboard is hidden first so the toasts below are not covered by it.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
                if(TextUtils.isEmpty(phone_input.getText().toString())){
                    Toast.makeText(this,getText(R.string.no_empty_phone),Toast.LENGTH_LONG).show();
                }
                else{
                    // Only a phone number that passes NetworkUtils.checkPhone leads to an SMS
                    // request.
                    if(NetworkUtils.checkPhone(phone_input.getText().toString())){
                        getVerifyCode();

                    }
                    else{
                        Toast.makeText(this,getText(R.string.wrong_format_phone),Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case "go_register":
                intent = new Intent(this,SpecOneActivity.class);
                startActivity(intent);
                // finish removes the login screen, so going back from registration does not return
                // here.
                finish();
                break;
            case "log":
                String phone_num = phone_input.getText().toString();
                if(!TextUtils.isEmpty(identify_input.getText().toString())&&!TextUtils.isEmpty(phone_num)){
                    if(network==null){
                        network = new NetworkUtils(this);
                    }
                    // checkAccount runs before the code is compared, so the server is queried even
                    // when the typed code turns out to be wrong.
                    checkAccount(phone_num);

                    if(network.isNetworkAvailable()){
                        if(accountExists) {
                            // Both values must match what getVerifyCode stored, so a code sent to
                            // one number is rejected if the phone field was edited afterwards.
                            // verify_num is compared as its decimal string, e.g. 4821 must be
                            // typed exactly as "4821".
                            if (phone_num.equals(Params.verify_phone) && String.valueOf(Params.verify_num).equals(identify_input.getText().toString())) {
                                Params.user_phonenum = phone_num;
                                editor.putString("phone_num",Params.user_phonenum);
                                // Same signature formula as in checkAccount: MD5 of 2 × phone + 2
                                // in decimal.
                                Params.signature = MD5Utils.MD5("" + new BigInteger(Params.user_phonenum).multiply(new BigInteger("2")).add(new BigInteger("2")));
                                editor.putString("signature", Params.signature);
                                editor.apply();
                                // Re-reads the preferences until phone_num or signature reads as
                                // non-empty, and only then opens WebActivity.
                                while(true){
                                    SharedPreferences sharedPreferences = getSharedPreferences("info", MODE_PRIVATE);
                                    if(!sharedPreferences.getString("phone_num", "").equals("")||!sharedPreferences.getString("signature","").equals("")){
                                        break;
                                    }
                                }
                                intent = new Intent(this,WebActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            else
                            {
                                Toast.makeText(this,getText(R.string.verify_code_error), Toast.LENGTH_LONG).show();
                            }
                        }
                        else{
                            Toast.makeText(this,getText(R.string.new_account),Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        Toast.makeText(this,getText(R.string.network_unconnected), Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    // The phone check comes first, so when both fields are empty the user sees the
                    // empty-phone message.
                    if(TextUtils.isEmpty(phone_num)){
                        Toast.makeText(this, getText(R.string.no_empty_phone),Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(this, getText(R.string.verify_code_empty), Toast.LENGTH_LONG).show();
                    }
                }


                break;
            default:
                break;
        }
    }

    /**
     * Restores the send button's clickable look and text; clickability itself is set by the
     * callers.
     */
    private void initButton(){
        send.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_textshape));
        send.setTextColor(getResources().getColor(R.color.baseColor));
        send.setText(getResources().getText(R.string.get_identify_code));
        send.setTextSize(16);
        send.setTag("send");
    }

    /**
     * Created on the main thread, so Timer ticks from the background timer thread reach the views
     * through it. Message 0 advances the countdown, where Params.times counts elapsed ticks and
     * the label shows 59 minus that count before incrementing; e.g. times 0 shows 59 and times 59
     * shows 0. On the tick where times equals 60, the timer stops, the button is restored and
     * times goes back to 0.
     */
    Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if(Params.times==60){
                        send.setText(getResources().getText(R.string.get_identify_code));
                        if(timer!=null){
                            timer.cancel();
                        }
                        initButton();
                        send.setClickable(true);
                        Params.times = 0;
                    }
                    else{
                        send.setText(59-Params.times + " " +getResources().getText(R.string.timing));
                        send.setBackgroundDrawable(getResources().getDrawable(R.drawable.unclickable));
                        ++Params.times;
                        send.setTextSize(14);
                        send.setBackgroundDrawable(getResources().getDrawable(R.drawable.unclickable));
                        send.setTextColor(getResources().getColor(R.color.unclickable_text));
                        send.setClickable(false);
                    }
                    break;
                case 1:
                    // Message 1, sent from onPause, advances the count by one without touching any
                    // view.
                    ++Params.times;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Generates a random four-digit code, sends it by SMS with a GET request, and starts the
     * countdown only when the reply's returnstatus is "Success". The send button is disabled for
     * the whole call and re-enabled on every path that fails.
     */
    private void getVerifyCode(){
        send.setClickable(false);
        boolean isSuccess = false;
        if(network.isNetworkAvailable()) {
            try {
                Random random = new SecureRandom();
                // nextInt spans the whole int range and is redrawn until it falls within 1000 to
                // 9999, so each four-digit value is equally likely.
                Params.verify_num = random.nextInt();
                while(Params.verify_num>9999||Params.verify_num<1000){
                    Params.verify_num = random.nextInt();
                }
                // The SMS text is the code placed between two string resources and URL-encoded;
                // the phone number is appended as typed.
                String param = "mobile="+
                        phone_input.getText().toString()+
                        "&content="+
                        URLEncoder.encode(getText(R.string.verify_hint).toString()+ Params.verify_num +getText(R.string.verify_time).toString()) +
                        "&tag=2";
                String server_url = "http://apis.baidu.com/kingtto_media/106sms/106sms?";
                server_url+=param;
                JSONObject jsonObject = network.networkGetRequest(server_url);
                // A missing returnstatus throws into the catch, which leaves isSuccess false.
                String status = jsonObject.getString("returnstatus");
                if(status.equals("Success")){
                    isSuccess = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if(isSuccess){
                    Toast.makeText(this, getString(R.string.success_get_verify),Toast.LENGTH_LONG).show();
                    // The phone is recorded only on success, so the login check compares against
                    // the number the code was actually sent to.
                    Params.verify_phone = phone_input.getText().toString();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = 0;
                            timeHandler.sendMessage(message);
                        }
                    };
                    timer = new Timer();
                    // The first tick fires at once and then one every 1000 ms, so 60 countdown
                    // ticks are followed by the reset tick.
                    timer.schedule(timerTask,0,1000);
                }
                else{
                    send.setClickable(true);
                }
            }
        }
        else{
            Toast.makeText(this, getString(R.string.fail_get_verify),Toast.LENGTH_LONG).show();
            send.setClickable(true);
        }
    }
    @Override
    public void onPause(){
        // A countdown is in progress when times is not a multiple of 60 (0 counts as idle), and
        // one extra tick is then queued. The typed phone is saved to Params so onResume can
        // restore it.
        if(Params.times%60!=0) {
            Message message =new Message();
            message.what = 1;
            timeHandler.sendMessage(message);
        }
        Params.phone_num_input =phone_input.getText().toString();
        super.onPause();
    }
    @Override
    public void onDestroy(){
        // Resets the shared countdown so a new instance of this screen starts with the button
        // idle.
        Params.times = 0;
        if(timer!=null) {
            timer.cancel();
        }
        super.onDestroy();
    }
    @Override
    public void onResume(){
        super.onResume();
        phone_input.setText(Params.phone_num_input);
        // If a countdown was in progress and the timer still exists, an immediate tick refreshes
        // the label. Without a timer, times is forced to 60 so the queued tick takes the reset
        // branch and the button becomes usable again.
        if(Params.times%60!=0) {
            if (timer != null) {
                Message message = new Message();
                message.what = 0;
                timeHandler.sendMessage(message);
            }
            else{
                Params.times = 60;
                Message message = timeHandler.obtainMessage();
                message.what = 0;
                timeHandler.sendMessage(message);
            }


        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        PackageManager pm = this.getPackageManager();
        ResolveInfo homeInfo =pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory
                (Intent.CATEGORY_HOME),0);
        // The back key launches the resolved home activity, so the user leaves for the launcher
        // while this screen stays in place; all other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityInfo ai=homeInfo.activityInfo;
            Intent startIntent=new Intent(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startIntent.setComponent(new ComponentName(ai.packageName,ai.name));
            startActivitySafely(startIntent);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    /**
     * Adds FLAG_ACTIVITY_NEW_TASK and catches any launch failure, showing a short toast instead of
     * letting the exception propagate.
     */
    private void startActivitySafely(Intent intent){
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
        }
    }
}
