/*
 * Hosts the daily page: two tabs switch between a text child fragment and an article child
 * fragment, and a month calendar picks an earlier day. currentYear, currentMonth and currentDay
 * hold the chosen day used for requests and dateKey, while newYear and newMonth track only the
 * month the calendar is browsing. loadData posts the chosen day, parses the response into one
 * entry for each child and caches the whole day through LibraryStore. A request counter discards
 * responses that are stale or that arrive after the view is gone. Picking a day in the grid
 * requires login and, unless BuildConfigUtils.isHuaWei is true, VIP.
 */
package com.yc.copywriting.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.yc.basis.base.BaseFragment;
import com.yc.basis.dialog.BaseDialogListener;
import com.yc.basis.dialog.CommonDialog;
import com.yc.basis.satusbar.StatusBarUtil;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.DrawableUtil;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yc.copywriting.R;
import com.yc.copywriting.adapter.TwoDayAdapter;
import com.yc.copywriting.dialog.LoginDialog;
import com.yc.copywriting.entity.ArticleEntity;
import com.yc.copywriting.entity.DailyReading;
import com.yc.copywriting.http.DailyHttp;
import com.yc.copywriting.ui.VipActivity;
import com.yc.copywriting.storage.LibraryStore;
import com.yc.copywriting.util.BuildConfigUtils;
import com.yc.copywriting.util.CollectUtils;
import com.yc.copywriting.util.SignUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TwoFragment extends BaseFragment {
    private TextView mw, wz, year, day, calendarMonth;
    /**
     * index selects the tab: 0 shows the text fragment and any other value shows the article
     * fragment. requestVersion grows on every request and when the view is destroyed, so older
     * callbacks can tell they are out of date.
     */
    private int index = 0, requestVersion = 0;
    private TwoBeautifulTextFragment beautifulTextFragment;
    private TwoArticleFragment articleFragment;
    private View timeLayout;
    private RecyclerView rlv;
    /**
     * The current values are the committed selection; newYear and newMonth are the month being
     * browsed and can differ from it until a day is picked.
     */
    private int currentYear, currentMonth, newYear, newMonth;
    private String currentDay;
    private TwoDayAdapter adapter;
    /**
     * Grid cells: seven weekday headers, then blank padding up to the month's first weekday, then
     * day numbers as strings.
     */
    private List<String> mData = new ArrayList<>();
    /**
     * Year, a dash and the unpadded month of the committed selection; upDataTime compares it with
     * the browsed month to decide whether to highlight the selected day.
     */
    public String selectYear = "";
    /**
     * Header labels ordered Sunday first, matching Calendar.DAY_OF_WEEK, where Sunday is 1.
     */
    private String[] weeks = new String[]{
            "日",
            "一",
            "二",
            "三",
            "四",
            "五",
            "六"
    };
    private LoginDialog loginDialog;

    @Override
    protected int setLayout() {
        return R.layout.fragment_two;
    }

    @Override
    protected void initView() {
        // After recreation the children already exist in the child manager; finding them by tag
        // stops selectLayout from adding duplicates.
        beautifulTextFragment = (TwoBeautifulTextFragment) getChildFragmentManager().findFragmentByTag("daily-poetry");
        articleFragment = (TwoArticleFragment) getChildFragmentManager().findFragmentByTag("daily-article");
        StatusBarUtil.setStatusBarHeight(findViewById(R.id.fl_title));
        mw = findViewById(R.id.tv_two_text);
        wz = findViewById(R.id.tv_two_article);
        year = findViewById(R.id.tv_two_year);
        day = findViewById(R.id.tv_two_day);
        calendarMonth = findViewById(R.id.tv_two_rl);
        timeLayout = findViewById(R.id.fl_two_time);
        rlv = findViewById(R.id.rlv_two_rl);
        // Seven columns make the header row and each week line up.
        rlv.setLayoutManager(new GridLayoutManager(getContext(), 7));
        adapter = new TwoDayAdapter(getContext(), mData);
        rlv.setAdapter(adapter);
        currentYear = DataUtils.getYear();
        currentMonth = DataUtils.getMonth();
        newYear = currentYear;
        newMonth = currentMonth;
        // The day is kept as a string to match the grid cells; dateKey parses it back.
        currentDay = DataUtils.getDay() + "";
        selectYear = currentYear + "-" + currentMonth;
        adapter.day = currentDay;
        adapter.isSelect = true;
    }

    /**
     * Adds any missing child with the current day key, then styles the active tab and shows one
     * child while hiding the other, all in one committed transaction.
     */
    private void selectLayout() {
        timeLayout.setVisibility(View.GONE);
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        if (beautifulTextFragment == null) {
            beautifulTextFragment = new TwoBeautifulTextFragment();
            beautifulTextFragment.setDay(dateKey());
            t.add(R.id.fl_two_layout, beautifulTextFragment, "daily-poetry");
        }
        if (articleFragment == null) {
            articleFragment = new TwoArticleFragment();
            articleFragment.setDay(dateKey());
            t.add(R.id.fl_two_layout, articleFragment, "daily-article");
        }
        // Both branches set the same text size; only the colour, weight and underline drawable
        // mark the active tab.
        if (index == 0) {
            mw.setTextColor(getResources().getColor(R.color.main_color));
            DataUtils.textMedium(mw, 1);
            DrawableUtil.drawableBottom(mw, R.drawable.line_main);
            mw.setTextSize(18);
            wz.setTextColor(getResources().getColor(R.color.color_999999));
            DataUtils.textMedium(wz, 0);
            DrawableUtil.drawableBottom(wz, R.drawable.line_tm);
            wz.setTextSize(18);
            if (articleFragment != null) {
                t.hide(articleFragment);
            }
            t.show(beautifulTextFragment).commit();
        } else {
            wz.setTextColor(getResources().getColor(R.color.main_color));
            DataUtils.textMedium(wz, 1);
            DrawableUtil.drawableBottom(wz, R.drawable.line_main);
            wz.setTextSize(18);
            mw.setTextColor(getResources().getColor(R.color.color_999999));
            DataUtils.textMedium(mw, 0);
            DrawableUtil.drawableBottom(mw, R.drawable.line_tm);
            mw.setTextSize(18);
            if (beautifulTextFragment != null) {
                t.hide(beautifulTextFragment);
            }
            t.show(articleFragment).commit();
        }
    }

    @Override
    protected void initData() {
        // selectLayout runs first so that both children exist before loadData, whose callback
        // calls setEntity on them.
        selectLayout();
        mw.setOnClickListener(this);
        wz.setOnClickListener(this);

        if (BuildConfigUtils.isHuaWei()) {
            findViewById(R.id.ll_two_day).setVisibility(View.GONE);
        }
        loginDialog = new LoginDialog(getActivity());
        findViewById(R.id.ll_two_day).setOnClickListener(this);
        findViewById(R.id.iv_two_left).setOnClickListener(this);
        findViewById(R.id.iv_two_right).setOnClickListener(this);
        findViewById(R.id.view_two_day).setOnClickListener(this);
        setDay();
        upDataTime();
        adapter.setRecyclerOnIntemClickListener((view, position) -> {
            // Positions 0 to 6 are headers and empty strings are padding, so only real day cells
            // respond. Example: a month starting on Wednesday gives week 3, so cells 7 to 9 are
            // blank and day 1 is at position 10.
            if (position > 6 && !DataUtils.isEmpty(mData.get(position))) {
                // A day later than today in the current month is refused. Earlier months need no
                // check because the right arrow stops at the current month.
                if (newYear == DataUtils.getYear() && newMonth == DataUtils.getMonth()
                        && Integer.parseInt(mData.get(position)) > DataUtils.getDay()) {
                    Toaster.toast("选择的时间不能大于当前时间");
                } else {
                    if (!SPUtils.isLogin()) {
                        loginDialog.myShow();
                        return;
                    }
                    // Login is checked first, then VIP. The VIP dialog is skipped when isHuaWei is
                    // true, so any logged-in user of that build can pick a past day.
                    if (!SPUtils.isVip() && !BuildConfigUtils.isHuaWei()) {
                        CommonDialog dialog = new CommonDialog(getActivity());
                        dialog.setDesc("开通vip解锁所有功能和资源哦！么么哒~");
                        dialog.setOk("开通VIP");
                        dialog.setBaseDialogListener(new BaseDialogListener() {
                            @Override
                            public void ok(Object o) {
                                startActivity(new Intent(getContext(), VipActivity.class));
                            }
                        });
                        dialog.myShow();
                    } else {
                        // Commits the browsed month together with the picked day, updates the
                        // header and highlight, passes the new key to both children and reloads.
                        currentDay = mData.get(position);
                        currentYear = newYear;
                        currentMonth = newMonth;
                        setDay();
                        selectYear = currentYear + "-" + currentMonth;
                        adapter.day = currentDay;
                        adapter.isSelect = true;
                        adapter.notifyDataSetChanged();
                        beautifulTextFragment.setDay(dateKey());
                        articleFragment.setDay(dateKey());
                        loadData();
                        timeLayout.setVisibility(View.GONE);
                    }
                }
            }

        });
        loadData();
    }

    /**
     * Zero-padded key of year, month and day: month 3 and day 7 become 03 and 07, giving eight
     * digits. Locale.ROOT keeps ASCII digits whatever the device locale.
     */
    private String dateKey() {
        return String.format(Locale.ROOT, "%04d%02d%02d", currentYear, currentMonth, Integer.parseInt(currentDay));
    }

    private void loadData() {
        // Each call takes a new version, and a reply is used only if no later request or view
        // destruction has bumped the counter. This stops a slow reply for an earlier day from
        // overwriting a newer one.
        final int version = ++requestVersion;
        // The key is captured now, so the entries and the cache record carry the day that was
        // asked for even if the selection changes before the reply.
        final String requestedDay = dateKey();
        showLoadLayout();
        // The request sends the day unpadded as year-month-day, unlike dateKey.
        DailyHttp.post("https://daily-text.example/api/v1/wenan-day", "time",
                currentYear + "-" + currentMonth + "-" + currentDay, new DailyHttp.Listener() {

                    @Override
                    public void success(String data) throws JSONException {
                        if (version != requestVersion || !isAdded() || getView() == null) {
                            return;
                        }
                        // getJSONObject throws JSONException if poetry, song or article is absent.
                        // The rest of this method, including caching and removeLoadLayout, is then
                        // skipped.
                        JSONObject jsonObject = new JSONObject(data);
                        ArticleEntity beautifulText = new ArticleEntity();
                        beautifulText.day = requestedDay;
                        // The text entry combines the poetry's body and author with the song's
                        // cover, singer, URL and title.
                        JSONObject poetry = jsonObject.getJSONObject("poetry");
                        beautifulText.author = DataUtils.getString(poetry, "author");
                        beautifulText.value = DataUtils.getString(poetry, "body");
                        JSONObject song = jsonObject.getJSONObject("song");
                        beautifulText.image = DataUtils.getString(song, "image");
                        beautifulText.singer = DataUtils.getString(song, "singer");
                        beautifulText.music = DataUtils.getString(song, "url");
                        beautifulText.title = DataUtils.getString(song, "title");
                        beautifulTextFragment.setEntity(beautifulText);

                        ArticleEntity article = new ArticleEntity();
                        article.day = requestedDay;
                        JSONObject articleJson = jsonObject.getJSONObject("article");
                        article.author = DataUtils.getString(articleJson, "author");
                        article.value = DataUtils.getString(articleJson, "body");
                        article.title = DataUtils.getString(articleJson, "title");
                        article.image = DataUtils.getString(articleJson, "image");
                        articleFragment.setEntity(article);
                        // The loaded day is kept for offline reading in the current account scope.
                        DailyReading reading = new Gson().fromJson(data, DailyReading.class);
                        reading.audio = new Gson().fromJson(song.toString(), DailyReading.Audio.class);
                        // Splits the eight-digit key into characters 0 to 3, 4 to 5 and 6 to 7,
                        // joined by dashes, keeping the padding.
                        reading.date = requestedDay.substring(0, 4) + "-" + requestedDay.substring(4, 6) + "-" + requestedDay.substring(6);
                        LibraryStore.get(getContext()).cache(CollectUtils.scope(), reading);
                        removeLoadLayout();
                    }

                    @Override
                    public void failure(String value) {
                        // Stale failures are dropped the same way, so they neither toast nor hide
                        // the loading layout of a newer request.
                        if (version != requestVersion || !isAdded() || getView() == null) {
                            return;
                        }
                        Toaster.toast(value);
                        removeLoadLayout();
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Bumping the version invalidates any request still in flight, so its callback returns
        // before touching views or the cleared child fields.
        requestVersion++;
        removeLoadLayout();
        // Cleared so that a recreated view looks the children up again by tag in initView.
        beautifulTextFragment = null;
        articleFragment = null;
        super.onDestroyView();
    }

    /**
     * The header shows the committed year-month and day, while the calendar title shows the
     * browsed month.
     */
    private void setDay() {
        year.setText(currentYear + "-" + currentMonth);
        day.setText(currentDay);
        calendarMonth.setText(newYear + "年" + newMonth + "月");
    }

    /**
     * Rebuilds the grid for the browsed month, highlighting a day only when this is the committed
     * month. clear drops the time of day, and Calendar months start at 0, hence newMonth - 1.
     */
    private void upDataTime() {
        adapter.isSelect = selectYear.equals(newYear + "-" + newMonth);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(newYear, newMonth - 1, 1);
        int week = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        mData.clear();
        // Writes weeks.length headers, then week blanks; for a month starting on Sunday, week is 0
        // and no padding is added.
        for (int i = 0; i < week + weeks.length; i++) {
            if (i < weeks.length) {
                mData.add(weeks[i]);
            } else {
                mData.add("");
            }
        }
        // Appends day numbers from 1 up to the value SignUtil.getDay returns for the browsed year
        // and month.
        for (int i = 1; i <= SignUtil.getDay(newYear, newMonth); i++) {
            mData.add("" + i);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void baseClick(View v) {
        // A tab click rebuilds the transaction only when the tab actually changes.
        if (v.getId() == R.id.tv_two_text) {
            if (index != 0) {
                index = 0;
                selectLayout();
            }
        } else if (v.getId() == R.id.tv_two_article) {
            if (index != 1) {
                index = 1;
                selectLayout();
            }
        } else if (v.getId() == R.id.ll_two_day) {
            // The picker entry toggles the calendar panel open and closed; view_two_day only
            // closes it.
            if (timeLayout.getVisibility() == View.GONE) {
                timeLayout.setVisibility(View.VISIBLE);
            } else {
                timeLayout.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.iv_two_left) {
            // Browsing back stops at month 1 of year 2010.
            if (newYear == 2010 && newMonth == 1) {
                return;
            }
            // Stepping back from month 1 wraps to month 12 of the previous year.
            newMonth--;
            if (newMonth < 1) {
                newMonth = 12;
                newYear--;
            }
            calendarMonth.setText(newYear + "年" + newMonth + "月");
            upDataTime();
        } else if (v.getId() == R.id.iv_two_right) {
            // Browsing forward stops at the current month, so the grid never shows a future month;
            // only days after today within it need the check in the click listener.
            if (newYear > DataUtils.getYear() || (newYear == DataUtils.getYear() && newMonth >= DataUtils.getMonth())) {
                Toaster.toast("已经是当前月份");
            } else {
                // Stepping past month 12 wraps to month 1 of the next year.
                newMonth++;
                if (newMonth > 12) {
                    newMonth = 1;
                    newYear++;
                }
                calendarMonth.setText(newYear + "年" + newMonth + "月");
                upDataTime();
            }
        } else if (v.getId() == R.id.view_two_day) {
            timeLayout.setVisibility(View.GONE);
        }
    }
}
