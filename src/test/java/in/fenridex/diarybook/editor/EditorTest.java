/*
 * Drives ActivityRichText end to end under Robolectric. It writes a full entry from the main
 * screen, reopens and edits a stored entry, keeps a draft across a destroyed activity and discards
 * a new entry that has a picture. It also opens the editor from shared text, from the add-entry
 * shortcut and in dark mode. Results are read back through DiaryDatabase, LApplication preferences
 * and Robolectric's record of started activities. Clicks, dialogs and background copies settle
 * only when the main looper runs, so steps are followed by idle. The static helpers are also used
 * by EditorRulesTest.
 */
package in.fenridex.diarybook.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.adapter.ImagesAdapter;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.ui.addentry.ActivityAddEntryShortcut;
import in.fenridex.diarybook.ui.addentry.ActivityRichText;
import in.fenridex.diarybook.ui.addentry.ActivityRichTextDark;
import in.fenridex.diarybook.ui.addentry.richedittext.RichEditText;
import in.fenridex.diarybook.ui.main.ActivityMain;
import in.fenridex.diarybook.util.LApplication;

/** The editor driven the way the user does: write, edit, discard, share. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /** The user closes whatever dialog is still open, as leaving a screen does. */
    @After
    public void closeDialogs() {
        // Every dialog still showing is dismissed, so no test's dialog becomes the latest dialog
        // in the next test; idle(0) then runs whatever the dismissals posted.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) d.dismiss();
        }
        idle(0);
    }

    /**
     * Moves the main looper's clock forward by ms and runs the tasks due in that window, then runs
     * anything still due. Saves use 300 here because their results are checked only after delayed
     * work has run.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View v) {
        v.performClick();
        idle(0); // butterknife re-enables its clicks on the next main-loop turn
    }

    /**
     * Idles first, so a dialog opened by a posted task is already shown when the most recent one
     * is read.
     */
    static Dialog latest() {
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Selects the first occurrence of word, which must be present in the text.
     */
    static void select(RichEditText ed, String word) {
        int i = ed.getText().toString().indexOf(word);
        ed.setSelection(i, i + word.length());
    }

    @Test
    public void writeNewEntryWithEverything() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle(400); // the button's double-tap guard counts from boot
        main.findViewById(R.id.fab_add_new).performClick();
        // The click only records the intent to start. The editor is then built from that same
        // intent, so it gets exactly the extras ActivityMain sends.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityRichText.class.getName(), open.getComponent().getClassName());
        ActivityRichText a = Robolectric.buildActivity(ActivityRichText.class, open).setup().get();
        idle(0);

        ((EditText) a.findViewById(R.id.et_title)).setText("Trip");
        RichEditText ed = a.findViewById(R.id.et_rich_text);
        ed.setText("bold italic struck red");
        select(ed, "bold");
        click(a.findViewById(R.id.iv_bold));
        select(ed, "italic");
        click(a.findViewById(R.id.iv_italic));
        select(ed, "struck");
        click(a.findViewById(R.id.iv_strike));
        select(ed, "red");
        click(a.findViewById(R.id.iv_font_color));
        // The longer idle lets the delayed work from the colour click run before the spinner is
        // set.
        idle(300);
        ((android.widget.Spinner) a.findViewById(R.id.sp_font_color)).setSelection(1); // red
        idle(0);

        // tag
        click(a.findViewById(R.id.tv_add_tag));
        // The tag dialog is shown through a posted step, so latest() idles before reading it.
        Dialog tag = latest();
        ((EditText) tag.findViewById(R.id.et_tag)).setText("travel");
        click(tag.findViewById(R.id.iv_done));
        // mood
        click(a.findViewById(R.id.tv_select_mood));
        AlertDialog mood = (AlertDialog) latest();
        // The wait lets the mood list lay out, because findViewHolderForAdapterPosition returns
        // null for a position that has no bound holder yet.
        idle(250);
        RecyclerView moods = mood.findViewById(R.id.rv_moods);
        moods.findViewHolderForAdapterPosition(3).itemView.performClick(); // relaxed
        mood.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        // date and time
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_date));
        AlertDialog when = (AlertDialog) latest();
        when.findViewById(R.id.et_date).performClick();
        idle(0);
        // The date picker is a framework-fragment dialog found by its tag. onDayOfMonthSelected
        // sets the day, and OK confirms it.
        DatePickerDialog dp = (DatePickerDialog) a.getFragmentManager().findFragmentByTag("DatePickerDialogStart");
        // The month is passed through unchanged: 4 in here, 4 stored in e.month.
        dp.onDayOfMonthSelected(2021, 4, 17);
        dp.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle(0);
        when.findViewById(R.id.et_time).performClick();
        idle(0);
        TimePickerDialog tp = (TimePickerDialog) a.getFragmentManager().findFragmentByTag("TimePickerDialog");
        ((RadialPickerLayout) tp.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(14, 35);
        tp.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle(0);
        // The positive button applies both the picked date and the picked time to the entry.
        when.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // font
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_font));
        // The list is fetched first and clicked after idling, once its holders exist; position 4
        // is then stored as fontStyle 4.
        RecyclerView fonts = latest().findViewById(R.id.rv_fonts);
        idle(0);
        fonts.findViewHolderForAdapterPosition(4).itemView.performClick();

        addGalleryImage(a);

        // star, save
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_star_entry));
        // Starring is toggled from the menu before saving, and it is stored as starred 1.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // The editor finishes only after delayed work has run, so 300 ms are idled before the
        // check.
        idle(300);
        assertTrue(a.isFinishing());

        // The first entry in an empty database gets id 1.
        DiaryEntry e = new DiaryDatabase(a).getEntry(1);
        assertEquals("Trip", e.title);
        // The colour is written as six hex digits because 0xFFFFFF masks off the alpha byte; for
        // example, 0xFF123456 gives 123456. The markup also ends in a line break.
        assertEquals("<b>bold</b> <i>italic</i> <strike>struck</strike> <font color=\"#"
                + String.format("%06X", 0xFFFFFF & a.getResources().getColor(R.color.red)) + "\">red</font><br />", e.description);
        assertEquals("bold italic struck red", e.plainDescription);
        // Stored tags each end with ";".
        assertEquals("travel;", e.tags);
        assertEquals("relaxed", e.mood);
        assertEquals(2021, e.year);
        assertEquals(4, e.month);
        assertEquals(17, e.date);
        assertEquals(14, e.hour);
        assertEquals(35, e.min);
        assertEquals(4, e.fontStyle);
        assertEquals(1, e.starred);
        // The image name is digits, then "_0.jpeg", and the copied file holds the three bytes the
        // gallery stream supplied.
        assertTrue(e.images.matches("\\d+_0\\.jpeg"));
        assertEquals(3, new File(ActivityRichText.imagesPath + e.images).length());
    }

    /** Picks one picture in the gallery through the editor's image menu; returns the copied file. */
    static File addGalleryImage(ActivityRichText a) throws InterruptedException {
        // Copying the picked picture into the images folder needs the storage write permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_image));
        latest().findViewById(R.id.ll_gallery).performClick();
        // Choosing the gallery starts ACTION_GET_CONTENT for a result, and the test answers that
        // request itself.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves three bytes for this uri, and those bytes are what the copy
        // reads.
        shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        RecyclerView pics = a.findViewById(R.id.rv_pic);
        // Polls up to 500 times, 10 ms apart, for about 5 seconds, until the picture list holds at
        // least two items.
        for (int i = 0; i < 500 && pics.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(10); // the copy runs on AsyncTask's own thread
            idle(0);
        }
        // The first item of the adapter is taken as the path of the copied file.
        return new File(((ImagesAdapter) pics.getAdapter()).getImages().get(0));
    }

    static ActivityController<ActivityRichText> editor(Intent intent) {
        // setup() takes the editor to resumed, and the idle lets posted start-up work run before
        // the caller uses it.
        ActivityController<ActivityRichText> c = Robolectric.buildActivity(ActivityRichText.class, intent).setup();
        idle(0);
        return c;
    }

    static Intent newEntryIntent() {
        // entry_action 1 opens the editor for a new entry; editing uses 2 together with entry_id.
        return new Intent(RuntimeEnvironment.getApplication(), ActivityRichText.class).putExtra("entry_action", 1);
    }

    static int insert(String title, String html, String plain) {
        Context ctx = RuntimeEnvironment.getApplication();
        // Stores a fixed entry with the given title and text, tags "home;" and mood "sad", and
        // returns its row id as an int.
        return (int) new DiaryDatabase(ctx).insertEntry(new DiaryEntry(-1, 2022, 2, 3, 9, 5, "March", "Thursday",
                0L, html, html, 0, 0, title, plain, 0, "home;", null, 2, "sad"));
    }

    static void assertSpan(Spanned text, String word, Class<?> kind, int count) {
        // Counts the spans of kind that overlap the first occurrence of word; a failure message
        // names both the word and the kind.
        int i = text.toString().indexOf(word);
        assertEquals(word + " " + kind.getSimpleName(), count, text.getSpans(i, i + word.length(), kind).length);
    }

    @Test
    public void editReopensFormattingAndSavesChange() {
        // The stored markup uses every format once, and after loading each word must carry exactly
        // one span of its kind.
        int id = insert("Old", "<b>bold</b> <i>ital</i> <strike>gone</strike> <font color=\"#FF0000\">red</font> "
                + "<span style=\"background-color:#FFEE00;\">lit</span><br />", "bold ital gone red lit");
        ActivityRichText a = editor(new Intent(RuntimeEnvironment.getApplication(), ActivityRichText.class)
                .putExtra("entry_action", 2).putExtra("entry_id", id).putExtra("is_double_tap", false)).get();
        RichEditText ed = a.findViewById(R.id.et_rich_text);
        Spanned text = ed.getText();
        assertEquals("Old", ((EditText) a.findViewById(R.id.et_title)).getText().toString());
        assertEquals("\u200Dbold ital gone red lit", text.toString());
        assertSpan(text, "bold", StyleSpan.class, 1);
        assertSpan(text, "ital", StyleSpan.class, 1);
        assertSpan(text, "gone", StrikethroughSpan.class, 1);
        int i = text.toString().indexOf("red");
        // The markup colour #FF0000 comes back as opaque 0xFFFF0000.
        assertEquals(0xFFFF0000, text.getSpans(i, i + 3, ForegroundColorSpan.class)[0].getForegroundColor());
        i = text.toString().indexOf("lit");
        assertEquals(0xFFFFEE00, text.getSpans(i, i + 3, BackgroundColorSpan.class)[0].getBackgroundColor());

        select(ed, "red");
        click(a.findViewById(R.id.iv_bold));
        // Back on an edited entry asks before leaving, and the positive button saves.
        a.onBackPressed();
        ((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Save
        idle(300);
        assertTrue(a.isFinishing());

        DiaryDatabase db = new DiaryDatabase(a);
        // The count is still 1, because saving an edit updates the row instead of adding one.
        assertEquals(1, db.getEntryCount());
        // The new bold wraps the existing font tag, and the tags and mood come through unchanged.
        assertEquals("<b>bold</b> <i>ital</i> <strike>gone</strike> <b><font color=\"#FF0000\">red</font></b> "
                + "<span style=\"background-color:#FFEE00;\">lit</span><br />", db.getEntry(id).description);
        assertEquals("home;", db.getEntry(id).tags);
        assertEquals("sad", db.getEntry(id).mood);
    }

    @Test
    public void draftKeptOnPauseAndDiscard() throws Exception {
        ActivityController<ActivityRichText> c = editor(newEntryIntent());
        ((EditText) c.get().findViewById(R.id.et_title)).setText("Half");
        ((RichEditText) c.get().findViewById(R.id.et_rich_text)).setText("done so far");
        c.pause().stop().destroy(); // the user leaves and the app is closed

        // A fresh editor for a new entry restores the draft, and the zero-width joiner is stripped
        // before the text is compared.
        ActivityController<ActivityRichText> again = editor(newEntryIntent());
        ActivityRichText a = again.get();
        assertEquals("Half", ((EditText) a.findViewById(R.id.et_title)).getText().toString());
        assertEquals("done so far", ((RichEditText) a.findViewById(R.id.et_rich_text)).getText().toString().replace("\u200D", ""));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle(300);
        again.pause();
        // After a save, pausing must leave the draft preference empty, so the saved text does not
        // come back as a draft.
        assertEquals("", LApplication.getString("diary_draft", ""));
        assertEquals(1, new DiaryDatabase(a).getEntryCount());

        // an empty new entry with a picture: back asks, Discard deletes the copied picture
        ActivityRichText b = editor(newEntryIntent()).get();
        // Returns the copied file, so its deletion can be checked after discarding.
        File pic = addGalleryImage(b);
        assertTrue(pic.exists());
        b.onBackPressed();
        AlertDialog ask = (AlertDialog) latest();
        assertEquals(b.getString(R.string.message_confirm_discard), ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // On this dialog the positive button discards.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(250);
        assertTrue(b.isFinishing());
        // The copied picture is deleted and no entry is added, so the count stays at 1.
        assertFalse(pic.exists());
        assertEquals(1, new DiaryDatabase(b).getEntryCount());
    }

    @Test
    public void sharedTextAndShortcut() {
        Context app = RuntimeEnvironment.getApplication();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Seen today");
        // The manifest must route plain-text ACTION_SEND to the editor. The first match is taken
        // and the intent is made explicit so buildActivity launches that class.
        ResolveInfo target = app.getPackageManager().queryIntentActivities(send, 0).get(0);
        assertEquals(ActivityRichText.class.getName(), target.activityInfo.name);
        send.setClassName(app, target.activityInfo.name);

        ActivityRichText a = editor(send).get();
        assertEquals("Seen today", ((RichEditText) a.findViewById(R.id.et_rich_text)).getText().toString());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle(300);
        // Saving shared text goes on to ActivityMain.
        assertEquals(ActivityMain.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Seen today", new DiaryDatabase(app).getEntry(1).plainDescription);

        // the shortcut opens the editor for a new entry; leaving it after a save still asks for the lock
        ActivityAddEntryShortcut s = Robolectric.buildActivity(ActivityAddEntryShortcut.class).setup().get();
        // The shortcut activity finishes at once, after starting the editor with is_from_shortcut
        // set.
        assertTrue(s.isFinishing());
        Intent fromShortcut = shadowOf(s).getNextStartedActivity();
        assertEquals(ActivityRichText.class.getName(), fromShortcut.getComponent().getClassName());
        assertTrue(fromShortcut.getBooleanExtra("is_from_shortcut", false));
        ActivityController<ActivityRichText> c = editor(fromShortcut);
        ((EditText) c.get().findViewById(R.id.et_title)).setText("Quick");
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idle(300);
        c.pause();
        // The shortcut's entry is the second one saved, so it has id 2.
        assertEquals("Quick", new DiaryDatabase(app).getEntry(2).title);
        assertTrue(LApplication.getBoolean("show_lock", false));

        // dark mode (auto night mode, from 0:00 till 0:00: all day): the light editor hands the text to the dark one
        LApplication.putBoolean("auto_night_mode", true);
        LApplication.putInt("auto_night_mode_from_hour", 0);
        LApplication.putInt("auto_night_mode_till_hour", 0);
        // With night mode on all day, the same shared-text intent makes the light editor finish at
        // once and start ActivityRichTextDark, passing the text as received_text.
        ActivityRichText light = editor(send).get();
        assertTrue(light.isFinishing());
        Intent dark = shadowOf(light).getNextStartedActivity();
        assertEquals(ActivityRichTextDark.class.getName(), dark.getComponent().getClassName());
        assertEquals("Seen today", dark.getStringExtra("received_text"));
        ActivityRichTextDark d = Robolectric.buildActivity(ActivityRichTextDark.class, dark).setup().get();
        // The dark editor stays open and shows the shared text.
        assertFalse(d.isFinishing());
        assertEquals("Seen today", ((RichEditText) d.findViewById(R.id.et_rich_text)).getText().toString());
    }
}
