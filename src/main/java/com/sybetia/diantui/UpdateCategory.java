/*
 * Shows a screen of four selectable user categories and records the one tapped for
 * ChangeAccountInfo. onCreate reads the current category from the launching intent's "category"
 * extra into Params.user_identity and cur_choosed. It then builds one row per entry of
 * R.array.identity, each holding a label, a tick image and a divider below it. Each row carries a
 * string tag that onClick maps back to its index and hands to pushInfo, which stores the choice in
 * ChangeAccountInfo's static fields and closes the screen.
 */
package com.sybetia.diantui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/*
* 更改用户类别
* */
public class UpdateCategory extends AppCompatActivity implements OnClickListener{

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The status bar tint is applied only from KitKat on; older systems keep their default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }

        setContentView(R.layout.attr_layout);

        sharedPreferences = getSharedPreferences("info", MODE_PRIVATE);
        if(sharedPreferences != null) {
            editor = sharedPreferences.edit();
        }

        LinearLayout wrapper = (LinearLayout) findViewById(R.id.wrapper);
        // Pixel sizes here are design values multiplied by Params.scale and truncated to int; for
        // example, with scale 0.5 this left padding becomes 32 pixels.
        wrapper.setPadding((int) (64 * Params.scale), 0, 0, 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateCategory.this.finish();
            }
        });

        Intent intent = getIntent();
        if(intent != null) {
            // A missing extra gives 0, so the first category is treated as current;
            // Params.user_identity is overwritten here and pushInfo later compares the tapped
            // index against it.
            Params.user_identity = intent.getIntExtra("category", 0);
            cur_choosed = Params.user_identity;
        }
        network = new NetworkUtils(this);

        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.category);

        // The four arrays share one index per row, and each layout parameter object is built once
        // and shared by all four rows.
        RelativeLayout[] categories = new RelativeLayout[4];
        LinearLayout.LayoutParams category_layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        category_layout.setMargins((int) (32 * Params.scale), (int) (48 * Params.scale), 0, (int) (48 * Params.scale));

        TextView[] identity = new TextView[4];
        RelativeLayout.LayoutParams identity_layout = new RelativeLayout.LayoutParams((int) (240 * Params.scale), ViewGroup.LayoutParams.WRAP_CONTENT);

        choose_state = new ImageView[4];
        RelativeLayout.LayoutParams choose_state_layout = new RelativeLayout.LayoutParams((int) (48 * Params.scale), (int) (48 * Params.scale));
        choose_state_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        choose_state_layout.addRule(RelativeLayout.CENTER_VERTICAL);
        choose_state_layout.setMargins((int) (32 * Params.scale), 0, (int) (64 * Params.scale), 0);

        TextView[] divider = new TextView[4];
        LinearLayout.LayoutParams divider_layoutparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);

        // The loop count is fixed at four, so R.array.identity needs at least four entries or
        // getTextArray(...)[i] throws.
        for (int i = 0; i < 4; i++) {
            categories[i] = new RelativeLayout(this);
            // The tag is the only link from a tapped row back to its index: the row tagged
            // "category_2" reaches pushInfo(2) in onClick.
            categories[i].setTag("category_" + i);
            categories[i].setLayoutParams(category_layout);
            categories[i].setOnClickListener(this);

            identity[i] = new TextView(this);
            identity[i].setLayoutParams(identity_layout);
            identity[i].setTextColor(getResources().getColor(R.color.toggle_text_color));
            identity[i].setText(getResources().getTextArray(R.array.identity)[i]);

            choose_state[i] = new ImageView(this);
            choose_state[i].setLayoutParams(choose_state_layout);
            choose_state[i].setImageDrawable(getResources().getDrawable(R.drawable.tick));
            // Only the row matching the current category keeps its tick visible; the others start
            // as GONE, so they take no space.
            if(i != cur_choosed) {
                choose_state[i].setVisibility(View.GONE);
            }

            divider[i] = new TextView(this);
            divider[i].setLayoutParams(divider_layoutparams);
            divider[i].setBackgroundColor(getResources().getColor(R.color.divider_color));

            categories[i].addView(identity[i]);
            categories[i].addView(choose_state[i]);
            wrapper.addView(categories[i]);
            wrapper.addView(divider[i]);
        }
    }

    /**
     * Index of the row whose tick is shown; it starts equal to Params.user_identity and moves in
     * pushInfo.
     */
    int cur_choosed;
    /**
     * Tick images indexed like the rows, kept as a field so pushInfo can hide the old tick and
     * show the new one.
     */
    ImageView[] choose_state;

    @Override
    public void onClick(View v) {
        // Each row sets its tag before registering this listener; a tag outside the four cases
        // does nothing.
        switch (v.getTag().toString()) {
            case "category_0":
                pushInfo(0);
                break;
            case "category_1":
                pushInfo(1);
                break;
            case "category_2":
                pushInfo(2);
                break;
            case "category_3":
                pushInfo(3);
                break;
            default:
                break;
        }
    }

    // 记录所选类别，交由 ChangeAccountInfo 处理
    private void pushInfo(int index) {
        // Picking the category that is already current changes nothing but still closes the
        // screen. Otherwise the ticks swap and type 0 with the chosen index is left in
        // ChangeAccountInfo's static fields. For example, with current 1 and a tap on row 3, tick
        // 1 is hidden, tick 3 is shown and index becomes 3.
        if(Params.user_identity != index) {
            choose_state[cur_choosed].setVisibility(View.GONE);
            cur_choosed = index;
            choose_state[cur_choosed].setVisibility(View.VISIBLE);
            ChangeAccountInfo.type = 0;
            ChangeAccountInfo.index = index;
        }
        finish();
    }
    NetworkUtils network;
    String status;
}
