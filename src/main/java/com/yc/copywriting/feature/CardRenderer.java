/*
 * Splits validated text into pages that fit a fixed 1080×1440 card and draws any page onto a
 * canvas. create measures the whole text once with StaticLayout and cuts it at line starts, so
 * each page is a substring; draw lays out that substring again and adds the frame, header,
 * signature and page counter. bitmap renders a page off-screen for export.
 */
package com.yc.copywriting.feature;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CardRenderer {
    public static final int WIDTH = 1080, HEIGHT = 1440;
    /**
     * One row per template, picked by the template index 0–2 that create allows: entry 0 fills the
     * background, 1 colours body text, 2 colours header, lines, signature and footer.
     */
    private static final int[][] COLORS = {
            {-788497, -14664396, -13075095},
            {-2587, -11453138, -5605040},
            {-14402502, -726051, -5583430}
    };

    public static final class Document {
        public final String source, author;
        /**
         * Unlike the other fields it stays mutable and create does not set it.
         */
        public String attribution;
        public final int template, font, spacing;
        public final List<String> pages;
        private Document(String s, String a, int t, int f, int sp, List<String> p) {
            source = s; author = a; template = t; font = f; spacing = sp;
            pages = Collections.unmodifiableList(p);
        }
    }

    private static TextPaint paint(int size, int color) {
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        p.setTextSize(size); p.setColor(color); return p;
    }

    /**
     * Both branches drop font padding and add spacing as extra pixels per line with a multiplier
     * of 1.
     */
    private static StaticLayout layout(CharSequence text, TextPaint p, int width, int spacing) {
        if (Build.VERSION.SDK_INT >= 29) return StaticLayout.Builder
                .obtain(text, 0, text.length(), p, width).setIncludePad(false)
                .setLineSpacing(spacing, 1).setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE).build();
        //noinspection deprecation
        return new StaticLayout(text, p, width, Layout.Alignment.ALIGN_NORMAL, 1, spacing, false);
    }

    public static Document create(String text, String signature, int template, int font, int spacing) {
        if (text == null || text.trim().isEmpty()) throw new IllegalArgumentException("请先输入文案");
        if (text.codePointCount(0, text.length()) > 20000) throw new IllegalArgumentException("文案最多20000字，请分段导出");
        String author = signature == null ? "" : signature;
        if (author.codePointCount(0, author.length()) > 60) throw new IllegalArgumentException("署名最多60字");
        // Font and spacing are scaled by three below, so font 14–32 gives 42–96 px text and
        // spacing 2–18 gives 6–54 px between lines.
        if (template < 0 || template > 2 || font < 14 || font > 32 || spacing < 2 || spacing > 18)
            throw new IllegalArgumentException("卡片样式参数不正确");
        // 正文可用高度，需扣除署名所占空间
        int available = 1085 - (author.isEmpty() ? 0 :
                layout("— " + author, paint(36, 0xff000000), 900, 8).getHeight() + 35);
        // Measured at the width, size and spacing draw uses; paint colour does not affect
        // measurement.
        StaticLayout layout = layout(text, paint(font * 3, 0xff000000), 900, spacing * 3);
        List<String> pages = new ArrayList<>();
        for (int line = 0; line < layout.getLineCount(); ) {
            int start = layout.getLineStart(line);
            if (start >= text.length()) break; // 结尾换行可产生一个空物理行，不能渲染为空白页。
            int end = line;
            while (end < layout.getLineCount() && layout.getLineBottom(end) - layout.getLineTop(line) <= available) end++;
            // A single line taller than the available height would otherwise loop forever without
            // advancing.
            if (end == line) throw new IllegalArgumentException("字号或署名过大，请调整后导出");
            // The last page runs to the end of the text; the others stop at the next page's first
            // character.
            pages.add(text.substring(start, end >= layout.getLineCount()
                    ? text.length() : layout.getLineStart(end)));
            // Checked after adding, so 51 pages is the first count rejected.
            if (pages.size() > 50) throw new IllegalArgumentException("文案超过50页，请分段导出");
            line = end;
        }
        return new Document(text, author, template, font, spacing, pages);
    }

    public static void draw(Canvas canvas, Document d, int page) {
        int[] colors = COLORS[d.template];
        canvas.drawColor(colors[0]);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG); bg.setColor(colors[2]); bg.setAlpha(12);
        bg.setStrokeWidth(1); for (int y = 34; y < HEIGHT; y += 24) canvas.drawLine(0, y, WIDTH, y, bg);
        bg.setAlpha(85); bg.setStyle(Paint.Style.STROKE); bg.setStrokeWidth(2);
        canvas.drawRoundRect(new RectF(34, 34, 1046, 1406), 18, 18, bg);
        bg.setStyle(Paint.Style.FILL); bg.setAlpha(255);
        canvas.drawText("灵 感 手 记", 90, 110, paint(28, colors[2]));
        bg.setColor(colors[2]); canvas.drawRoundRect(new RectF(90, 145, 160, 151), 3, 3, bg);

        TextPaint body = paint(d.font * 3, colors[1]);
        StaticLayout bodyLayout = layout(d.pages.get(page), body, 900, d.spacing * 3);
        // Body starts at y 210; with a signature of height h it ends by 1260 - h, leaving 40 px
        // above the signature drawn at 1300 - h.
        canvas.save(); canvas.translate(90, 210); bodyLayout.draw(canvas); canvas.restore();

        if (!d.author.isEmpty()) {
            StaticLayout al = layout("— " + d.author, paint(36, colors[2]), 900, 8);
            canvas.save(); canvas.translate(90, 1300 - al.getHeight()); al.draw(canvas); canvas.restore();
        }
        canvas.drawText("文案", 90, 1366, paint(26, colors[2]));
        TextPaint small = paint(26, colors[2]); small.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned 90 px from the edge, e.g. "2 / 5" for index 1 of five pages.
        canvas.drawText((page + 1) + " / " + d.pages.size(), WIDTH - 90, 1366, small);
    }

    public static Bitmap bitmap(Document d, int page) {
        Bitmap b = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        draw(new Canvas(b), d, page); return b;
    }
}
