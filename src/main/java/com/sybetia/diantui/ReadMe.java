/*
 * Builds the usage-notes screen: a black status bar from KitKat on, a toolbar whose back arrow
 * finishes the screen, and a TextView holding the readme string, added in code to the wrapper.
 */
package com.sybetia.diantui;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
* 使用说明
* */
public class ReadMe extends AppCompatActivity {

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
        // Padding scales with Params.scale. At scale 1.5 the left, top and right each get 96 px,
        // and the bottom gets none.
        wrapper.setPadding((int) (64 * Params.scale), (int) (64 * Params.scale), (int) (64 * Params.scale), 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReadMe.this.finish();
            }
        });
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        // The title reuses the fourth entry, index 3, of the drawer's toggle_menu array.
        title.setText(getResources().getStringArray(R.array.toggle_menu)[3]);

        TextView text = new TextView(this);
        // The view is created in code, so its 16 sp size and its text color are set here rather
        // than in a layout.
        text.setText(R.string.readme_text);
        text.setTextSize(16);
        text.setTextColor(getResources().getColor(R.color.textColor));
        wrapper.addView(text);
    }
}
