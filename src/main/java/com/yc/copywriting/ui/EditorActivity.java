/*
 * Edits a text card: two inputs and three style buttons feed render, which lays the text out
 * through CardRenderer and shows one page in CardPreview. The fields templateIndex, fontSize,
 * lineSpacing and page are the shared state; every change updates one of them and then calls
 * render again. Saving and sharing are for members only. They run on a single background thread
 * with a snapshot of the current document, then return to the UI thread to send the share chooser
 * or report the result.
 */
package com.yc.copywriting.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yc.copywriting.dialog.LoginDialog;
import com.yc.copywriting.feature.CardExporter;
import com.yc.copywriting.feature.CardPreview;
import com.yc.copywriting.feature.CardRenderer;
import com.yc.copywriting.feature.Ui;
import com.yc.copywriting.util.MemberActions;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 文案卡片编辑：正文、署名、模板、字号与行距，分页预览，导出或分享图片（会员）。 */
public class EditorActivity extends BasisBaseActivity {
    /**
     * One thread, so exports run one after another and off the main thread. It is shut down in
     * onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private EditText text, signature;
    private TextView status, template, font, spacing, previous, next, save, share;
    private CardPreview preview;
    private CardRenderer.Document document;
    private int templateIndex, fontSize = 20, lineSpacing = 8, page;
    private volatile boolean cancelled;

    public static void open(Context context, String text, String signature) {
        context.startActivity(new Intent(context, EditorActivity.class).putExtra("text", text).putExtra("signature", signature));
    }

    @Override
    protected void initView() {
        LinearLayout root = Ui.root(this, "文案卡片");
        text = Ui.input(this, "输入文案");
        text.setText(getIntent().getStringExtra("text"));
        Ui.add(root, text);
        signature = Ui.input(this, "署名（可选）");
        signature.setText(getIntent().getStringExtra("signature"));
        Ui.add(root, signature);
        LinearLayout style = Ui.row(this);
        template = Ui.button(this, "", false);
        font = Ui.button(this, "", false);
        spacing = Ui.button(this, "", false);
        Ui.weighted(style, template);
        Ui.weighted(style, font);
        Ui.weighted(style, spacing);
        Ui.add(root, style);
        preview = new CardPreview(this);
        // Height 0 with weight 1 gives the preview all the height the other rows leave.
        root.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
        status = Ui.text(this, "", 13);
        Ui.add(root, status);
        LinearLayout actions = Ui.row(this);
        previous = Ui.button(this, "上一页", false);
        next = Ui.button(this, "下一页", false);
        save = Ui.button(this, "保存图片", false);
        share = Ui.button(this, "分享图片", true);
        // Weight 1 for each gives the four buttons a quarter of the row width apiece.
        for (TextView view : new TextView[]{previous, next, save, share}) Ui.weighted(actions, view);
        Ui.add(root, actions);
    }

    @Override
    protected void initData() {
        // Every button click goes to baseClick, which tells the buttons apart by identity.
        for (TextView view : new TextView[]{template, font, spacing, previous, next, save, share}) view.setOnClickListener(this);
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // One watcher serves both inputs. Any edit jumps back to the first page, because the
            // old page number may not exist in the new layout.
            public void afterTextChanged(Editable s) { page = 0; render(); }
        };
        text.addTextChangedListener(watcher);
        signature.addTextChangedListener(watcher);
        render();
    }

    /**
     * Lays the text out again and shows the current page; a rule the text breaks is shown instead.
     */
    private void render() {
        // Labels are refreshed on every render so they follow the values changed in baseClick. The
        // template shows 1-based, so index 0 reads "模板 1".
        template.setText("模板 " + (templateIndex + 1));
        font.setText("字号 " + fontSize);
        spacing.setText("行距 " + lineSpacing);
        try {
            document = CardRenderer.create(text.getText().toString(), signature.getText().toString(), templateIndex, fontSize, lineSpacing);
            document.attribution = document.source;
            // Keeps page inside the new page count; for example page 4 with a layout of 3 pages
            // becomes 2, shown as "第 3 / 3 页".
            page = Math.min(page, document.pages.size() - 1);
            status.setText("第 " + (page + 1) + " / " + document.pages.size() + " 页");
        } catch (IllegalArgumentException e) {
            // A null document tells the preview and every button below that there is nothing to
            // show or export.
            document = null;
            status.setText(e.getMessage());
        }
        preview.show(document, page);
        previous.setEnabled(document != null && page > 0);
        next.setEnabled(document != null && page < document.pages.size() - 1);
        save.setEnabled(document != null);
        share.setEnabled(document != null);
    }

    @Override
    public void baseClick(View v) {
        // Template cycles 0, 1, 2, 0. Font goes 20, 22 and so on up to 32, then wraps to 14.
        // Spacing goes 8, 10 and so on up to 18, then wraps to 2.
        if (v == template) templateIndex = (templateIndex + 1) % 3;
        else if (v == font) fontSize = fontSize >= 32 ? 14 : fontSize + 2;
        else if (v == spacing) lineSpacing = lineSpacing >= 18 ? 2 : lineSpacing + 2;
        else if (v == previous) page--;
        else if (v == next) page++;
        else if (v == save || v == share) {
            // Export updates the buttons and status itself, so the shared render below is skipped.
            export(v == share);
            return;
        }
        render();
    }

    private void export(boolean toShare) {
        // Non-members get the sign-in dialog if they are not logged in, otherwise the VIP page. No
        // export starts either way.
        if (!MemberActions.isMember()) {
            if (!SPUtils.isLogin()) new LoginDialog(this).myShow();
            else startActivity(new Intent(this, VipActivity.class));
            Toaster.toast("导出图片需开通会员");
            return;
        }
        // Snapshot taken on the UI thread, so later edits that replace document do not change what
        // this export works on.
        CardRenderer.Document current = document;
        // Disabled until the export ends, which blocks a second export from starting meanwhile.
        save.setEnabled(false);
        share.setEnabled(false);
        status.setText("正在导出…");
        io.execute(() -> {
            try {
                // The member check and the cancel flag are passed as callbacks rather than values,
                // so each reads the state at the moment it is called.
                ArrayList<Uri> uris = CardExporter.export(this, current, toShare, MemberActions::isMember, () -> cancelled);
                runOnUiThread(() -> {
                    if (toShare) {
                        // Shares every exported image in one chooser, with read permission granted
                        // on the returned uris.
                        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(send, "分享卡片"));
                    }
                    // render recomputes the enabled state of save and share; the status line it
                    // writes is then replaced by the count.
                    render();
                    status.setText((toShare ? "已生成 " : "已保存到相册 ") + uris.size() + " 张图片");
                });
            } catch (Exception e) {
                // Failure re-enables both buttons directly, since render is not called on this
                // path.
                runOnUiThread(() -> {
                    status.setText(e.getMessage());
                    save.setEnabled(true);
                    share.setEnabled(true);
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The flag is set before shutdown. Shutdown accepts no new tasks but lets a running export
        // finish.
        cancelled = true;
        io.shutdown();
        super.onDestroy();
    }
}
