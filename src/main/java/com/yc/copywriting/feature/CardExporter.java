/*
 * Renders every page of a card document to a PNG and either writes it into a fresh cache subfolder
 * exposed through the app's FileProvider for sharing, or inserts it into the shared Pictures
 * collection. Pages are rendered, written and recycled one at a time, and the two checks are
 * polled before each page and once after the last. Any failure deletes what this call created and
 * surfaces as an IOException, so a caller gets either a Uri for every page or nothing.
 */
package com.yc.copywriting.feature;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.yc.copywriting.util.ImageMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class CardExporter {
    private CardExporter() { }

    /**
     * Polled callback; export aborts when the cancel check returns true or the member check
     * returns false.
     */
    public interface Check { boolean allowed(); }

    public static ArrayList<Uri> export(Context c, CardRenderer.Document d, boolean share,
                                        Check member, Check cancelled) throws IOException {
        ArrayList<Uri> uris = new ArrayList<>();
        List<File> temps = new ArrayList<>();
        // A random folder name keeps repeated exports from overwriting or cleaning up each other's
        // files.
        File dir = new File(c.getCacheDir(), "cards/" + UUID.randomUUID());
        try {
            if (share && !dir.mkdirs()) throw new IOException("无法准备分享文件");
            for (int i = 0; i < d.pages.size(); i++) {
                if (cancelled.allowed() || !member.allowed()) throw new IOException("导出已取消或会员已失效");
                Bitmap b = CardRenderer.bitmap(d, i);
                // Names use the current millisecond time and a one-based page number, so index 0
                // ends in -1.png.
                String name = "文案-" + System.currentTimeMillis() + "-" + (i + 1) + ".png";
                try {
                    if (share) {
                        File f = new File(dir, name);
                        // Tracked before writing so a partly written file is still removed on
                        // failure.
                        temps.add(f);
                        try (OutputStream o = new FileOutputStream(f)) {
                            if (!ImageMetadata.writePng(b, o, d.attribution))
                                throw new IOException("图片写入失败");
                        }
                        uris.add(FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", f));
                    } else {
                        ContentValues v = new ContentValues();
                        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                        if (Build.VERSION.SDK_INT >= 29) {
                            v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/文案");
                            // On API 29 and later the entry stays pending, hidden from other apps,
                            // until its bytes are fully written.
                            v.put(MediaStore.Images.Media.IS_PENDING, 1);
                        }
                        Uri u = c.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                        if (u == null) throw new IOException("无法创建图片");
                        // Recorded right after insert so the catch block deletes the row even when
                        // writing then fails.
                        uris.add(u);
                        try (OutputStream o = c.getContentResolver().openOutputStream(u)) {
                            if (o == null || !ImageMetadata.writePng(b, o, d.attribution))
                                throw new IOException("图片写入失败");
                        }
                        if (Build.VERSION.SDK_INT >= 29) {
                            v.clear();
                            v.put(MediaStore.Images.Media.IS_PENDING, 0);
                            c.getContentResolver().update(u, v, null, null);
                        }
                    }
                } finally {
                    // Recycling each full-size page bitmap at once keeps only one in memory at a
                    // time.
                    b.recycle();
                }
            }
            // Checked again so a cancel during the last page still discards the finished files.
            if (cancelled.allowed() || !member.allowed()) throw new IOException("导出已取消或会员已失效");
            return uris;
        } catch (Exception error) {
            // 仅清理本次导出产生的文件，避免半成品进入相册或缓存发送。
            for (Uri u : uris) if (!share)
                try { c.getContentResolver().delete(u, null, null); } catch (Exception ignored) { }
            for (File f : temps) //noinspection ResultOfMethodCallIgnored
                f.delete();
            if (share) //noinspection ResultOfMethodCallIgnored
                dir.delete();
            throw error instanceof IOException ? (IOException) error : new IOException("导出失败，请重试", error);
        }
    }
}
