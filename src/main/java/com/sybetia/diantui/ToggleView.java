/*
 * Builds a fixed-width side menu panel entirely in code: a header row with the profile picture,
 * the stored user name and the phone number, then seven icon-and-title rows whose titles come from
 * the toggle_menu string array. Sizes in dimensions, margins and paddings are multiplied by
 * Params.scale. One click handler serves the header and every row, telling them apart by view tag;
 * a menu row's tag is its own title string, which onClick compares against the same array.
 * Depending on the row it opens a screen, runs a version check over the network, or signs the user
 * out. Sign-out writes the string "null" as phone and signature to the "info" preferences, and
 * exit() reads those keys back before launching the home screen.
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
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

public class ToggleView extends LinearLayout implements View.OnClickListener{
    Context context;
    Intent intent;
    ImageView icons[];
    public ImageView headView;
    TextView titles[];
    public TextView username;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Drawables in menu order: icons_id[i] is the icon shown beside title i of toggle_menu, and
     * the seven entries match the seven rows the constructor builds.
     */
    int icons_id[] = {R.drawable.paytake,R.drawable.collection,R.drawable.bargain,R.drawable.readme
            ,R.drawable.user_feedback,R.drawable.version_upgrade,R.drawable.log_out,};
    NetworkUtils network;
    ProgressDialog progressDialog;
    String params,server_url,info;
    /**
     * Both reset to "0" before each version check, so when the reply cannot be read they stay "0"
     * and the result falls into the "not connected" branch.
     */
    String version_status = "0";
    String version_new = "0";
    LinearLayout wrappers[];
    Toast toast;
    public ToggleView(Context context) {
        super(context);
        this.context = context;
        this.network = new NetworkUtils(context);
        sharedPreferences = context.getSharedPreferences("info",Context.MODE_PRIVATE);
        this.editor = sharedPreferences.edit();
        // The panel is 840 scaled units wide, for example 420 pixels when Params.scale is 0.5, and
        // fills its parent's height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(840*Params.scale), LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        setOrientation(VERTICAL);

        LinearLayout head_wrapper = new LinearLayout(context);
        // Height 0 with weight 1 here against weight 3 for the content block splits the panel's
        // height 1:3, so the header gets a quarter.
        LinearLayout.LayoutParams head_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0);
        head_layoutParams.weight = 1;
        head_wrapper.setOrientation(HORIZONTAL);
        head_wrapper.setBackgroundResource(R.drawable.toggle_head_clicked);
        head_wrapper.setLayoutParams(head_layoutParams);
        head_wrapper.setPadding((int) (64*Params.scale), (int) (48*Params.scale), (int) (64*Params.scale), (int) (16*Params.scale));
        head_wrapper.setTag("head_wrapper");
        // Header clicks reach onClick with the tag "head_wrapper", which opens the account editing
        // screen.
        head_wrapper.setOnClickListener(this);

        headView = new ImageView(context);
        LinearLayout.LayoutParams headView_layoutParams = new LinearLayout.LayoutParams((int)(234*Params.scale),(int)(234*Params.scale));
        headView_layoutParams.gravity = Gravity.CENTER_VERTICAL;
        headView.setLayoutParams(headView_layoutParams);
        // Shows the saved profile picture if its file exists, otherwise the bundled default;
        // sign-out deletes this file, so the default returns afterwards.
        File my_file = new File(Params.headpic_address);
        if (my_file.exists())
            headView.setImageBitmap(BitmapFactory.decodeFile(Params.headpic_address));
        else
            headView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.big_headpic));
        headView.setTag("headView");

        LinearLayout head_text_wrapper = new LinearLayout(context);
        LinearLayout.LayoutParams wrap_content_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        wrap_content_layoutParams.gravity = Gravity.CENTER_VERTICAL;
        wrap_content_layoutParams.setMargins((int) (48*Params.scale),(int)(16* Params.scale),0,(int)(16* Params.scale));
        head_text_wrapper.setOrientation(VERTICAL);
        head_text_wrapper.setLayoutParams(wrap_content_layoutParams);
        username = new TextView(context);
        LinearLayout.LayoutParams username_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        username_layoutParams.gravity = Gravity.CENTER_VERTICAL;
        username_layoutParams.setMargins(0,0,0,(int)(52* Params.scale));
        username.setLayoutParams(username_layoutParams);
        TextView phone= new TextView(context);
        LinearLayout.LayoutParams phone_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        phone_layoutParams.gravity = Gravity.CENTER_VERTICAL;
        phone.setLayoutParams(phone_layoutParams);
        // Falls back to the app name when no "username" is stored, which is the case after
        // sign-out removes that key.
        username.setText(sharedPreferences.getString("username",context.getText(R.string.app_name).toString()));
        username.setTextColor(getResources().getColor(R.color.toggle_text_color));
        username.setTag("username");
        phone.setText(Params.user_phonenum);
        phone.setTextColor(getResources().getColor(R.color.toggle_text_color));
        head_text_wrapper.addView(username);
        head_text_wrapper.addView(phone);

        ImageView forward =new ImageView(context);
        LinearLayout.LayoutParams forward_layoutParams = new LinearLayout.LayoutParams((int)(32*Params.scale),(int)(32*Params.scale));
        forward_layoutParams.setMargins((int)(112*Params.scale),0,0,0);
        forward_layoutParams.gravity = Gravity.CENTER_VERTICAL;
        forward.setLayoutParams(forward_layoutParams);
        forward.setImageDrawable(getResources().getDrawable(R.drawable.forward));
        head_wrapper.addView(headView);
        head_wrapper.addView(head_text_wrapper);
        head_wrapper.addView(forward);

        TextView header_underline = new TextView(context);
        // The int cast truncates, so with scale 2.0 the line is 2 pixels tall (2.4 rounded down).
        LinearLayout.LayoutParams underline_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (1.2* Params.scale));
        header_underline.setLayoutParams(underline_layoutParams);
        header_underline.setBackgroundColor(getResources().getColor(R.color.light_grey));

        LinearLayout content_wrapper = new LinearLayout(context);
        LinearLayout.LayoutParams content_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0);
        content_layoutParams.setMargins((int)(48*Params.scale),(int)(32*Params.scale),0,0);
        content_layoutParams.weight = 3;
        content_wrapper.setOrientation(VERTICAL);
        content_wrapper.setLayoutParams(content_layoutParams);



        // All three arrays hold seven slots to match icons_id and the loop below; toggle_menu must
        // have at least seven entries.
        wrappers = new LinearLayout[7];
        icons = new ImageView[7];
        titles = new TextView[7];
        // These LayoutParams objects are shared by all seven rows, so changing one later would
        // change every row.
        LinearLayout.LayoutParams wrapper_layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        wrapper_layoutParams.setMargins(0, (int) (16* Params.scale),0,0);
        LinearLayout.LayoutParams icon_layoutParms = new LinearLayout.LayoutParams((int)(48*Params.scale),LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams title_layoutParms = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        title_layoutParms.setMargins((int)(96* Params.scale), 0, 0, 0);
        for (int i=0;i<7;i++){
            wrappers[i] = new LinearLayout(context);
            wrappers[i].setOrientation(HORIZONTAL);
            wrappers[i].setPadding((int)(48* Params.scale),(int)(29* Params.scale),0,(int)(29* Params.scale));
            wrappers[i].setBackgroundResource(R.drawable.menu_clicked);
            icons[i] = new ImageView(context);
            icons[i].setImageDrawable(getResources().getDrawable(icons_id[i]));
            titles[i] = new TextView(context);
            titles[i].setText(context.getResources().getStringArray(R.array.toggle_menu)[i]);
            titles[i].setTextColor(getResources().getColor(R.color.toggle_text_color));
            wrappers[i].setLayoutParams(wrapper_layoutParams);
            icons[i].setLayoutParams(icon_layoutParms);
            titles[i].setLayoutParams(title_layoutParms);
            wrappers[i].addView(icons[i]);
            wrappers[i].addView(titles[i]);
            content_wrapper.addView(wrappers[i]);
            // The title doubles as the click tag, which is how onClick identifies the row; if two
            // titles were equal, the first matching branch would win.
            wrappers[i].setTag(context.getResources().getStringArray(R.array.toggle_menu)[i]);
            wrappers[i].setOnClickListener(this);
            // Dividers after rows 2 and 5 split the menu into rows 0–2, rows 3–5 and row 6 alone.
            if (i==2||i==5){
                TextView underline2 = new TextView(context);
                LinearLayout.LayoutParams margin_underline_layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,(int)(1.5 * Params.scale));
                margin_underline_layoutParams.setMargins(0,(int)( 29 * Params.scale),0,(int)( 16 * Params.scale));
                underline2.setLayoutParams(margin_underline_layoutParams);
                underline2.setBackgroundColor(getResources().getColor(R.color.light_grey));
                content_wrapper.addView(underline2);
            }
        }
        addView(head_wrapper);
        addView(header_underline);
        addView(content_wrapper);
    }
    @Override
    public void onClick(View v) {
        // Dispatch is by string equality between the clicked view's tag and the menu titles, so
        // index i here must line up with the row built at index i.
        String tag[] = getResources().getStringArray(R.array.toggle_menu);
        String cur_tag = v.getTag().toString();
        if (cur_tag.equals(tag[0])) {
            intent = new Intent(context,LoggedActivity.class);
            context.startActivity(intent);
        }else if (cur_tag.equals(tag[1])){
            intent = new Intent(context,Hybrid.class);
            intent.putExtra("title",context.getText(R.string.my_collection).toString());
            // Both web pages get the current phone number appended as the final path value, and
            // Hybrid receives the page title and url as extras.
            intent.putExtra("url","http://203.0.113.1/diantui/index.php?s=/Home/Collect/all/phone/"+Params.user_phonenum);
            context.startActivity(intent);
        }else if (cur_tag.equals(tag[2])){
            intent = new Intent(context,Hybrid.class);
            intent.putExtra("title",context.getText(R.string.bargain).toString());
            intent.putExtra("url","http://203.0.113.1/diantui/index.php?s=/Home/Activity/index/phone/"+Params.user_phonenum);
            context.startActivity(intent);
        }else if (cur_tag.equals(tag[3])){
            intent = new Intent(context,ReadMe.class);
            context.startActivity(intent);
        }else if (cur_tag.equals(tag[4])){
            intent = new Intent(context,UserFeedBack.class);
            context.startActivity(intent);
        }else if (cur_tag.equals(tag[5])){
            // The version check runs only when NetworkUtils reports a connection; otherwise the
            // same "not connected" toast used below is shown.
            if (network.isNetworkAvailable()){
                version_new = "0";
                version_status = "0";
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getText(R.string.handle_and_wait));
                progressDialog.show();
                // Form-style body starting with "&"; token, signature, phone number and version
                // are concatenated as they are.
                params = "&token="+Params.token+"&signature="+Params.signature+"&phone="+Params.user_phonenum+
                        "&versionnum="+Params.version;
                server_url = "http://203.0.113.1/diantui/index.php?s=/Home/Version/newversion";
                // The reply is read as JSON; any exception while reading it, including from a null
                // result, is caught and leaves the "0" defaults in place.
                JSONObject jsonResult = network.networkPostRequest(params,server_url);
                try {
                    version_new = jsonResult.get("versionnew").toString();
                    version_status = jsonResult.get("status").toString();
                    info = jsonResult.getString("info");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs whether or not parsing succeeded, so the dialog always closes and one
                    // of the four outcomes is always shown.
                    progressDialog.dismiss();
                    // Status "10" means the login expired and leads to the sign-in screen; status
                    // "1" with versionnew "1" opens the upgrade screen; any other status shows the
                    // connection toast; status "1" otherwise reports the newest version, e.g.
                    // status 1 with versionnew 0.
                    if (version_status.equals("10")) {
                        Toast.makeText(context, context.getText(R.string.log_expired).toString(), Toast.LENGTH_LONG).show();
                        Intent log_intent = new Intent(context, ToLogActivity.class);
                        context.startActivity(log_intent);
                    } else if (version_status.equals("1") && version_new.equals("1")) {
                        // The server separates lines with "||"; the pipes are escaped because a
                        // bare | is alternation in a regex, so "a||b" becomes "a" and "b" on two
                        // lines.
                        String split_info = info.replaceAll("\\|\\|", "\n");
                        Intent upgrade_intent = new Intent(context, UpgradeVersion.class);
                        upgrade_intent.putExtra("info",split_info);
                        context.startActivity(upgrade_intent);
                    } else if (!version_status.equals("1")) {
                        Toast toast = Toast.makeText(context, context.getText(R.string.network_unconnected), Toast.LENGTH_LONG);
                        // Anchored to the top with a 1332-unit scaled offset, so it appears low on
                        // the screen rather than at the top.
                        toast.setGravity(Gravity.TOP, 0, (int) (1332 * Params.scale));
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(context, context.getText(R.string.already_newest), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, (int) (1332 * Params.scale));
                        toast.show();

                    }
                }
            }else {
                Toast toast = Toast.makeText(context, context.getText(R.string.network_unconnected), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, (int) (1332 * Params.scale));
                toast.show();
            }
        }else if (cur_tag.equals(tag[6])){
            // The current phone number, signature and token are kept under separate keys before
            // the live values are overwritten below.
            editor.putString("temp_phone_num", Params.user_phonenum);
            editor.putString("temp_signature", Params.signature);
            editor.putString("token", Params.token);
            // The literal string "null" is the signed-out marker that exit() waits for in
            // preferences.
            Params.user_phonenum = "null";
            Params.signature = "null";
            // Balance is reset to 0.01 and stored below as the string "0.01".
            Params.lastAccount = 0.01;
            File file = new File(Params.headpic_address);
            // delete() just returns false when no file exists, and that result is ignored.
            file.delete();
            editor.remove("username");
            editor.remove("category");
            editor.remove("age");
            editor.remove("picture");
            editor.putString("last_account", "" + Params.lastAccount);
            editor.putString("alipay_account", Params.alipay_account);
            editor.putString("phone_num", Params.user_phonenum);
            editor.putString("signature", Params.signature);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so exit() reading the same SharedPreferences sees "null" right after
            // this call.
            editor.apply();
            exit();
        }else if (cur_tag.equals("head_wrapper")){
            intent = new Intent(context,ChangeAccountInfo.class);
            context.startActivity(intent);
        }
    }
    /**
     * NEW_TASK is added because the target is another app's activity started from a View's
     * context; if starting throws, a short toast with the text "null" is shown instead.
     */
    private void startActivitySafely(Intent to) {
        to.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(to);
        } catch (Exception e) {
            Toast.makeText(context, "null", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Re-reads both keys until they hold "null", then launches the home screen once and breaks out
     * of the loop.
     */
    private void exit(){
        // wait until the cleared login values are stored, then open the home screen once
        while (true){
            if (sharedPreferences.getString("phone_num","").equals("null")&&
                    sharedPreferences.getString("signature","").equals("null")) {
                PackageManager pm = context.getPackageManager();
                // Resolves the activity the system would pick for the home intent and launches it
                // explicitly by its package and class name.
                ResolveInfo homeInfo = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
                ActivityInfo ai = homeInfo.activityInfo;
                Intent startIntent = new Intent(Intent.ACTION_MAIN);
                startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startIntent.setComponent(new ComponentName(ai.packageName, ai.name));
                startActivitySafely(startIntent);
                break;
            }
        }
    }
}
