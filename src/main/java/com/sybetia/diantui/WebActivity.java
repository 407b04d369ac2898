/*
 * Opens the logged-in user's list page in a WebView, with a drawer holding a ToggleView that the
 * toolbar's menu icon opens. List links that carry url and id query parameters go to
 * AdvertiseActivity instead of loading. Each resume restarts push if it was stopped and reloads
 * the identity and detail from the "info" preferences into Params. When a read report is pending
 * in Params, onResume posts it and then clears it.
 */
package com.sybetia.diantui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import java.net.URLEncoder;

/*
* 主界面：广告与文章列表，侧滑菜单
* */
public class WebActivity extends AppCompatActivity {

    /**
     * The "info" preferences, also written at registration; onResume reads the identity and detail
     * from them.
     */
    SharedPreferences sharedPreferences;
    DrawerLayout drawerLayout;
    LinearLayout toggle_wrapper;
    ToggleView toggleView;
    WebView webView_body;
    NetworkUtils network;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }
        sharedPreferences = getSharedPreferences("info", MODE_PRIVATE);
        network = new NetworkUtils(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        toggle_wrapper = (LinearLayout) findViewById(R.id.toggle_wrapper);
        // The drawer's content is a ToggleView added to toggle_wrapper, the same view the
        // toolbar's navigation click opens.
        toggleView = new ToggleView(this);
        toggle_wrapper.addView(toggleView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.menu));
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(toggle_wrapper);
            }
        });
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.app_name);

        webView_body = (WebView) findViewById(R.id.webView_body);
        webView_body.getSettings().setJavaScriptEnabled(true);
        // 列表中的条目链接带有 url、id、category、title，交由广告页打开
        webView_body.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Both url and id must be present, and a link missing either loads in place like
                // any other page. For "…?url=u&id=7&category=c&title=t", the list stays and
                // AdvertiseActivity starts with those four values.
                if (uri.getQueryParameter("url") != null && uri.getQueryParameter("id") != null) {
                    Intent intent = new Intent(WebActivity.this, AdvertiseActivity.class);
                    intent.putExtra("url", uri.getQueryParameter("url"));
                    intent.putExtra("id", uri.getQueryParameter("id"));
                    intent.putExtra("category", uri.getQueryParameter("category"));
                    intent.putExtra("title", uri.getQueryParameter("title"));
                    // The title is sent twice, under both "title" and "push_title".
                    intent.putExtra("push_title", uri.getQueryParameter("title"));
                    startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
                // Both branches return true, so the WebView never handles navigation on its own.
                return true;
            }
        });
        // The list URL ends with the phone number from Params as its last path segment.
        webView_body.loadUrl("http://203.0.113.1/diantui/index.php?s=/Home/Ads/index/phone/" + Params.user_phonenum);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Push delivery resumes whenever this screen comes back while push is stopped.
        if (JPushInterface.isPushStopped(getApplicationContext())) {
            JPushInterface.resumePush(getApplicationContext());
        }
        // Both defaults are 0, so with nothing saved the user counts as identity 0 with detail 0.
        Params.user_identity = sharedPreferences.getInt("category", 0);
        Params.detail_info = sharedPreferences.getInt("age", 0);
        // A report is sent only when endTime is non-empty and id is set; startTime alone never
        // triggers it.
        if (Params.endTime != null && !Params.endTime.equals("") && Params.id != null) {
            recordRead();
        }
    }

    // 上报广告页交回的阅读时间，然后清除
    private void recordRead() {
        String status = "0";
        try {
            // Only the two times are URL-encoded, so characters such as spaces or colons in them
            // stay inside their field; all other values are sent as they are.
            String params = "&token=" + Params.token +
                    "&signature=" + Params.signature +
                    "&phone=" + Params.user_phonenum +
                    "&category=" + Params.category +
                    "&id=" + Params.id +
                    "&starttime=" + URLEncoder.encode(Params.startTime, "UTF-8") +
                    "&endtime=" + URLEncoder.encode(Params.endTime, "UTF-8");
            // A failed request returns null, so get throws into the catch and status stays "0".
            status = network.networkPostRequest(params, "http://203.0.113.1/diantui/index.php?s=/Home/Read/record").get("status").toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block clears the pending report whether or not the post succeeded, so a
            // failed report is not retried on the next resume.
            Params.startTime = "";
            Params.endTime = "";
            Params.id = null;
            Params.category = null;
            // Status "10" is treated as an expired login: a toast shows, the login screen opens
            // and this screen finishes.
            if (status.equals("10")) {
                Toast.makeText(this, getText(R.string.log_expired).toString(), Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, ToLogActivity.class));
                finish();
            }
        }
    }
}
