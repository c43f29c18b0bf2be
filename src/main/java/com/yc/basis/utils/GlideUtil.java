/*
 * Wraps Glide loads for rounded pictures and round user photos, each with fixed placeholder and
 * error images.
 */
package com.yc.basis.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.yc.basis.R;

public class GlideUtil {
    /**
     * Loads url cropped to the view with corners of radius dp.
     */
    public static void filletPhoto(String url, ImageView view, int radius) {
        // Converted to pixels and kept at 1 or more, since RoundedCorners needs a positive radius:
        // 8 dp at density 3 gives 24 px, and 0 gives 1.
        int px = Math.max(1, (int) (radius * view.getResources().getDisplayMetrics().density));
        Glide.with(view.getContext()).load(url)
                .apply(new RequestOptions().transform(new CenterCrop(), new RoundedCorners(px))
                        .placeholder(R.drawable.zwt).error(R.drawable.error_img))
                .into(view);
    }

    public static void userPhoto(String url, ImageView view) {
        // The default avatar stands in during loading and after a failure.
        Glide.with(view.getContext()).load(url)
                .apply(RequestOptions.bitmapTransform(new CircleCrop())
                        .placeholder(R.drawable.user_default).error(R.drawable.user_default))
                .into(view);
    }
}
