/*
 * Shows one web page under a toolbar. The title text comes from the starting intent's "title"
 * extra and the page from its "url" extra. The back arrow finishes the screen, and any link
 * clicked in the page loads in the same WebView instead of being handed to another app.
 */
package com.sybetia.diantui;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/*
* 带标题的网页：我的收藏、优惠活动
* */
public class Hybrid extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_layout);
        // The status bar is tinted black only from KitKat on; older versions keep their default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        // The toolbar's own title is blanked because the text goes into the layout's title
        // TextView instead.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getIntent().getStringExtra("title"));

        WebView webView_body = (WebView) findViewById(R.id.webView_body);
        webView_body.getSettings().setJavaScriptEnabled(true);
        webView_body.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps all navigation inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }
        });
        webView_body.loadUrl(getIntent().getStringExtra("url"));
    }
}
