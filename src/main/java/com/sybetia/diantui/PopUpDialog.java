/*
 * A titleless, cancelable dialog built from a caller-given layout that forwards clicks on its
 * positive button to the caller's listener.
 */
package com.sybetia.diantui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class PopUpDialog extends Dialog implements View.OnClickListener {
    private PopUpDialogListener listener;
    public interface PopUpDialogListener {
        public void onClick(View v);
    }
    @Override
    public void onClick(View v) {
        listener.onClick(v);
    }
    /**
     * The content view is set here, before onCreate, so the button lookup in onCreate searches
     * layoutResID; that layout must contain dialog_positive_button.
     */
    PopUpDialog(Context context, int layoutResID, PopUpDialogListener listener){
        super(context);
        this.listener=listener;
        this.setCancelable(true);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(layoutResID);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button positive = (Button) findViewById(R.id.dialog_positive_button);
        positive.setOnClickListener(this);
    }
}
