/*
 * Runs WindowInsetsHelper.prepare before any subclass code and install only after initView has
 * built the views, with initData last.
 */
package com.yc.basis.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.yc.basis.satusbar.WindowInsetsHelper;

/**
 * Base screen: create, then initView builds the views, then initData fills them; clicks on views
 * given this as listener reach baseClick.
 */
public abstract class BasisBaseActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowInsetsHelper.prepare(this);
        create(savedInstanceState);
        initView();
        WindowInsetsHelper.install(this);
        initData();
    }

    protected void create(Bundle savedInstanceState) {
    }

    protected abstract void initView();

    protected abstract void initData();

    public abstract void baseClick(View v);

    @Override
    public void onClick(View v) {
        baseClick(v);
    }

    public void hideInput() {
        // Hiding needs the focused view's window token, so with nothing focused the call is
        // skipped.
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
