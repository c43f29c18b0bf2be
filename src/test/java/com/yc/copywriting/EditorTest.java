/*
 * Tests the card editor. The first test checks that pages and controls follow the text, and that
 * image export goes through the member gate from guest, to signed-in non-member, to VIP. Once
 * allowed, export yields one PNG per page through a share chooser and saves the same number. The
 * second test shows that a VIP flag whose expiry has passed does not make MemberActions count the
 * user as a member.
 */
package com.yc.copywriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import com.yc.copywriting.dialog.LoginDialog;
import com.yc.copywriting.ui.EditorActivity;
import com.yc.copywriting.ui.MainActivity;
import com.yc.copywriting.ui.VipActivity;
import com.yc.copywriting.util.MemberActions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.ArrayList;

/** Job 13: the card editor, its pages and the member gate on export. */
public class EditorTest extends AppTest {
    @Test
    public void rendersPagesAndSharesThemForMembersOnly() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditorActivity.open(main, "春风十里，不如你。", "小林");
        // open only starts an intent. The test builds EditorActivity from that intent, so the text
        // and name reach the editor through it.
        Intent open = shadowOf(main).getNextStartedActivity();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, open).setup().get();
        assertTrue(texts(editor.getWindow().getDecorView()).contains("第 1 / 1 页"));
        click(editor, "字号 20");
        // One tap raises the font size from 20 to 22.
        assertTrue(texts(editor.getWindow().getDecorView()).contains("字号 22"));

        EditText text = input(editor.getWindow().getDecorView(), "输入文案");
        text.setText("");
        // Empty text shows a prompt and disables the share button.
        assertTrue(texts(editor.getWindow().getDecorView()).contains("请先输入文案"));
        assertFalse(find(editor.getWindow().getDecorView(), "分享图片").isEnabled());
        StringBuilder longText = new StringBuilder();
        // 120 lines force more than one page, and the page total is read back from the status
        // text.
        for (int i = 0; i < 120; i++) longText.append("第").append(i).append("行文案\n");
        text.setText(longText);
        String status = texts(editor.getWindow().getDecorView()).stream().filter(t -> t.matches("第 1 / \\d+ 页")).findFirst().get();
        // Non-digit runs become spaces, so 第 1 / 5 页 splits into 1 and 5, and index 1 gives the
        // total, 5.
        int count = Integer.parseInt(status.replaceAll("\\D+", " ").trim().split(" ")[1]);
        assertTrue(count > 1);

        click(editor, "分享图片");
        // As a guest, export opens the login dialog with a toast saying membership is needed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertEquals("导出图片需开通会员", toast());
        signIn("13800000013");
        click(editor, "分享图片");
        // Signed in but not a member, export opens VipActivity.
        assertEquals(VipActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

        becomeVip();
        click(editor, "分享图片");
        // The finished message must report exactly as many images as there are pages.
        until(() -> find(editor.getWindow().getDecorView(), "已生成 " + count + " 张图片") != null);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The page images travel as EXTRA_STREAM inside the intent wrapped by the chooser. The
        // first one must decode to a bitmap 1080 pixels wide.
        ArrayList<Uri> pages = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(count, pages.size());
        try (InputStream png = editor.getContentResolver().openInputStream(pages.get(0))) {
            assertEquals(1080, BitmapFactory.decodeStream(png).getWidth());
        }
        click(editor, "保存图片");
        until(() -> find(editor.getWindow().getDecorView(), "已保存到相册 " + count + " 张图片") != null);
    }

    @Test
    public void anExpiredVipIsNoMember() throws Exception {
        signIn("13800000014");
        // The VIP expiry is set one second in the past.
        setVip(System.currentTimeMillis() - 1000);
        assertFalse(MemberActions.isMember());
    }
}
