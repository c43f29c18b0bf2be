/*
 * Builds its views in code when first shown, reading the texts set through the chained setters.
 * Those setters therefore only take effect if called before myShow. Confirming dismisses first and
 * then hands the listener the dialog's context as its object.
 */
package com.yc.basis.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A question with a confirm and a cancel button; confirming calls the listener, then closes.
 */
public class CommonDialog extends BaseDialog {
    /**
     * title must not be null, since initView calls isEmpty on it; an empty title leaves the title
     * row out.
     */
    private String title = "", desc = "", ok = "确定", cancel = "取消";
    private BaseDialogListener listener;

    public CommonDialog(Context context) {
        super(context);
    }

    public CommonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommonDialog setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public CommonDialog setOk(String ok) {
        this.ok = ok;
        return this;
    }

    public CommonDialog setcancel(String cancel) {
        this.cancel = cancel;
        return this;
    }

    public void setBaseDialogListener(BaseDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initView() {
        // 16 dp in pixels: at a density of 2.0 this is 32 px.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, pad);
        content.setBackgroundColor(Color.WHITE);
        if (!title.isEmpty()) content.addView(text(title, 18, Color.BLACK));
        // The description row is always added, even when it is empty.
        content.addView(text(desc, 15, 0xff333333));
        LinearLayout buttons = new LinearLayout(context);
        TextView no = text(cancel, 16, 0xff999999);
        TextView yes = text(ok, 16, 0xff2f6bd8);
        // Width 0 with weight 1 on each button splits the row into halves.
        buttons.addView(no, new LinearLayout.LayoutParams(0, -2, 1));
        buttons.addView(yes, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(buttons);
        no.setOnClickListener(v -> myDismiss());
        yes.setOnClickListener(v -> {
            myDismiss();
            if (listener != null) listener.ok(context);
        });
        setContentView(content);
        // Sized after setContentView, giving MATCH_PARENT width and WRAP_CONTENT height.
        setWidth();
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        // Vertical padding equals the size number in pixels, for example 16 px for a 16 sp label.
        view.setPadding(0, size, 0, size);
        view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return view;
    }
}
