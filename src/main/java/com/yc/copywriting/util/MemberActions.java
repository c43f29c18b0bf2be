/*
 * Decides whether the signed-in user is a current member and, if not, sends them to login or to
 * the membership page.
 */
package com.yc.copywriting.util;

import android.content.Intent;

import com.yc.basis.base.BaseFragment;
import com.yc.basis.dialog.BaseDialogListener;
import com.yc.basis.dialog.CommonDialog;
import com.yc.basis.entity.User;
import com.yc.basis.utils.SPUtils;
import com.yc.copywriting.dialog.LoginDialog;
import com.yc.copywriting.ui.VipActivity;

public final class MemberActions {

    private MemberActions() {
    }

    public static boolean isMember() {
        User user = SPUtils.getUser();
        // A time of zero or less means no expiry; any other value is an epoch-millisecond deadline
        // compared with currentTimeMillis.
        return SPUtils.isLogin() && user != null && user.isVip
                && (user.time <= 0 || user.time > System.currentTimeMillis());
    }

    /**
     * Returns true only for members. Otherwise it shows a login dialog if nobody is signed in, or
     * else an upsell dialog whose OK opens VipActivity while the fragment is still added, and
     * returns false.
     */
    public static boolean require(BaseFragment fragment) {
        if (fragment == null || fragment.getActivity() == null) return false;
        if (isMember()) return true;
        if (!SPUtils.isLogin()) {
            new LoginDialog(fragment.getActivity()).myShow();
        } else {
            CommonDialog dialog = new CommonDialog(fragment.getActivity());
            dialog.setDesc("文案和配图可自由浏览，复制、存图和分享需开通会员。");
            dialog.setOk("开通会员");
            dialog.setBaseDialogListener(new BaseDialogListener() {
                @Override
                public void ok(Object object) {
                    if (fragment.isAdded()) {
                        fragment.startActivity(new Intent(fragment.getActivity(), VipActivity.class));
                    }
                }
            });
            dialog.myShow();
        }
        return false;
    }
}
