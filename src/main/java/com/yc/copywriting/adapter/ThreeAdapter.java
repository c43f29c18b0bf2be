/*
 * Lists ArticleEntity rows in one of two layouts chosen by type. Type 1 shows the title with the
 * yinpin icon in the name view and the singer in the value view. Any other value clears the icon
 * and shows the author in the name view and the title in the value view.
 */
package com.yc.copywriting.adapter;

import android.content.Context;
import android.widget.TextView;

import com.yc.basis.base.CommonRecyclerAdapter;
import com.yc.basis.base.RecyclerViewHolder;
import com.yc.basis.utils.DrawableUtil;
import com.yc.copywriting.R;
import com.yc.copywriting.entity.ArticleEntity;

import java.util.List;

public class ThreeAdapter extends CommonRecyclerAdapter<ArticleEntity> {

    /**
     * Not watched, so after changing it the caller must refresh the adapter for rows already on
     * screen to switch layout.
     */
    public int type = 1;

    public ThreeAdapter(Context mContext, List<ArticleEntity> mDatas) {
        super(mContext, mDatas, R.layout.fragment_three_beautiful_text_item);
    }

    @Override
    public void convert(RecyclerViewHolder holder, final ArticleEntity item, final int position) {
        TextView tv_three_beautiful_text_item_value = (TextView) holder.getView(R.id.tv_three_beautiful_text_item_value);
        TextView tv_three_beautiful_text_item_name = (TextView) holder.getView(R.id.tv_three_beautiful_text_item_name);
        if (type == 1) {
            DrawableUtil.drawableLeft(tv_three_beautiful_text_item_name, R.drawable.yinpin);
            tv_three_beautiful_text_item_value.setText(item.singer);
            tv_three_beautiful_text_item_name.setText(item.title);
        } else {
            DrawableUtil.drawableLeft(tv_three_beautiful_text_item_name, null);
            tv_three_beautiful_text_item_value.setText(item.title);
            tv_three_beautiful_text_item_name.setText(item.author);
        }
    }

}
