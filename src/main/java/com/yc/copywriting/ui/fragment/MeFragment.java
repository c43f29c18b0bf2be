/*
 * Fills in the account area of a base "me" screen from stored preferences. setUser chooses a
 * logged-out or logged-in look based on whether a token is stored, and setVipText shows membership
 * state with an optional expiry date. The other two hooks open the login dialog or the membership
 * screen. The base class owns the views (userPhoto, userName, login, vip, vipKg) and decides when
 * these overrides run.
 */
package com.yc.copywriting.ui.fragment;

import android.content.Intent;
import android.text.util.Linkify;
import android.widget.TextView;

import com.yc.basis.entity.User;
import com.yc.basis.ui.fragment.MeBasisFragment;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.GlideUtil;
import com.yc.basis.utils.SPUtils;
import com.yc.copywriting.R;
import com.yc.copywriting.dialog.LoginDialog;
import com.yc.copywriting.ui.VipActivity;

public class MeFragment extends MeBasisFragment {

    @Override
    protected void setUser() {
        vivo();
        // An empty token is treated as logged out, and the stored user is read only in the else
        // branch, so no user record is touched while logged out.
        if (DataUtils.isEmpty(SPUtils.getToken())) {
            userPhoto.setImageResource(R.drawable.user_default);
            userName.setText("未登录");
            login.setText("登录");
        } else {
            User user = SPUtils.getUser();
            GlideUtil.userPhoto(user.photo, userPhoto);
            userName.setText(user.name);
            login.setText("退出登录");
        }
    }

    @Override
    protected void setVipText() {
        if (SPUtils.isVip()) {
            vipKg.setSelected(SPUtils.getAd());
            long time = SPUtils.getUser().time;
            // Only values above 1000 go through the yyyy-MM-dd formatter; 0 or a tiny value falls
            // back to the plain label.
            if (time >1000){
                vip.setText("会员中心\n有效期至 " + DataUtils.timeToData(time, "yyyy-MM-dd"));
            }else {
                vip.setText("会员中心");
            }
        } else {
            vipKg.setSelected(false);
            vip.setText("会员中心");
        }
        // Runs on every call whatever the membership state, making URLs, e-mail addresses and
        // phone numbers in that text view tappable.
        Linkify.addLinks((TextView) findViewById(R.id.linkTv), Linkify.ALL);

    }

    @Override
    protected void login() {
        // Does nothing when the user is already logged in.
        if (!SPUtils.isLogin()) {
            new LoginDialog(getActivity()).myShow();
        }
    }

    @Override
    protected void startVipActivity() {
        startActivity(new Intent(getContext(), VipActivity.class));
    }
}
