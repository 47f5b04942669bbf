/*
 * Runs the editor screen for writing a new diary entry or changing a stored one: rich body text,
 * title, date and time, images, tags, mood, font and star. onCreate fills draftEntry from saved
 * state, the database, shared text or a stored JSON draft, and populateFields copies it into the
 * views and fields. Toolbar buttons and the two hidden colour spinners send FormatOption values
 * through toggleFormat to the RichEditText, and the editor's callback reports the active spans
 * back so updateFormatButtons can mirror them. Back, home and the save action go through
 * handleSave, saveEntry and buildEntry into DiaryDatabase, then closeAndFinish clears the draft.
 * onPause keeps a draft and requests the lock screen unless suppressLock was set for that pause,
 * and onResume shows the unlock screen.
 */
package in.fenridex.diarybook.ui.addentry;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.GsonBuilder;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.adapter.BgColorAdapter;
import in.fenridex.diarybook.adapter.FontColorAdapter;
import in.fenridex.diarybook.adapter.ImagesAdapter;
import in.fenridex.diarybook.adapter.SpinnerColors;
import in.fenridex.diarybook.adapter.TagAdapter;
import in.fenridex.diarybook.adapter.model.FontOption;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.dialog.FontDialog;
import in.fenridex.diarybook.dialog.FontSelectListener;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.task.ImageSaveTask;
import in.fenridex.diarybook.ui.InterstitialAdActivity;
import in.fenridex.diarybook.ui.addentry.richedittext.FormatOption;
import in.fenridex.diarybook.ui.addentry.richedittext.RichEditText;
import in.fenridex.diarybook.ui.addentry.richedittext.RichTextConverter;
import in.fenridex.diarybook.ui.lock.ActivityUnlock;
import in.fenridex.diarybook.ui.main.ActivityMain;
import in.fenridex.diarybook.util.AppUtils;
import in.fenridex.diarybook.util.DialogHelper;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.Logger;
import in.fenridex.diarybook.util.MoodUtils;
import in.fenridex.diarybook.util.RemoteConfig;
import in.fenridex.diarybook.util.ThemeHelper;
import in.fenridex.diarybook.util.ToastHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * The implemented listener interfaces let ImageSaveTask, ImagesAdapter, TagAdapter and the
 * DialogHelper mood and tag dialogs call back into this activity, which owns all entry state they
 * change.
 */
