/*
 * Shows a dialog that loads one image into a zoomable view, either from a public URL or, for
 * member content, by first fetching the item's URL by id. Static entry points check that the
 * calling fragment is resumed and visible before adding the dialog as its child. Once shown, a 500
 * ms main-thread poll and a check before each callback keep the dialog open only while its parent
 * stays resumed and visible. For member content, the member state and the login token captured at
 * creation must also still hold. A generation counter, bumped on each load and on release, makes
 * late callbacks from older requests do nothing.
 */
package com.yc.copywriting.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.yc.basis.base.BaseFragment;
import com.yc.basis.http.response.HttpEngineV2;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yc.copywriting.R;
import com.yc.copywriting.feature.Ui;
import com.yunchuan.mylibrary.bean.v2.PageResult;
import com.yunchuan.mylibrary.bean.v2.VideoItem;
import com.yunchuan.mylibrary.net.observer.BaseObserver;

import java.util.Objects;

public final class ImagePreviewDialog extends DialogFragment {
	public static final String TAG = "image-preview";
	private final Handler handler = new Handler(Looper.getMainLooper());
	// Re-checks every 500 ms that the preview may still be shown
	private final Runnable permissionCheck = new Runnable() { @Override public void run() { if (!allowed()) { dismissAllowingStateLoss(); return; } handler.postDelayed(this,500L);} };
	private ImageView image; private TextView status; private ProgressBar progress;
	/**
	 * generation numbers load attempts; closed is set by release; identity is the login token read
	 * when the dialog was built.
	 */
	private CustomTarget<Drawable> target; private int generation; private boolean closed; private String identity;

	/**
	 * The int id is stored as a long, and the member flag makes allowed apply the member and token
	 * checks.
	 */
	public static void showWord(BaseFragment fragment,int id){ if(ready(fragment)&&MemberActions.requireImage(fragment.getActivity())){ Bundle b=new Bundle(); b.putLong("id",id); b.putBoolean("member",true); open(fragment,b);} }
	public static void showPublic(BaseFragment fragment,String url){ if(!ready(fragment)) return; if(url==null||url.trim().isEmpty()) { Toaster.toast("暂无配图"); return; } Bundle b=new Bundle(); b.putString("url",url); open(fragment,b); }
	/**
	 * A fragment whose state is already saved cannot take a new child commit without throwing, so
	 * nothing is shown in that case.
	 */
	private static boolean ready(BaseFragment f){ return f!=null && f.isAdded() && f.isResumed() && f.getView()!=null && visible(f) && !f.getChildFragmentManager().isStateSaved(); }
	/**
	 * Walks up the parent chain, so a fragment counts as visible only if it and every ancestor are
	 * neither hidden nor marked invisible to the user.
	 */
	private static boolean visible(Fragment f){ while(f!=null){ if(f.isHidden()||!f.getUserVisibleHint()) return false; f=f.getParentFragment(); } return true; }
	/**
	 * showNow commits at once, so a second tap right after the first finds the tag and opens no
	 * duplicate.
	 */
	private static void open(BaseFragment f,Bundle b){ if(f.getChildFragmentManager().findFragmentByTag(TAG)!=null) return; ImagePreviewDialog d=new ImagePreviewDialog(); d.setArguments(b); d.showNow(f.getChildFragmentManager(),TAG); }
	private boolean memberOnly(){ return requireArguments().getBoolean("member"); }
	/**
	 * Public previews depend only on lifecycle and visibility. Member previews also fail once the
	 * member check fails or the stored token differs from identity, for example after switching
	 * account.
	 */
	private boolean allowed(){ Fragment owner=getParentFragment(); return !closed && isAdded() && getActivity()!=null && !getActivity().isFinishing() && owner!=null && owner.isResumed() && visible(owner) && (!memberOnly() || MemberActions.isMember() && Objects.equals(identity,SPUtils.getToken())); }

