/*
 * Binds the Me tab's views and routes their clicks through baseClick. It redraws through setUser
 * and setVipText on resume and whenever SPUtils writes the token or user. Login state decides what
 * a tap on the login row does, and VIP state decides what the ad switch does. The preference
 * listener is registered in initData and unregistered in onDestroyView, matching the view's
 * lifetime.
 */
package com.yc.basis.ui.fragment;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yc.basis.R;
import com.yc.basis.base.BaseFragment;
import com.yc.basis.dialog.CommonDialog;
import com.yc.basis.http.BasisInfo;
import com.yc.basis.utils.SPUtils;
import com.yunchuan.mylibrary.channel.WalleChannelReader;

/**
 * The Me tab: the user, login or logout, the VIP centre, the ad switch for VIPs and the agreement
 * links. It redraws on resume and whenever the session changes.
 */
public abstract class MeBasisFragment extends BaseFragment {
    protected ImageView userPhoto;
    protected TextView userName, login, vip;
    protected View vipKg;
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly. A login writes two
     * keys, so show may run twice.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener session = (sp, key) -> {
        if ("token".equals(key) || "user".equals(key)) show();
    };

    @Override
    protected int setLayout() {
        return R.layout.fragment_me;
    }

    @Override
    protected void initView() {
        userPhoto = findViewById(R.id.iv_me_photo);
        userName = findViewById(R.id.tv_me_name);
        login = findViewById(R.id.tv_me_login);
        vip = findViewById(R.id.tv_me_vip);
        vipKg = findViewById(R.id.tv_me_ad);
        ((TextView) findViewById(R.id.linkTv)).setText("用户协议 " + BasisInfo.xyUrl
                + "\n隐私政策 " + BasisInfo.zcUrl + "\n会员协议 " + BasisInfo.hyxyUrl);
    }

    @Override
    protected void initData() {
        userPhoto.setOnClickListener(this);
        userName.setOnClickListener(this);
        login.setOnClickListener(this);
        vip.setOnClickListener(this);
        vipKg.setOnClickListener(this);
        SPUtils.getSp().registerOnSharedPreferenceChangeListener(session);
    }

    @Override
    public void onResume() {
        super.onResume();
        show();
    }

    @Override
    public void onDestroyView() {
        SPUtils.getSp().unregisterOnSharedPreferenceChangeListener(session);
        super.onDestroyView();
    }

    private void show() {
        // Skips redraws until initView has bound the views.
        if (login == null) return;
        setUser();
        setVipText();
    }

    protected abstract void setUser();

    protected abstract void setVipText();

    protected abstract void login();

    protected abstract void startVipActivity();

    /**
     * The vivo market build shows no ad switch.
     */
    protected void vivo() {
        // Compares the channel name ignoring case, and only ever hides the switch.
        if ("vivo".equalsIgnoreCase(WalleChannelReader.getChannel(getContext()))) vipKg.setVisibility(View.GONE);
    }

    @Override
    public void baseClick(View v) {
        // Checked first: when signed in, the login row asks to log out; otherwise the tap falls
        // through to login().
        if (v == login && SPUtils.isLogin()) {
            CommonDialog dialog = new CommonDialog(getActivity());
            dialog.setDesc("确定退出登录吗？").setOk("退出登录");
            // logout commits the removal of both keys, so the session listener redraws the tab.
            dialog.setBaseDialogListener(o -> SPUtils.logout());
            dialog.myShow();
        } else if (v == login || v == userPhoto || v == userName) {
            login();
        } else if (v == vip) {
            startVipActivity();
        } else if (v == vipKg) {
            if (SPUtils.isVip()) {
                // Flips the stored flag and shows its new value as the switch's selected state.
                SPUtils.setAd(!SPUtils.getAd());
                vipKg.setSelected(SPUtils.getAd());
            } else {
                startVipActivity();
            }
        }
    }
}
