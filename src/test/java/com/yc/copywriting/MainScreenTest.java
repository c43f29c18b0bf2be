/*
 * Opens MainActivity and checks that the four tab labels are visible. It then taps the second tab
 * and checks three things: the ViewPager moves to page 1, the tapped label takes main_color, and
 * the first label takes color_CCCCCC. Finally it renders the whole window into
 * target/main-screen.png.
 */
package com.yc.copywriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.yc.copywriting.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

/** Job 1: the launcher opens with four tabs; a tap switches the page and marks the tab. Also the README's start command. */
public class MainScreenTest extends AppTest {
    @Test
    public void startsWithFourTabsAndSwitches() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View root = activity.getWindow().getDecorView();
        // Prints every visible text to the test log.
        System.out.println("Visible texts: " + texts(root));
        ViewPager pager = activity.findViewById(R.id.vp_main);
        TextView read = activity.findViewById(R.id.tv_main_two);
        assertEquals("阅读", read.getText().toString());
        assertTrue(texts(root).containsAll(java.util.Arrays.asList("文案", "阅读", "收藏", "我的")));
        read.performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getResources().getColor(R.color.main_color), read.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.color_CCCCCC), ((TextView) activity.findViewById(R.id.tv_main_one)).getCurrentTextColor());
        // Exact 1080×1920 measure specs and a matching layout size the window so the drawing fills
        // a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
