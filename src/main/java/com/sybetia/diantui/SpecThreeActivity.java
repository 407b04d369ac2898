/*
 * Builds the identity-choice screen on spec_layout. It offers four options in a student row and a
 * non-student row, records the picked index in the shared Params.user_identity, and opens
 * SpecFourActivity only after a pick. onCreate builds the views and clears any earlier pick.
 * onClick dispatches on each view's tag and repaints the old and new options through unchooseState
 * and chooseState. Sizes scale with Params.scale, which onResume reloads, and Back goes to the
 * home launcher as on the first screen.
 */
package com.sybetia.diantui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SpecThreeActivity extends AppCompatActivity implements View.OnClickListener {

    LinearLayout wrapper;
    Button next_step;
    TextView student;
    TextView non_student;
    TextView underline;
    /**
     * Indexes 0 to 3 follow the same order as tag and R.array.identity, and each index is the
     * value stored in Params.user_identity.
     */
    TextView []choices;
    /**
     * Holds the selection from before the current tap so it can be repainted as unchosen; -1 means
     * nothing was chosen.
     */
    int cur_choose = -1;
    /**
     * Index i gives choice i its tag, so onClick's case names map back to indexes 0 through 3.
     */
    String []tag = new String[]{"stu_female","stu_male","non_stu_female","non_stu_male"};

    ImageView []circles;

    @Override
    protected void onResume() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("info", this.MODE_PRIVATE);
        Params.scale = sharedPreferences.getFloat("scale", 1);
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_layout);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.black);
        }

        wrapper = (LinearLayout) findViewById(R.id.spec_wrapper);
        LinearLayout register_bottom = (LinearLayout) findViewById(R.id.register_bottom);

        wrapper.setPadding((int)(64 * Params.scale),(int)(64 * Params.scale),(int)(64 * Params.scale),(int)(64 * Params.scale));
        choices = new TextView[4];
        student = new TextView(this);
        non_student = new TextView(this);
        // Clearing the shared selection means every new instance starts with nothing chosen and
        // next blocked until a pick.
        Params.user_identity = -1;

        LinearLayout.LayoutParams title_layout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        student.setLayoutParams(title_layout);
        student.setText(getResources().getText(R.string.student));

        // Unlike the first screen, the text size itself is multiplied by the scale here: 18 at
        // scale 1 and 27 at scale 1.5.
        student.setTextSize((int)(18 * Params.scale));
        student.setTextColor(getResources().getColor(R.color.textColor));

        non_student.setLayoutParams(title_layout);
        non_student.setPadding(0,(int)(64 * Params.scale),0,0);
        non_student.setText(getResources().getText(R.string.non_student));

        non_student.setTextSize((int)(18 * Params.scale));
        non_student.setTextColor(getResources().getColor(R.color.textColor));

        LinearLayout student_wrapper = new LinearLayout(this);
        LinearLayout non_student_wrapper = new LinearLayout(this);

        LinearLayout.LayoutParams student_wrapper_layout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        student_wrapper_layout.setMargins(0,(int)(64 * Params.scale),0,(int)(96 * Params.scale));

        student_wrapper.setLayoutParams(student_wrapper_layout);
        student_wrapper.setOrientation(LinearLayout.HORIZONTAL);

        // Both rows share one layout params object, so both get a 64-unit top margin and a 96-unit
        // bottom margin.
        non_student_wrapper.setLayoutParams(student_wrapper_layout);
        non_student_wrapper.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams stu_choice_layout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stu_choice_layout.setMargins(0,0,(int)(64 * Params.scale),0);

        int i;
        for(i = 0; i < 4; i++){

            choices[i] = new TextView(this);
            choices[i].setLayoutParams(stu_choice_layout);
            choices[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_textshape));

            // Non-student options get 113 units of side padding against 64 for student options,
            // making them wider boxes: 226 against 128 units of horizontal padding at scale 1.
            if(i >= 2){
                choices[i].setPadding((int)(113 * Params.scale),(int)(32 * Params.scale),(int)(113 * Params.scale),(int)(32 * Params.scale));
            }else {
                choices[i].setPadding((int)(64 * Params.scale),(int)(32 * Params.scale),(int)(64 * Params.scale),(int)(32 * Params.scale));
            }
            choices[i].setTextColor(getResources().getColor(R.color.baseColor));
            choices[i].setTextSize((int)(16 * Params.scale));
            choices[i].setText(getResources().getStringArray(R.array.identity)[i]);
            choices[i].setTag(tag[i]);

            choices[i].setOnClickListener(this);

            // Indexes 0 and 1 go in the student row, 2 and 3 in the non-student row.
            if(i < 2){
                student_wrapper.addView(choices[i]);
            }else {
                non_student_wrapper.addView(choices[i]);
            }

        }

        // A 6-unit light grey bar that separates the two groups.
        underline = new TextView(this);
        LinearLayout.LayoutParams underline_layout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT,(int)(6 * Params.scale));
        underline.setLayoutParams(underline_layout);
        underline.setBackgroundColor(getResources().getColor(R.color.light_grey));


        circles = new ImageView[4];

        LinearLayout circle_wrapper = new LinearLayout(this);
        LinearLayout.LayoutParams circle_wrapper_layout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        circle_wrapper.setOrientation(LinearLayout.HORIZONTAL);
        circle_wrapper.setLayoutParams(circle_wrapper_layout);
        circle_wrapper.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams circle_layout = new LinearLayout.LayoutParams
                ((int)(29 * Params.scale),(int)(29 * Params.scale));

        circle_layout.setMargins((int)(24 * Params.scale),(int)(24 * Params.scale),(int)(24 * Params.scale),(int)(24 * Params.scale));
        for(i = 0; i < 4; i++){
            circles[i] = new ImageView(this);
            // Index 2 is the current dot on this screen.
            if(i == 2) {
                circles[i].setImageDrawable(getResources().getDrawable(R.drawable.current_circle));
            }else {
                circles[i].setImageDrawable(getResources().getDrawable(R.drawable.original_circle));
            }
            circles[i].setLayoutParams(circle_layout);
            circle_wrapper.addView(circles[i]);
        }


        next_step = new Button(this);
        next_step.setText(getResources().getText(R.string.next_step));
        next_step.setTextSize((int)(18 * Params.scale));
        next_step.setTextColor(getResources().getColor(R.color.btn_textColor));
        next_step.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_btnshape));
        LinearLayout.LayoutParams button_layout = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        button_layout.setMargins((int)(32 * Params.scale),(int)(80 * Params.scale),(int)(32 * Params.scale),0);
        next_step.setLayoutParams(button_layout);
        next_step.setTag("next_step");
        next_step.setOnClickListener(this);

        wrapper.addView(student);
        wrapper.addView(student_wrapper);
        wrapper.addView(underline);
        wrapper.addView(non_student);
        wrapper.addView(non_student_wrapper);
        register_bottom.addView(circle_wrapper);
        register_bottom.addView(next_step);

    }

    @Override
    public void onClick(View v) {
        Intent intent;

        switch (v.getTag().toString()){

            case "stu_female" :
                // The four option cases follow the same steps. Example: with 1 chosen, tapping
                // "non_stu_female" saves 1 in cur_choose, sets 2, repaints choices[1] as unchosen
                // and choices[2] as chosen. Tapping the option already chosen unpaints and
                // repaints it, so it stays selected.
                cur_choose = Params.user_identity;
                Params.user_identity = 0;
                // Skipped on the first pick, when the previous value is -1, so choices is never
                // read at -1.
                if(cur_choose >= 0){
                    unchooseState(choices[cur_choose]);
                }
                chooseState(choices[Params.user_identity]);
                break;

            case "stu_male" :
                cur_choose = Params.user_identity;
                Params.user_identity = 1;
                if(cur_choose >= 0){
                    unchooseState(choices[cur_choose]);
                }
                chooseState(choices[Params.user_identity]);
                break;
            case "non_stu_female" :
                cur_choose = Params.user_identity;
                Params.user_identity = 2;
                if(cur_choose >= 0){
                    unchooseState(choices[cur_choose]);
                }
                chooseState(choices[Params.user_identity]);
                break;
            case "non_stu_male" :
                cur_choose = Params.user_identity;
                Params.user_identity = 3;
                if(cur_choose >= 0){
                    unchooseState(choices[cur_choose]);
                }
                chooseState(choices[Params.user_identity]);
                break;
            case "next_step" :
                // Moves on only when one of the four indexes has been stored; otherwise a long
                // toast asks for a choice and the screen stays.
                if(Params.user_identity != -1) {
                    intent = new Intent(this, SpecFourActivity.class);
                    startActivity(intent);
                    finish();
                }else {
                    Toast.makeText(this, getText(R.string.unchoose),Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //  拦截默认的返回事件
        //  调用系统主界面
        PackageManager pm = getPackageManager();
        // Home is resolved on every key, but only Back uses it.
        ResolveInfo resolveInfo = pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
        boolean returnValue;
        // Back is consumed by launching the home activity, so this screen stays alive underneath
        // it.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
            intent.setComponent(componentName);
            startActivitySafely(intent);
            returnValue = true;
        }else{
            returnValue = super.onKeyDown(keyCode, event);
        }
        return  returnValue;
    }

    /**
     * Launches in a new task and turns any failure into a short toast instead of a crash.
     */
    private void startActivitySafely(Intent intent){
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        }catch (Exception e){
            Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Gives an option the button look: the button background and button text colour.
     */
    private void chooseState(TextView textView){

        textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_btnshape));
        textView.setTextColor(getResources().getColor(R.color.btn_textColor));
    }

    /**
     * Returns an option to the plain look it was created with in onCreate.
     */
    private void unchooseState(TextView textView){

        textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_corner_textshape));
        textView.setTextColor(getResources().getColor(R.color.baseColor));
    }

}
