/*
 * A popup offering shoot, photograph and cancel buttons, which passes every button click to the
 * listener given at construction; that caller decides what each id does. The layout is set in the
 * constructor, and the buttons are wired in onCreate, which runs when the dialog is first shown.
 */
package com.sybetia.diantui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class ChooseDialog extends Dialog implements View.OnClickListener {
    private Button shoot,photograph,cancel;
    private ChooseDialogListener listener;
    public interface ChooseDialogListener {
        public void onClick(View v);
    }
    @Override
    public void onClick(View v) {
        // Passes the clicked View through unchanged, so the listener tells the buttons apart by
        // id.
        listener.onClick(v);
    }
    ChooseDialog(Context context, int layoutResID,ChooseDialogListener listener){
        super(context);
        this.listener=listener;
        this.setCancelable(true);
        // Android requires the window feature to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(layoutResID);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * The layout passed in must contain buttons with the ids shoot, photograph and cancel.
     */
    private void init() {
        shoot = (Button) findViewById(R.id.shoot);
        shoot.setOnClickListener(this);
        photograph = (Button) findViewById(R.id.photograph);
        photograph.setOnClickListener(this);
        cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
    }
}
