/*
 * Syncs the signed-in account's collection store with a cloud API. syncNow runs on the main
 * thread, builds a batch of pending local changes on a single worker thread, then either downloads
 * or sends a merge; the response is applied on the worker and finish publishes a status and
 * reschedules if changes remain. Enabled flags and statuses are stored per scope, and a generation
 * counter lets cancel or an account switch void every in-flight step.
 */
package com.yc.copywriting.feature;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.yc.basis.entrance.MyApplication;
import com.yc.basis.utils.SPUtils;
import com.yc.copywriting.storage.LibraryStore;
import com.yc.copywriting.storage.SavedRecord;
import com.yc.copywriting.util.CollectUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CloudSync {
    public interface Listener { void changed(); }
    /**
     * publish iterates a copy, so a listener may unlisten during its own callback.
     */
    private static final Set<Listener> listeners = new HashSet<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static Call<FeatureApi.CloudResult> call;
    /**
     * Set by syncNow and cleared by finish or cancel; while set, syncNow returns without starting
     * another round.
     */
    private static boolean running;
    /**
     * Bumped by every cancel and syncNow; each step captures the value and drops its work once it
     * differs. Volatile because worker tasks read it.
     */
    private static volatile int generation;
    private static String owner;
    private static final Runnable scheduled = CloudSync::syncNow;

    private CloudSync() { }
    private static SharedPreferences prefs() {
        return MyApplication.context.getSharedPreferences("collections-cloud", Context.MODE_PRIVATE);
    }
    public static boolean enabled() {
        String scope = CollectUtils.scope();
        // The guest scope always reads as disabled, whatever is stored.
        return !scope.equals("guest") && prefs().getBoolean("enabled_" + scope, false);
    }
    public static String status() {
        String scope = CollectUtils.scope();
        return prefs().getString("status_" + scope,
                enabled() ? "已开启云同步" : "云同步未开启，本机收藏可正常使用");
    }
    public static void listen(Listener listener) { listeners.add(listener); }
    public static void unlisten(Listener listener) { listeners.remove(listener); }

    private static void publish(String scope, String status) {
        prefs().edit().putString("status_" + scope, status).apply();
        // Status is saved for any scope, but listeners are notified only when it matches the
        // current scope.
        if (scope.equals(CollectUtils.scope())) for (Listener listener : new ArrayList<>(listeners))
            listener.changed();
    }

    public static void setEnabled(boolean value) {
        String scope = CollectUtils.scope();
        if (scope.equals("guest")) return;
        prefs().edit().putBoolean("enabled_" + scope, value).apply();
        if (!value) {
            cancel();
            publish(scope, "云同步已关闭，本机收藏与已有云端副本均保留");
        } else syncNow();
    }

    public static void cancel() {
        // Incrementing generation turns every callback already queued or in flight into a no-op.
        generation++; running = false;
        if (call != null) call.cancel();
        // Also removes a pending debounced sync so it cannot start after cancelling.
        call = null; main.removeCallbacks(scheduled);
    }
    public static void accountChanged() {
        String scope = CollectUtils.scope();
        if (owner != null && !owner.equals(scope)) cancel();
        owner = scope;
        if (enabled()) schedule();
    }

    public static void schedule() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(CloudSync::schedule);
            return;
        }
        // Repeated calls collapse into one syncNow 1500 ms after the last call.
        if (enabled()) { main.removeCallbacks(scheduled); main.postDelayed(scheduled, 1500); }
    }

    public static void syncNow() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(CloudSync::syncNow);
            return;
        }
        // While a round runs, later changes wait for the extra round finish schedules when pending
        // remains.
        if (!enabled() || !SPUtils.isLogin() || running) return;
        String scope = CollectUtils.scope(), token = SPUtils.getToken();
        // Scope, token and marker are captured so every later step can tell whether this round is
        // still current.
        int marker = ++generation;
        owner = scope;
        running = true;
        publish(scope, "正在合并本机与云端收藏…");
        worker.execute(() -> {
            try {
                LibraryStore store = LibraryStore.get(MyApplication.context);
                store.ensureScope(scope);
                SyncBatch batch = SyncBatch.create(store, store.pending(scope));
                List<SavedRecord> sent = batch.sent;
                FeatureApi.Batch body = batch.body;
                main.post(() -> {
                    if (marker != generation || !scope.equals(CollectUtils.scope())) return;
                    // An empty batch only downloads; otherwise pending changes are sent for
                    // merging.
                    call = sent.isEmpty() ? FeatureApi.get().collections("Bearer " + token)
                            : FeatureApi.get().merge("Bearer " + token, body);
                    call.enqueue(new Callback<FeatureApi.CloudResult>() {
                        @Override public void onResponse(Call<FeatureApi.CloudResult> current,
                                                        Response<FeatureApi.CloudResult> response) {
                            // A cancelled call, a newer generation or a changed scope means the
                            // result belongs to a dead round.
                            if (current.isCanceled() || marker != generation || !scope.equals(CollectUtils.scope())) return;
                            FeatureApi.CloudResult result = response.body();
                            if (!response.isSuccessful() || result == null
                                    || result.items == null || result.conflicts == null) {
                                // 401 gets a sign-in-again message; any other HTTP failure or a
                                // missing items or conflicts list is a generic failure.
                                finish(scope, marker, response.code() == 401 ? "登录已失效，请重新登录后同步"
                                        : "同步失败，本机收藏已保留，可稍后重试", false);
                                return;
                            }
                            worker.execute(() -> {
                                try {
                                    if (marker != generation || !scope.equals(CollectUtils.scope())) return;
                                    store.applyRemote(scope, result.items, sent,
                                            result.conflicts, result.revision);
                                    int conflicts = store.conflicts(scope).size();
                                    boolean more = !store.pending(scope).isEmpty();
                                    main.post(() -> {
                                        if (marker != generation) return;
                                        CollectUtils.refreshedFromCloud();
                                        finish(scope, marker, conflicts > 0
                                                ? "同步完成，有" + conflicts + "条冲突待选择；本地副本已保留"
                                                : "同步完成 · " + new SimpleDateFormat("MM-dd HH:mm",
                                                Locale.CHINA).format(new Date()), more);
                                    });
                                } catch (Exception error) {
                                    main.post(() -> finish(scope, marker,
                                            "同步暂未完成，本机收藏已保留，请重试", false));
                                }
                            });
                        }
                        @Override public void onFailure(Call<FeatureApi.CloudResult> current,
                                                       Throwable error) {
                            // Cancelled calls are ignored because cancel has already reset the
                            // state.
                            if (!current.isCanceled()) finish(scope, marker, "网络不可用，本机收藏已保留", false);
                        }
                    });
                });
            } catch (Exception error) {
                main.post(() -> finish(scope, marker, "本机收藏暂未就绪，原始数据已保留", false));
            }
        });
    }
    private static void finish(String scope, int marker, String status, boolean more) {
        // A stale round must not clear running or call, which now belong to the newer round.
        if (marker != generation) return;
        running = false; call = null;
        publish(scope, status);
        // Changes still pending after applying trigger another debounced round, but only while
        // sync stays enabled.
        if (more && enabled()) schedule();
    }
}
