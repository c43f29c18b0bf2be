/*
 * The subclass builds its content in initView, which runs from onCreate on the first show; the
 * helpers then size and place the window.
 */
package com.yc.basis.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base dialog: initView builds the content when it is first shown.
 */
public abstract class BaseDialog extends Dialog {
    protected Context context;

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
        // Must come before setContentView, which happens later in initView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    protected void setWidth() {
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    protected void setGravity(int gravity) {
        getWindow().setGravity(gravity);
    }

    public void myShow() {
        // Skips showing over an activity that is already finishing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        show();
    }

    public void myDismiss() {
        if (isShowing()) dismiss();
    }
}
