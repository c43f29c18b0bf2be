/*
 * Signs in with a phone number and an SMS code. Both buttons go to baseClick: "send" asks the
 * server for a code, and "login" sends the number, code and install channel. A successful login
 * saves the returned session in SPUtils and closes the screen.
 */
package com.yc.copywriting.ui;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.http.response.HttpEngineV2;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yc.copywriting.feature.Ui;
import com.yunchuan.mylibrary.bean.v2.AuthResponse;
import com.yunchuan.mylibrary.channel.WalleChannelReader;
import com.yunchuan.mylibrary.net.observer.BaseObserver;

import java.util.Map;

/** 手机号与短信验证码登录。 */
public class LoginActivity extends BasisBaseActivity {
    private EditText phone, code;
    private TextView send, login;

    @Override
    protected void initView() {
        LinearLayout root = Ui.root(this, "手机登录");
        phone = Ui.input(this, "请输入手机号");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        Ui.add(root, phone);
        LinearLayout row = Ui.row(this);
        code = Ui.input(this, "请输入验证码");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        Ui.weighted(row, code);
        send = Ui.button(this, "获取验证码", false);
        // Added with default row params, so the button keeps its own width and the weighted code
        // input takes the rest.
        row.addView(send);
        Ui.add(root, row);
        login = Ui.button(this, "登录", true);
        Ui.add(root, login);
    }

    @Override
    protected void initData() {
        send.setOnClickListener(this);
        login.setOnClickListener(this);
    }

    @Override
    public void baseClick(View v) {
        // The phone number is checked first and is required by both buttons. Surrounding spaces
        // are trimmed.
        String mobile = phone.getText().toString().trim();
        if (mobile.isEmpty()) {
            Toaster.toast("请输入手机号");
        } else if (v == send) {
            HttpEngineV2.sendSmsCode(mobile, new BaseObserver<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> result) {
                    Toaster.toast("验证码已发送");
                }

                @Override
                public void onFail(String msg) {
                }
            });
        } else if (code.getText().toString().trim().isEmpty()) {
            Toaster.toast("请输入验证码");
        } else {
            // The channel read from the APK goes along with the login call.
            HttpEngineV2.mobileLogin(mobile, code.getText().toString().trim(), WalleChannelReader.getChannel(this), new BaseObserver<AuthResponse>() {
                @Override
                public void onSuccess(AuthResponse auth) {
                    // The session is stored before finish, so the screen that opened this one sees
                    // the user as logged in when it resumes.
                    SPUtils.login(auth);
                    Toaster.toast("登录成功");
                    finish();
                }

                @Override
                public void onFail(String msg) {
                }
            });
        }
    }
}
