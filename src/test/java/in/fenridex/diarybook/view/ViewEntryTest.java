/*
 * Robolectric tests of the entry viewer, plus helpers that other test classes use to save entries
 * and open viewers. insert writes an entry into the database the way the editor does. open
 * launches ActivityViewEntry with the list's intent and records its controller in opened, which
 * closeViewers tears down after each test. page finds the fragment the pager shows now, and shown
 * does the same for the full-screen picture viewer. The tests cover how a page renders an entry,
 * paging to an older entry, a double tap into the editor, the menu actions, and opening thumbnails
 * full screen.
 */
package in.fenridex.diarybook.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.ui.addentry.ActivityRichText;
import in.fenridex.diarybook.ui.addentry.ActivityViewImage;
import in.fenridex.diarybook.ui.viewentry.ActivityViewEntry;
import in.fenridex.diarybook.ui.viewentry.FragmentViewEntry;
import in.fenridex.diarybook.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ViewEntryTest {

    /** Saves an entry as the editor does (HTML + plain text, dbVersion 2), on 0-based month m, day d, h:05. */
    public static int insert(int m, int d, int h, String title, String html, String plain, String tags, String images, String mood) {
        Context ctx = RuntimeEnvironment.getApplication();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, m, d, h, 5);
        // Field order: plain text, HTML, two zeros, title, plain text again, a zero, tags, images,
        // version 2 and mood. Tags are separated by ';' and pictures by ','. Every entry lies in
        // 2024 at minute 5, with its weekday taken from the real calendar.
        return (int) new DiaryDatabase(ctx).insertEntry(new DiaryEntry(-1, 2024, m, d, h, 5,
                AppUtils.getMonthName(ctx, m), AppUtils.getDayName(ctx, c.get(Calendar.DAY_OF_WEEK)),
                c.getTimeInMillis(), plain, html, 0, 0, title, plain, 0, tags, images, 2, mood));
    }

    /**
     * Static so that helpers called from other test classes record their viewers too; it is shared
     * by every test in the run until closeViewers clears it.
     */
    private static final List<ActivityController<ActivityViewEntry>> opened = new ArrayList<>();

    /** Opens the viewer with the intent the entry list sends. */
    public static ActivityViewEntry open(int id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityViewEntry.class)
                .putExtra("entry_id", id).putExtra("is_search", false).putExtra("search_text", "");
        opened.add(Robolectric.buildActivity(ActivityViewEntry.class, i).setup());
        idle();
        return opened.get(opened.size() - 1).get();
    }

    /** Stops the viewers, so that their pages leave the EventBus shared by the tests. */
    @After
    public void closeViewers() {
        // Each viewer is paused, stopped and destroyed in that order, the steps a real close goes
        // through.
        for (ActivityController<ActivityViewEntry> c : opened) c.pause().stop().destroy();
        opened.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page the pager shows now. */
    public static View page(ActivityViewEntry a) {
        // The pager is looked up only to name its current item if no page is found.
        ViewPager vp = a.findViewById(R.id.vp_content);
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Of the fragments kept for the pager, the menu-visible one that has a view is taken
            // as the page shown now.
            if (f.isMenuVisible() && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no page at " + vp.getCurrentItem());
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static void picture(String name) throws Exception {
        // The file goes where the viewer looks for pictures, under the name the entry lists;
        // mkdirs creates the folder when it is missing.
        File f = new File(FragmentViewEntry.imagesPath + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The tests check which file a picture came from, not its pixels.
            out.write(new byte[]{1, 2, 3});
        }
    }

    @Test
    public void showsEntryPagesAndOpensEditorOnDoubleTap() throws Exception {
        picture("a.jpg");
        picture("b.jpg");
        // Dated a day earlier, so it sits one page after the opened entry.
        int older = insert(Calendar.MAY, 3, 9, "", "<p>Older day</p>", "Older day", null, null, null);
        // Mood, two tags, two pictures and a bold word, so every optional part of the page is
        // filled.
        int id = insert(Calendar.MAY, 4, 21, "Trip", "<p>Went <b>far</b> away</p>", "Went far away",
                "sea;sun;", "a.jpg,b.jpg", "happy");
        ActivityViewEntry a = open(id);

        View p = page(a);
        TextView content = p.findViewById(R.id.tv_dairy_content);
        assertTrue(content.getText().toString().contains("Went far away"));
        Spanned s = (Spanned) content.getText();
        // Exactly one StyleSpan, from the <b> tag, covering "far"; the paragraph tags add no style
        // span.
        StyleSpan[] bold = s.getSpans(0, s.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals("far", s.subSequence(s.getSpanStart(bold[0]), s.getSpanEnd(bold[0])).toString());
        assertEquals("Trip", text(p, R.id.tv_title));
        // The 12-hour date line, with the weekday.
        assertEquals("9:05 PM, Saturday, 4 May 2024", text(p, R.id.tv_date_time));
        RecyclerView tags = p.findViewById(R.id.rv_tags);
        // "sea;sun;" gives two tags; the trailing separator adds none.
        assertEquals(2, tags.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, p.findViewById(R.id.iv_mood).getVisibility());
        RecyclerView pics = p.findViewById(R.id.rv_pic);
        assertEquals(View.VISIBLE, pics.getVisibility());
        assertEquals(2, pics.getAdapter().getItemCount());
        // The first thumbnail was decoded from its file into a bitmap.
        assertTrue(((ImageView) pics.getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        // Swiping on shows the older entry: no title, no pictures, no tags, no mood.
        ((ViewPager) a.findViewById(R.id.vp_content)).setCurrentItem(1);
        idle();
        p = page(a);
        assertTrue(text(p, R.id.tv_dairy_content).contains("Older day"));
        assertEquals(View.GONE, p.findViewById(R.id.tv_title).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.rv_pic).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.rv_tags).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.iv_mood).getVisibility());

        // A double tap on the text opens the editor on this entry.
        View tv = p.findViewById(R.id.tv_dairy_content);
        // Two taps at the same point, 150 ms apart and each 50 ms long, close enough together to
        // count as a double tap.
        long t = SystemClock.uptimeMillis();
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        tv.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tv.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityRichText.class.getName(), edit.getComponent().getClassName());
        // entry_action 2 opens the editor on the existing entry given by entry_id.
        assertEquals(2, edit.getIntExtra("entry_action", 0));
        // The editor gets the page shown now, not the entry the viewer was opened with.
        assertEquals(older, edit.getIntExtra("entry_id", 0));

        // Back from the editor, the viewer shows the same entry again.
        opened.get(0).pause().stop().restart().resume();
        idle();
        assertFalse(a.isFinishing());
        assertTrue(text(page(a), R.id.tv_dairy_content).contains("Older day"));
    }

    @Test
    public void menuStarsCopiesSharesExportsAndDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A second entry on the next day, whose file the single-entry export must not write.
        insert(Calendar.JUNE, 2, 8, "Next", "<p>Later</p>", "Later", null, null, null);
        int id = insert(Calendar.JUNE, 1, 8, "Plan", "<p>Buy <i>milk</i></p>", "Buy milk", null, null, null);
        DiaryDatabase db = new DiaryDatabase(app);
        ActivityViewEntry a = open(id);

        shadowOf(a).clickMenuItem(R.id.action_star_entry);
        // Starring writes through to the database row at once.
        assertEquals(1, db.getEntry(id).starred);

        shadowOf(a).clickMenuItem(R.id.action_copy);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the title, a blank line, then the plain text, so the italics are
        // dropped.
        assertEquals("Plan\n\nBuy milk", cm.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(a).clickMenuItem(R.id.action_share);
        // Share goes through a chooser wrapping an ACTION_SEND with the same text.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Plan\n\nBuy milk", send.getStringExtra(Intent.EXTRA_TEXT));

        // Save as > text file, after the storage permission prompt: this entry's file lands in
        // the export folder, and only it. (PDF needs android.graphics.pdf.PdfDocument, which the
        // host cannot run.)
        shadowOf(a).clickMenuItem(R.id.action_save_as);
        AlertDialog saveAs = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(saveAs.getListView()).performItemClick(0);
        // Without the permission, choosing the text format requests it with code 500 instead of
        // writing.
        assertEquals(500, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the request itself, so the grant is delivered by hand with
        // the same code.
        a.onRequestPermissionsResult(500, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "DiaryBook/Export");
        // The file is named from the entry's date and 24-hour time, while its text opens with the
        // 12-hour date line and weekday.
        assertEquals("8:05 AM, Saturday, 1 June 2024\n\nPlan\n\nBuy milk", new String(
                Files.readAllBytes(new File(folder, "Diary_2024-06-01_08-05.txt").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(folder, "Diary_2024-06-02_08-05.txt").exists());

        shadowOf(a).clickMenuItem(R.id.action_delete_entry);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming deletes the row and closes the viewer.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(db.getEntry(id));
        assertTrue(a.isFinishing());
    }

    @Test
    public void thumbnailOpensPicturesFullScreen() throws Exception {
        picture("p1.jpg");
        picture("p2.jpg");
        int id = insert(Calendar.JULY, 9, 12, "Pics", "<p>Look</p>", "Look", null, "p1.jpg,p2.jpg", null);
        ActivityViewEntry a = open(id);
        RecyclerView pics = page(a).findViewById(R.id.rv_pic);
        // Clicks the second thumbnail.
        pics.getChildAt(1).performClick();
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityViewImage.class.getName(), show.getComponent().getClassName());

        ActivityViewImage v = Robolectric.buildActivity(ActivityViewImage.class, show).setup().get();
        idle();
        ViewPager vp = v.findViewById(R.id.vp_content);
        assertEquals(2, vp.getAdapter().getCount());
        // The full-screen pager opens on the tapped picture, index 1.
        assertEquals(1, vp.getCurrentItem());
        assertEquals(FragmentViewEntry.imagesPath + "p2.jpg", shown(v));
        vp.setCurrentItem(0);
        idle();
        // Paging back shows the first picture.
        assertEquals(FragmentViewEntry.imagesPath + "p1.jpg", shown(v));
    }

    /** The file the picture on the current full-screen page was decoded from. */
    static String shown(ActivityViewImage v) {
        ViewPager vp = v.findViewById(R.id.vp_content);
        for (androidx.fragment.app.Fragment f : v.getSupportFragmentManager().getFragments()) {
            // Same rule as page: the menu-visible fragment with a view is the page shown now.
            if (f.isMenuVisible() && f.getView() != null) {
                ImageView iv = f.getView().findViewById(R.id.iv_pic);
                // The bitmap's shadow records the path it was decoded from, which identifies the
                // picture on screen.
                return shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap()).getCreatedFromPath();
            }
        }
        throw new AssertionError("no page at " + vp.getCurrentItem());
    }
}
