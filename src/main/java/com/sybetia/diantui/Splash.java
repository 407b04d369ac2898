/*
 * Launch screen that computes or reloads the UI scale factor, then routes on the saved "phone_num"
 * preference. On first run it derives Params.scale from the screen width against a 1080-pixel
 * design width and stores it in the "info" preferences, which other screens read back. A missing
 * number opens SpecOneActivity at once, the literal string "null" opens ToLogActivity, and any
 * other value loads the saved session into Params and opens WebActivity after a 1.5-second delay.
 */
package com.sybetia.diantui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class Splash extends AppCompatActivity {
    private final long SPLASH_DELAY_LENGTH = 1500;
    Handler handler = new Handler();
    Intent mainIntent;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            SystemBarTintManager tintManager=new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }
        Params.endTime="";
        Params.startTime="";
        sharedPreferences=getSharedPreferences("info",Context.MODE_PRIVATE);
        editor=sharedPreferences.edit();
        // A missing or zero stored scale marks first run; a 720-px-wide screen gives 720/1080 ≈
        // 0.667.
        if (sharedPreferences.getFloat("scale",0)==0.0){
            DisplayMetrics dm=new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Params.screen_width=dm.widthPixels;
            Params.screen_height=dm.heightPixels;
            Params.scale=Params.screen_width/1080f;
            editor.putFloat("scale",Params.scale);
            editor.putInt("screen_width",Params.screen_width);
            editor.apply();
        }else{
            Params.scale=sharedPreferences.getFloat("scale",1.0f);
            Params.screen_width=sharedPreferences.getInt("screen_width",1080);
        }

        if (sharedPreferences.getString("phone_num", "init").equals("init")) {
            mainIntent=new Intent(this,SpecOneActivity.class);
            startActivity(mainIntent);
            finish();
        }else if(sharedPreferences.getString("phone_num","").equals("null")){
            mainIntent=new Intent(this, ToLogActivity.class);
            startActivity(mainIntent);
            finish();
        }else{
            Params.user_phonenum=sharedPreferences.getString("phone_num",null);
            Params.signature=sharedPreferences.getString("signature",null);
            Params.token=sharedPreferences.getString("token",null);
            // last_account is stored as a string; if it is absent, the current Params.lastAccount
            // serves as the default through a string round trip.
            Params.lastAccount=Double.parseDouble(sharedPreferences.getString("last_account",Params.lastAccount+""));
            Params.alipay_account=sharedPreferences.getString("alipay_account",null);
            mainIntent=new Intent(this, WebActivity.class);
            handler.postDelayed(new Runnable() {
                public void run(){
                    Splash.this.startActivity(mainIntent);
                    Splash.this.finish();
                }
            }, SPLASH_DELAY_LENGTH);
        }
    }
    @Override
    protected void onDestroy(){
        // Drops the pending delayed launch if the splash is destroyed during the wait.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
