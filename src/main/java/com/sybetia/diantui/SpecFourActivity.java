/*
 * Builds the choice rows, the progress dots and the next-step button in code, sizing each with
 * Params.scale. Tapping a row moves the single highlight kept in cur_choose. The button, told
 * apart by its "next_step" tag, calls register only when a choice is made and a network is up.
 * register posts the sign-up form through NetworkUtils. On status "1" it copies the account into
 * Params and the "info" preferences, then opens WebActivity.
 */
package com.sybetia.diantui;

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

import org.json.JSONObject;

import java.math.BigInteger;

/**
 * Fourth registration step: dot index 3 is highlighted. The user picks the detail that goes with
 * the identity of step 3 (degree for students, age range otherwise), then the account is
 * registered and the home screen opens.
 */
public class SpecFourActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * One row per detail string. A row's position in this array is also its Integer tag.
     */
    TextView []choices;
    /**
     * Index of the highlighted row, or -1 while nothing is chosen; the button refuses to register
     * while it is -1.
     */
    int cur_choose = -1;
    ImageView []circles;
    NetworkUtils network;

    @Override
    protected void onResume() {
        // Restores the scale from preferences, defaulting to 1 when none is saved. onCreate runs
        // before the first onResume, so the layout built there uses whatever scale Params already
        // held.
        SharedPreferences sharedPreferences = this.getSharedPreferences("info", this.MODE_PRIVATE);
        Params.scale = sharedPreferences.getFloat("scale", 1);
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_layout);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }

        network = new NetworkUtils(this);

        LinearLayout wrapper = (LinearLayout) findViewById(R.id.spec_wrapper);
        LinearLayout register_bottom = (LinearLayout) findViewById(R.id.register_bottom);
        wrapper.setPadding((int)(64 * Params.scale),(int)(64 * Params.scale),(int)(64 * Params.scale),(int)(64 * Params.scale));

        // students (identities 0 and 1) choose a degree, the others an age range
        String []details = getResources().getStringArray(Params.user_identity < 2 ? R.array.stu_detail : R.array.non_stu_detail);
        // The row count follows whichever array was picked, so cur_choose + 1 always lies within
        // that array's 1-based range.
        choices = new TextView[details.length];
        LinearLayout.LayoutParams choice_layout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // All rows share this one LayoutParams object, giving each a top margin of 16 * scale.
        choice_layout.setMargins(0,(int)(16 * Params.scale),0,0);
        for(int i = 0; i < details.length; i++){
            choices[i] = new TextView(this);
            choices[i].setLayoutParams(choice_layout);
            choices[i].setGravity(Gravity.CENTER);
            choices[i].setPadding(0,(int)(24 * Params.scale),0,(int)(24 * Params.scale));
            // setTextSize takes sp, so the scaled number is further scaled by the user's font size
            // setting.
            choices[i].setTextSize((int)(16 * Params.scale));
            choices[i].setText(details[i]);
            // The Integer tag is read back in onClick to find which row was tapped.
            choices[i].setTag(i);
            choices[i].setOnClickListener(this);
            // Every row starts in the unchosen style.
            unchooseState(choices[i]);
            wrapper.addView(choices[i]);
        }

        circles = new ImageView[4];
        LinearLayout circle_wrapper = new LinearLayout(this);
        circle_wrapper.setOrientation(LinearLayout.HORIZONTAL);
        circle_wrapper.setLayoutParams(new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        circle_wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams circle_layout = new LinearLayout.LayoutParams
                ((int)(29 * Params.scale),(int)(29 * Params.scale));
        circle_layout.setMargins((int)(24 * Params.scale),(int)(24 * Params.scale),(int)(24 * Params.scale),(int)(24 * Params.scale));
        for(int i = 0; i < 4; i++){
            circles[i] = new ImageView(this);
            circles[i].setImageDrawable(getResources().getDrawable(i == 3 ? R.drawable.current_circle : R.drawable.original_circle));
            circles[i].setLayoutParams(circle_layout);
            circle_wrapper.addView(circles[i]);
        }

        Button next_step = new Button(this);
        next_step.setText(getResources().getText(R.string.next_step));
        next_step.setTextSize((int)(18 * Params.scale));
        next_step.setTextColor(getResources().getColor(R.color.btn_textColor));
        next_step.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_btnshape));
        LinearLayout.LayoutParams button_layout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        button_layout.setMargins((int)(32 * Params.scale),(int)(80 * Params.scale),(int)(32 * Params.scale),0);
        next_step.setLayoutParams(button_layout);
        // A String tag sets the button apart from the rows' Integer tags in onClick.
        next_step.setTag("next_step");
        next_step.setOnClickListener(this);

        register_bottom.addView(circle_wrapper);
        register_bottom.addView(next_step);
    }

    @Override
    public void onClick(View v) {
        // Any view without the "next_step" tag is a row. Tapping row 1 while row 3 is chosen
        // restyles row 3 as unchosen, sets cur_choose to 1 and highlights row 1. Tapping the
        // chosen row again just re-highlights it.
        if(!"next_step".equals(v.getTag())){
            if(cur_choose >= 0){
                unchooseState(choices[cur_choose]);
            }
            cur_choose = (Integer) v.getTag();
            chooseState(choices[cur_choose]);
        }else if(cur_choose == -1){
            Toast.makeText(this, getText(R.string.unchoose),Toast.LENGTH_LONG).show();
        }else if(!network.isNetworkAvailable()){
            Toast.makeText(this, getText(R.string.network_unconnected),Toast.LENGTH_LONG).show();
        }else{
            // register runs on this thread and waits for the request, so the screen stays blocked
            // until the request returns.
            register();
        }
    }

    // registers the account with the phone of step 2, the identity of step 3 and the detail chosen here
    private void register(){
        // The signature is the MD5 of the decimal string of phone × 2 + 2; for phone 10000000000
        // that hashes "20000000002". BigInteger is used because an 11-digit number exceeds the int
        // range.
        String signature = MD5Utils.MD5("" + new BigInteger(Params.user_phonenum).multiply(new BigInteger("2")).add(new BigInteger("2")));
        // Identity and choice are both sent 1-based. Identity 1 with row 2 gives
        // "&phone=…&signature=…&isstudent=2&studentdegree=3", while identity 2 or higher sends the
        // row as &age= instead.
        String params = "&phone=" + Params.user_phonenum +
                "&signature=" + signature +
                "&isstudent=" + (Params.user_identity + 1) +
                (Params.user_identity < 2 ? "&studentdegree=" : "&age=") + (cur_choose + 1);
        // status stays "0" when the request fails: a null result makes get throw into the catch,
        // and the failure toast shows.
        String status = "0";
        String token = null;
        try {
            JSONObject jsonResult = network.networkPostRequest(params, "http://203.0.113.1/diantui/index.php?s=/Home/User/register");
            status = jsonResult.get("status").toString();
            token = jsonResult.get("token").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(status.equals("1")){
            Params.signature = signature;
            Params.token = token;
            Params.detail_info = cur_choose;
            SharedPreferences.Editor editor = getSharedPreferences("info", MODE_PRIVATE).edit();
            editor.putString("phone_num", Params.user_phonenum);
            editor.putString("signature", Params.signature);
            editor.putString("token", Params.token);
            // The preferences keep the 0-based identity under "category" and the 0-based row under
            // "age", even when the row is a student degree. WebActivity reads both keys back into
            // Params on resume.
            editor.putInt("category", Params.user_identity);
            editor.putInt("age", Params.detail_info);
            editor.apply();
            startActivity(new Intent(this, WebActivity.class));
            // Finishing drops this step from the back stack once the home screen opens.
            finish();
        }else{
            Toast.makeText(this, getText(R.string.fail_submit),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Back does not leave the flow. It starts the default home activity and returns true to
     * consume the key. All other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            PackageManager pm = getPackageManager();
            // Resolves whichever activity currently handles the home category, then starts it as
            // an explicit component.
            ResolveInfo resolveInfo = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            }catch (Exception e){
                // A failed start only shows a short toast; the key is still consumed.
                Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Highlights a row with the button shape and the button text color.
     */
    private void chooseState(TextView textView){
        textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_btnshape));
        textView.setTextColor(getResources().getColor(R.color.btn_textColor));
    }

    /**
     * Returns a row to the text shape and the base color.
     */
    private void unchooseState(TextView textView){
        textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_textshape));
        textView.setTextColor(getResources().getColor(R.color.baseColor));
    }
}
