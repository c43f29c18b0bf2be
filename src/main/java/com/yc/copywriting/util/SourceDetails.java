/*
 * Shows a dialog explaining where a piece of content came from. AI-made credits get a short fixed
 * message; other credits get the author, title, date and form, with tappable links to the source
 * page and the license page.
 */
package com.yc.copywriting.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.yc.basis.utils.Toaster;
import com.yc.copywriting.R;
import com.yc.copywriting.feature.SourceCredit;

public final class SourceDetails {
	private SourceDetails() { }

	public static AlertDialog show(Activity activity, SourceCredit credit) {
		// Returns null and shows nothing when the activity cannot host a dialog or there is no
		// credit.
		if (activity == null || activity.isFinishing() || activity.isDestroyed() || credit == null) return null;
		if (credit.ai)
			return new AlertDialog.Builder(activity).setTitle("创作说明")
					.setMessage("文案：AI辅助创作\n风格：" + credit.title + "\n配图：AI生成场景图，逐条对应文案；生成失败时使用文字排版图")
					.setPositiveButton("知道了", null).show();
		SpannableStringBuilder builder = new SpannableStringBuilder("作者：" + credit.author
				+ "\n作品：《" + credit.title + "》\n原文日期：" + credit.date
				+ "\n\n本内容为" + credit.form + "，配图由本应用制作。\n\n");
		link(builder, "查看来源页面", credit.url, activity);
		builder.append("\n\n");
		link(builder, "许可：CC BY 4.0", credit.licenseUrl, activity);
		TextView text = new TextView(activity);
		text.setId(R.id.tv_source_details);
		text.setText(builder);
		text.setTextSize(15);
		text.setTextColor(0xff24352f);
		// Converts 24 dp to pixels, for example 72 at density 3; a third of it is reused as extra
		// line spacing.
		int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		// Without LinkMovementMethod the ClickableSpans would be drawn but would not respond to
		// taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.setLineSpacing(padding / 3f, 1f);
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(text);
		return new AlertDialog.Builder(activity).setTitle("来源与授权").setView(scroll)
				.setPositiveButton("知道了", null).show();
	}

	private static void link(SpannableStringBuilder builder, String label, String url, Activity activity) {
		// start is taken before appending so the span covers exactly the label. Exclusive ends
		// keep text appended afterwards out of the link.
		int start = builder.length();
		builder.append(label);
		builder.setSpan(new ClickableSpan() {
			@Override public void onClick(@NonNull View widget) {
				// When no app can open the URL, a toast is shown instead of crashing.
				try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
				catch (ActivityNotFoundException e) { Toaster.toast("暂无可用浏览器"); }
			}
		}, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