public class ActivityRichText extends InterstitialAdActivity
        implements View.OnClickListener, ImageSaveTask.ImageSaveListener, ImagesAdapter.ImagesListener, TagAdapter.TagAdapterListener, DialogHelper.MoodCallback, DialogHelper.TagCallback {

    /**
     * Built once when the class loads, from the external storage root plus a string resource, and
     * always ends with "/". Entries store only bare file names, and populateFields puts this
     * prefix back in front of each one.
     */
    public final static String imagesPath = Environment.getExternalStorageDirectory()
            + LApplication.getAppContext().getResources().getString(R.string.images_path) + "/";
    private static final String logTag = ActivityRichText.class.getSimpleName();
    /*--------------------------
    Bindings
    --------------------------*/
    @BindView(R.id.et_title)
    EditText etTitle;
    @BindView(R.id.iv_bold)
    ImageView ivBold;
    @BindView(R.id.iv_italic)
    ImageView ivItalic;
    @BindView(R.id.iv_strike)
    ImageView ivStrike;
    @BindView(R.id.iv_font_size)
    ImageView ivFontSize;
    @BindView(R.id.iv_font_color)
    ImageView ivFontColor;
    @BindView(R.id.iv_bg_color)
    ImageView ivBgColor;
    @BindView(R.id.iv_undo)
    ImageView ivUndo;
    @BindView(R.id.iv_redo)
    ImageView ivRedo;
    /**
     * These spinners are never tapped directly: the font colour and highlight buttons call
     * performClick on them, and their item listeners in onCreate apply the chosen colour.
     */
    @BindView(R.id.sp_font_color)
    SpinnerColors spFontColor;
    @BindView(R.id.sp_bg_color)
    SpinnerColors spBgColor;
    @BindView(R.id.rv_pic)
    RecyclerView rvPic;
    @BindView(R.id.rv_tags)
    RecyclerView rvTags;
    @BindView(R.id.tv_add_tag)
    TextView tvAddTag;

    @BindView(R.id.tv_select_mood)
    TextView tvSelectMood;


    @BindView(R.id.iv_mood)
    ImageView ivMood;
    /*--------------------------
    PRIVATE VARIABLES
    ---------------------------*/
    private RichEditText editor;
    private FontColorAdapter fontColorAdapter;
    private BgColorAdapter bgColorAdapter;
    private ImagesAdapter imagesAdapter;
    private String photoFileName;
    /**
     * month is the zero-based Calendar.MONTH value. entryId stays -1 for a new entry, and starred
     * is 0 or 1.
     */
    private int year, month, day, hour, minute, entryId, starred;
    /**
     * ready becomes true only at the end of onCreate and false again in saveEntry, so back, home
     * and save do nothing before setup or after a save. draftCleared stops onPause from writing a
     * draft once the screen is closing for good. isDoubleTap decides whether the body or the title
     * gets focus after loading.
     */
    private boolean ready, skipFontSelection, skipBgSelection, hasChanges, entrySaved, openedFromShare, isDoubleTap, draftCleared, isFromShortcut;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    /**
     * entryAction is 1 for a new entry, which is inserted, and 2 for an existing one, which is
     * loaded by id and updated. The two skip counters go up on each editor focus gain, and a
     * spinner event is ignored while its counter is exactly 1. theme is 1 for the light dialog
     * styles and anything else for the dark ones.
     */
    private int entryAction, fontSpinnerSkips, bgSpinnerSkips, theme;
    private int fontStyleIndex = 0;
    private int fontColorIndex = textColorIds().length - 1;
    private int bgColorIndex = highlightColorIds().length - 1;
    private ProgressDialog progressDialog;
    private TagAdapter tagsAdapter;
    private AdView topAdView;
    private AdView bottomAdView;
    private RemoteConfig remoteConfig;
    private Logger screenLogger;
    /**
     * Filled by populateFields and read only when TagAdapter is built later in onCreate, so
     * populateFields must run first.
     */
    private String tagsString = "";
    /**
     * An empty string means no mood, and updateMoodView then shows the default icon and prompt.
     */
    private String mood = "";
    private boolean bottomAdLoaded;
    private SharedPreferences preferences;
    private DiaryDatabase entryRepository;
    private String receivedText;
    /**
     * Consumed by the next onPause, which resets it. Each path that starts another activity or a
     * system prompt sets it, so that pause does not request the lock screen.
     */
    private boolean suppressLock;
    /**
     * Null for a fresh new entry. Otherwise it comes from the saved instance state, the database
     * (when editing) or the stored new-entry draft. When editing, handleSave also compares the
     * current title with its title.
     */
    private DiaryEntry draftEntry;

    /**
     * Keys are view IDs of toolbar buttons, since updateFormatButtons passes each key to
     * applyColorSelection, which looks up the view with it. It becomes null when the editor
     * reports that spans are not in use.
     */
    SparseArray<FormatOption> activeSpans = new SparseArray<>();

    /**
     * Paths of images added in this session only. deleteTempFiles removes these files when the
     * user discards, and leaves images that already belonged to the entry.
     */
    private ArrayList<String> pendingImagePaths = new ArrayList<>();

    ItemTouchHelper.Callback swipeCallback = new ItemTouchHelper.Callback() {
        // The first argument of makeMovementFlags is the drag directions and the second the swipe
        // directions. The placeholder item gets neither, so it cannot be picked up.
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The "Add more" entry is never dragged or swiped.
            if (imagesAdapter.getImages().get(viewHolder.getAdapterPosition()).equals("Add more"))
                return makeMovementFlags(0, 0);
            else
                return makeMovementFlags(ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            Log.d(logTag, "onSwiped: ");
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // A move onto the placeholder is ignored, so "Add more" keeps its place. The method
            // returns true in both cases.
            if (!imagesAdapter.getImages().get(target.getAdapterPosition()).equals("Add more")) {
                Collections.swap(imagesAdapter.getImages(), viewHolder.getAdapterPosition(), target.getAdapterPosition());
                // Notifying after the swap lets the RecyclerView animate the move to match the new
                // list order.
                imagesAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            }
            return true;
        }
    };

    /**
     * The colour lists of the two spinners and their reverse lookups. The last entry of each list
     * is the default, which means no colour. ActivityRichTextDark returns the dark lists, whose
     * defaults are white text and the dark background. They are read from field initializers, so
     * they must not depend on state set later.
     */
    Integer[] textColorIds() {
        return FormatOption.textColorIds;
    }

    Integer[] highlightColorIds() {
        return FormatOption.highlightColorIds;
    }

    int indexOfTextColor(int color) {
        return FormatOption.indexOfTextColor(color);
    }

    int indexOfHighlightColor(int color) {
        return FormatOption.indexOfHighlightColor(color);
    }

    /*--------------------------
      Callbacks
    ---------------------------*/
    @Override
    public void onImageSaved(String filePath) {

    }


    /**
     * Called when ImageSaveTask has stored the picked or captured images. The list is shown and
     * scrolled to its last item. hasChanges is set so leaving asks before closing, and the paths
     * are kept so a discard can delete them. Finally the progress dialog from onTaskStarted is
     * closed.
     */
    @Override
    public void onImagesSaved(ArrayList<String> images) {

        rvPic.setVisibility(View.VISIBLE);
        imagesAdapter.addImages(images);
        rvPic.scrollToPosition(imagesAdapter.getItemCount() - 1);
        hasChanges = true;
        pendingImagePaths.addAll(images);
        hideProgress();
    }

    @Override
    public void onAddImageClicked() {
        showImageSourceDialog();
    }

    /**
     * Called by the mood dialog with the chosen mood. It marks the entry changed and refreshes the
     * icon and label.
     */
    @Override
    public void selectMood(String selectedMood) {
        hasChanges = true;
        mood = selectedMood;
        updateMoodView();
    }

    @Override
    public void onMaxImagesReached() {
        a.a.a.b.a(this, getString(R.string.maximum_images), Toast.LENGTH_SHORT).show();
    }

    /**
     * Called by the add-tag dialog. The tag row is shown again if it was hidden.
     */
    @Override
    public void addTag(String tag) {
        hasChanges = true;
        tagsAdapter.addTag(tag);
        updateTagsVisibility();
    }

    /**
     * The adapter reports that no images are left, so the strip is hidden until onImagesSaved
     * shows it again.
     */
    @Override
    public void onImagesEmpty() {
        rvPic.setVisibility(View.GONE);
    }

    /**
     * Writes the current comma-joined file names to the database for entryId straight away,
     * without waiting for a save.
     */
    @Override
    public void onImagesChanged() {
        entryRepository.setImages(entryId, getImagePathsString());
    }

    @Override
    public void onTaskFinished() {
        hideProgress();
    }

    /**
     * Marks the entry changed even though no text changed, so leaving will ask whether to save or
     * discard.
     */
    @Override
    public void onAllTagsRemoved() {
        hasChanges = true;
        rvTags.setVisibility(View.GONE);
    }

    @Override
    public void onTaskStarted() {
        showProgress();
    }

    /**
     * Both choices go through a permission check first. suppressLock is set in the same click
     * handler so that the pause caused by the permission prompt or by the camera or gallery screen
     * does not ask for the lock screen.
     */
    private void showImageSourceDialog() {
        final AlertDialog.Builder builder;
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_camera_gallery, null);
        // theme 1 picks the light dialog style, and any other value picks the dark one.
        builder = new AlertDialog.Builder(this, 1 == theme ? R.style.AlertDialogLight : R.style.AlertDialogDark);
        builder.setView(dialogView);

        final Dialog dialog = builder.create();
        dialog.setTitle("Select");
        dialogView.findViewById(R.id.ll_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermission();
                suppressLock = true;
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.ll_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestGalleryPermission();
                suppressLock = true;
                dialog.dismiss();
            }
        });


        dialog.show();
    }


    // Apply changes to buttons and UI to match activeSpans
    private void updateFormatButtons() {
        // All six buttons and both colour selections are first reset to the no-colour defaults
        // (the last index of each list). Then each active span puts its state back. Any exception
        // leaves the toolbar as far as it got.
        try {
            resetButtonBackground(R.id.iv_bold);
            resetButtonBackground(R.id.iv_italic);
            resetButtonBackground(R.id.iv_strike);
            resetButtonBackground(R.id.iv_font_size);
            resetButtonBackground(R.id.iv_font_color);
            resetButtonBackground(R.id.iv_bg_color);
            fontColorAdapter.setSelectedIndex(textColorIds().length - 1);
            ((ImageView) findViewById(R.id.iv_font_color)).setColorFilter(FormatOption.resolveColor(textColorIds()[textColorIds().length - 1]));
            fontColorIndex = textColorIds().length - 1;
            bgColorAdapter.setSelectedIndex(highlightColorIds().length - 1);
            bgColorIndex = highlightColorIds().length - 1;
            // A null map means the editor reported no spans in use, so the toolbar stays fully
            // reset.
            if (activeSpans != null) {
                for (int i = 0; i < activeSpans.size(); i++) {
                    int key = activeSpans.keyAt(i);
                    FormatOption formatOption = activeSpans.get(key);
                    // For the two colour keys this also moves the spinner selection and the stored
                    // index to the span's colour. For other keys it only highlights the button.
                    applyColorSelection(key, formatOption);
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Request code 100 is handled in onActivityResult, which inserts the first recognized phrase
     * at the cursor. Free-form recognition uses the device's default locale.
     */
    private void startSpeechRecognition() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        try {
            // If no app can handle speech input, a short toast is shown and nothing else changes.
            startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * clearDraft runs before finish so that draftCleared is already true when onPause runs, and
     * the draft just saved or discarded is not written back.
     */
    private void closeAndFinish() {
        showInterstitialIfReady("ad_loaded_count_main");
        clearDraft();
        finish();
    }

    /**
     * Asks before throwing the entry away. Confirming deletes this session's image files and
     * finishes 200 ms later. Unlike closeAndFinish, this path leaves draftCleared false, so the
     * following onPause still runs saveDraft. "No" only closes the dialog.
     */
    private void confirmDiscard() {
        AlertDialog.Builder builder;
        if (1 == theme)
            builder = new AlertDialog.Builder(this, R.style.AlertDialogLight);
        else
            builder = new AlertDialog.Builder(this, R.style.AlertDialogDark);
        builder.setMessage(getString(R.string.message_confirm_discard));
        builder.setPositiveButton(getString(R.string.button_discard), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                suppressLock = true;
                deleteTempFiles();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 200);
            }
        });
        builder.setNegativeButton(getString(R.string.button_no), null);
        builder.show();

    }


    /**
     * Only files that still exist are deleted. Any exception ends the loop quietly, so later files
     * may remain.
     */
    private void deleteTempFiles() {
        try {
            for (String path : pendingImagePaths) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Turning ready off first makes back, home and save do nothing while the delayed close is
     * pending. entryAction 1 inserts a new row, and anything else updates the row with entryId.
     * The "item_change" value of 1 is written to LApplication storage after either write.
     */
    private void saveEntry() {
        ready = false;
        DiaryEntry entry = buildEntry();
        if (1 == entryAction) {
            a.a.a.b.c(this, getString(R.string.message_new_entry_added), Toast.LENGTH_SHORT, true).show();
            entryRepository.insertEntry(entry);
        } else {
            a.a.a.b.c(this, getString(R.string.message_entry_changed), Toast.LENGTH_SHORT, true).show();
            entryRepository.updateEntry(entry, entryId);
        }
        LApplication.putInt("item_change", 1);
        entrySaved = true;

        // After 250 ms the screen closes. When opened from the share sheet, it also starts the
        // main activity. A shortcut launch leaves suppressLock unset, so the pause caused by
        // finishing still requests the lock screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFromShortcut)
                    suppressLock = true;
                closeAndFinish();
                if (openedFromShare) {
                    Intent intent = new Intent(ActivityRichText.this, ActivityMain.class);
                    startActivity(intent);
                }
            }
        }, 250);
    }

    /**
     * Builds the entry from the current fields and views. The Calendar is used only to work out
     * the weekday name and the timestamp. It starts from the current time, so seconds and
     * milliseconds come from now, not from the entry.
     */
    private DiaryEntry buildEntry() {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);

        // Full HTML and a preview are both stored, along with the trimmed plain text. The constant
        // 2 is also passed when rebuilding from saved state, and populateFields parses the
        // description as HTML only when dbVersion is 2.
        return new DiaryEntry(
                entryId,
                year,
                month,
                day,
                hour,
                minute,
                AppUtils.getMonthName(this, month),
                AppUtils.getDayName(this, calendar.get(Calendar.DAY_OF_WEEK)),
                calendar.getTimeInMillis(),
                getDescriptionPreview(),
                getDescriptionHtml(),
                starred,
                0,
                etTitle.getText().toString().trim(),
                editor.getText().toString().trim(),
                fontStyleIndex,
                tagsAdapter.getTagsString(),
                getImagePathsString(),
                2,
                mood);
    }


    /**
     * Joins the bare file names with commas and skips the placeholder. For example,
     * ".../images/123.jpeg", "Add more" and ".../images/456.jpeg" give "123.jpeg,456.jpeg", and an
     * empty list gives "". populateFields splits this string on commas and adds imagesPath back.
     */
    private String getImagePathsString() {
        ArrayList<String> paths = imagesAdapter.getImages();
        StringBuilder sb = new StringBuilder();
        for (String path : paths) {
            if (path.equals("Add more")) {
                continue;
            }
            // A comma is added only once something has been written, so the result never starts
            // with a separator.
            if (!sb.toString().isEmpty()) {
                sb.append(",");
            }
            String segments[] = path.split("/");
            sb.append(segments[segments.length - 1]);
        }
        return sb.toString();
    }

    private String getDescriptionHtml() {
        return cleanHtml(editor.getHtmlText());
    }

    // Html of the first 400 characters, with repeated line breaks and spaces collapsed
    private String getDescriptionPreview() {

        Spannable s = editor.getText();
        // The preview covers at most the first 400 characters. Shorter text is taken whole, so a
        // 120-character body gives a 120-character preview.
        CharSequence preview = s.subSequence(0, s.length() < 400 ? s.length() : 400);
        // For example, the cleaned HTML "x<br /><br />y" is not changed by the first pattern,
        // which matches only "<br>". The third pattern then collapses the two breaks to "x<br
        // />y", and runs of spaces become single spaces.
        return cleanHtml(RichTextConverter.toHtml(new SpannableString(preview))).replaceAll("(<br>)+", "<br />").replaceAll(" +", " ").replaceAll("(<br />)+", "<br />").replaceAll(" +", " ");
    }

    /**
     * The file name is the current time in milliseconds and is kept in photoFileName, because
     * onActivityResult (request 111) uses it to find the captured file. The images folder is
     * created if missing before the camera starts.
     */
    void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imagesDir = new File(imagesPath);
        photoFileName = "" + Calendar.getInstance().getTimeInMillis();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, LApplication.getFileUri(new File(imagesDir, photoFileName + ".jpeg")));
        if (!imagesDir.exists()) {
            imagesDir.mkdirs();
        }
        suppressLock = true;
        startActivityForResult(intent, 111);
    }

    /**
     * Ads load only when the stored value is 1. The default of 2, or any other value, hides both
     * ad views. The top banner becomes visible only once an ad has loaded.
     */
    private void loadTopAd() {
        // Set up top ads.
        if (1 == LApplication.getInt("product_remove_ads_dairy_book_1", 2)) {

            AdRequest adRequest = AppUtils.buildAdRequest();
            topAdView.loadAd(adRequest);

            topAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    topAdView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            hideAds();
        }
    }

    private void loadBottomAd() {
        if (1 == LApplication.getInt("product_remove_ads_dairy_book_1", 2)) {

            // Besides the same stored value, the bottom banner depends on the number of saved
            // entries and a minimum count from remote config.
            boolean showBottomAd = AppUtils.shouldShowBottomAd(entryRepository.getEntryCount(), remoteConfig.getMinEntriesCountForAds());

            if (showBottomAd) {
                AdRequest adRequest = AppUtils.buildAdRequest();
                bottomAdView.loadAd(adRequest);
                bottomAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Visibility is not set here directly. updateBottomAdVisibility decides
                        // it, because the banner must also stay hidden in short landscape layouts
                        // while the editor has focus.
                        bottomAdLoaded = true;
                        updateBottomAdVisibility();
                    }
                });
            } else {
                hideAds();
            }
        } else {
            hideAds();
        }
    }

    /**
     * Here format.getValue() is a colour value, as in spans the editor reports, not an index. It
     * is turned back into a spinner index. The button keeps its filled background only for a real
     * colour. The last index means no colour, so the highlight is removed again. Any other view ID
     * only gets the highlight.
     */
    private void applyColorSelection(int viewId, FormatOption format) {
        try {
            ImageView iv = findViewById(viewId);
            iv.setBackground(ContextCompat.getDrawable(this, R.drawable.round_fill));
            // Update the UI
            if (R.id.iv_font_color == viewId) {
                ((ImageView) findViewById(viewId)).setColorFilter(format.getValue());
                fontColorIndex = indexOfTextColor(format.getValue());
                fontColorAdapter.setSelectedIndex(fontColorIndex);
                if (fontColorIndex != textColorIds().length - 1) {
                    return;
                }
                findViewById(viewId).setBackgroundResource(0);
            } else if (R.id.iv_bg_color == viewId) {
                bgColorIndex = indexOfHighlightColor(format.getValue());
                bgColorAdapter.setSelectedIndex(bgColorIndex);
                if (bgColorIndex != highlightColorIds().length - 1) {
                    return;
                }
                findViewById(viewId).setBackgroundResource(0);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Whether a button has a background decides between applying and removing, so the button
     * backgrounds are the toolbar's on/off state. For options from the colour spinners, getValue()
     * is a list index, unlike the colour values in applyColorSelection.
     */
    private void toggleFormat(ImageView iv, FormatOption format) {
        try {
            if (iv.getBackground() == null) {
                // Apply a style to a selection or at the cursor position
                editor.setFormat(format);
                iv.setBackground(ContextCompat.getDrawable(this, R.drawable.round_fill));
                // Update the UI only if a color has been applied
                if (R.id.iv_font_color == format.getViewId()) {
                    ((ImageView) findViewById(R.id.iv_font_color)).
                            setColorFilter(FormatOption.resolveColor(textColorIds()[format.getValue()]));
                } else {
                    return;
                }
            } else {
                // Remove styles
                editor.removeFormat(format);
                iv.setBackgroundResource(0);

                // Reset the font color indicator
                ((ImageView) findViewById(R.id.iv_font_color))
                        .setColorFilter(FormatOption.resolveColor(textColorIds()[textColorIds().length - 1]));

                // Picking a new font colour while one is already active removes the old one here
                // and then applies the new one. For example, with a colour active and index 5
                // picked, the format is removed, then applied with 5, and the icon is tinted with
                // textColorIds()[5]. Picking the last index leaves only the removal, which means
                // no colour.
                if (206 == format.getType() &&
                        format.getValue() != textColorIds().length - 1) {

                    // Apply the selected color
                    editor.setFormat(format);
                    iv.setBackground(ContextCompat.getDrawable(this, R.drawable.round_fill));

                    // Show the selected color on the button
                    if (textColorIds().length - 1 == format.getValue()) {
                        return;
                    }
                    ((ImageView) findViewById(R.id.iv_font_color))
                            .setColorFilter(FormatOption.resolveColor(textColorIds()[format.getValue()]));
                } else if (207 == format.getType()) {
                    if (format.getValue() != highlightColorIds().length - 1) {

                        // Apply the selected color
                        editor.setFormat(format);
                        iv.setBackground(ContextCompat.getDrawable(this, R.drawable.round_fill));
                    }
                }
            }

        } catch (Exception e) {
        }

    }

    /**
     * leaving is true for back and home, which may ask to save or discard, and false for the
     * save action, which only refuses an empty entry.
     */
    private void handleSave(boolean leaving) {

        // Both values are trimmed, so text made only of spaces or line breaks counts as empty.
        String desc = editor.getText().toString().trim();
        String title = etTitle.getText().toString().trim();
        AlertDialog.Builder builder;

        if (leaving) {
            // For a new entry with no title and no body, the screen closes quietly only if there
            // are no images and nothing else changed. Otherwise a discard is confirmed. A new
            // entry with any text falls through to saveEntry and is saved without asking.
            if (1 == entryAction) {
                if (desc.equals("") && title.equals("")) {
                    if (getImagePathsString().equals("") && !hasChanges) {
                        suppressLock = true;
                        closeAndFinish();
                    } else {
                        confirmDiscard();
                    }
                    return;
                }
            } else {
                // An edited entry with no flagged change, no image change, no body edit and the
                // same title as when loaded closes without asking. draftEntry must be set here,
                // which onCreate ensures for entryAction 2.
                if (!hasChanges && !(imagesAdapter.imagesChanged) && !editor.textEdited && title.equals(draftEntry.title)) {
                    suppressLock = true;
                    closeAndFinish();
                    return;
                }

                // With any text left, the user chooses Save, Cancel (stay) or No (drop this
                // session's images and close). If both title and body were emptied, only a discard
                // is offered.
                if (!desc.equals("") || !title.equals("")) {
                    if (1 == theme)
                        builder = new AlertDialog.Builder(this, R.style.AlertDialogLight);
                    else
                        builder = new AlertDialog.Builder(this, R.style.AlertDialogDark);
                    builder.setMessage(getString(R.string.message_confirm_save));
                    builder.setPositiveButton(getString(R.string.button_save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveEntry();
                        }
                    });
                    builder.setNeutralButton(getString(R.string.btn_cancel), null);
                    builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            suppressLock = true;
                            deleteTempFiles();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    closeAndFinish();
                                }
                            }, 200);
                        }
                    });
                    builder.show();
                    return;
                } else {
                    confirmDiscard();
                    return;
                }
            }
        } else {
            // The save action refuses an entry whose title and body are both empty. A toast is
            // shown and the screen stays open.
            if (desc.equals("") && title.equals("")) {
                a.a.a.b.a(this, getString(R.string.message_cant_be_empty), Toast.LENGTH_SHORT, true).show();
                return;
            }
        }
        saveEntry();
    }

    /**
     * fontOption must be a valid index into FormatOption.fontFamilies. Asset fonts are loaded from
     * the APK assets, and others are created from a family name. The same typeface goes to the
     * title and the body, and the body also takes the font's line gap.
     */
    private void setFontStyle(int fontOption) {
        fontStyleIndex = fontOption;
        FontOption font = FormatOption.fontFamilies[fontOption];
        Typeface typeface;
        if (font.isAsset()) {
            typeface = Typeface.createFromAsset(getAssets(), font.getPath());
        } else {
            typeface = Typeface.create(font.getPath(), Typeface.NORMAL);
        }
        editor.setLineGap(font.getLineGap());
        editor.setTypeface(typeface);
        etTitle.setTypeface(typeface);
    }

    private void resetButtonBackground(int viewId) {
        // Removing the background is what marks a button as inactive for toggleFormat.
        findViewById(viewId).setBackgroundResource(0);
    }


    /**
     * Turns the editor HTML into the stored form. For example, "<p dir=\"ltr\">Hi <u>x</u></p>\n<p
     * dir=\"ltr\">Bye</p>" loses the underline tags, then the newline before the second paragraph
     * becomes "<br />". Each ltr paragraph is then reduced to its content plus "<br />", giving
     * "Hi x<br /><br />Bye<br />". Spans of 1.25em become <big>. The first two patterns run before
     * newlines are removed, so they do not match across lines.
     */
    private static String cleanHtml(String text) {
        text = text.replaceAll("<span style=\"font-size:1.25em;\">(.+?)</span>", "<big>$1</big>").replaceAll("<u>(.+?)</u>", "$1").replaceAll("\\n<p dir", "<br /><p dir").replaceAll("\\n", "").replaceAll("<p dir=\"ltr\">(.+?)</p>", "$1<br />").replaceAll("</p><br />", "</p>");
        return text.trim();
    }

    private void updateBottomAdVisibility() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Height in dp, for example 1080 px at density 2.625 gives about 411 dp. In landscape with
        // the editor focused that is below 600, so the banner is hidden while typing.
        float screenHeightDp = displayMetrics.heightPixels / displayMetrics.density;
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // The banner can only appear once an ad has loaded. The rules below can only hide it
        // further.
        boolean show = bottomAdLoaded;

        // Hide in landscape on small screens while the editor has focus
        if (!portrait && editor.isFocused() && !(600.0F <= screenHeightDp)) {
            show = false;
        }

        if (bottomAdView != null) {
            if (show) {
                bottomAdView.setVisibility(View.VISIBLE);
            } else {
                bottomAdView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The tag row is hidden when the adapter has no tags and shown otherwise.
     */
    private void updateTagsVisibility() {
        tvAddTag.setText(getString(R.string.add_tag));
        rvTags.setVisibility(tagsAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * A set mood shows its icon with an empty label. No mood shows the default icon and the
     * "select mood" prompt.
     */
    private void updateMoodView() {
        String moodValue = "";
        if (AppUtils.isNotEmpty(mood)) {
            int resourceId = MoodUtils.getMoodIcon(mood);
            ivMood.setImageResource(resourceId);
        } else {
            ivMood.setImageResource(R.drawable.emoticon_black);
            moodValue = getString(R.string.select_mood);
        }

        tvSelectMood.setText(moodValue);
    }


    /**
     * Saves the current entry as JSON under "diary_draft" only when the trimmed title or plain
     * text is not empty. An empty editor leaves any earlier draft as it was. Edited entries are
     * stored with their own id, but onCreate restores only drafts whose id is -1. Any exception
     * skips the save.
     */
    private void saveDraft() {
        try {
            DiaryEntry entry = buildEntry();
            if (entry.title != null && !entry.title.isEmpty() || entry.plainDescription != null && !entry.plainDescription.isEmpty()) {
                LApplication.putString("diary_draft", new GsonBuilder().create().toJson(entry));
            }
        } catch (Exception e) {
        }

    }

    /**
     * Setting draftCleared stops onPause from writing the draft back. The empty string makes Gson
     * return null when onCreate reads the draft next time.
     */
    private void clearDraft() {
        draftCleared = true;
        LApplication.putString("diary_draft", "");
    }

    private void populateFields() {


        // The date and time default to now. A loaded draft overwrites them below.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        //date and time now
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);

        if (draftEntry != null)

        {

            year = draftEntry.year;
            month = draftEntry.month;
            day = draftEntry.date;
            hour = draftEntry.hour;
            minute = draftEntry.min;
            mood = draftEntry.mood;
            tagsString = draftEntry.tags;
            starred = draftEntry.starred;
            // The flag is set before setText, so loading the stored text is done with it on.
            editor.suppressChange = true;
            CharSequence text;
            if (2 == draftEntry.dbVersion) {
                // Background-colour spans are rewritten into custom `<_RRGGBB>` tags before
                // parsing. For example, `<span style="background-color:#FFEE00;">hi</span>`
                // becomes `<_FFEE00>hi</_FFEE00>`. Only six-digit hex colours match, and other
                // span styles are left as they are. "&zwj;" is put in front of the HTML before
                // conversion.
                String html = "&zwj;" + draftEntry.description.replaceAll("<span style=\"background-color:#([a-fA-F0-9]{6}).*?>(.*?)</span>", "<_$1>$2</_$1>");
                RichTextConverter converter = new RichTextConverter();
                // The converted text loses trailing whitespace before it is wrapped as a
                // SpannableString for the editor.
                text = new SpannableString(AppUtils.trimTrailingWhitespace(AppUtils.fromHtml(html, converter)));
            } else {
                // Descriptions with any other dbVersion are loaded as they are, without HTML
                // parsing.
                text = draftEntry.description;
            }
            editor.setText(text);
            etTitle.setText(draftEntry.title);
            // A double-tap launch puts the cursor at the end of the body. Any other launch puts it
            // at the end of the title.
            if (isDoubleTap) {
                editor.requestFocus();
                editor.setSelection(editor.getText().toString().length());
            } else {
                etTitle.requestFocus();
                etTitle.setSelection(etTitle.getText().toString().length());
            }

            if (AppUtils.isNotEmpty(draftEntry.images)) {
                ArrayList<String> images = new ArrayList<String>();
                // Reverses getImagePathsString: "123.jpeg,456.jpeg" becomes imagesPath +
                // "123.jpeg" and imagesPath + "456.jpeg".
                for (String image : draftEntry.images.split(",")) {
                    images.add(imagesPath + image);
                }
                rvPic.setVisibility(View.VISIBLE);
                imagesAdapter.addImages(images);
                rvPic.scrollToPosition(imagesAdapter.getItemCount() - 1);
            }
            setFontStyle(draftEntry.fontStyle);
        } else

        {
            // A fresh entry uses the last font picked in the font dialog, stored under
            // "selected_font_style", or index 0 if none.
            setFontStyle(LApplication.getInt("selected_font_style", 0));
            editor.requestFocus();
        }

    }

    /**
     * Multiple picks are allowed. onActivityResult (request 112) reads either the ClipData list or
     * the single data URI and hands the URIs to ImageSaveTask. The images folder is created here
     * so the task has a place to write.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        File imagesDir = new File(imagesPath);
        if (!imagesDir.exists()) {
            imagesDir.mkdirs();
        }
        suppressLock = true;
        startActivityForResult(intent, 112);
    }

    private void showProgress() {
        // The dialog is created once and reused. It cannot be cancelled by the user, so only
        // hideProgress closes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, 1 == theme ? R.style.ProgressDialogLight : android.app.AlertDialog.THEME_HOLO_DARK);
        }
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.hold_on));
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Each picker writes year, month, day, hour and minute at once and sets hasChanges. Done and
     * Cancel both only close the dialog, so a picked value stays after Cancel.
     */
    private void showDateTimeDialog() {

        final View promptView = LayoutInflater.from(this).inflate(R.layout.dialog_change_date, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 1 == theme ? R.style.AlertDialogLight : R.style.AlertDialogDark);
        builder.setTitle(getString(R.string.change_date_time));
        builder.setView(promptView);

        // Init views
        final EditText dateField = promptView.findViewById(R.id.et_date);
        final EditText timeField = promptView.findViewById(R.id.et_time);

        // Set values
        dateField.setText(AppUtils.formatDate(this, year, month, day));
        timeField.setText(AppUtils.formatTime(hour, minute));

        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap while the picker is open does nothing, so only one date picker
                // exists at a time.
                if (datePickerDialog != null && datePickerDialog.isVisible()) {
                    return;
                }
                datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int selectedYear, int selectedMonth, int selectedDay) {
                        year = selectedYear;
                        month = selectedMonth;
                        day = selectedDay;
                        hasChanges = true;
                        dateField.setText(AppUtils.formatDate(ActivityRichText.this, year, month, day));
                    }
                }, year, month, day);
                datePickerDialog.show(getFragmentManager(), "DatePickerDialogStart");
            }
        });

        timeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timePickerDialog != null && timePickerDialog.isVisible()) {
                    return;
                }
                timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                        hour = hourOfDay;
                        // The callback parameter hides the field, so the field is named through
                        // the outer instance.
                        ActivityRichText.this.minute = minute;
                        hasChanges = true;
                        timeField.setText(AppUtils.formatTime(hour, ActivityRichText.this.minute));
                    }
                }, hour, minute, preferences.getBoolean("rail_time", false));
                timePickerDialog.show(getFragmentManager(), "TimePickerDialog");
            }
        });

        // Set dialog buttons
        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setNegativeButton(getString(R.string.btn_cancel), null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);

        // The Done listener is replaced after show(), because getButton returns the button only
        // once the dialog is showing.
        alertDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Setting the plain string drops every span but keeps the same length, so the earlier cursor
     * position is still valid.
     */
    private void clearFormatting() {
        int currentPosition = editor.getSelectionEnd();
        editor.setText(editor.getText().toString());
        editor.setSelection(currentPosition);
    }

    @OnClick
    void onAddTagClicked() {
        // The dialog opens while the count is at most 10, so up to 11 tags fit. With 10 tags it
        // opens, and with 11 a toast refuses.
        if (tagsAdapter.getItemCount() > 10) {
            ToastHelper.showToast(R.string.maximum_tag_count_reached);
        } else {
            DialogHelper.showAddTagDialog(this, this);
        }
    }

    /**
     * super is not called, so back leaves only through handleSave, and does nothing while ready is
     * false.
     */
    @Override
    public void onBackPressed() {
        if (ready) {
            handleSave(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_undo:
                editor.undo();
                break;
            case R.id.iv_redo:
                editor.redo();
                break;
            case R.id.iv_bold:
                // Every tap builds a new option. Only bold passes its own view ID, and italic,
                // strike and size pass 0.
                toggleFormat(ivBold, new FormatOption(200, 0, R.id.iv_bold));
                break;
            case R.id.iv_italic:
                toggleFormat(ivItalic, new FormatOption(201, 0, 0));
                break;
            case R.id.iv_strike:
                toggleFormat(ivStrike, new FormatOption(203, 0, 0));
                break;
            case R.id.iv_font_size:
                toggleFormat(ivFontSize, new FormatOption(204, 0, 0));
                break;
            case R.id.iv_bg_color:
                // The selection is captured before the hidden spinner opens and set back 250 ms
                // later, so the chosen colour applies to the same range.
                final int selectionBgStart = editor.getSelectionStart();
                final int selectionBgEnd = editor.getSelectionEnd();
                spBgColor.performClick();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editor.setSelection(selectionBgStart, selectionBgEnd);
                    }
                }, 250);
                break;

            case R.id.iv_font_color:
                final int selectionStart = editor.getSelectionStart();
                final int selectionEnd = editor.getSelectionEnd();
                spFontColor.performClick();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editor.setSelection(selectionStart, selectionEnd);
                    }
                }, 250);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation can change both the orientation and the height in dp, so the bottom banner
        // rule is checked again.
        updateBottomAdVisibility();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and the layout are set. Its return value
        // picks light or dark dialog styles across the screen.
        theme = LApplication.applyTheme(this);
        super.onCreate(savedInstanceState);
        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_rich_text);
        ButterKnife.bind(this);
        LApplication.setupToolbar(this, true);
        getSupportActionBar().setTitle("");

        // Get intent data
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // This local shadows the field. It is copied into the field only for new entries. The dark
        // editor gets shared text as "received_text", which only a shared intent redirects again.
        String receivedText = intent.getStringExtra("received_text");

        // Text shared from another app replaces any "received_text" extra.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                receivedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }

        if (receivedText != null && Intent.ACTION_SEND.equals(action)) {
            // With the dark theme, shared text is passed to ActivityRichTextDark and this screen
            // finishes. finish() does not return from onCreate, so the rest of the setup still
            // runs.
            if (2 == theme) {
                Intent intentDark = new Intent(this, ActivityRichTextDark.class);
                intentDark.putExtra("received_text", receivedText);
                startActivity(intentDark);
                suppressLock = true;
                finish();
            }
        }


        editor = findViewById(R.id.et_rich_text);

        // Font color spinner
        fontColorAdapter = new FontColorAdapter(this, textColorIds());
        // Both spinners start on the default, no-colour index. The first selection event after
        // setAdapter therefore matches fontColorIndex and is ignored.
        fontColorAdapter.setSelectedIndex(fontColorIndex);
        spFontColor.setAdapter(fontColorAdapter);
        spFontColor.setSelection(fontColorIndex);
        spFontColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // The counter reaches 1 on the first editor focus gain. The next selection event
                // is then dropped, and the counter moves to 2 so later events pass.
                // skipFontSelection drops one event after a restore from saved state.
                if (1 == fontSpinnerSkips) {
                    fontSpinnerSkips++;
                    return;
                } else if (skipFontSelection) {
                    skipFontSelection = false;
                    return;
                }

                // Picking the colour that is already active changes nothing.
                if (position == fontColorIndex) {
                    return;
                }

                fontColorAdapter.setSelectedIndex(position);
                // The spinner position is passed as the option's value, so toggleFormat treats it
                // as an index into textColorIds.
                toggleFormat(ivFontColor, new FormatOption(206, position, R.id.iv_font_color));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d(logTag, "onNothingSelected: ");
            }
        });

        // Highlight color spinner
        bgColorAdapter = new BgColorAdapter(this, highlightColorIds());
        bgColorAdapter.setSelectedIndex(bgColorIndex);
        spBgColor.setAdapter(bgColorAdapter);
        spBgColor.setSelection(bgColorIndex);
        spBgColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                if (1 == bgSpinnerSkips) {
                    bgSpinnerSkips++;
                    return;
                } else if (skipBgSelection) {
                    skipBgSelection = false;
                    return;
                }

                if (position == bgColorIndex) {
                    return;
                }

                bgColorAdapter.setSelectedIndex(position);
                // The highlight option carries view ID 0, so toggleFormat never tints the icon for
                // it.
                toggleFormat(ivBgColor, new FormatOption(207, position, 0));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Format spans listener
        editor.setCallback(new RichEditText.FormatListener() {
            @Override
            public void onHistoryChanged(boolean enabled) {
                // The boolean chooses the button, not its state: true means undo and false means
                // redo. onHistoryChanged lights that button and onHistoryEmptied dims it to 30
                // percent.
                ImageView iv = enabled ? ivUndo : ivRedo;
                iv.setAlpha(1f);
            }

            @Override
            public void onHistoryEmptied(boolean enabled) {
                ImageView iv = enabled ? ivUndo : ivRedo;
                iv.setAlpha(0.3f);
            }

            @Override
            public void onFormatStateChanged(boolean useSpans, SparseArray<FormatOption> spans) {

                // Storing null when spans are off makes updateFormatButtons leave every button
                // reset.
                activeSpans = useSpans ? spans : null;
                updateFormatButtons();
            }
        });

        // Bottom format bar
        final LinearLayout bottomLayout = findViewById(R.id.ll_bottom);
        editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The formatting bar shows only while the body has focus. Each focus gain also
                // bumps both spinner skip counters used by the spinner listeners.
                if (hasFocus) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    fontSpinnerSkips++;
                    bgSpinnerSkips++;
                } else {
                    bottomLayout.setVisibility(View.GONE);
                }
                updateBottomAdVisibility();
            }
        });

        // Listen for button clicks
        ivBold.setOnClickListener(this);
        ivItalic.setOnClickListener(this);
        ivStrike.setOnClickListener(this);
        ivFontSize.setOnClickListener(this);
        ivFontColor.setOnClickListener(this);
        ivBgColor.setOnClickListener(this);
        ivUndo.setOnClickListener(this);
        ivRedo.setOnClickListener(this);

        imagesAdapter = new ImagesAdapter(this, this);
        rvPic.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvPic.setAdapter(imagesAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(rvPic);
        imagesAdapter.setItemTouchHelper(itemTouchHelper);
        preferences = PreferenceManager.getDefaultSharedPreferences(LApplication.getAppContext());


        entryRepository = new DiaryDatabase(this, null);
        // Stays -1 unless saved state or an edit intent supplies a real id.
        entryId = -1;
        if (savedInstanceState != null) {
            entryAction = savedInstanceState.getInt("entry_action", 1);
            entryId = savedInstanceState.getInt("entry_id", -1);
            isDoubleTap = savedInstanceState.getBoolean("is_double_tap", false);
            isFromShortcut = savedInstanceState.getBoolean("is_from_shortcut", false);
            // Rebuilt from the keys that onSaveInstanceState writes. The description is the HTML
            // from getDescriptionHtml, and the version 2 makes populateFields parse it as HTML
            // again.
            draftEntry = new DiaryEntry(
                    entryId,
                    savedInstanceState.getInt("year", 0),
                    savedInstanceState.getInt("month", 0),
                    savedInstanceState.getInt("date", 0),
                    savedInstanceState.getInt("hour", 0),
                    savedInstanceState.getInt("min", 0),
                    "",
                    "",
                    0L,
                    "",
                    savedInstanceState.getString("description"),
                    savedInstanceState.getInt("starred", 0),
                    0,
                    savedInstanceState.getString("title"),
                    "",
                    savedInstanceState.getInt("current_font", 0),
                    savedInstanceState.getString("tags"),
                    savedInstanceState.getString("images"),
                    2,
                    savedInstanceState.getString("mood"));
            // Restoring spinner selections after recreation fires one selection event each, which
            // these flags drop.
            skipFontSelection = true;
            skipBgSelection = true;
        } else {
            entryAction = getIntent().getIntExtra("entry_action", 1);
            isDoubleTap = getIntent().getBooleanExtra("is_double_tap", false);
            isFromShortcut = getIntent().getBooleanExtra("is_from_shortcut", false);
            // Editing loads the stored entry by id and it becomes the source for populateFields.
            if (2 == entryAction) {
                entryId = getIntent().getIntExtra("entry_id", -1);
                draftEntry = entryRepository.getEntry(entryId);
            } else {
                this.receivedText = receivedText;
                // Shared text fills the body directly. openedFromShare makes saveEntry also open
                // the main screen after closing.
                if (receivedText != null && !receivedText.isEmpty()) {
                    openedFromShare = true;
                    editor.requestFocus();
                    editor.setText(this.receivedText);
                    editor.setSelection(editor.getText().toString().length());
                } else {
                    this.receivedText = null;
                    // A new entry reopens the draft that onPause kept for a new entry, if any.
                    DiaryEntry draft = new GsonBuilder().create().fromJson(LApplication.getString("diary_draft", ""), DiaryEntry.class);
                    // Only a draft with id -1, left by a new entry, is reopened here. A draft of
                    // an edited entry is ignored.
                    if (draft != null && -1 == draft.id)
                        draftEntry = draft;
                }
            }
        }
        remoteConfig = new RemoteConfig(this);
        remoteConfig.fetchConfig();

        // populateFields must run before TagAdapter is built below, because it sets tagsString.
        populateFields();
        invalidateOptionsMenu();
        topAdView = findViewById(R.id.ad_view);
        bottomAdView = findViewById(R.id.ad_view_bottom);
        // The same "ad_loaded_count_main" counter is passed to loadInterstitialAd here and to
        // showInterstitialIfReady in closeAndFinish.
        LApplication.putInt(
                "ad_loaded_count_main",
                LApplication.getInt("ad_loaded_count_main", 0) + 1);
        loadAds();
        loadInterstitialAd(getString(R.string.interstitial_full_screen_add_activity), "ad_loaded_count_main");
        // From here on, back, home and save are accepted.
        ready = true;

        ThemeHelper.applyWindowTheme(this);


        FlexboxLayoutManager fm = new FlexboxLayoutManager(this);
        fm.setFlexDirection(FlexDirection.ROW);
        rvTags.setLayoutManager(fm);
        tagsAdapter = new TagAdapter(this, this, true, tagsString);
        rvTags.setAdapter(tagsAdapter);
        updateTagsVisibility();

        updateMoodView();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_rich_text, menu);

        MenuItem item = menu.findItem(R.id.action_star_entry);
        // The menu item reads "star" while starred is 0 and "unstar" otherwise. The delayed
        // invalidateOptionsMenu in the star action refreshes it.
        item.setTitle(getString(0 == starred ? R.string.menu_star_entry : R.string.menu_unstar_entry));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add_image:
                showImageSourceDialog();
                break;
            case android.R.id.home:
                // Home behaves like back and may ask to save or discard.
                if (ready) {
                    handleSave(true);
                }
                break;
            case R.id.action_save:
                if (ready) {
                    handleSave(false);
                }
                break;
            case R.id.action_font:

                new FontDialog(this, new FontSelectListener() {
                    @Override
                    public void onFontSelected(int index) {
                        setFontStyle(index);
                        // The pick is stored globally as well, so a new entry starts with this
                        // font next time.
                        LApplication.putInt("selected_font_style", index);
                        hasChanges = true;
                    }
                }).setSelectedIndex(fontStyleIndex).showFontDialog();
                break;
            case R.id.action_change_date:
                showDateTimeDialog();
                break;
            case R.id.action_speak:
                suppressLock = true;
                startSpeechRecognition();
                break;
            case R.id.action_star_entry:
                // The flag is written to the database for entryId at once, and buildEntry also
                // includes it when the entry is saved.
                if (0 == starred) {
                    starred = 1;
                    entryRepository.setStarredFlag(true, entryId);
                } else {
                    starred = 0;
                    entryRepository.setStarredFlag(false, entryId);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invalidateOptionsMenu();
                    }
                }, 200);
                break;
            case R.id.clear_formatting:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.confirm_clear_formatting));
                builder.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearFormatting();
                    }
                });
                builder.setNegativeButton(getString(R.string.button_no), null);

                builder.show();
                break;

            default:
                break;
        }

        // super is called for every item, including home and the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        // Leaving through the camera, gallery, permission prompt, speech input or a save sets
        // suppressLock, which keeps the lock screen from being requested for this one pause.
        if (!suppressLock && !imagesAdapter.isViewingImage)
            LApplication.putBoolean("show_lock", true);
        // Resetting here makes suppressLock apply to exactly one pause.
        suppressLock = false;
        // Each pause keeps a draft, except after closeAndFinish has cleared it.
        if (!draftCleared)
            saveDraft();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 111:

                // Codes 111 and 112 are the storage requests made before opening the camera or the
                // gallery. An empty result array, as when the prompt is dismissed, counts as a
                // denial. Any other request code returns without a toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                    return;
                } else {
                    break;
                }
            case 112:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                    return;
                } else {
                    break;
                }
            default:
                return;
        }
        a.a.a.b.a(this, getString(R.string.message_permission_denied), Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back from viewing an image clears the flag so the next ordinary pause requests
        // the lock again.
        imagesAdapter.isViewingImage = false;
        screenLogger = new Logger(logTag);

        // The unlock screen starts only when a lock has been set and a pause asked for it.
        if (LApplication.getBoolean("show_lock", false) && LApplication.getBoolean("lock_set", false)) {
            startActivity(new Intent(this, ActivityUnlock.class));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        Log.d(logTag, "onSaveInstanceState: ");

        // These keys must match the ones read in onCreate's restore branch. The description is
        // stored as cleaned HTML and the images as bare file names.
        outState.putInt("entry_id", entryId);
        outState.putInt("entry_action", entryAction);
        outState.putBoolean("is_double_tap", isDoubleTap);
        outState.putBoolean("is_from_shortcut", isFromShortcut);


        outState.putInt("year", year);
        outState.putInt("month", month);
        outState.putInt("date", day);
        outState.putInt("hour", hour);
        outState.putInt("min", minute);
        outState.putInt("starred", starred);
        outState.putString("title", etTitle.getText().toString());
        outState.putString("description", getDescriptionHtml());
        outState.putString("images", getImagePathsString());
        outState.putInt("current_font", fontStyleIndex);
        outState.putString("tags", tagsAdapter.getTagsString());
        outState.putString("mood", mood);

        super.onSaveInstanceState(outState);
    }

    public void requestCameraPermission() {
        // Only write access to external storage is checked before starting the camera. Request
        // code 111 is also the code for the camera result, so both callbacks use the same number.
        if (ContextCompat.checkSelfPermission(ActivityRichText.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            suppressLock = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
        } else {
            launchCamera();
        }
    }

    public void requestGalleryPermission() {
        if (ContextCompat.checkSelfPermission(ActivityRichText.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The permission prompt pauses the activity, so suppressLock keeps that pause from
            // asking for the lock screen.
            suppressLock = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
        } else {
            openGallery();
        }
    }

    public void loadAds() {
        if (topAdView == null) {
            return;
        }
        // Remote config decides separately whether the top banner and the bottom banner are tried
        // at all.
        if (remoteConfig.shouldShowAdsInAdd()) {
            loadTopAd();
        }
        if (remoteConfig.shouldShowAdsAddBottom()) {
            loadBottomAd();
        }
    }

    public void hideAds() {
        if (topAdView == null) {
            return;
        }
        // Both banners are hidden together, whichever load path asked for it.
        topAdView.setVisibility(View.GONE);
        bottomAdView.setVisibility(View.GONE);
    }

    @OnClick
    void onSelectMoodClicked() {
        DialogHelper.showMoodDialog(this, this, mood);
    }

    @Override
    public void removeMood() {
        hasChanges = true;
        mood = "";
        updateMoodView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100: {
                // The first result is inserted into whichever field has focus and replaces any
                // selection. A space is added unless the cursor is at position 0. For example,
                // "Hello" with the cursor at 5 and the result "world" becomes "Hello world".
                // Math.max guards against a -1 selection, and min/max handles a backwards
                // selection.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    String textToAdd;
                    int start, end;
                    Editable text;
                    if (etTitle.isFocused()) {
                        textToAdd = (etTitle.getSelectionStart() == 0) ? "" : " ";
                        textToAdd = textToAdd + result.get(0);
                        start = Math.max(etTitle.getSelectionStart(), 0);
                        end = Math.max(etTitle.getSelectionEnd(), 0);
                        text = etTitle.getText();
                    } else {
                        textToAdd = (editor.getSelectionStart() == 0) ? "" : " ";
                        textToAdd = textToAdd + result.get(0);
                        start = Math.max(editor.getSelectionStart(), 0);
                        end = Math.max(editor.getSelectionEnd(), 0);
                        text = editor.getText();
                    }
                    text.replace(Math.min(start, end), Math.max(start, end), textToAdd, 0, textToAdd.length());
                }
                break;
            }
            case 112: {
                ArrayList<Uri> uris = new ArrayList<>();
                // A gallery return without data, such as a cancelled pick, adds nothing.
                if (data == null) {
                    return;
                }
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }

                // The task reports back through onTaskStarted, onImagesSaved and onTaskFinished,
                // which show and hide the progress dialog.
                new ImageSaveTask(uris, requestCode, this).execute();
                break;
            }
            case 111: {
                // The file exists only if the camera wrote to the path built in launchCamera. A
                // cancelled capture leaves no file and adds nothing.
                if (new File(imagesPath + this.photoFileName + ".jpeg").exists()) {
                    new ImageSaveTask(imagesPath + this.photoFileName + ".jpeg", requestCode, this).execute();
                }
                break;
            }
        }
    }
}
