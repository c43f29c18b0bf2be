/*
 * Binds each DataEntity to a row showing its cover image, text and a collect toggle, with copy,
 * download and share buttons gated by MemberActions.require. If a collected item's cover URL is
 * empty or its signed Expires value is near or past, convert asks HttpData.refreshPhoto for a new
 * one and redraws on callback. The refreshing and attempted sets stop this from repeating; they
 * are reset whenever the token-and-VIP identity string changes. Export always calls refreshPhoto
 * first and then hands item.photo to ImageActions.
 */
package com.yc.copywriting.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yc.basis.base.BaseFragment;
import com.yc.basis.base.CommonRecyclerAdapter;
import com.yc.basis.base.RecyclerViewHolder;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.DrawableUtil;
import com.yc.basis.utils.GlideUtil;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yc.copywriting.R;
import com.yc.copywriting.entity.DataEntity;
import com.yc.copywriting.http.HttpData;
import com.yc.copywriting.ui.fragment.ThreeCopywritingFragment;
import com.yc.copywriting.util.CollectUtils;
import com.yc.copywriting.util.ImageActions;
import com.yc.copywriting.util.MemberActions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OneDataAdapter extends CommonRecyclerAdapter<DataEntity> {

    /**
     * Owning screen, used for member checks and passed to ImageActions. If it is a
     * ThreeCopywritingFragment, a collect toggle reloads that page instead of just redrawing.
     */
    public BaseFragment fragment;

    /** 正在续签封面的素材 id，避免重复发起请求。 */
    private final Set<Integer> refreshing = new HashSet<>();

    /** 已尝试过续签的素材 id：同一身份下每条只尝试一次。 */
    private final Set<Integer> attempted = new HashSet<>();

    /** 续签记录对应的身份（token:vip），身份变了就清空，给一次全新机会。 */
    private String identity = "";

    public OneDataAdapter(Context mContext, List<DataEntity> mDatas) {
        super(mContext, mDatas, R.layout.fragment_one_data);
    }

    @Override
    public void convert(RecyclerViewHolder holder, final DataEntity item, final int position) {
        ImageView icon = (ImageView) holder.getView(R.id.iv_one_data_icon);
        TextView tv_one_data_value = (TextView) holder.getView(R.id.tv_one_data_value);
        TextView tv_one_data_sc = (TextView) holder.getView(R.id.tv_one_data_sc);
        // 登录或刷新 token 会换身份，上一份尝试记录就作废，重新给一次机会。
        String currentIdentity = SPUtils.getToken() + ":" + SPUtils.isVip();
        // Checked on every bind, so the first row drawn after a login or token change clears
        // attempted and lets each cover be retried once more.
        if (!currentIdentity.equals(identity)) {
            identity = currentIdentity;
            attempted.clear();
        }
        // 展示优先用 preview，没有则用 photo。
        String displayUrl = DataUtils.isEmpty(item.preview) ? item.photo : item.preview;
        // 续签：封面缺失，或签名 URL 已/将过期（Expires 为秒级时间戳，提前 30 秒视为将过期）。
        boolean needRefresh = DataUtils.isEmpty(displayUrl);
        if (!needRefresh) {
            String expires = Uri.parse(displayUrl).getQueryParameter("Expires");
            if (expires != null) {
                try {
                    // Expires is in seconds. With the clock at 1000 s, a value of 1030 needs
                    // refresh (1030 <= 1030) while 1031 does not. A URL without Expires keeps
                    // needRefresh false.
                    needRefresh = Long.parseLong(expires) <= System.currentTimeMillis() / 1000 + 30;
                } catch (NumberFormatException ignored) {
                    needRefresh = true;
                }
            }
        }
        // 仅收藏项自动续签封面，同一身份下每条只尝试一次。
        if (needRefresh && CollectUtils.oneCollect.contains(item) && !refreshing.contains(item.id) && attempted.add(item.id)) {
            // attempted.add is the last test, so an id is recorded only when every other condition
            // holds, and its false return on a repeat blocks a second try. This matters because
            // the callback's notifyDataSetChanged rebinds this row, which would otherwise request
            // again if the new URL still looks expired.
            refreshing.add(item.id);
            HttpData.refreshPhoto(item, () -> {
                refreshing.remove(item.id);
                notifyDataSetChanged();
            });
        }
        icon.setVisibility(DataUtils.isEmpty(displayUrl) ? View.GONE : View.VISIBLE);
        GlideUtil.filletPhoto(displayUrl, icon, 5);
        tv_one_data_value.setText(item.value);

        // collect is recomputed from CollectUtils on each bind, so the list in CollectUtils, not
        // the entity flag, decides how the row is drawn.
        item.collect = CollectUtils.oneCollect.contains(item);
        if (item.collect) {
            tv_one_data_sc.setTextColor(mContext.getResources().getColor(R.color.color_FF981E));
            DrawableUtil.drawableLeft(tv_one_data_sc, R.drawable.collect_s);
            tv_one_data_sc.setText("已收藏");
        } else {
            tv_one_data_sc.setTextColor(mContext.getResources().getColor(R.color.color_999999));
            DrawableUtil.drawableLeft(tv_one_data_sc, R.drawable.collect);
            tv_one_data_sc.setText("收藏");
        }
        tv_one_data_sc.setOnClickListener(view -> {
            if (item.collect) {
                item.collect = false;
                CollectUtils.delete(item);
            } else {
                item.collect = true;
                CollectUtils.save(item);
            }
            // 收藏页需立即刷新收藏列表，其余页面直接重绘。
            if (fragment instanceof ThreeCopywritingFragment) {
                ((ThreeCopywritingFragment) fragment).onResumeCollection();
            } else {
                notifyDataSetChanged();
            }
        });
        holder.getView(R.id.tv_one_data_fz).setOnClickListener(view -> {
            if (!MemberActions.require(fragment)) return;
            Toaster.toast("复制成功");
            DataUtils.copy(item.value);
        });
        holder.getView(R.id.tv_one_data_ct).setOnClickListener(view -> exportImage(item, false));
        holder.getView(R.id.tv_one_data_fx).setOnClickListener(view -> exportImage(item, true));
    }

    private void exportImage(DataEntity item, boolean share) {
        if (!MemberActions.require(fragment)) return;
        // 下载/分享需要签名 photo：先续签一份最新的，再用它出图。
        HttpData.refreshPhoto(item, () -> {
            // The callback can arrive after the fragment has been detached, so it stops before
            // touching it.
            if (fragment == null || !fragment.isAdded()) return;
            // 回调是异步的，期间登录态可能变化，出图前再校验一次。
            if (!MemberActions.require(fragment)) return;
            // Uses item.photo rather than the preview shown in the row.
            ImageActions.run(fragment, item.photo, item.value, share);
        });
    }
}
