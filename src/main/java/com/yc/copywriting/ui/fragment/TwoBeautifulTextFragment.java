/*
 * Shows one day's text entry with a circular cover image, author and song details, plays the
 * entry's song in a loop, and toggles whether the entry is collected. The parent passes in the day
 * key and the entry through setDay and setEntity. Both also write their value into the arguments
 * Bundle, so initView can restore them after the fragment is recreated. Playback is asynchronous:
 * play resets and prepares the player, and onPrepared starts it only if the page is still visible.
 * onError, onPause, hiding and a new entry each clear the selected state of bf, which the click
 * handler reads to choose between pause and play.
 */
package com.yc.copywriting.ui.fragment;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.yc.basis.base.BaseFragment;
import com.yc.basis.share.SystemShareUtils;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.DrawableUtil;
import com.yc.basis.utils.Toaster;
import com.yc.copywriting.R;
import com.yc.copywriting.entity.ArticleEntity;
import com.yc.copywriting.util.BuildConfigUtils;
import com.yc.copywriting.util.CollectUtils;

public class TwoBeautifulTextFragment extends BaseFragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private ImageView icon, bf;
    private TextView value, zz, gqName, sc, gqZz;
    private ArticleEntity entity;
    private MediaPlayer mediaPlayer;
    private View audio;
    /**
     * Day key in the zero-padded eight-digit form built by the parent's dateKey; it is copied into
     * an entry whose own day is empty.
     */
    private String day;

    /**
     * This can run before the view exists, so the value is kept in the field and also stored in
     * the arguments Bundle, creating the Bundle when none is set yet.
     */
    public void setDay(String day) {
        this.day = day;
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        bundle.putString("day", day);
    }

    /**
     * Stores the entry in the arguments for recreation and fills in a missing day from the field.
     * It refreshes the views only once initView has found icon, because before that initData calls
     * setData itself. A null entity throws at the day check.
     */
    public void setEntity(ArticleEntity entity) {
        this.entity = entity;
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        bundle.putSerializable("content", entity);
        if (DataUtils.isEmpty(entity.day)) {
            entity.day = day;
        }
        if (icon != null) {
            setData();
        }
    }

    @Override
    protected int setLayout() {
        return R.layout.fragment_two_beautiful_text;
    }

    @Override
    protected void initView() {
        // After recreation the fields are empty, so they are restored from the arguments; values
        // set directly before the view was built take precedence.
        if (getArguments() != null) {
            if (entity == null) {
                entity = (ArticleEntity) getArguments().getSerializable("content");
            }
            if (day == null) {
                day = getArguments().getString("day");
            }
        }
        icon = findViewById(R.id.iv_two_text_icon);
        bf = findViewById(R.id.iv_two_text_bf);
        value = findViewById(R.id.tv_two_text_value);
        zz = findViewById(R.id.tv_two_text_zz);
        gqName = findViewById(R.id.tv_two_text_gqName);
        gqZz = findViewById(R.id.tv_two_text_gqZz);
        sc = findViewById(R.id.tv_two_text_sc);

        audio = findViewById(R.id.fl_beautiful_text_audio);

        // A failure while creating or configuring the player is only logged and can leave
        // mediaPlayer null, which play and setData check for.
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initData() {
        bf.setOnClickListener(this);
        findViewById(R.id.fl_two_text_sc).setOnClickListener(this);
        findViewById(R.id.tv_two_text_fx).setOnClickListener(this);
        if (BuildConfigUtils.isHuaWei()) {
            audio.setVisibility(View.GONE);
        }
        setData();
    }

    /**
     * This does nothing until both an entry and the views exist, which is why both setEntity and
     * initData call it.
     */
    private void setData() {
        if (entity != null && icon != null && value != null) {
            // Glide crops the cover to a circle and shows a placeholder while loading and an error
            // drawable on failure; thumbnail(0.5f) first shows a half-size version.
            RequestOptions options = RequestOptions.bitmapTransform(new CircleCrop())
                    .placeholder(com.yc.basis.R.drawable.zwt)
                    .error(com.yc.basis.R.drawable.error_img).dontAnimate();
            Glide.with(icon.getContext())
                    .load(entity.image)
                    .thumbnail(0.5f)
                    .apply(options)
                    .into(icon);
            value.setText(entity.value);
            zz.setText(entity.author);
            gqName.setText(entity.title);
            gqZz.setText(entity.singer);
            setSc();

            // A new entry replaces the shown song, so audio from the previous one is paused and
            // the button reset. The player itself is not reset here; play does that before loading
            // the new URL.
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                } catch (Exception ignored) {
                }
            }
            bf.setSelected(false);
        }
    }

    /**
     * Whether the entry is collected is decided by contains, so it depends on how ArticleEntity
     * defines equals.
     */
    private void setSc() {
        if (CollectUtils.beautifulText.contains(entity)) {
            sc.setTextColor(getResources().getColor(R.color.color_FF981E));
            DrawableUtil.drawableLeft(sc, R.drawable.collect_s);
            sc.setText("已收藏");
        } else {
            sc.setTextColor(getResources().getColor(R.color.color_999999));
            DrawableUtil.drawableLeft(sc, R.drawable.collect);
            sc.setText("收藏");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bf != null) {
            bf.setSelected(false);
        }
        // The player is paused rather than released, so play can restart it later; it is released
        // in onDestroyView.
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding pauses audio the same way onPause does. Showing the page again re-reads the
        // collected state, since it may have changed while another page was visible.
        if (hidden && mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (IllegalStateException ignored) {
            }
            if (bf != null) {
                bf.setSelected(false);
            }
            return;
        }
        if (!hidden && sc != null && entity != null) {
            setSc();
        }
    }

    @Override
    public void baseClick(View v) {
        // Every click needs a loaded entry; until the first response arrives the user gets a toast
        // instead.
        if (entity == null) {
            Toaster.toast("内容尚未加载，请稍后重试");
            return;
        }
        if (v.getId() == R.id.iv_two_text_bf) {
            // The selected state of bf acts as the playing flag. onPrepared sets it, and it is
            // cleared on pause, on error and when a new entry arrives.
            if (bf.isSelected()) {
                mediaPlayer.pause();
                bf.setSelected(false);
            } else {
                play();
            }
        } else if (v.getId() == R.id.fl_two_text_sc) {
            // Toggles the collected state and repaints the label immediately.
            if (CollectUtils.beautifulText.contains(entity)) {
                CollectUtils.deleteBeautifulText(entity);
            } else {
                CollectUtils.saveBeautifulText(entity);
            }
            setSc();
        } else if (v.getId() == R.id.tv_two_text_fx) {
            // Shares the text body followed by a second, space-indented line holding the author.
            SystemShareUtils.shareText(entity.value + "\n                 " + entity.author);
        }

    }

    /**
     * Requires a non-empty music URL. reset returns the player to idle, so setDataSource is
     * accepted even if a song was loaded before. prepareAsync returns at once, and the loading
     * layout stays until onPrepared or onError removes it.
     */
    private void play() {
        if (entity == null || mediaPlayer == null || DataUtils.isEmpty(entity.music)) {
            Toaster.toast("音频暂不可用");
            return;
        }
        try {
            showLoadLayout();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(entity.music);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            bf.setSelected(false);
            removeLoadLayout();
            Toaster.toast("音频暂不可用");
        }
    }

    @Override
    public void onDestroyView() {
        // After the player is released it is set to null so it is not used again. The nulled views
        // make setEntity skip setData while no view exists, and make the callbacks skip the
        // button.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        icon = null;
        bf = null;
        value = null;
        super.onDestroyView();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Toaster.toast("播放错误");
        if (bf != null) {
            bf.setSelected(false);
        }
        removeLoadLayout();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {// 异步准备完成
        // Preparation can finish after the user has left. If this page or its parent is no longer
        // resumed, or this page is hidden, the prepared song is not started, so audio does not
        // play for an off-screen page.
        if (!isResumed() || isHidden() || bf == null || (getParentFragment() != null && !getParentFragment().isResumed())) {
            removeLoadLayout();
            return;
        }
        bf.setSelected(true);
        mp.start();
        // With looping on, playback restarts at the end instead of completing.
        mp.setLooping(true);
        removeLoadLayout();
    }
}
