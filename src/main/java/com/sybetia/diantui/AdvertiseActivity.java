/*
 * Shows a web page in a WebView and, for non-protocol pages, adds a drop-down menu for collecting
 * the item or sharing it to WeChat, QQ or Qzone, while timing how long the page is viewed.
 * onCreate reads the launching Intent. In reload mode it keeps only id and category and shows a
 * refresh panel. Otherwise it loads the given url directly. Tapping refresh posts id and category
 * to the server, and a status of "1" supplies the url that load() opens. Leaving by the back key
 * or the toolbar arrow copies start time, end time, id and category into Params before finishing.
 * Each share also posts a record, tagged with its type, to one share endpoint.
 */
package com.sybetia.diantui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AdvertiseActivity extends AppCompatActivity implements View.OnClickListener {
    WebView webView_body;
    String url;
    /**
     * True for protocol pages: no menu and no WeChat api are built, id, category and push_title
     * stay unread, and no start time is recorded.
     */
    boolean isProtocol;

    ImageButton collect_menu;
    LinearLayout reload_layout;
    LinearLayout to_collect;
    LinearLayout.LayoutParams menu_item_layout;
    TextView collect_hint;
    TextView to_friend;
    TextView weixin_share;
    TextView qq_share;
    TextView qzone_share;
    String id;

    /**
     * category picks the refresh endpoint, where "0" selects the Ads address and any other value
     * selects the Article address; it is also sent with every post.
     */
    String category, push_title;
    String server_url;
    String params;

    ProgressDialog progressDialog;
    NetworkUtils networkUtils;
    JSONObject jsonResult;
    /**
     * Static, so one instance is shared by all instances of this activity; onCreate always
     * recreates it and onResume recreates it if it is null.
     */
    static Tencent mTencent;
    Bundle bundle;
    IWXAPI api;
    String protocol_title;
    TextView title;
    SharedPreferences sharedPreferences;

    /**
     * Stays "" on protocol pages, so Params.startTime is published as an empty string there.
     */
    String startTime="";
    String endTime="";
    /**
     * Both statuses are put back to "0" after each use, so a request that throws before assigning
     * a status takes the failure branch instead of reusing the previous reply.
     */
    String reload_status="0";
    String collect_status = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);

        reload_layout = (LinearLayout)findViewById(R.id.reload_layout);
        ImageView refresh = (ImageView) findViewById(R.id.refresh);
        refresh.setOnClickListener(this);

        networkUtils = new NetworkUtils(this);

        // Status bar tinting is applied only from API level 19 (KitKat) up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }

        sharedPreferences = getSharedPreferences("info", Context.MODE_PRIVATE);

        // Read once here and used by initMenuItem to scale the menu padding; it defaults to 1.0
        // when never stored.
        Params.scale = sharedPreferences.getFloat("scale", 1.0f);

        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());

        Intent intent = getIntent();

        if (intent != null) {
            isProtocol = intent.getBooleanExtra("isProtocol", false);
            protocol_title = intent.getStringExtra("title");

            // In reload mode no url is read, so the page appears only after a refresh reply of "1"
            // hands a url to load().
            if(intent.getBooleanExtra("reload",false))
            {
                id = intent.getStringExtra("id");
                category = intent.getStringExtra("category");
                reload_layout.setVisibility(View.VISIBLE);
            }
            else {
                url = intent.getStringExtra("url");
                // For protocol pages id, category and push_title are not read and stay null.
                if(!isProtocol)
                {
                    id = intent.getStringExtra("id");
                    category = intent.getStringExtra("category");
                    push_title = intent.getStringExtra("push_title");
                }
            }
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(R.string.handle_and_wait));

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(protocol_title);

        collect_menu = (ImageButton)findViewById(R.id.collect_menu);
        to_collect = (LinearLayout)findViewById(R.id.to_collect);

        // The menu items are built only here; their ids match the onClick cases, and api exists
        // only on this path, so every share case assumes a non-protocol page.
        if(!isProtocol)
        {
            collect_menu.setVisibility(View.VISIBLE);
            collect_menu.setOnClickListener(this);
            menu_item_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

            collect_hint = new TextView(this);
            to_friend = new TextView(this);
            weixin_share = new TextView(this);
            qq_share = new TextView(this);
            qzone_share = new TextView(this);

            initMenuItem(collect_hint,getText(R.string.collect).toString());
            initMenuItem(to_friend,getText(R.string.to_friend).toString());
            initMenuItem(weixin_share,getText(R.string.weixin_share).toString());
            initMenuItem(qq_share,getText(R.string.qq_share).toString());
            initMenuItem(qzone_share,getText(R.string.qzone_share).toString());

            // All five items share this activity as click listener, so these ids are what lets the
            // onClick switch tell them apart.
            collect_hint.setId(R.id.collect_id);
            to_friend.setId(R.id.to_friend_id);
            weixin_share.setId(R.id.weixin_share_id);
            qq_share.setId(R.id.qq_share_id);
            qzone_share.setId(R.id.qzone_share_id);

            to_collect.addView(collect_hint);
            to_collect.addView(to_friend);
            to_collect.addView(weixin_share);
            to_collect.addView(qq_share);
            to_collect.addView(qzone_share);

            api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
            api.registerApp("YOUR_WEIXIN_APP_ID");
        }

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        // Same exit path as the back key in onKeyDown: it stamps the end time, publishes the four
        // values to Params and finishes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Date date = new Date(System.currentTimeMillis());

                SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); //设置日期格式

                endTime = dfs.format(date);

                Params.startTime = startTime;
                Params.endTime = endTime;
                Params.id = id;
                Params.category = category;

                finish();
            }
        });

        webView_body = (WebView)findViewById(R.id.webView_body);
        webView_body.getSettings().setJavaScriptEnabled(true);
        webView_body.loadUrl(url);

        // The viewing clock starts when loading is requested, not when the page finishes loading.
        if(!isProtocol)
        {
            Date date = new Date(System.currentTimeMillis());

            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); //设置日期格式

            startTime = dfs.format(date);
        }

        // Every link followed inside the page loads in this same WebView; returning true tells the
        // WebView the navigation was handled here.
        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView_body.loadUrl(url);
                return true;
            }
        };

        webView_body.setWebViewClient(webViewClient);

        // While the menu is open, a touch on the page only closes it and is consumed (true);
        // otherwise false lets the WebView handle the touch normally.
        webView_body.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean back = false;
                if (to_collect.getVisibility() == View.VISIBLE){
                    to_collect.setVisibility(View.GONE);
                    back = true;
                }
                return back;
            }
        });
    }
    //初始化
    private void initMenuItem(TextView textView,String text)
    {
        // Expects menu_item_layout to be set already, as onCreate does before its calls; each item
        // gets the activity as its click listener.
        textView.setText(text);
        textView.setLayoutParams(menu_item_layout);
        textView.setTextColor(getResources().getColor(R.color.btn_textColor));
        // Padding is 64 left/right and 32 top/bottom pixels times Params.scale; with a scale of
        // 1.5 that is 96 and 48.
        textView.setPadding((int)(64*Params.scale),(int)(32*Params.scale),(int)(64*Params.scale),(int)(32*Params.scale));
        textView.setBackgroundColor(getResources().getColor(R.color.baseColor));
        textView.setClickable(true);
        textView.setOnClickListener(this);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key takes the same exit path as the toolbar arrow and is consumed by returning
        // true; every other key goes to the superclass.
        boolean back = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Date date = new Date(System.currentTimeMillis());

            SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); //设置日期格式

            endTime = dfs.format(date);

            Params.startTime = startTime;
            Params.endTime = endTime;
            Params.id = id;
            Params.category = category;

            finish();
            back = true;
        }
        else {
            back = super.onKeyDown(keyCode, event);
        }
        return back;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the menu when the activity comes back to the foreground, for example after a
        // share screen.
        if(to_collect.getVisibility() == View.VISIBLE){
            to_collect.setVisibility(View.GONE);
        }
        //这一段是与qq分享有关
        if (mTencent == null)
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        // One record endpoint serves all four share cases; only the type value in the body
        // differs.
        String send_url = "http://203.0.113.1/diantui/index.php?s=/Home/Share/record";
        switch(v.getId()){
            case R.id.collect_menu:
                // Toggles the menu between GONE and VISIBLE.
                if(to_collect.getVisibility() == View.GONE)
                {
                    to_collect.setVisibility(View.VISIBLE);
                }
                else if(to_collect.getVisibility() == View.VISIBLE)
                {
                    to_collect.setVisibility(View.GONE);
                }

                break;

            case R.id.refresh:
                try
                {
                    Log.i("what","been refresh");

                    if(category.equals("0")) {
                        server_url = "http://203.0.113.1/diantui/index.php?s=/Home/Ads/androidclick";
                    }
                    else{
                        server_url = "http://203.0.113.1/diantui/index.php?s=/Home/Article/androidclick";
                    }

                    // Unlike the share records, token comes from Params but signature and phone
                    // come from the stored preferences.
                    params = "&token=" + Params.token +
                            "&signature=" + sharedPreferences.getString("signature","") +
                            "&phone=" + sharedPreferences.getString("phone_num","") +
                            "&category=" + category +
                            "&id=" + id;

                    jsonResult = networkUtils.networkPostRequest(params, server_url);
                    // toString() makes a numeric 1 and a string "1" compare the same way below.
                    reload_status = jsonResult.get("status").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs even when the request threw; the status then still
                    // holds "0", so the network message is shown.
                    try {
                        Log.i("what","reload_status:"+reload_status);

                        // A status of "1" loads the url from the reply. A status of "10" means the
                        // login expired: it opens ToLogActivity with the current url as adver_url
                        // and finishes. Any other value shows the network message.
                        if(reload_status.equals("1")) {
                            url = jsonResult.getString("url");
                            load(url);
                        }
                        else if(reload_status.equals("10"))
                        {
                            Toast.makeText(this, getText(R.string.log_expired).toString(), Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(this, ToLogActivity.class);
                            intent.putExtra("adver_url",url);
                            startActivity(intent);
                            finish();
                        }
                        else {
                            Toast.makeText(this, getText(R.string.network_unconnected), Toast.LENGTH_LONG).show();
                        }

                        reload_status = "0";

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.qzone_share_id:
                // The Qzone call runs on a new thread, while the record post below runs at once on
                // the calling thread without waiting for the share to finish. Each share replaces
                // the shared bundle field.
                new Thread(new Runnable(){
                    @Override
                    public void run(){
                        bundle = new Bundle();
                        // Image-and-text type, carrying only a title and a target url.
                        bundle.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
                        bundle.putString(QzoneShare.SHARE_TO_QQ_TITLE, push_title);

                        bundle.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, url);

                        mTencent.shareToQzone(AdvertiseActivity.this, bundle, new BaseUiListener());
                    }
                }).start();
                Log.i("what","qzone:"+push_title+" "+url);
                String send_qzone = "&token=" + Params.token +
                        "&phone=" + Params.user_phonenum +
                        "&signature=" + Params.signature +
                        "&category=" + category +
                        "&id=" + id +
                        "&type=qzone";
                networkUtils.networkPostRequest(send_qzone, send_url);
                break;

            case R.id.qq_share_id:
                new Thread(new Runnable(){
                    @Override
                    public void run(){
                        bundle = new Bundle();
                        // Default QQ share type, carrying title, target url and this app's name.
                        bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);

                        Log.i("what","qq:"+push_title+" "+url);

                        bundle.putString(QQShare.SHARE_TO_QQ_TITLE, push_title);

                        bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
                        bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, getText(R.string.app_name).toString());
                        mTencent.shareToQQ(AdvertiseActivity.this, bundle, new BaseUiListener());
                    }
                }).start();
                String send_qq = "&token=" + Params.token +
                        "&phone=" + Params.user_phonenum +
                        "&signature=" + Params.signature +
                        "&category=" + category +
                        "&id=" + id +
                        "&type=qq";
                networkUtils.networkPostRequest(send_qq, send_url);

                break;
            case R.id.weixin_share_id:
                // Builds a WeChat web-page message for the timeline scene (Moments); to_friend
                // builds the same message for the chat scene.
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage message = new WXMediaMessage(webpage);
                message.title = push_title;
                // The thumbnail is decoded from the sign drawable on every share.
                Bitmap thumbnail = BitmapFactory.decodeResource(getResources(),R.drawable.sign);
                message.setThumbImage(thumbnail);
                SendMessageToWX.Req request = new SendMessageToWX.Req();
                // The current time in milliseconds serves as the transaction tag for this request.
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.message = message;
                request.scene = SendMessageToWX.Req.WXSceneTimeline;
                api.sendReq(request);
                String send_moments = "&token=" + Params.token +
                        "&phone=" + Params.user_phonenum +
                        "&signature=" + Params.signature +
                        "&category=" + category +
                        "&id=" + id +
                        "&type=moments";
                networkUtils.networkPostRequest(send_moments, send_url);
                break;

            case R.id.collect_id:
                server_url = "http://203.0.113.1/diantui/index.php?s=/Home/Collect/yes";
                try{
                    // Title and url are UTF-8 URL-encoded so the server gets them intact, and a
                    // null becomes an empty string.
                    params = "&token=" + Params.token +
                            "&signature=" + sharedPreferences.getString("signature","") +
                            "&phone=" + sharedPreferences.getString("phone_num","") +
                            "&category=" + category +
                            "&id=" + id +
                            "&title=" + URLEncoder.encode(push_title == null ? "" : push_title,"UTF-8") +
                            "&url=" + URLEncoder.encode(url == null ? "" : url, "UTF-8");
                    jsonResult = networkUtils.networkPostRequest(params, server_url);
                    collect_status = jsonResult.get("status").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Here only "0" counts as failure and "10" as an expired login; any other
                    // status, not just "1", is shown as a successful collect.
                    if(collect_status.equals("0"))
                    {
                        Toast.makeText(this, getText(R.string.fail_collect),Toast.LENGTH_LONG).show();
                    }
                    else if(collect_status.equals("10")) {
                        Toast.makeText(this, getText(R.string.log_expired).toString(), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(this, ToLogActivity.class);

                        startActivity(intent);
                        finish();
                    }
                    else{
                        Toast.makeText(this, getText(R.string.success_collect), Toast.LENGTH_LONG).show();
                    }
                    collect_status = "0";
                }

                // The menu closes after a collect attempt whatever the result.
                to_collect.setVisibility(View.GONE);

                break;
            case R.id.to_friend_id:
                WXWebpageObject webPage = new WXWebpageObject();
                webPage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webPage);
                msg.title = push_title;
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.sign);
                msg.setThumbImage(bitmap);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;   //好友
                api.sendReq(req);
                String send_wechat = "&token=" + Params.token +
                        "&phone=" + Params.user_phonenum +
                        "&signature=" + Params.signature +
                        "&category=" + category +
                        "&id=" + id +
                        "&type=wechat";
                networkUtils.networkPostRequest(send_wechat, send_url);
                break;
            default:
                break;
        }
    }
    //qq分享
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Hands the QQ or Qzone result back to the Tencent SDK, which reports it to a new
        // BaseUiListener.
        IUiListener qqShareListener = new BaseUiListener();

        Tencent.onActivityResultData(requestCode,resultCode,data,qqShareListener);

    }

    //执行地址
    private void load(String url)
    {
        // Used by refresh once the server returns a url: it loads the page, restarts the viewing
        // clock from this moment, and hides the refresh panel.
        webView_body.loadUrl(url);

        Date date = new Date(System.currentTimeMillis());

        SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); //设置日期格式

        startTime = dfs.format(date);

        reload_layout.setVisibility(View.GONE);
    }
}
