/*
 * Copies, saves or shares a remote image for members only. run checks membership, the context, the
 * URL and, for saves below API 29, storage permission, then shows a loading layout and loads the
 * bitmap with Glide. When the bitmap is ready, membership is checked again. A share writes a JPEG
 * into the app cache and opens a chooser through a FileProvider URI. A save inserts the image into
 * MediaStore, using a pending row on API 29 and up and the older insertImage below that. A failure
 * is shown as a toast, a pending row left by a failed save is deleted, and the loading layout is
 * removed on both the success and the failure paths.
 */
package com.yc.copywriting.util;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.yc.basis.base.BaseFragment;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.PermissionUtils;
import com.yc.basis.utils.Toaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ImageActions {

    private ImageActions() {
    }

    /**
     * With share true, the image and text go out through a chooser; with share false, the image is
     * saved to the gallery. Each early return happens before any loading layout is shown.
     */
    public static void run(final BaseFragment fragment, String imageUrl, final String text, final boolean share) {
        // When this returns false, require has already shown a login or membership dialog.
        if (!MemberActions.require(fragment)) return;
        final Context context = fragment.getContext();
        if (context == null) return;
        if (imageUrl == null || imageUrl.isEmpty()) {
            Toaster.toast("该图片需要会员权限或暂不可用");
            return;
        }
        // Only saving below API 29 needs WRITE_EXTERNAL_STORAGE; sharing writes only to the app
        // cache. When isPermission returns false the run ends, and the user must start the action
        // again.
        if (!share && (Build.VERSION.SDK_INT < 29 && !PermissionUtils.isPermission(fragment.getActivity(), "保存图片到相册需要存储写入权限", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11010))) {
            return;
        }

        // onResourceReady removes this layout in its finally block, and onLoadFailed removes it
        // directly.
        fragment.showLoadLayout();
        Glide.with(fragment).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                // isMember compares the expiry with the current time, so membership can lapse
                // while the image downloads; the dialog is shown again and nothing is written.
                if (!MemberActions.isMember()) {
                    fragment.removeLoadLayout();
                    MemberActions.require(fragment);
                    return;
                }

                // Declared outside the try block so that the catch can delete a MediaStore row
                // whose write failed.
                Uri images = null;
                try {
                    // The millisecond timestamp gives each run its own name, in the form
                    // wenan-<millis>.jpg.
                    String fileName = "wenan-" + System.currentTimeMillis() + ".jpg";
                    if (share) {
                        File folder = new File(context.getCacheDir(), "share");
                        if (!folder.exists() && !folder.mkdirs()) {
                            throw new IOException("cache");
                        }
                        File imageFile = new File(folder, fileName);
                        try (OutputStream stream = new FileOutputStream(imageFile)) {
                            if (!resource.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                                throw new IOException("image");
                            }
                        }
                        // The authority must match the app's FileProvider declaration, package
                        // name plus ".fileprovider"; if it doesn't, getUriForFile throws and the
                        // catch shows the share failure toast.
                        Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile);
                        Intent intent = new Intent(Intent.ACTION_SEND)
                                .setType("image/jpeg")
                                .putExtra(Intent.EXTRA_STREAM, imageUri)
                                .putExtra(Intent.EXTRA_TEXT, text)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Setting ClipData carries the URI through the chooser, so the read grant
                        // from FLAG_GRANT_READ_URI_PERMISSION reaches the target the user picks.
                        intent.setClipData(ClipData.newRawUri("文案配图", imageUri));
                        context.startActivity(Intent.createChooser(intent, "分享文案"));
                        // The text goes to the clipboard as soon as the chooser starts, before the
                        // user has picked a target.
                        DataUtils.copy(text);
                        Toaster.toast("文字已复制");
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/文案");
                            // IS_PENDING 1 keeps the row hidden from other apps until the bytes
                            // are written; the update below clears it only after compress
                            // succeeds.
                            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                            images = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            if (images == null) throw new IOException("insert");
                            try (OutputStream stream = context.getContentResolver().openOutputStream(images)) {
                                if (stream == null || !resource.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                                    throw new IOException("write");
                                }
                            }
                            values.clear();
                            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                            context.getContentResolver().update(images, values, null, null);
                        } else {
                            // Below API 29, the older insertImage writes the bitmap and returns
                            // null when it fails.
                            if (MediaStore.Images.Media.insertImage(context.getContentResolver(), resource, fileName, "文案配图") == null) {
                                throw new IOException("insert");
                            }
                        }
                        Toaster.toast("已保存到相册");
                    }
                } catch (Exception ex) {
                    // Only the API 29 and up save path assigns images, so this removes a
                    // half-written pending row; a failed share or a failed older-API save has no
                    // row to delete.
                    if (images != null) {
                        context.getContentResolver().delete(images, null, null);
                    }
                    Toaster.toast(share ? "分享失败，请重试" : "保存失败，请重试");
                } finally {
                    fragment.removeLoadLayout();
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                fragment.removeLoadLayout();
                Toaster.toast("图片加载失败，请重试");
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }
}
