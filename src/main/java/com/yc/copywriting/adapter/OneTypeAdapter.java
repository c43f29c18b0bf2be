/*
 * Renders category names as chips. Only the row at index gets the main colour, the chip background
 * and medium weight; every other row gets grey text on a transparent background.
 */
package com.yc.copywriting.adapter;

import android.content.Context;
import android.widget.TextView;

import com.yc.basis.base.CommonRecyclerAdapter;
import com.yc.basis.base.RecyclerViewHolder;
import com.yc.basis.utils.DataUtils;
import com.yc.copywriting.R;
import com.yc.copywriting.entity.TypeEntity;

import java.util.List;

public class OneTypeAdapter extends CommonRecyclerAdapter<TypeEntity> {

    /**
     * Position of the highlighted chip. Changing it does not redraw anything, so the caller must
     * also notify the adapter.
     */
    public int index = 0;

    public OneTypeAdapter(Context mContext, List<TypeEntity> mDatas) {
        super(mContext, mDatas, R.layout.fragment_one_type);
    }

    @Override
    public void convert(RecyclerViewHolder holder, final TypeEntity item, final int position) {
        TextView tv_one_type_name = (TextView) holder.getView(R.id.tv_one_type_name);
        tv_one_type_name.setText(item.name);
        if (index == position) {
            tv_one_type_name.setTextColor(mContext.getResources().getColor(R.color.main_color));
            // Compound drawables are cleared in both branches, so a recycled view never keeps an
            // icon from a previous bind.
            tv_one_type_name.setCompoundDrawables(null, null, null, null);
            tv_one_type_name.setBackgroundResource(R.drawable.paper_chip);
            DataUtils.textMedium(tv_one_type_name, 1);
        } else {
            tv_one_type_name.setTextColor(mContext.getResources().getColor(R.color.color_999999));
            tv_one_type_name.setCompoundDrawables(null, null, null, null);
            tv_one_type_name.setBackgroundResource(android.R.color.transparent);
            DataUtils.textMedium(tv_one_type_name, 0);
        }
    }
}
