/*
 * Builds a setup screen in code on top of spec_layout. It stops push delivery and adds a logo, two
 * text lines, a four-dot progress row, an agreement toggle with its hint and a next button, then
 * stores the device IP in Params.IPAddress when a network is up. Every click comes through
 * onClick, which switches on the view's string tag. The isProtocolAgreed flag decides whether next
 * opens SpecTwoActivity, which replaces this screen. Sizes are multiplied by the shared
 * Params.scale, and Back is redirected to the home launcher instead of closing the activity.
 */
package com.sybetia.diantui;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

public class SpecOneActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Reused by onClick for both targets it opens, the next screen and the protocol page.
     */
    Intent intent;
    Button next_step;
    ProgressDialog progressDialog;

    /**
     * Starts true, so the icon first shows the agreed state and next works without touching the
     * toggle; only the "isAgree" click changes it.
     */
    boolean isProtocolAgreed = true;
    ImageView isAgree;
    TextView agreeHint;

    /**
     * The toggle swaps between these two layout params: 36 scaled units square when agreed, 40
     * when not. With scale 1.5 that is 54 px against 60 px.
     */
    LinearLayout.LayoutParams isAgree_layoutParams;
    LinearLayout.LayoutParams disagree_layoutParams;

    /**
     * Four progress dots; this screen marks index 0 with the current drawable and the rest with
     * the original one.
     */
    ImageView []circles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_layout);


        // stopPush is called only when push is still running, so reopening this screen does not
        // stop it a second time.
        if(! JPushInterface.isPushStopped(getApplicationContext())) {
            JPushInterface.stopPush(getApplicationContext());
        }

        LinearLayout wrapper = (LinearLayout) findViewById(R.id.spec_wrapper);
        LinearLayout register_bottom = (LinearLayout) findViewById(R.id.register_bottom);

        progressDialog = new ProgressDialog(SpecOneActivity.this);
        progressDialog.setMessage(getText(R.string.handle_and_wait));


        View gap = findViewById(R.id.gap);
        // A height of 0 with weight 0.4 makes the gap take a share of its parent's leftover
        // vertical space rather than a fixed height.
        LinearLayout.LayoutParams gap_layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0);
        gap_layoutParam.weight = 0.4f;
        gap.setLayoutParams(gap_layoutParam);


        ImageView logo = new ImageView(this);
        // The logo box is 360 units square times Params.scale; at scale 0.5 it is 180 px, and the
        // int cast drops any fraction.
        LinearLayout.LayoutParams logo_layout =
                new LinearLayout.LayoutParams((int)(360 * Params.scale),(int)(360 * Params.scale));

        logo_layout.gravity = Gravity.CENTER_HORIZONTAL;
        logo.setLayoutParams(logo_layout);
        logo.setImageDrawable(getResources().getDrawable(R.drawable.logo));
        // The top padding sits inside the fixed 360-unit box, so 80 of those units are empty space
        // above the image.
        logo.setPadding(0,(int)(80 * Params.scale),0,0);
        // The status bar tint is applied only on KitKat and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }

        TextView under_logo = new TextView(this);
        LinearLayout.LayoutParams title_layout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        title_layout.gravity = Gravity.CENTER_HORIZONTAL;
        title_layout.setMargins(0,(int)(16 * Params.scale),0,0);
        under_logo.setLayoutParams(title_layout);
        under_logo.setText(getResources().getText(R.string.under_logo));

        under_logo.setTextColor(getResources().getColor(R.color.textColor));
        under_logo.setTextSize(18);

        TextView end_slogan = new TextView(this);
        LinearLayout.LayoutParams slogan_layout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        slogan_layout.gravity = Gravity.CENTER_HORIZONTAL;
        slogan_layout.setMargins(0,(int)(176 * Params.scale),0,0);
        end_slogan.setLayoutParams(slogan_layout);
        end_slogan.setText(getResources().getText(R.string.end_slogan));

        end_slogan.setTextColor(getResources().getColor(R.color.textColor));
        end_slogan.setTextSize(17);


        circles = new ImageView[4];

        LinearLayout circle_wrapper = new LinearLayout(this);
        LinearLayout.LayoutParams circle_wrapper_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        circle_wrapper.setOrientation(LinearLayout.HORIZONTAL);
        circle_wrapper.setLayoutParams(circle_wrapper_layout);
        circle_wrapper.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams circle_layout = new LinearLayout.LayoutParams
                ((int)(29 * Params.scale),(int)(29 * Params.scale));

        circle_layout.setMargins((int)(24 * Params.scale),(int)(24 * Params.scale),(int)(24 * Params.scale),(int)(16 * Params.scale));
        // Only i == 0 gets the current drawable. All dots share one layout params object, so they
        // get identical size and margins.
        for(int i = 0; i < 4; i++){
            circles[i] = new ImageView(this);
            if(i == 0) {
                circles[i].setImageDrawable(getResources().getDrawable(R.drawable.current_circle));
            }else{
                circles[i].setImageDrawable(getResources().getDrawable(R.drawable.original_circle));
            }
            circles[i].setLayoutParams(circle_layout);
            circle_wrapper.addView(circles[i]);
        }

        LinearLayout agree_wrapper = new LinearLayout(this);
        LinearLayout.LayoutParams agree_layoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        agree_layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        agree_layoutParams.setMargins(0,(int)(32 * Params.scale),0,0);
        agree_wrapper.setOrientation(LinearLayout.HORIZONTAL);
        agree_wrapper.setLayoutParams(agree_layoutParams);
        isAgree = new ImageView(this);
        isAgree_layoutParams = new LinearLayout.LayoutParams((int)(36 * Params.scale), (int) (36 * Params.scale));
        isAgree_layoutParams.gravity = Gravity.CENTER_VERTICAL;
        disagree_layoutParams = new LinearLayout.LayoutParams((int)(40 * Params.scale), (int) (40 * Params.scale));
        disagree_layoutParams.gravity = Gravity.CENTER_VERTICAL;
        isAgree.setLayoutParams(isAgree_layoutParams);
        // These tags are the keys onClick switches on, so each clickable view needs a tag that
        // matches one of its cases.
        isAgree.setTag("isAgree");
        isAgree.setOnClickListener(this);
        isAgree.setImageDrawable(getResources().getDrawable(R.drawable.agree_protocol));
        agreeHint = new TextView(this);
        LinearLayout.LayoutParams agreeHint_layoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        agreeHint_layoutParams.setMargins((int)(18 * Params.scale),0,0,0);
        agreeHint.setLayoutParams(agreeHint_layoutParams);
        agreeHint.setText(getText(R.string.agree_protocol));
        agreeHint.setTextSize(10);
        agreeHint.setTextColor(getResources().getColor(R.color.darkHintColor));
        // Making the hint clickable lets it open the protocol page while the icon next to it
        // toggles agreement.
        agreeHint.setClickable(true);
        agreeHint.setTag("agreeHint");
        agreeHint.setOnClickListener(this);
        agree_wrapper.addView(isAgree);
        agree_wrapper.addView(agreeHint);


        next_step = new Button(this);
        next_step.setText(getResources().getText(R.string.next_step));
        next_step.setTextSize(18);
        next_step.setTextColor(getResources().getColor(R.color.baseColor));
        next_step.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_textshape));
        LinearLayout.LayoutParams button_layout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        button_layout.setMargins((int)(26 * Params.scale),(int)(32 * Params.scale),(int)(32 * Params.scale),0);
        next_step.setLayoutParams(button_layout);
        next_step.setTag("next_step");
        next_step.setOnClickListener(this);

        // The order of addView sets the top-to-bottom order: logo, tagline and slogan in the upper
        // wrapper, then dots, agreement row and button in the bottom area.
        wrapper.addView(logo);
        wrapper.addView(under_logo);
        wrapper.addView(end_slogan);
        register_bottom.addView(circle_wrapper);
        register_bottom.addView(agree_wrapper);
        register_bottom.addView(next_step);

        NetworkUtils networkUtils = new NetworkUtils(this);
        // Uses the Wi-Fi address when Wi-Fi is connected and getLocalIpAddress otherwise. With no
        // network it only shows a long toast and leaves Params.IPAddress unchanged.
        if(networkUtils.isNetworkAvailable()){
            if(networkUtils.isWifiConnected()) {
                Params.IPAddress = networkUtils.getWifiIP(this);
            }else {
                Params.IPAddress = networkUtils.getLocalIpAddress();
            }
        }else{
            Toast.makeText(this, getText(R.string.network_unconnected),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {

        // Calls toString on the tag, so a view without a tag would throw here; every view this
        // class registers has one.
        switch (v.getTag().toString()){

            case "next_step" :
                // finish() takes this screen off the stack, so Back from the next screen does not
                // return here.
                if(isProtocolAgreed) {
                    intent = new Intent(this, SpecTwoActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(this, getString(R.string.disagree_protocol_hint), Toast.LENGTH_LONG).show();
                }
                break;

            case "isAgree" :
                // Each tap flips the state. From agreed, the first tap sets false, shows the
                // disagree icon at 40 units and lightens the hint colour; a second tap restores
                // the agree icon, 36 units and the darker colour.
                if(isProtocolAgreed){
                    isProtocolAgreed = false;
                    isAgree.setImageDrawable(getResources().getDrawable(R.drawable.disagree_protocol));
                    isAgree.setLayoutParams(disagree_layoutParams);
                    agreeHint.setTextColor(getResources().getColor(R.color.hintColor));

                }else{
                    isProtocolAgreed = true;
                    isAgree.setImageDrawable(getResources().getDrawable(R.drawable.agree_protocol));
                    isAgree.setLayoutParams(isAgree_layoutParams);
                    agreeHint.setTextColor(getResources().getColor(R.color.darkHintColor));
                }
                break;

            case "agreeHint" :
                // Opens the protocol page in AdvertiseActivity, passing the page address as "url",
                // the heading as "title" and "isProtocol". The agreement state does not change.
                intent = new Intent(this, AdvertiseActivity.class);
                intent.putExtra("isProtocol", true);
                intent.putExtra("url","http://203.0.113.1/diantui/index.php?s=/Home/Sence/protocol.html");
                intent.putExtra("title",getText(R.string.protocol));
                startActivity(intent);
                break;

            default:
                break;
        }

    }

    @Override
    protected void onResume() {
        // Reloads the scale from the private "info" preferences, with 1 when no value is stored.
        // The lifecycle runs onCreate before the first onResume, so layout built in onCreate sees
        // the value Params.scale held beforehand.
        SharedPreferences sharedPreferences = this.getSharedPreferences("info", this.MODE_PRIVATE);
        Params.scale = sharedPreferences.getFloat("scale", 1);
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //  拦截默认的返回事件
        //  调用系统主界面
        PackageManager pm = getPackageManager();
        // Resolves the default home activity on every key press, although the result is used only
        // for Back.
        ResolveInfo resolveInfo = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        boolean returnValue;
        // Back launches the home activity's component and returns true to consume the event, so
        // the default finish never runs. Other keys get normal handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
            intent.setComponent(componentName);
            startActivitySafely(intent);
            returnValue = true;
        }else{
            returnValue = super.onKeyDown(keyCode, event);
        }
        return  returnValue;
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK so the home activity starts in its own task.
     */
    private void startActivitySafely(Intent intent){
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        }catch (Exception e){
            // Any exception from the launch is caught and turned into a short toast, so a failed
            // home launch does not crash the screen.
            Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
        }
    }
}