	@NonNull @Override public Dialog onCreateDialog(Bundle state){
		// identity is captured before any load, so later token changes are compared against the
		// account that opened the dialog.
		identity=SPUtils.getToken(); Dialog dialog=new Dialog(requireContext()); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root=new LinearLayout(requireContext()); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(12),dp(8),dp(12),dp(12));
		GradientDrawable bg=new GradientDrawable(); bg.setColor(Color.rgb(22,29,28)); bg.setCornerRadius(dp(22)); root.setBackground(bg); root.setClipToOutline(true);
		LinearLayout top=new LinearLayout(requireContext()); top.setGravity(Gravity.CENTER_VERTICAL); TextView title=new TextView(requireContext()); title.setText("图片预览"); title.setTextSize(16); title.setTextColor(Color.WHITE); title.setPadding(dp(6),0,0,0); top.addView(title,new LinearLayout.LayoutParams(0,dp(48),1)); title.setGravity(Gravity.CENTER_VERTICAL);
		TextView close=new TextView(requireContext()); close.setText("×"); close.setTextSize(30); close.setTextColor(Color.WHITE); close.setGravity(Gravity.CENTER); close.setContentDescription("关闭大图"); close.setId(R.id.tv_image_preview_close); TypedValue ripple=new TypedValue(); requireContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless,ripple,true); close.setBackgroundResource(ripple.resourceId); top.addView(close,new LinearLayout.LayoutParams(dp(48),dp(48))); root.addView(top,new LinearLayout.LayoutParams(-1,dp(48))); close.setOnClickListener(v->dismiss());
		FrameLayout frame=new FrameLayout(requireContext()); root.addView(frame,new LinearLayout.LayoutParams(-1,0,1));
		image=new ZoomImageView(requireContext()); image.setId(R.id.iv_image_preview); image.setContentDescription("配图大图，可双指缩放、双击放大和拖动查看"); frame.addView(image,new FrameLayout.LayoutParams(-1,-1));
		// Tapping the status text calls load again. It is disabled while loading and enabled only
		// by failed, so it acts as the retry button.
		LinearLayout state_=new LinearLayout(requireContext()); state_.setOrientation(LinearLayout.VERTICAL); state_.setGravity(Gravity.CENTER); progress=new ProgressBar(requireContext()); progress.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(154,215,195))); LinearLayout.LayoutParams pl=new LinearLayout.LayoutParams(dp(32),dp(32)); pl.gravity=Gravity.CENTER_HORIZONTAL; state_.addView(progress,pl); status=new TextView(requireContext()); status.setTextColor(Color.rgb(220,229,224)); status.setTextSize(14); status.setGravity(Gravity.CENTER); status.setPadding(dp(16),dp(14),dp(16),dp(14)); status.setMinHeight(dp(48)); status.setId(R.id.tv_image_preview_status); status.setOnClickListener(v->load()); state_.addView(status,new LinearLayout.LayoutParams(-1,-2)); frame.addView(state_,new FrameLayout.LayoutParams(-1,-2,Gravity.CENTER));
		TextView tip=new TextView(requireContext()); tip.setText("双指缩放 · 双击放大 · 放大后拖动查看"); tip.setTextSize(12); tip.setGravity(Gravity.CENTER); tip.setTextColor(Color.rgb(164,184,175)); tip.setPadding(0,dp(12),0,dp(4)); root.addView(tip,new LinearLayout.LayoutParams(-1,-2));
		dialog.setContentView(root); dialog.setCanceledOnTouchOutside(true); return dialog;
	}
	/**
	 * Sizes the window to 96% by 90% of the screen, for example 1036 by 2160 pixels on a 1080 by
	 * 2400 display. The poll starts only after allowed passes.
	 */
	@Override public void onStart(){ super.onStart(); Window w=requireDialog().getWindow(); if(w!=null){ w.setBackgroundDrawable(new ColorDrawable(0)); DisplayMetrics m=getResources().getDisplayMetrics(); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setDimAmount(.78f); w.setLayout((int)(m.widthPixels*.96),(int)(m.heightPixels*.90)); } if(!allowed()){ dismissAllowingStateLoss(); return; } handler.post(permissionCheck); load(); }
	private int dp(int v){ return Ui.dp(requireContext(),v); }
	/**
	 * Each call takes a new sequence number, so responses from earlier calls fail current and are
	 * dropped. The previous Glide target is cleared before the new request.
	 */
	private void load(){ if(!allowed()){ dismissAllowingStateLoss(); return; } int sequence=++generation; clearImage(); progress.setVisibility(View.VISIBLE); status.setVisibility(View.VISIBLE); status.setText("正在加载大图…"); status.setEnabled(false); if(!memberOnly()){ loadUrl(requireArguments().getString("url"),sequence); return; }
		// Searches the response for the item whose id matches. A locked item closes the dialog,
		// while no match or a network failure shows the retry state.
		HttpEngineV2.getVideo(requireArguments().getLong("id"),new BaseObserver<PageResult<VideoItem>>(){@Override public void onSuccess(PageResult<VideoItem> p){ if(!current(sequence)) return; if(p.getData()!=null) for(VideoItem item:p.getData()) if(item.getId()==requireArguments().getLong("id")){ if(item.isLocked()){ Toaster.toast("当前账号无大图权限，请刷新会员状态"); dismissAllowingStateLoss(); return; } loadUrl(item.getUrl(),sequence); return; } failed(sequence);}@Override public void onFail(String m){ failed(sequence); } });
	}
	// A request is only current while it is the latest one and the preview is still allowed
	private boolean current(int sequence){ if(sequence!=generation||image==null||closed) return false; if(!allowed()){ dismissAllowingStateLoss(); return false; } return true; }
	/**
	 * current is checked again because the network callback may arrive after the dialog changed.
	 * onLoadCleared only blanks the view while it still exists.
	 */
	private void loadUrl(String url,int sequence){ if(!current(sequence)) return; if(url==null||url.isEmpty()){ failed(sequence); return; } target=new CustomTarget<Drawable>(){@Override public void onResourceReady(Drawable r,Transition<? super Drawable> t){ if(!current(sequence)) return; image.setImageDrawable(r); progress.setVisibility(View.GONE); status.setVisibility(View.GONE);} @Override public void onLoadFailed(Drawable e){ failed(sequence);} @Override public void onLoadCleared(Drawable p){ if(image!=null) image.setImageDrawable(null); } };
	// Caps the decode size at twice the screen, at most 2160 by 3200. A 1080 by 2400 screen gives
	// min(2160, 2160) by min(4800, 3200), so 2160 by 3200.
	DisplayMetrics m=getResources().getDisplayMetrics(); Glide.with(this).load(url).override(Math.min(m.widthPixels*2,2160),Math.min(m.heightPixels*2,3200)).fitCenter().into(target); }
	private void failed(int sequence){ if(!current(sequence)) return; status.setVisibility(View.VISIBLE); progress.setVisibility(View.GONE); status.setEnabled(true); status.setText("大图加载失败，点击重试"); }
	private void clearImage(){ if(target!=null){ Glide.with(this).clear(target); target=null; } if(image!=null) image.setImageDrawable(null); }
	/**
	 * Bumping generation invalidates every in-flight request even if load is never called again,
	 * and removing the callback stops the repeating check.
	 */
	private void release(){ closed=true; generation++; handler.removeCallbacks(permissionCheck); clearImage(); }
	@Override public void onDismiss(DialogInterface dialog){ release(); super.onDismiss(dialog); }
	/**
	 * The preview never survives a pause; it is dismissed instead.
	 */
	@Override public void onPause(){ release(); dismissAllowingStateLoss(); super.onPause(); }
	/**
	 * Nulling the views makes current return false for any callback that arrives after the view is
	 * gone.
	 */
	@Override public void onDestroyView(){ release(); image=null; status=null; progress=null; super.onDestroyView(); }
}
