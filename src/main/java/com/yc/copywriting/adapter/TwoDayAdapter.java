/*
 * Lists day strings, colouring the one equal to day in the main colour while isSelect is true and
 * all others black.
 */
package com.yc.copywriting.adapter;

import android.content.Context;
import android.widget.TextView;

import com.yc.basis.base.CommonRecyclerAdapter;
import com.yc.basis.base.RecyclerViewHolder;
import com.yc.copywriting.R;

import java.util.List;

public class TwoDayAdapter extends CommonRecyclerAdapter<String> {

    public boolean isSelect = true;
    /**
     * Compared with equals against each item, so duplicate strings are all highlighted. Setting
     * isSelect to false turns the highlight off without clearing day.
     */
    public String day = "";

    public TwoDayAdapter(Context mContext, List<String> mDatas) {
        super(mContext, mDatas, R.layout.fragment_two_day_item);
    }

    @Override
    public void convert(RecyclerViewHolder holder, final String item, final int position) {
        TextView tv_two_day_item = (TextView) holder.getView(R.id.tv_two_day_item);
        tv_two_day_item.setText(item);
        if (isSelect && item.equals(day)) {
            tv_two_day_item.setTextColor(mContext.getResources().getColor(R.color.main_color));
        } else {
            tv_two_day_item.setTextColor(mContext.getResources().getColor(R.color.color_000000));
        }
    }
}
