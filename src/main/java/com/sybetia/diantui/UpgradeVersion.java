/*
 * Shows the release notes passed in the launching intent's "info" extra, with a confirm button
 * that starts UpdateService to fetch and install the new version. onCreate builds the toolbar and
 * adds both views to the wrapper layout, and onClick reacts only to the button's tag.
 */
package com.sybetia.diantui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UpgradeVersion extends AppCompatActivity implements OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.attr_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }

        LinearLayout wrapper = (LinearLayout) findViewById(R.id.wrapper);
        // Padding values are scaled design sizes; for example, 120 at scale 0.5 gives a 60-pixel
        // top padding.
        wrapper.setPadding((int) (32 * Params.scale), (int) (120 * Params.scale), (int) (32 * Params.scale), 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeVersion.this.finish();
            }
        });

        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.version_upgrade);

        Intent intent = getIntent();
        // A missing extra yields null, which the TextView below shows as empty text.
        String info = intent.getStringExtra("info");

        TextView newVersionIntro = new TextView(this);
        LinearLayout.LayoutParams version_layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The bottom margin of the notes separates them from the button, and both views fill the
        // width.
        version_layoutParams.setMargins(0, 0, 0, (int) (192 * Params.scale));
        version_layoutParams.gravity = Gravity.CENTER;
        newVersionIntro.setLayoutParams(version_layoutParams);
        newVersionIntro.setTag("info");
        // setTextSize takes scaled pixels, so the scale factor is applied on top of the system
        // font scaling.
        newVersionIntro.setTextSize((int) (14 * Params.scale));
        newVersionIntro.setTextColor(getResources().getColor(R.color.cur_account));
        newVersionIntro.setText(info);

        Button ensure_update = new Button(this);
        LinearLayout.LayoutParams ensure_layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ensure_update.setLayoutParams(ensure_layoutparams);
        ensure_update.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_textshape));
        ensure_update.setText(getText(R.string.ensure_upgrade));
        ensure_update.setTextSize((int) (18 * Params.scale));
        ensure_update.setTextColor(getResources().getColor(R.color.baseColor));
        // onClick checks this tag; the toolbar's back arrow has its own listener and never reaches
        // that check.
        ensure_update.setTag("ensure_update");
        ensure_update.setOnClickListener(this);

        wrapper.addView(newVersionIntro);
        wrapper.addView(ensure_update);

    }

    @Override
    public void onClick(View v) {
        // Each tap calls startService again, and a service that is already running gets another
        // onStartCommand, which begins another version check.
        if(v.getTag().toString().equals("ensure_update")) {
            Intent service_intent = new Intent(this, UpdateService.class);
            startService(service_intent);
        }
    }
}
