/*
 * Shows a list of categories with a tick beside the current choice; tapping a row records the
 * choice in static fields of ChangeAccountInfo and closes the screen. The starting choice comes
 * from the "age" int extra, copied into both Params.detail_info and cur_choosed. Users with
 * Params.user_identity below 2 see nine rows from stu_detail, all others eight rows from
 * non_stu_detail. Each row is tagged "category_i", which onClick maps to pushInfo(i).
 */
package com.sybetia.diantui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UpdateAge extends AppCompatActivity implements View.OnClickListener{
    RelativeLayout categories[];
    TextView choices[];
    ImageView choose_state[];
    TextView underline[];
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    NetworkUtils network;
    /**
     * Index of the row whose tick is visible when the list is built; pushInfo hides the tick at
     * this index when the choice changes.
     */
    int cur_choosed;
    String status = "0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attr_layout);
        // Status bar tinting through SystemBarTintManager is applied only from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }
        sharedPreferences = getSharedPreferences("info", MODE_PRIVATE);
        if (sharedPreferences!=null)
            editor = sharedPreferences.edit();
        network = new NetworkUtils(this);
        Intent intent = getIntent();
        if (intent!=null) {
            // A missing extra yields 0, so the first row is ticked by default.
            Params.detail_info = intent.getIntExtra("age", 0);
            cur_choosed = Params.detail_info;
        }
        LinearLayout wrapper = (LinearLayout) findViewById(R.id.wrapper);
        wrapper.setPadding((int) (64*Params.scale),0,0,0);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.category);
        // The two branches differ only in row count and source array, nine rows from stu_detail
        // versus eight from non_stu_detail; each array needs at least that many entries or the
        // lookup below throws.
        if (Params.user_identity<2) {
            categories = new RelativeLayout[9];
            LinearLayout.LayoutParams category_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            category_layout.setMargins((int) (32 * Params.scale), (int) (48 * Params.scale), 0, (int) (48 * Params.scale));
            choices = new TextView[9];
            // These LayoutParams objects are shared by every row, so a later change to one would
            // move all rows together.
            RelativeLayout.LayoutParams choice_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            choose_state = new ImageView[9];
            RelativeLayout.LayoutParams choose_state_layout = new RelativeLayout.LayoutParams((int) (48 * Params.scale), (int) (48 * Params.scale));
            {
                // The tick is pinned to the row's right edge, centered vertically, with a 64-unit
                // scaled gap from the right.
                choose_state_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                choose_state_layout.addRule(RelativeLayout.CENTER_VERTICAL);
                choose_state_layout.setMargins((int) (32 * Params.scale), 0, (int) (64 * Params.scale), 0);
            }
            underline = new TextView[9];
            // Divider height is a fixed 1 pixel, not multiplied by Params.scale.
            LinearLayout.LayoutParams underline_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            for (int i = 0; i < 9; i++) {
                categories[i] = new RelativeLayout(this);
                categories[i].setTag("category_" + i);
                categories[i].setLayoutParams(category_layout);
                categories[i].setOnClickListener(this);
                choices[i] = new TextView(this);
                choices[i].setLayoutParams(choice_layout);
                choices[i].setText(getResources().getTextArray(R.array.stu_detail)[i]);
                choices[i].setTextColor(getResources().getColor(R.color.toggle_text_color));
                choose_state[i] = new ImageView(this);
                choose_state[i].setLayoutParams(choose_state_layout);
                choose_state[i].setImageDrawable(getResources().getDrawable(R.drawable.tick));
                // Only the row equal to cur_choosed keeps its tick; if that index is outside the
                // list, for example 8 in the eight-row list, no row shows a tick.
                if (i != cur_choosed) {
                    choose_state[i].setVisibility(View.INVISIBLE);
                }
                underline[i] = new TextView(this);
                underline[i].setLayoutParams(underline_layout);
                underline[i].setBackgroundColor(getResources().getColor(R.color.divider_color));
                categories[i].addView(choices[i]);
                categories[i].addView(choose_state[i]);
                wrapper.addView(categories[i]);
                wrapper.addView(underline[i]);
            }
        }else {
            categories = new RelativeLayout[8];
            LinearLayout.LayoutParams category_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            category_layout.setMargins((int) (32 * Params.scale), (int) (48 * Params.scale), 0, (int) (48 * Params.scale));
            choices = new TextView[8];
            RelativeLayout.LayoutParams choice_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            choose_state = new ImageView[8];
            RelativeLayout.LayoutParams choose_state_layout = new RelativeLayout.LayoutParams((int) (48 * Params.scale), (int) (48 * Params.scale));
            {
                choose_state_layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                choose_state_layout.addRule(RelativeLayout.CENTER_VERTICAL);
                choose_state_layout.setMargins((int) (32 * Params.scale), 0, (int) (64 * Params.scale), 0);
            }
            underline = new TextView[8];
            LinearLayout.LayoutParams underline_layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
            for (int i = 0; i < 8; i++) {
                categories[i] = new RelativeLayout(this);
                categories[i].setTag("category_" + i);
                categories[i].setLayoutParams(category_layout);
                categories[i].setOnClickListener(this);
                choices[i] = new TextView(this);
                choices[i].setLayoutParams(choice_layout);
                choices[i].setTextColor(getResources().getColor(R.color.toggle_text_color));
                choices[i].setText(getResources().getTextArray(R.array.non_stu_detail)[i]);
                choose_state[i] = new ImageView(this);
                choose_state[i].setLayoutParams(choose_state_layout);
                choose_state[i].setImageDrawable(getResources().getDrawable(R.drawable.tick));
                if (i != cur_choosed) {
                    choose_state[i].setVisibility(View.INVISIBLE);
                }
                underline[i] = new TextView(this);
                underline[i].setLayoutParams(underline_layout);
                underline[i].setBackgroundColor(getResources().getColor(R.color.divider_color));
                categories[i].addView(choices[i]);
                categories[i].addView(choose_state[i]);
                wrapper.addView(categories[i]);
                wrapper.addView(underline[i]);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tags map one-to-one to row indexes; "category_8" exists only in the nine-row list, and a
        // tag matching no case does nothing.
        switch (v.getTag().toString()){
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
            case "category_4":
                pushInfo(4);
                break;
            case "category_5":
                pushInfo(5);
                break;
            case "category_6":
                pushInfo(6);
                break;
            case "category_7":
                pushInfo(7);
                break;
            case"category_8":
                pushInfo(8);
                break;
        }
    }

    /**
     * Choosing a row other than the starting one moves the tick and sets ChangeAccountInfo.type to
     * 1 and index to the row; for example, opened with age 3, tapping row 5 stores index 5, while
     * tapping row 3 only closes the screen.
     */
    private void pushInfo(int item) {
        if (Params.detail_info!=item) {
            // GONE hides the old tick and frees its space; the screen closes straight afterwards.
            choose_state[cur_choosed].setVisibility(View.GONE);
            choose_state[item].setVisibility(View.VISIBLE);
            ChangeAccountInfo.type = 1;
            ChangeAccountInfo.index = item;
        }
        // Closes in both cases, so a single tap always ends the screen.
        finish();
    }
}
