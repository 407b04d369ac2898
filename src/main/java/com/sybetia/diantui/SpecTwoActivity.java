/*
 * Second of four steps in a flow, shown by four indicator dots with the second highlighted: the
 * user enters a phone number, requests an SMS verification code, and moves on to SpecThreeActivity
 * only when the typed number and code match what was last sent. onCreate builds the whole form in
 * code, sizing it by Params.scale. The send button calls getVerifyCode, which draws a random
 * four-digit code and sends it through an HTTP request. On success it starts a one-second Timer
 * whose ticks pass through the Handler to run a 60-second countdown on the button. The tick
 * counter, the sent code and phone, and the draft input text live in static Params fields, so they
 * outlive this instance, and onPause/onResume use them to save and restore the screen.
 */
package com.sybetia.diantui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for both buttons and tells them apart by view tag, "send_btn" or
 * "next_step".
 */
public class SpecTwoActivity extends AppCompatActivity implements View.OnClickListener{

    public EditText phone_input;
    public EditText identify_input;
    ProgressDialog progressDialog;
    Button send;
    Button next_step;
    ImageView[] circles;
    NetworkUtils network;
    /**
     * Set only after a successful send and cancelled when the countdown reaches 60 or the activity
     * is destroyed; a new instance starts with it null.
     */
    Timer timer=null;
    /**
     * The Timer ticks on its own thread, so it posts messages here and the button is changed on
     * the main thread; what=0 advances the countdown and what=1 only bumps the counter.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Params.times counts ticks since the send. The tick seen with times 0 shows
                    // 59, the one with times 59 shows 0 and leaves times at 60, and the next tick
                    // lands here, so one countdown spans 61 ticks, about a minute.
                    if (Params.times==60){
                        send.setText(getResources().getText(R.string.get_identify_code));
                        if (timer!=null){
                            timer.cancel();
                        }
                        initButton();
                        send.setClickable(true);
                        // Back to 0 so the times%60 checks in onPause and onResume treat the
                        // countdown as idle.
                        Params.times=0;
                    }else {
                        send.setText(59-Params.times+" "+getResources().getText(R.string.timing));
                        send.setTextSize(14);
                        send.setBackgroundDrawable(getResources().getDrawable(R.drawable.unclickable));
                        Params.times++;
                        send.setBackgroundDrawable(getResources().getDrawable(R.drawable.unclickable));
                        send.setTextColor(getResources().getColor(R.color.unclickable_text));
                        send.setClickable(false);
                    }
                    break;
                case 1:
                    // Sent from onPause while a countdown is running; it adds one tick without
                    // touching the button.
                    Params.times++;
                    break;
                case 2:
                    Toast.makeText(SpecTwoActivity.this,getString(R.string.network_unconnected),Toast.LENGTH_LONG).show();
                    break;
                default:break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_layout);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            SystemBarTintManager tintManager=new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }

        network=new NetworkUtils(this);
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage(getText(R.string.handle_and_wait));

        LinearLayout wrapper=(LinearLayout)findViewById(R.id.spec_wrapper);
        LinearLayout register_bottom=(LinearLayout)findViewById(R.id.register_bottom);


        phone_input=new EditText(this);
        LinearLayout.LayoutParams phone_input_layout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Sizes are design pixels for a 1080-pixel-wide screen times Params.scale; with scale 0.5
        // the 64 top margin becomes 32 px.
        phone_input_layout.setMargins((int)(32*Params.scale),(int)(64*Params.scale),(int)(32*Params.scale),0);
        phone_input.setPadding((int)(16*Params.scale),(int)(36*Params.scale),(int)(16*Params.scale),(int)(36*Params.scale));
        phone_input.setLayoutParams(phone_input_layout);
        phone_input.setBackgroundDrawable(getResources().getDrawable(R.drawable.paytake_outline));
        phone_input.setHintTextColor(getResources().getColor(R.color.hintColor));
        phone_input.setHint(getResources().getText(R.string.phone_hint));
        phone_input.setTag("phone_input");
        phone_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        phone_input.setTextColor(getResources().getColor(R.color.hintColor));
        phone_input.setTextSize(16);

        LinearLayout horizontal_wrapper=new LinearLayout(this);
        LinearLayout.LayoutParams horizontal_wrapper_layout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        horizontal_wrapper_layout.setMargins((int)(32*Params.scale),(int)(32*Params.scale),(int)(32*Params.scale),0);
        horizontal_wrapper.setLayoutParams(horizontal_wrapper_layout);
        horizontal_wrapper.setOrientation(LinearLayout.HORIZONTAL);

        identify_input=new EditText(this);
        // Width 0 with weights 6 and 4 splits the row 60/40 between the code field and the send
        // button.
        LinearLayout.LayoutParams identify_input_layout=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        identify_input_layout.weight=6;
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

        send=new Button(this);
        LinearLayout.LayoutParams send_layout=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        send_layout.weight=4;
        send.setLayoutParams(send_layout);
        // initButton also sets the "send_btn" tag that onClick matches on, so it has to run before
        // the button can be clicked.
        initButton();
        send.setOnClickListener(this);

        circles=new ImageView[4];

        LinearLayout circle_wrapper=new LinearLayout(this);
        LinearLayout.LayoutParams circle_wrapper_layout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        circle_wrapper.setOrientation(LinearLayout.HORIZONTAL);
        circle_wrapper.setLayoutParams(circle_wrapper_layout);
        circle_wrapper.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams circle_layout=new LinearLayout.LayoutParams((int)(29 * Params.scale),(int)(29 * Params.scale));
        circle_layout.setMargins((int) (24 * Params.scale), (int) (24 * Params.scale), (int) (24 * Params.scale), (int) (24 * Params.scale));

        // Only index 1, the second dot, gets the current-step drawable.
        for(int i=0;i<4;i++){
            circles[i]=new ImageView(this);
            if (i==1){
                circles[i].setImageDrawable(getResources().getDrawable(R.drawable.current_circle));
            }else{
                circles[i].setImageDrawable(getResources().getDrawable(R.drawable.original_circle));
            }
            circles[i].setLayoutParams(circle_layout);
            circle_wrapper.addView(circles[i]);
        }
        next_step=new Button(this);
        next_step.setText(getResources().getText(R.string.next_step));
        next_step.setTextSize(18);
        next_step.setTextColor(getResources().getColor(R.color.baseColor));
        next_step.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_textshape));
        LinearLayout.LayoutParams button_layout=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        button_layout.setMargins((int)(32*Params.scale),(int)(80*Params.scale),(int)(32*Params.scale),0);
        next_step.setLayoutParams(button_layout);
        next_step.setTag("next_step");
        next_step.setOnClickListener(this);

        horizontal_wrapper.addView(identify_input);
        horizontal_wrapper.addView(send);

        wrapper.addView(phone_input);
        wrapper.addView(horizontal_wrapper);

        register_bottom.addView(circle_wrapper);
        register_bottom.addView(next_step);

    }

    /**
     * Restores the send button's idle look, undoing the grey countdown styling; used at creation
     * and when the countdown ends. Clickability is left to the callers.
     */
    private void initButton(){
        send.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_textshape));
        send.setText(getResources().getText(R.string.get_identify_code));
        send.setTextColor(getResources().getColor(R.color.baseColor));
        send.setTextSize(16);
        send.setTag("send_btn");
    }

    @Override
    public void onClick(View v) {
        if (v.getTag().toString().equals("send_btn")){
            // Hides the soft keyboard before the request and its toast.
            InputMethodManager imm = ( InputMethodManager ) getSystemService(Context. INPUT_METHOD_SERVICE );
            if ( imm != null ) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
            // Only emptiness is checked; any non-empty text is sent as the mobile number.
            if (!TextUtils.isEmpty(phone_input.getText().toString())){
                getVerifyCode();
            }else{
                Toast.makeText(SpecTwoActivity.this,getText(R.string.no_empty_phone),Toast.LENGTH_LONG).show();
            }
        }else if(v.getTag().toString().equals("next_step")){
            String phone_num=phone_input.getText().toString();
            if (TextUtils.isEmpty(phone_num)){
                Toast.makeText(SpecTwoActivity.this,getText(R.string.no_empty_phone),Toast.LENGTH_LONG).show();
            }else{
                if (!TextUtils.isEmpty(identify_input.getText().toString())){
                    // Passes only if the phone field still equals the number the code was sent to
                    // and the typed code is exactly the decimal form of Params.verify_num: with
                    // code 4821, "4821" passes but "04821" fails.
                    if (phone_num.equals(Params.verify_phone)&&String.valueOf(Params.verify_num).equals(identify_input.getText().toString())){
                        Params.user_phonenum=phone_num;
                        Intent intent = new Intent(this,SpecThreeActivity. class );
                        startActivity(intent);
                        finish();
                    }else{
                        Toast.makeText(SpecTwoActivity.this,getText(R.string.verify_code_error),Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(SpecTwoActivity.this,getText(R.string.verify_code_empty),Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs the request synchronously in the click handler, with the send button unclickable
     * meanwhile. Any exception thrown while building, sending or parsing leaves isSuccess false,
     * so the finally block reports failure and makes the button clickable again. Only a "Success"
     * status records the phone and starts the countdown.
     */
    private void getVerifyCode(){
        TimerTask task;
        boolean isSuccess=false;
        send.setClickable(false);
        if (network.isNetworkAvailable()){
            try {
                // nextInt() spans the full int range, so a draw lands in 1000..9999 with a chance
                // of about 9000 in 4.29 billion; the loop keeps drawing until one does.
                Random random=new SecureRandom();
                // draw until a four-digit code comes up
                do {
                    Params.verify_num=random.nextInt();
                }while (Params.verify_num>9999||Params.verify_num<1000);
                // The SMS text is the verify_hint string, then the code, then the verify_time
                // string. It is URL-encoded with the platform default charset, as is the phone
                // text.
                String param="mobile="+URLEncoder.encode(phone_input.getText().toString())+"&"+"content="+ URLEncoder.encode(getText(R.string.verify_hint).toString()+Params.verify_num+getText(R.string.verify_time).toString())+"&tag=2";
                String url="http://apis.baidu.com/kingtto_media/106sms/106sms?"+param;
                JSONObject jsonObject=network.networkGetRequest(url);
                String returnstatus=jsonObject.getString("returnstatus");
                isSuccess= returnstatus.equals("Success");
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                String text=null;
                if (isSuccess){
                    text=getString(R.string.success_get_verify);
                    // verify_phone is set only here, so the next-step check ties the code to the
                    // number it was sent to, even if the field is edited afterwards.
                    Params.verify_phone=phone_input.getText().toString();
                    Toast.makeText(this,text,Toast.LENGTH_LONG).show();
                    task = new TimerTask() {
                        public void run() {
                            Message message=handler.obtainMessage();
                            message.what=0;
                            handler.sendMessage(message);
                        }
                    };
                    timer = new Timer();
                    // The first tick fires at once, then one every 1000 ms.
                    timer.schedule(task, 0, 1000);
                }else{
                    text=getString(R.string.fail_get_verify);
                    Toast.makeText(this,text,Toast.LENGTH_LONG).show();
                    send.setClickable(true);
                }
            }
        }
        else{
            Toast.makeText(SpecTwoActivity.this,getString(R.string.fail_get_verify),Toast.LENGTH_LONG).show();
            send.setClickable(true);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // A nonzero times%60 means a countdown is in progress; a count of 60 reads as idle, since
        // the handler is about to reset it.
        if (Params.times%60!=0){
            Message message=new Message();
            message.what=1;
            handler.sendMessage(message);
        }
        // Drafts are copied to Params so onResume can put them back, even in a new instance of
        // this activity.
        Params.phone_num_input=phone_input.getText().toString();
        Params.identity_input=identify_input.getText().toString();
    }

    @Override
    public void onDestroy(){
        // Clearing the counter means a later instance starts with no countdown, matching its fresh
        // null timer.
        Params.times=0;
        if (timer!=null){
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PackageManager pm = this.getPackageManager();
        ResolveInfo homeInfo = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            ActivityInfo ai = homeInfo.activityInfo;
            Intent startIntent = new Intent(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startIntent.setComponent(new ComponentName(ai.packageName, ai.name));
            startActivitySafely(startIntent);
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    private void startActivitySafely(Intent intent) {
        // NEW_TASK lets the home activity start in its own task; a launch failure is caught and
        // shown as a short toast.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume(){
        // Reloads the scale saved by the splash screen, falling back to 1.0 if absent; views built
        // in onCreate used whatever Params held at that time.
        SharedPreferences sharedPreferences=getSharedPreferences("info",Context.MODE_PRIVATE);
        Params.scale=sharedPreferences.getFloat("scale",1.0f);

        super.onResume();
        if (network==null){
            network=new NetworkUtils(this);
        }
        phone_input.setText(Params.phone_num_input);
        identify_input.setText(Params.identity_input);
        // With a live timer, one extra tick is sent. With no timer, as after recreation, times is
        // forced to 60 so the tick ends the countdown and restores the button.
        if (Params.times%60!=0){
            if (timer!=null){
                Message message = new Message();
                message.what = 0;
                handler.sendMessage(message);
            }else{
                Params.times = 60;
                Message message = handler.obtainMessage();
                message.what = 0;
                handler.sendMessage(message);
            }

        }

    }
}
