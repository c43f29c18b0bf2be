/*
 * Screen that controls favourites cloud sync for the signed-in account. It lets the user switch
 * sync on or off, start a sync, copy guest favourites into the current account scope, and settle
 * sync conflicts one record at a time. Each action that changes data reads CollectUtils.scope()
 * when its dialog opens and checks it again on confirmation, so a login change in between cancels
 * the action. The activity listens to CloudSync from onStart to onStop, and changed() refreshes
 * the status, toggle label and conflict count from CloudSync and LibraryStore.
 */
package com.yc.copywriting.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.dialog.BaseDialogListener;
import com.yc.basis.dialog.CommonDialog;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yc.copywriting.R;
import com.yc.copywriting.dialog.LoginDialog;
import com.yc.copywriting.feature.CloudSync;
import com.yc.copywriting.feature.Ui;
import com.yc.copywriting.storage.LibraryStore;
import com.yc.copywriting.storage.SavedRecord;
import com.yc.copywriting.util.CollectUtils;

import java.util.List;

/** Cloud-sync status, the explicit guest-to-account merge entry and conflict resolution. */
public final class CloudLibraryActivity extends BasisBaseActivity implements CloudSync.Listener {
    /**
     * These views are filled in by changed() and stay null until initView runs, which changed()
     * checks through status.
     */
    private TextView status, toggle, conflicts;
    private LibraryStore store;

    @Override
    protected void initView() {
        LinearLayout root = Ui.root(this, "收藏云同步");
        ScrollView scroll = new ScrollView(this);
        LinearLayout c = Ui.column(this);
        scroll.addView(c);
        // Width -1 is MATCH_PARENT; a height of 0 with weight 1 makes the scroll view take the
        // rest of root's vertical space.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        store = LibraryStore.get(this);
        Ui.add(c, Ui.text(this, "默认关闭。需要登录后开启，将当前账号的收藏文字、标签及公开媒体地址与云端合并，供换机恢复；不会同步其他本机文件。", 15));
        Ui.add(c, Ui.text(this, "不同账号独立保存。首次登录会复制本机游客收藏到账号本地，游客原件保留。关闭同步不会删除已有副本；注销账号会清除该账号云端收藏。", 14));
        status = Ui.text(this, "", 15);
        status.setId(R.id.tv_cloud_status);
        Ui.add(c, status);
        toggle = Ui.button(this, "开启云同步", true);
        toggle.setId(R.id.tv_cloud_toggle);
        Ui.add(c, toggle);
        // Three cases: a logged-out user gets the login dialog, enabled sync is turned off at once
        // with no prompt, and only turning sync on asks for confirmation.
        toggle.setOnClickListener(v -> {
            if (!SPUtils.isLogin()) {
                new LoginDialog(this).myShow();
            } else if (CloudSync.enabled()) {
                CloudSync.setEnabled(false);
            } else {
                // The scope is taken now so that the ok handler can tell whether the account
                // changed while the dialog was open, and refuse to enable sync if it did.
                String target = CollectUtils.scope();
                CommonDialog dialog = new CommonDialog(this);
                dialog.setTitle("开启收藏云同步").setDesc("当前账号的本机收藏将与云端合并。遇到冲突优先保留云端，并另存本机副本供你选择。").setOk("开启并合并");
                dialog.setBaseDialogListener(new BaseDialogListener() {
                    @Override
                    public void ok(Object value) {
                        if (!target.equals(CollectUtils.scope())) {
                            Toaster.toast("账号已变化，请重新开启同步");
                            return;
                        }
                        CloudSync.setEnabled(true);
                        CloudLibraryActivity.this.changed();
                    }
                });
                dialog.myShow();
            }
        });
        TextView now = Ui.button(this, "立即同步 / 重试", false);
        now.setId(R.id.tv_cloud_sync);
        Ui.add(c, now);
        now.setOnClickListener(v -> {
            // Manual sync is allowed only while sync is on; otherwise the user just gets a hint.
            if (!CloudSync.enabled()) {
                Toaster.toast("请先开启云同步");
            } else {
                CloudSync.syncNow();
            }
        });
        TextView migrate = Ui.button(this, "合并本机游客收藏", false);
        Ui.add(c, migrate);
        migrate.setOnClickListener(v -> {
            if (!SPUtils.isLogin()) {
                new LoginDialog(this).myShow();
                return;
            }
            String target = CollectUtils.scope();
            try {
                // The guest records are read before the dialog opens, so the count shown in the
                // message and the list imported on confirmation come from the same snapshot.
                List<SavedRecord> guest = store.list("guest", "", "", 0, "new");
                CommonDialog dialog = new CommonDialog(this);
                dialog.setTitle("合并本机收藏").setDesc("将 " + guest.size() + " 条游客收藏合并到当前账号；游客原件保留，相同编号保留当前账号版本。").setOk("合并");
                dialog.setBaseDialogListener(new BaseDialogListener() {
                    @Override
                    public void ok(Object value) {
                        // The merge is dropped silently if the account scope changed after the
                        // dialog opened.
                        if (!target.equals(CollectUtils.scope())) return;
                        try {
                            store.importRecords(target, guest);
                            // Other collection views are notified first, then this screen
                            // refreshes its own conflict count.
                            CollectUtils.changed();
                            CloudLibraryActivity.this.changed();
                        } catch (Exception e) {
                            Toaster.toast("合并未完成，本机收藏已保留，请重试");
                        }
                    }
                });
                dialog.myShow();
            } catch (Exception e) {
                Toaster.toast("本机收藏暂未就绪，请先到整理收藏重试");
            }
        });
        conflicts = Ui.button(this, "处理同步冲突", false);
        Ui.add(c, conflicts);
        conflicts.setOnClickListener(v -> chooseConflict());
    }

