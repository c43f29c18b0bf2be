/*
 * Shows a login sheet pinned to the bottom of the screen with QQ, WeChat, phone and cancel
 * buttons. initView sends all four clicks to the single onClick. Each sign-in button starts its
 * own login path and then closes the dialog. The static login method builds a new dialog and shows
 * it in one call.
 */
package com.yc.copywriting.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;

import com.yc.basis.dialog.BaseDialog;
import com.yc.basis.qq.QqUtils;
import com.yc.copywriting.R;
import com.yc.copywriting.pay.WeChatPay;
import com.yc.copywriting.ui.LoginActivity;

public class LoginDialog extends BaseDialog implements View.OnClickListener {

    public LoginDialog(Context context) {
        super(context);
    }


    @Override
    protected void initView() {
        setContentView(R.layout.dialog_login);
        setWidth();
        setGravity(Gravity.BOTTOM);

        findViewById(R.id.iv_login_qq).setOnClickListener(this);
        findViewById(R.id.iv_login_wx).setOnClickListener(this);
        findViewById(R.id.iv_login_sj).setOnClickListener(this);
        findViewById(R.id.iv_dialog_cancel).setOnClickListener(this);
    }


    public static void login(Context context) {
       new LoginDialog(context).myShow();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.iv_dialog_cancel){  //取消
            myDismiss();
        }else if(v.getId() == R.id.iv_login_qq){  //QQ登录
            // The QQ login call needs an Activity, so this branch throws ClassCastException if the
            // dialog's context is not an Activity.
            QqUtils.getInstance().login(((Activity) context));
            myDismiss();
        }else if(v.getId() == R.id.iv_login_wx){  //微信登录
            WeChatPay.weChatLogin(context);
            myDismiss();
        }else if(v.getId() == R.id.iv_login_sj){  //手机登录
            context.startActivity(new Intent(context, LoginActivity.class));
            myDismiss();
        }


    }
}
