/*
 * Shows one diary entry as a page of the entry pager. It reads the entry id and search settings
 * from its arguments, loads the entry in onActivityCreated, and fills the title, content, date
 * line, pictures, tags, mood and font from it. Menu actions and a double tap on the content either
 * go straight to the database or reach the activity as EventBus events. The static skipLock flag
 * is shared with the activity and set before in-app navigation, so leaving for a dialog, share
 * sheet or viewer does not raise the lock. Export asks for storage permission first; the grant
 * comes back as an event handled by the page on screen.
 */
package in.fenridex.diarybook.ui.viewentry;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.material.snackbar.Snackbar;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.adapter.PicAdapter;
import in.fenridex.diarybook.adapter.TagAdapter;
import in.fenridex.diarybook.adapter.model.FontOption;
import in.fenridex.diarybook.database.DiaryDatabase;
import in.fenridex.diarybook.event.OpenEntryEvent;
import in.fenridex.diarybook.event.PermissionGrantedEvent;
import in.fenridex.diarybook.listener.ExportListener;
import in.fenridex.diarybook.model.DiaryEntry;
import in.fenridex.diarybook.ui.addentry.richedittext.FormatOption;
import in.fenridex.diarybook.ui.addentry.richedittext.RichTextConverter;
import in.fenridex.diarybook.util.AppUtils;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.LineTextView;
import in.fenridex.diarybook.util.MoodUtils;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentViewEntry extends Fragment implements ExportListener
{
    /**
     * Computed once at class load from the external storage directory and the images_path string,
     * so the application context must exist before this class is first used; each picture file
     * name is appended to it.
     */
    public static final String imagesPath;
    /**
     * Shared with ActivityViewEntry: true means the next pause is app-made and must not raise
     * show_lock. Cleared in onStart here and in the activity's onResume.
     */
    public static boolean skipLock;

    static
    {
        String externalStorage = Environment.getExternalStorageDirectory().toString();
        String imagesFolder = LApplication.getAppContext().getResources().getString(R.string.images_path);
        imagesPath = externalStorage + imagesFolder + "/";
        skipLock = false;
    }

    @BindView(R.id.rv_pic)
    RecyclerView rvPic;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.rv_tags)
    RecyclerView rvTags;
    @BindView(R.id.iv_mood)
    ImageView ivMood;
    /**
     * Read from the arguments in onCreateView; -1 when missing.
     */
    public int entryId;
    private String searchText;
    private boolean isSearch;
    private PicAdapter picAdapter;
    /**
     * Null until onActivityCreated loads it; replaced by a fresh copy when a save-as format is
     * picked.
     */
    private DiaryEntry entry;
    /**
     * Index picked in the save-as dialog, kept so an export that first waits for permission still
     * knows it.
     */
    private int selectedFormat;
    private LineTextView contentView;
    private TextView dateTimeView;
    private String dateTimeText;
    /**
     * Starred level as toggled here between 0 and 1; it drives the menu icon and is written to the
     * database on each toggle.
     */
    private int starred;
    private DiaryDatabase entryRepository;
    /**
     * Created in onActivityCreated and fed by the content view's touch listener set in
     * onCreateView.
     */
    private GestureDetector gestureDetector;
    /**
     * Elapsed-realtime time of the last edit tap; starting at 0 lets the first tap through.
     */
    private long lastEditTime;

    /**
     * The values travel as arguments so they survive the pager or the system recreating the
     * fragment; onCreateView reads them back.
     */
    public static FragmentViewEntry newInstance(int entryId, boolean isSearch, String searchText)
    {
        FragmentViewEntry fragment = new FragmentViewEntry();
        Bundle args = new Bundle();
        args.putInt("entry_id", entryId);
        args.putBoolean("is_search", isSearch);
        args.putString("search_text", searchText);
        fragment.setArguments(args);
        return fragment;
    }

    private void applyFont(int position)
    {
        // position indexes fontFamilies directly, so the stored fontStyle must be a valid index
        // into it.
        FontOption option = FormatOption.fontFamilies[position];
        Typeface typeface = null;
        // Asset fonts are loaded from the app's assets and the others by family name; title and
        // content share the typeface, and the lined content view also takes the option's line gap.
        if (option.isAsset())
        {
            typeface = Typeface.createFromAsset(getActivity().getAssets(), option.getPath());
        } else
        {
            typeface = Typeface.create(option.getPath(), Typeface.NORMAL);
        }
        contentView.setLineGap(option.getLineGap());
        contentView.setTypeface(typeface);
        tvTitle.setTypeface(typeface);
    }

    private void postOpenEntryEvent(boolean isDoubleTap)
    {
        // Only the activity opens the editor; the flag tells it whether a double tap started it.
        EventBus.getDefault().post(new OpenEntryEvent(isDoubleTap));
    }

    /**
     * Tags wrap across rows, and the list is hidden when the adapter has no items, e.g. for an
     * entry without tags.
     */
    private void setupTags()
    {
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        rvTags.setLayoutManager(layoutManager);
        TagAdapter tagAdapter = new TagAdapter(getActivity(), null, false, entry.tags);
        rvTags.setAdapter(tagAdapter);
        int visibility = (tagAdapter.getItemCount() == 0) ? View.GONE : View.VISIBLE;
        rvTags.setVisibility(visibility);
    }

    private void setupMood()
    {
        int visibility;
        // The mood string is mapped to a drawable by MoodUtils; an empty mood hides the icon.
        if (AppUtils.isNotEmpty(entry.mood))
        {
            int moodRes = MoodUtils.getMoodIcon(entry.mood);
            ivMood.setImageResource(moodRes);
            visibility = View.VISIBLE;
        } else
        {
            visibility = View.GONE;
        }
        ivMood.setVisibility(visibility);
    }

    /**
     * The entry is reloaded before exporting so the stored version is written. which is the index
     * into R.array.save_as; showExportSnackbar treats format 0 as text and any other as PDF.
     */
    private void showSaveAsDialog()
    {
        AlertDialog.Builder dialogBuilder;
        if (1 == LApplication.getThemeMode())
        {
            dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogLight);
        } else
        {
            dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogDark);
        }
        dialogBuilder.setItems(getResources().getStringArray(R.array.save_as), new
                DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        entry = entryRepository.getEntry(entryId);
                        selectedFormat = which;
                        exportEntry();
                    }
                });
        dialogBuilder.show();
    }

    private void confirmDelete()
    {
        AlertDialog.Builder dialogBuilder;
        if (1 == LApplication.getThemeMode())
        {
            dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogLight);
        } else
        {
            dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogDark);
        }
        dialogBuilder.setMessage(getString(R.string.message_delete_entry));
        String btnDeleteText = getString(R.string.button_delete);
        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The second argument is passed to the database as is. item_change 3 is stored for
                // other screens to read, and skipLock is set before finish so the closing
                // activity's pause leaves the lock alone.
                entryRepository.deleteEntry(entryId, true);
                LApplication.putInt("item_change", 3);
                FragmentViewEntry.skipLock = true;
                getActivity().finish();
                String message = getString(R.string.message_entry_deleted);
                a.a.a.b.c(getActivity(), message, Toast.LENGTH_SHORT, true).show();
            }
        };
        dialogBuilder.setPositiveButton(btnDeleteText, deleteListener);
        String btnCancelText = getString(R.string.button_cancel);
        dialogBuilder.setNegativeButton(btnCancelText, null);
        dialogBuilder.show();
    }

    public void exportEntry()
    {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = ContextCompat.checkSelfPermission(getActivity(), permission);
        // Without write permission it only asks for it, with request code 500 handled by the
        // activity, and skipLock keeps the permission dialog from raising the lock; the export
        // then resumes in the PermissionGrantedEvent handler.
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            FragmentViewEntry.skipLock = true;
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(getActivity(), permissions, 500);
        } else
        {
            // Writes entry in selectedFormat and passes this fragment as the ExportListener.
            AppUtils.exportEntry(getActivity(), entry, selectedFormat, this);
        }
    }

    @Override
    public void showExportSnackbar(final String entryPath, int format)
    {
        final String message = getString(R.string.pdf_exported);
        String mimeType;
        // Format 0 maps to text/plain and every other value to application/pdf.
        if (format == 0)
        {
            mimeType = "text/plain";
        } else
        {
            mimeType = "application/pdf";
        }

        // The bar is anchored to cl_dairy inside this fragment's view, so the view must still
        // exist when this runs.
        Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.cl_dairy), message,
                Snackbar.LENGTH_LONG);
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                File entryFile = new File(entryPath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets it
                // open the URI from LApplication.getFileUri.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(LApplication.getFileUri(entryFile), mimeType);
                startActivity(intent);
                // Marks the switch to the viewer as in-app; the pause it causes comes after this
                // line runs.
                FragmentViewEntry.skipLock = true;
            }
        };
        String actionOpen = getString(R.string.action_open);
        snackbar.setAction(actionOpen, listener);
        int color = LApplication.resolveColor(R.color.dark_theme_accent_color);
        snackbar.setActionTextColor(color);
        snackbar.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        picAdapter = new PicAdapter(getActivity());
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvPic.setLayoutManager(layoutManager);
        rvPic.setAdapter(picAdapter);
        entryRepository = new DiaryDatabase(getActivity(), null);
        // Runs after onCreateView, so entryId and the views are set. A missing entry, e.g. for an
        // id of -1, finishes the whole activity, not just this page.
        entry = entryRepository.getEntry(entryId);
        if (entry == null)
        {
            getActivity().finish();
            return;
        }
        starred = entry.starred;
        // Only dbVersion 2 is parsed as HTML with title and search highlighting. Other types
        // show the raw content and leave the title untouched.
        if (2 == entry.dbVersion)
        {
            // Background-coloured spans become custom tags read by the rich text converter
            String spanIdRegex = "<span style=\"background-color:#([a-fA-F0-9]{6}).*?>(.*?)</span>";
            // A span such as <span style="background-color:#FFEE00">hi</span> becomes
            // <_FFEE00>hi</_FFEE00>. The leading &zwj; adds an invisible character before the
            // content.
            String htmlContent = "&zwj;" + entry.description.replaceAll(spanIdRegex, "<_$1>$2</_$1>");
            // The converter turns the custom tags into spans, then highlightSearch marks matches
            // using the plain text of the same spannable.
            final SpannableString formattedText = new SpannableString(
                    AppUtils.fromHtml(htmlContent, new RichTextConverter()));
            if (isSearch && AppUtils.isNotEmpty(searchText))
            {
                AppUtils.highlightSearch(searchText, formattedText.toString(), formattedText);
            }
            contentView.setText(formattedText);
            if (AppUtils.isNotEmpty(entry.title))
            {
                SpannableString titleText = new SpannableString(entry.title);
                tvTitle.setVisibility(View.VISIBLE);
                if (isSearch && AppUtils.isNotEmpty(searchText))
                {
                    AppUtils.highlightSearch(searchText, titleText.toString(), titleText);
                }

                tvTitle.setText(titleText);
            } else
            {
                tvTitle.setText("");
                tvTitle.setVisibility(View.GONE);
            }
        } else
        {
            contentView.setText(entry.description);
        }
        // Kept in a field because the share action reuses it as part of the subject.
        dateTimeText = AppUtils.formatTime(entry.hour, entry.min) + ", " +
                AppUtils.localize(getActivity(), entry.day) + ", " + entry.date
                + " " + AppUtils.localize(getActivity(), entry.monthName) + " " + entry.year;
        dateTimeView.setText(dateTimeText);
        // images holds file names separated by commas, relative to imagesPath; e.g. "a.jpg,b.jpg"
        // becomes two full paths. Clearing first keeps a rerun from doubling the pictures.
        if (AppUtils.isNotEmpty(entry.images))
        {
            ArrayList<String> pictures = new ArrayList<>();
            String[] fileNames = entry.images.split(",");
            for (String fileName : fileNames)
            {
                pictures.add(imagesPath + fileName);
            }
            picAdapter.clear();
            rvPic.setVisibility(View.VISIBLE);
            picAdapter.addPictures(pictures);
        } else
        {
            rvPic.setVisibility(View.GONE);
        }
        // Only double taps are consumed; onDown returning false lets the content view's own touch
        // handling, such as links, still receive the event.
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                postOpenEntryEvent(true);
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e)
            {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e)
            {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                super.onLongPress(e);
            }
        });
        // Font, tags and mood all read the loaded entry, so they come after it is known to be
        // non-null.
        applyFont(entry.fontStyle);
        setupTags();
        setupMood();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_view_entry, menu);
        MenuItem starEntryItem = menu.findItem(R.id.action_star_entry);
        int starDrawable;
        String starText;
        // 0 shows the empty star with the star action; any other level shows the filled star with
        // unstar.
        if (starred == 0)
        {
            starDrawable = R.drawable.ic_star_border_white_24dp;
            starText = getString(R.string.menu_star_entry);
        } else
        {
            starDrawable = R.drawable.ic_star_white_24dp;
            starText = getString(R.string.menu_unstar_entry);
        }
        starEntryItem.setIcon(starDrawable);
        starEntryItem.setTitle(starText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_view_entry, container, false);
        ButterKnife.bind(this, rootView);
        contentView = rootView.findViewById(R.id.tv_dairy_content);
        dateTimeView = rootView.findViewById(R.id.tv_date_time);
        // Theme mode 2 replaces the content and title colours with the dark-theme text colour;
        // otherwise the layout colours stay.
        if (2 == LApplication.getThemeMode())
        {
            int color = LApplication.resolveColor(R.color.dark_theme_text_color);
            contentView.setTextColor(color);
            tvTitle.setTextColor(color);
        }
        // Always the arguments: the pager gives a new page the state it saved for the page that
        // sat at that position before, which may be another entry's and holds no entry_id.
        entryId = getArguments().getInt("entry_id", -1);
        isSearch = getArguments().getBoolean("is_search", false);
        searchText = getArguments().getString("search_text");
        // Touches go to the gesture detector built in onActivityCreated.
        contentView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // Web addresses and phone numbers in the content become tappable links.
        contentView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        contentView.setLinksClickable(true);
        // Lets this fragment add its own items to the activity's menu.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(PermissionGrantedEvent event)
    {
        // Uses the entry and selectedFormat stored when the save-as choice was made. Only the page
        // on screen asked: the pages beside it are started too and get the event as well.
        if (isMenuVisible())
        {
            AppUtils.exportEntry(getActivity(), entry, selectedFormat, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Up acts like back, with skipLock set so the exit leaves the lock alone.
            case android.R.id.home: {
                skipLock = true;
                getActivity().onBackPressed();
                return false;
            }
            case R.id.action_star_entry:
                // Toggles between 0 and 1 and writes it at once; item_change 2 is stored for other
                // screens, and invalidateOptionsMenu redraws the star.
                if (starred == 0)
                {
                    starred = 1;
                } else
                {
                    starred = 0;
                }
                entryRepository.setStarredLevel(entryId, starred);
                LApplication.putInt("item_change", 2);
                getActivity().invalidateOptionsMenu();
                break;
            case R.id.action_edit_entry:
                // Ignore repeated taps within 300 ms
                long now = SystemClock.elapsedRealtime();
                if ((now - lastEditTime) > 300)
                {
                    postOpenEntryEvent(false);
                }
                // Stored on every tap, ignored ones included, so taps at 0, 200 and 400 ms after a
                // pass are all ignored, each being within 300 ms of the previous one.
                lastEditTime = SystemClock.elapsedRealtime();
                break;
            case R.id.action_save_as:
                showSaveAsDialog();
                break;
            case R.id.action_share:
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String subject = getString(R.string.app_name) + " - ";
                // The shared text comes fresh from the database; the subject is the app name, a
                // dash and this page's date line.
                String share = entryRepository.getEntryText(entryId);
                subject += dateTimeText;
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                String title = getString(R.string.share_using);
                // Set before the chooser opens so leaving for it does not raise the lock.
                skipLock = true;
                Intent chooser = Intent.createChooser(sendIntent, title);
                startActivity(chooser);
                break;
            case R.id.action_copy:
                AppUtils.copyEntry(entryId, entryRepository);
                break;
            case R.id.action_delete_entry:
                confirmDelete();
                break;
            default:
                break;
        }
        // Every case except Up ends with the base call's result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EventBus.getDefault().register(this);
        // Clears the same shared flags that the activity's onResume clears, each time this page
        // starts.
        skipLock = false;
        PicAdapter.pictureOpened = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}