    @Override
    protected void initData() {
        changed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        CloudSync.listen(this);
        // The scope is made current before changed() so that the conflict count is read for the
        // right account.
        CollectUtils.ensureCurrentScope();
        changed();
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop stops callbacks from reaching a stopped activity.
        CloudSync.unlisten(this);
        super.onStop();
    }

    @Override
    public void changed() {
        // Guards against a call that comes before initView has created the views.
        if (status == null) return;
        status.setText(CloudSync.status());
        toggle.setText(CloudSync.enabled() ? "关闭云同步" : "开启云同步");
        try {
            int count = store.conflicts(CollectUtils.scope()).size();
            conflicts.setText("处理同步冲突（" + count + "）");
            // The button is enabled only when the current scope has at least one conflict; a
            // failed read also disables it.
            conflicts.setEnabled(count > 0);
        } catch (Exception e) {
            conflicts.setEnabled(false);
        }
    }

    private void chooseConflict() {
        String target = CollectUtils.scope();
        final List<SavedRecord> rows;
        try {
            rows = store.conflicts(target);
        } catch (Exception e) {
            Toaster.toast("暂时无法读取冲突，请稍后重试");
            return;
        }
        String[] labels = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            SavedRecord row = rows.get(i);
            // For example, a row marked deleted with key a1 is listed as "本机删除 · a1"; other rows
            // show their title instead.
            labels[i] = (row.deleted ? "本机删除" : row.title()) + " · " + row.key;
        }
        new AlertDialog.Builder(this).setTitle("本地副本已保留").setItems(labels, (dialog, index) -> {
            SavedRecord row = rows.get(index);
            // The positive button keeps the local copy (true), the negative one takes the cloud
            // version (false), and the neutral button does nothing.
            new AlertDialog.Builder(this).setTitle("选择保留方式").setMessage("本机：" + (row.deleted ? "删除该收藏" : row.title()) + "\n云端版本目前显示在收藏列表中。").setPositiveButton("保留本机修改", (d, w) -> resolve(target, row.key, true)).setNegativeButton("使用云端版本", (d, w) -> resolve(target, row.key, false)).setNeutralButton("稍后", null).show();
        }).show();
    }

    private void resolve(String target, String key, boolean local) {
        // Nothing happens if the account changed after the conflict list was built.
        if (!target.equals(CollectUtils.scope())) return;
        try {
            store.resolveConflict(target, key, local);
            CollectUtils.changed();
            changed();
        } catch (Exception e) {
            Toaster.toast("操作未完成，本地副本已保留，请重试");
        }
    }

    /**
     * Left empty; every button on this screen has its own click listener.
     */
    @Override
    public void baseClick(View v) {
    }
}
