/*
 * This screen lists the saved records for the current account scope from LibraryStore. The user
 * can search, filter by type and tag, sort, multi-select, retag, delete, back up to a JSON
 * document and merge-import a backup. Each filter change clears the selection and calls reload,
 * which re-reads rows for the scope from CollectUtils.scope() and trims the selection to the keys
 * still shown. Backup and import run on one background executor, and same() rechecks the scope
 * captured at launch before touching data. When the store cannot prepare the scope, ready stays
 * false and export offers a raw copy of the legacy preference strings instead.
 */
package com.yc.copywriting.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.dialog.BaseDialogListener;
import com.yc.basis.dialog.CommonDialog;
import com.yc.basis.utils.Toaster;
import com.yc.copywriting.R;
import com.yc.copywriting.feature.SourceCredit;
import com.yc.copywriting.feature.Ui;
import com.yc.copywriting.storage.LibraryBackup;
import com.yc.copywriting.storage.LibraryStore;
import com.yc.copywriting.storage.SavedRecord;
import com.yc.copywriting.util.CollectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LibraryActivity extends BasisBaseActivity {
    /**
     * Set in initView; onResume reloads only once it is non-null.
     */
    private LibraryStore store;
    private EditText query;
    private RecyclerView list;
    private TextView status;
    private TextView tagFilter;
    private TextView tags;
    private TextView delete;
    private TextView export;
    private TextView selection;
    /**
     * Scope the list currently shows; reload replaces it with CollectUtils.scope() and resets the
     * tag filter and selection when the two differ.
     */
    private String scope;
    /**
     * An empty string means no tag filter; it is passed unchanged to store.list.
     */
    private String tag = "";
    /**
     * Type spinner position 0 to 3, passed unchanged to store.list; 0 is the all-types entry.
     */
    private int kind;
    /**
     * One of "new", "old" or "text", mapped from sort spinner positions 0, 1 and 2.
     */
    private String sort = "new";
    /**
     * Scope captured when a backup or import is launched; the picker callback compares it with the
     * current scope.
     */
    private String backupScope;
    /**
     * True only after the last reload got through ensureScope and listing; export uses it to
     * choose between a normal and a raw backup.
     */
    private boolean ready;
    /**
     * Set just before the create-document picker opens for a raw backup; writeBackup reads and
     * clears it, and also clears it when the picker is cancelled.
     */
    private boolean rawMode;
    /**
     * Keys to export; an empty set means every record in the scope.
     */
    private final Set<String> backupKeys = new HashSet<>();
    private final List<SavedRecord> rows = new ArrayList<>();
    /**
     * Holds record keys rather than positions, so a selection survives a reload as long as its
     * keys are still listed.
     */
    private final Set<String> selected = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance so the query debounce can cancel the pending reload before posting a new
     * one.
     */
    private final Runnable refresh = this::reload;
    /**
     * A single thread, so backup writes and import decoding run one at a time off the main thread;
     * it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Launchers are registered as field initializers so registration happens before the activity
     * starts, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<String> createBackup =
            registerForActivityResult(new ActivityResultContracts.CreateDocument("application/json"), this::writeBackup);
    private final ActivityResultLauncher<String[]> openBackup =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::readBackup);

    @Override
    protected void create(Bundle savedInstanceState) {
        // Only backup state is restored. A picker result can arrive after recreation, so the
        // scope, raw flag and chosen keys must come back from the bundle for writeBackup and
        // readBackup.
        if (savedInstanceState == null) return;
        backupScope = savedInstanceState.getString("backup_scope");
        rawMode = savedInstanceState.getBoolean("raw_backup");
        ArrayList<String> keys = savedInstanceState.getStringArrayList("backup_keys");
        if (keys != null) backupKeys.addAll(keys);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("backup_scope", backupScope);
        outState.putBoolean("raw_backup", rawMode);
        outState.putStringArrayList("backup_keys", new ArrayList<>(backupKeys));
    }

    @Override
    protected void initView() {
        store = LibraryStore.get(this);
        scope = CollectUtils.scope();
        LinearLayout root = Ui.root(this, "整理收藏");

        query = Ui.input(this, "搜索正文、标题、作者或标签");
        query.setId(R.id.et_library_query);
        query.setSingleLine(true);
        Ui.add(root, query);

        LinearLayout filters = Ui.row(this);
        Spinner kinds = new Spinner(this);
        kinds.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"全部类型", "文案", "美文", "文章"}));
        Ui.weighted(filters, kinds);

        Spinner sorts = new Spinner(this);
        sorts.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"最新收藏", "最早收藏", "文字排序"}));
        Ui.weighted(filters, sorts);
        Ui.add(root, filters);

        tagFilter = Ui.button(this, "全部标签", false);
        Ui.add(root, tagFilter);
        tagFilter.setOnClickListener(v -> {
            try {
                Set<String> values = new TreeSet<>();
                // Tags are gathered from every record in the scope, ignoring the current query,
                // type and sort; the TreeSet removes duplicates and sorts them. Tags {b, a} and
                // {a} give the menu entries all-tags, a, b.
                for (SavedRecord item : store.list(scope, "", "", 0, "new")) values.addAll(item.tags);
                List<String> labels = new ArrayList<>();
                labels.add("全部标签");
                labels.addAll(values);
                new AlertDialog.Builder(this).setTitle("筛选标签")
                        .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                            // Index 0 is the all-tags entry, so any other index maps straight into
                            // labels.
                            tag = which == 0 ? "" : labels.get(which);
                            tagFilter.setText(which == 0 ? "全部标签" : tag);
                            selected.clear();
                            reload();
                        }).show();
            } catch (Exception e) {
                Toaster.toast("暂时无法读取标签，请重试");
            }
        });

        status = Ui.text(this, "", 13);
        status.setId(R.id.tv_library_status);
        Ui.add(root, status);

        LinearLayout selectBar = Ui.row(this);
        selection = Ui.text(this, "未选择", 13);
        TextView all = Ui.button(this, "全选/取消", false);
        Ui.weighted(selectBar, selection);
        Ui.weighted(selectBar, all);
        Ui.add(root, selectBar);
        all.setOnClickListener(v -> {
            // Reload trims the selection to visible keys, so equal sizes mean every row is
            // selected and the tap clears it; otherwise every visible row is added.
            if (selected.size() == rows.size()) selected.clear();
            else for (SavedRecord item : rows) selected.add(item.key);
            renderSelection();
            list.getAdapter().notifyDataSetChanged();
        });

        list = new RecyclerView(this);
        list.setId(R.id.rlv_library);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new Rows());
        // Zero height with weight 1 lets the list take the space between the filters and the
        // action bar.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        HorizontalScrollView horizontal = new HorizontalScrollView(this);
        LinearLayout actions = Ui.row(this);
        horizontal.addView(actions);
        horizontal.setHorizontalScrollBarEnabled(false);
        tags = action(actions, "标签", R.id.tv_library_tag, this::setTags);
        delete = action(actions, "删除", R.id.tv_library_delete, this::deleteSelected);
        export = action(actions, "备份全部", R.id.tv_library_export, () -> {
            // With the store not ready there is nothing to list, so only the raw legacy backup is
            // offered.
            if (!ready) {
                rawBackupOffer();
                return;
            }
            rawMode = false;
            // The scope and current selection are snapshotted now, because the picker result
            // arrives later and possibly after recreation.
            backupScope = scope;
            backupKeys.clear();
            backupKeys.addAll(selected);
            createBackup.launch("文案收藏-" + System.currentTimeMillis() + ".json");
        });
        action(actions, "导入备份", R.id.tv_library_import, () -> {
            // The scope at launch is recorded so readBackup can refuse a result that returns under
            // another account.
            backupScope = scope;
            openBackup.launch(new String[]{"application/json", "text/plain", "application/octet-stream"});
        });
        action(actions, "云同步", R.id.tv_library_sync, () ->
                startActivity(new Intent(this, CloudLibraryActivity.class)));
        Ui.add(root, horizontal);

        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending reload and schedules a new one 150 ms later,
                // so typing three letters quickly causes one reload.
                selected.clear();
                handler.removeCallbacks(refresh);
                handler.postDelayed(refresh, 150);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        kinds.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                kind = position;
                selected.clear();
                reload();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sorts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                sort = position == 0 ? "new" : position == 1 ? "old" : "text";
                selected.clear();
                reload();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Builds a wrap-content button with 3 dp side margins that runs the task on click, and returns
     * it so the caller can enable, disable or relabel it.
     */
    private TextView action(LinearLayout parent, String label, int id, Runnable task) {
        TextView view = Ui.button(this, label, false);
        view.setId(id);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-2, -2);
        parameters.setMargins(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
        parent.addView(view, parameters);
        view.setOnClickListener(v -> task.run());
        return view;
    }

    @Override
    protected void initData() {
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows changes made on other screens, such as cloud sync or the
        // editor.
        if (store != null) reload();
    }

    @Override
    public void baseClick(View view) {
    }

    private void reload() {
        // Guards calls made before initView has built the list.
        if (list == null) return;
        String now = CollectUtils.scope();
        // Keys and tags belong to the previous account, so both the selection and the tag filter
        // are reset.
        if (!now.equals(scope)) {
            selected.clear();
            tag = "";
            tagFilter.setText("全部标签");
        }
        scope = now;
        try {
            // If ensureScope or listing throws, rows are emptied, ready turns false and the status
            // line becomes a tap-to-retry target.
            store.ensureScope(scope);
            ready = true;
            rows.clear();
            rows.addAll(store.list(scope, query.getText().toString(), tag, kind, sort));
            // For the guest scope with no matches, this reads as the guest label, 0 items and the
            // hint to clear filters.
            status.setText((scope.equals("guest") ? "本机游客收藏" : "当前账号收藏")
                    + " · " + rows.size() + " 条" + (rows.isEmpty() ? "，试试清除筛选" : ""));
        } catch (Exception e) {
            ready = false;
            rows.clear();
            status.setText("旧收藏暂未能导入，原数据仍在。点此重试，或先备份原始数据");
            status.setOnClickListener(v -> reload());
        }
        // 换账号或重新筛选后旧选择可能已不存在，只保留仍在列表中的选中项。
        Set<String> visible = new HashSet<>();
        for (SavedRecord item : rows) visible.add(item.key);
        selected.retainAll(visible);
        list.getAdapter().notifyDataSetChanged();
        renderSelection();
    }

    /**
     * Returns early if called before initView has created the selection bar. Tag and delete
     * actions are enabled only while something is selected, and the export label says whether all
     * or only the selected records will be backed up.
     */
    private void renderSelection() {
        if (selection == null) return;
        selection.setText("已选 " + selected.size() + " 条");
        tags.setEnabled(!selected.isEmpty());
        delete.setEnabled(!selected.isEmpty());
        export.setText(selected.isEmpty() ? "备份全部" : "备份所选");
    }

    /**
     * Returns true only when owner is non-null and equals the current scope; otherwise it shows a
     * toast and returns false.
     */
    private boolean same(String owner) {
        // 异步操作回来前可能切换登录状态，校验可防止数据串到另一个账号。
        if (owner == null || !owner.equals(CollectUtils.scope())) {
            Toaster.toast("账号已变化，请重新操作");
            return false;
        }
        return true;
    }

    private void setTags() {
        if (selected.isEmpty()) return;
        // Owner and keys are captured when the dialog opens, so later changes to the selection or
        // account do not change what a save touches.
        final String owner = scope;
        final List<String> keys = new ArrayList<>(selected);
        EditText input = Ui.input(this, "旅行,祝福");
        new AlertDialog.Builder(this).setTitle("设置标签")
                .setMessage("逗号分隔，将替换所选收藏的标签；留空移除")
                .setView(input).setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> {
                    if (!same(owner)) return;
                    try {
                        Set<String> values = new LinkedHashSet<>();
                        // Splits on an ASCII comma, a full-width comma or a newline, trims each
                        // part and drops blanks. The LinkedHashSet keeps first-seen order without
                        // duplicates, so "旅行, 祝福，旅行" gives [旅行, 祝福], and empty input gives an
                        // empty list.
                        for (String value : input.getText().toString().split("[,，\\n]")) {
                            if (!value.trim().isEmpty()) values.add(value.trim());
                        }
                        // The last argument is false here and true in deleteSelected, which passes
                        // an empty tag list.
                        store.change(owner, keys, new ArrayList<>(values), false);
                        CollectUtils.changed();
                        reload();
                    } catch (Exception e) {
                        Toaster.toast(e.getMessage());
                    }
                }).show();
    }

    private void deleteSelected() {
        if (selected.isEmpty()) return;
        final String owner = scope;
        final List<String> keys = new ArrayList<>(selected);
        CommonDialog confirm = new CommonDialog(this);
        confirm.setTitle("删除收藏").setDesc("将删除所选 " + keys.size() + " 条收藏。已开启同步时，删除也会同步到当前账号。")
                .setOk("确认删除").setcancel("保留");
        confirm.setBaseDialogListener(new BaseDialogListener() {
            @Override
            public void ok(Object value) {
                if (!same(owner)) return;
                try {
                    // Uses the keys captured when the dialog was built, not the live selection.
                    store.change(owner, keys, Collections.emptyList(), true);
                    selected.clear();
                    CollectUtils.changed();
                    reload();
                } catch (Exception e) {
                    Toaster.toast("删除未完成，请重试");
                }
            }
        });
        confirm.myShow();
    }

    private void writeBackup(Uri uri) {
        // A null uri means the picker was cancelled; clearing rawMode makes the next export a
        // normal one.
        if (uri == null) {
            rawMode = false;
            return;
        }
        if (rawMode) {
            rawMode = false;
            // The raw path reads neither the store nor the scope. It copies three strings from the
            // "collect" preferences into JSON with a format marker, and absent keys are written as
            // empty strings.
            io.execute(() -> {
                try {
                    JsonObject raw = new JsonObject();
                    raw.addProperty("format", "shuchuang.legacy-raw");
                    SharedPreferences old = getSharedPreferences("collect", MODE_PRIVATE);
                    for (String key : new String[]{"oneCollect", "beautifulText", "articles"}) {
                        raw.addProperty(key, old.getString(key, ""));
                    }
                    // Mode "wt" truncates an existing document before writing, and a null stream
                    // is treated as a failure.
                    try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
                        if (stream == null) throw new IOException();
                        stream.write(raw.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    runOnUiThread(() -> Toaster.toast("旧版原始收藏已备份"));
                } catch (Exception e) {
                    runOnUiThread(() -> Toaster.toast("备份未完成，请重试"));
                }
            });
            return;
        }
        // Aborts if the account changed between launching the picker and its result.
        if (!same(backupScope)) return;
        final String owner = backupScope;
        // A copy, so main-thread changes to backupKeys cannot affect the running task.
        final Set<String> chosen = new HashSet<>(backupKeys);
        io.execute(() -> {
            try {
                List<SavedRecord> backup = store.list(owner, "", "", 0, "new");
                // An empty set keeps every record; otherwise records whose key was not chosen are
                // removed. Ten records with two chosen keys write two.
                if (!chosen.isEmpty()) {
                    for (Iterator<SavedRecord> iterator = backup.iterator(); iterator.hasNext(); ) {
                        if (!chosen.contains(iterator.next().key)) iterator.remove();
                    }
                }
                // LibraryBackup receives a supplier that opens the output stream, not an already
                // opened stream.
                LibraryBackup.write(() -> getContentResolver().openOutputStream(uri, "wt"), backup);
                runOnUiThread(() -> Toaster.toast("已备份 " + backup.size() + " 条收藏"));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // The status view is touched only while the activity is alive. The exception
                    // message is shown when present, with a generic hint otherwise.
                    if (!isFinishing() && !isDestroyed()) {
                        status.setText("备份未完成，收藏仍在本机。"
                                + (e.getMessage() == null ? "请选择保存位置后重试" : e.getMessage()));
                    }
                });
            }
        });
    }

    /**
     * rawMode is set only when the user confirms, so cancelling the dialog leaves the next export
     * normal.
     */
    private void rawBackupOffer() {
        new AlertDialog.Builder(this)
                .setMessage("旧数据未改变。该备份用于数据恢复，包含原始收藏正文。")
                .setPositiveButton("选择保存位置", (dialog, which) -> {
                    rawMode = true;
                    createBackup.launch("文案旧收藏原始备份.json");
                })
                .setNegativeButton("取消", null).show();
    }

    private void readBackup(Uri uri) {
        // Nothing happens when the picker was cancelled or the account changed since launch.
        if (uri == null || !same(backupScope)) return;
        final String selectedScope = backupScope;
        io.execute(() -> {
            try {
                List<SavedRecord> backup;
                try (InputStream stream = getContentResolver().openInputStream(uri)) {
                    if (stream == null) throw new IOException();
                    // Decoding runs off the main thread, and any failure, including a format
                    // error, falls to the outer catch and its toast.
                    backup = LibraryBackup.decode(stream);
                }
                runOnUiThread(() -> {
                    // After decoding, the activity and scope are checked again before showing the
                    // dialog, and checked once more on confirm because the dialog may stay open.
                    if (isFinishing() || isDestroyed() || !same(selectedScope)) return;
                    CommonDialog choice = new CommonDialog(this);
                    choice.setTitle("导入收藏备份").setDesc("备份中有 " + backup.size()
                            + " 条收藏。相同内容编号保留本机版本，其余合并导入，不清空现有收藏。")
                            .setOk("合并导入");
                    choice.setBaseDialogListener(new BaseDialogListener() {
                        @Override
                        public void ok(Object value) {
                            if (!same(selectedScope)) return;
                            try {
                                // Returns the number of records added; per the dialog text,
                                // records with an existing content key keep the local version.
                                int added = store.importRecords(selectedScope, backup);
                                CollectUtils.changed();
                                reload();
                                Toaster.toast("已新增 " + added + " 条收藏");
                            } catch (Exception e) {
                                Toaster.toast("导入未完成，现有收藏没有改变");
                            }
                        }
                    });
                    choice.myShow();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toaster.toast("备份格式不正确或过大，未导入任何内容"));
            }
        });
    }

    private void open(SavedRecord record) {
        // Word records open the editor with the "value" payload; any other kind opens
        // BeautifulTextActivity with type 2 for "article" and 1 otherwise.
        if (record.kind.equals("word")) {
            EditorActivity.open(this, record.payload.get("value"), "");
        } else {
            startActivity(new Intent(this, BeautifulTextActivity.class)
                    .putExtra("entity", LibraryStore.article(record))
                    .putExtra("type", record.kind.equals("article") ? 2 : 1));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending debounced reload. shutdown lets queued tasks finish but accepts no new
        // ones.
        handler.removeCallbacksAndMessages(null);
        io.shutdown();
        super.onDestroy();
    }

    /**
     * Binds straight to the activity's rows and selected collections, so every change to either
     * must be followed by a notify call.
     */
    private final class Rows extends RecyclerView.Adapter<Rows.Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = Ui.row(LibraryActivity.this);
            Ui.padded(row, 12);
            CheckBox check = new CheckBox(LibraryActivity.this);
            row.addView(check);

            TextView text = Ui.text(LibraryActivity.this, "", 15);
            // Long bodies are cut to five lines with an ellipsis.
            text.setMaxLines(5);
            text.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            return new Holder(row, check, text);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            SavedRecord item = rows.get(position);
            // The old listener is removed before setChecked, so a recycled holder does not change
            // the selection for the record it showed before.
            holder.check.setOnCheckedChangeListener(null);
            holder.check.setChecked(selected.contains(item.key));
            holder.check.setContentDescription("选择收藏");
            holder.check.setOnCheckedChangeListener((button, checked) -> {
                if (checked) selected.add(item.key);
                else selected.remove(item.key);
                renderSelection();
            });
            // "word" shows as 文案, "poetry" as 美文, and any other kind as 文章.
            String name = item.kind.equals("word") ? "文案"
                    : item.kind.equals("poetry") ? "美文" : "文章";
            holder.text.setText(name + " · " + SourceCredit.display(item.title())
                    + (item.tags.isEmpty() ? "" : "\n标签：" + TextUtils.join("、", item.tags)));
            holder.text.setOnClickListener(v -> {
                if (!selected.isEmpty()) {
                    // 选择模式下点击正文切换该条的选中状态。
                    if (!selected.add(item.key)) selected.remove(item.key);
                    // A full rebind makes the checkbox show the toggled state.
                    notifyDataSetChanged();
                    renderSelection();
                } else {
                    open(item);
                }
            });
        }

        final class Holder extends RecyclerView.ViewHolder {
            private final CheckBox check;
            private final TextView text;

            Holder(LinearLayout row, CheckBox check, TextView text) {
                super(row);
                this.check = check;
                this.text = text;
            }
        }
    }
}
