/*
 * Collects free-text feedback and submits it to the server after checking that it is non-blank and
 * at most 200 characters. onClick shows a progress dialog, posts the token, signature, phone
 * number and URL-encoded text through NetworkUtils, then reacts to the returned status. "0"
 * reports failure, "1" opens LoggedActivity and closes this screen, and "10" sends the user to
 * ToLogActivity. The shared status field is reset to "0" after every attempt.
 */
package com.sybetia.diantui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.URLEncoder;

public class UserFeedBack extends AppCompatActivity implements OnClickListener{

    EditText feedback_input;
    Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_feedback_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserFeedBack.this.finish();
            }
        });

        LinearLayout feedback_wrapper = (LinearLayout) findViewById(R.id.feedback_wrapper);
        feedback_wrapper.setPadding((int) (36 * Params.scale), (int) (36 * Params.scale), (int) (36 * Params.scale), (int) (200 * Params.scale));

        feedback_input = (EditText) findViewById(R.id.feedback_input);
        feedback_input.setPadding((int) (40 * Params.scale), (int) (24 * Params.scale), (int) (40 * Params.scale), (int) (24 * Params.scale));

        submit = (Button) findViewById(R.id.submit);

        submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.submit) {
            // Only space characters are removed before the emptiness check, so "   " counts as
            // empty while text with any other character passes.
            if(feedback_input.getText().toString().replace(" ","").equals("")) {
                toast = Toast.makeText(this, getText(R.string.empty_feedback), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, (int) (1332 * Params.scale));
                toast.show();
            } else if(feedback_input.getText().toString().length() > 200) {
                toast = Toast.makeText(getApplicationContext(),getText(R.string.over_length),Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, (int) (1332 * Params.scale));
                toast.show();
            } else {
                // The dialog is shown before the request and dismissed in each status branch
                // below.
                final ProgressDialog progressDialog = new ProgressDialog(UserFeedBack.this);
                progressDialog.setMessage(getText(R.string.handle_and_wait));
                progressDialog.show();

                try {
                    String api_url = "http://203.0.113.1/diantui/index.php?s=/Home/Feedback/submit";
                    // Only the content is URL-encoded as UTF-8; the token, signature and phone are
                    // appended as they are.
                    String param = "&token=" + Params.token + "&signature=" + Params.signature + "&phone=" + Params.user_phonenum + "&content=" + URLEncoder.encode(feedback_input.getText().toString(),"UTF-8");
                    status = new NetworkUtils(this).networkPostRequest(param, api_url).get("status").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // If the request throws, status is still "0" from the reset below, so the
                    // failure toast is shown.
                    if(status.equals("0")) {
                        progressDialog.dismiss();
                        toast = Toast.makeText(UserFeedBack.this, getText(R.string.fail_submit), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, (int) (1332 * Params.scale));
                        toast.show();
                    } else if(status.equals("1")) {
                        progressDialog.dismiss();
                        // LoggedActivity is opened with status true and type "users" before this
                        // screen finishes.
                        Intent intent = new Intent(UserFeedBack.this, LoggedActivity.class);
                        intent.putExtra("status", true);
                        intent.putExtra("type", "users");
                        UserFeedBack.this.startActivity(intent);
                        toast = Toast.makeText(UserFeedBack.this.getApplicationContext(),getText(R.string.success_submit),Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, (int) (1332 * Params.scale));
                        toast.show();
                        UserFeedBack.this.finish();
                    } else if (status.equals("10")) {
                        progressDialog.dismiss();
                        Toast.makeText(this, getText(R.string.log_expired).toString(), Toast.LENGTH_LONG).show();
                        Intent intent=new Intent (this,ToLogActivity.class);
                        startActivity(intent);
                        this.finish();
                    }
                    // Resetting here makes every attempt start from "0", so a "1" or "10" left
                    // from before never decides the next result.
                    status = "0";
                }
            }
        }
    }

    Toast toast;
    /**
     * Starts at "0" and changes only when a response arrives, so the failure branch is the
     * default.
     */
    String status = "0";
}
