/*
 * Draws one page of a card document scaled to fit the view and centred, using the same routine as
 * export.
 */
package com.yc.copywriting.feature;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public final class CardPreview extends View {
    private CardRenderer.Document d;
    private int page;
    public CardPreview(Context c) { super(c); setContentDescription("卡片预览"); }
    public void show(CardRenderer.Document doc, int index) { d = doc; page = index; invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (d == null) return;
        // A 540×900 view gives scale 0.5, so the card is 540×720 and the 180 px vertical slack
        // becomes a 90 px top offset.
        float s = Math.min(getWidth() / (float) CardRenderer.WIDTH, getHeight() / (float) CardRenderer.HEIGHT);
        canvas.save();
        canvas.translate((getWidth() - CardRenderer.WIDTH * s) / 2f, (getHeight() - CardRenderer.HEIGHT * s) / 2f);
        canvas.scale(s, s);
        CardRenderer.draw(canvas, d, page);
        canvas.restore();
    }
}
