/*
 * Lets the user enter a new nickname and submits it to the server when the done button is pressed.
 * onCreate builds the toolbar and the done button, and adds an EditText to the wrapper layout.
 * onClick posts the token, signature, phone number and URL-encoded name through NetworkUtils, then
 * acts on the returned status. Status "1" stores the name in the "info" preferences and in
 * Params.username, "10" sends the user to ToLogActivity, and any other value shows a network
 * error.
 */
package com.sybetia.diantui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

/*
* 更改用户昵称
* */
public class UpdateNickname extends AppCompatActivity implements OnClickListener{

    /**
     * Last status returned by the server, kept across clicks; it starts at "0", so a request that
     * throws on a first attempt lands in the error branch.
     */
    String status = "0";
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.attr_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }

        // The editor is created once here and reused when a successful rename is saved.
        sharedPreferences = getSharedPreferences("info", MODE_PRIVATE);
        if(sharedPreferences!=null) {
            editor = sharedPreferences.edit();
        }

        LinearLayout wrapper = (LinearLayout)findViewById(R.id.wrapper);
        wrapper.setBackgroundColor(getResources().getColor(R.color.edittext_grey));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateNickname.this.finish();
            }
        });

        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.nickname);

        TextView finish = (TextView)findViewById(R.id.btn_finish);
        finish.setText(getText(R.string.done));
        finish.setOnClickListener(this);
        finish.setTextSize((int) (16 * Params.scale));

        input = new EditText(this);
        LinearLayout.LayoutParams input_layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        input_layoutparams.setMargins(0, (int) (32 * Params.scale), 0, 0);
        input.setLayoutParams(input_layoutparams);
        input.setBackgroundColor(getResources().getColor(R.color.btn_textColor));
        input.setHint(getText(R.string.input_new_name));
        input.setHintTextColor(getResources().getColor(R.color.unclickable_btn));
        input.setTextSize(16);
        input.setPadding((int) (64 * Params.scale), (int) (40 * Params.scale), (int) (64 * Params.scale), (int) (40 * Params.scale));

        wrapper.addView(input);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_finish) {
            String new_nickname = input.getText().toString();
            // An empty field shows the empty-nickname toast without sending anything; a name made
            // only of spaces is not empty and is sent.
            if(!TextUtils.isEmpty(new_nickname)) {
                try {
                    // The name is form-encoded as UTF-8, so "a b" goes out as "a+b"; the token,
                    // signature and phone are appended as they are.
                    String param = "&token=" + Params.token + "&signature=" + Params.signature + "&phone=" + Params.user_phonenum + "&username=" + URLEncoder.encode(new_nickname,"UTF-8");
                    String api_url = "http://203.0.113.1/diantui/index.php?s=/Home/User/updateusername";
                    // get("status").toString() turns whatever value comes back into text for the
                    // string comparisons below.
                    status = new NetworkUtils(this).networkPostRequest(param, api_url).get("status").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs even when the request throws, so in that case the
                    // branch taken depends on the status left from before.
                    if(status.equals("1")) {
                        editor.putString("username", new_nickname);
                        editor.apply();
                        Toast.makeText(getApplicationContext(), getText(R.string.success_submit), Toast.LENGTH_LONG).show();
                        Params.username = new_nickname;
                        // 等待新昵称写入生效
                        while (!sharedPreferences.getString("username","").equals(new_nickname)) {

                        }
                        this.finish();
                    } else if (status.equals("10")) {
                        Toast.makeText(this, getText(R.string.log_expired).toString(), Toast.LENGTH_LONG).show();
                        Intent intent=new Intent (this,ToLogActivity.class);
                        startActivity(intent);
                        this.finish();
                    } else
                        Toast.makeText(this, getText(R.string.error_network), Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, getText(R.string.empty_nickname), Toast.LENGTH_LONG).show();
        }
    }
}
