/*
 * Builds and shows the app's modal pickers as AlertDialogs: a colour theme grid, a mood grid, a
 * tag entry box with autocomplete, and a tag filter with two chip lists and a search box. Each one
 * reads the "light_dark" setting through LApplication and uses the light dialog style when it is 1
 * and the dark style otherwise. Results go back through the callback interfaces at the end of the
 * class. For the theme, they go into stored settings and the ThemeChangeListener context instead.
 * The mood, tag and filter dialogs share the static activeDialog and return early while one of
 * them is still showing; the theme dialog neither checks nor sets it.
 */
package in.fenridex.diarybook.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.adapter.ColorPaletteAdapter;
import in.fenridex.diarybook.adapter.MoodAdapter;
import in.fenridex.diarybook.adapter.TagAdapter;
import in.fenridex.diarybook.base.ThemeChangeListener;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

@SuppressWarnings("StringConcatenationMissingWhitespace")
public class DialogHelper {

    /**
     * Grid position that currently has the tick in the theme dialog. It is reset to the stored
     * theme id on each open, and both the item click listener and the Apply button read it, so it
     * must outlive the method call.
     */
    private static int selectedPalette;
    /**
     * Last dialog built by the mood, tag or filter method. Their listeners dismiss it through this
     * field, and the isShowing checks at the top of those methods use it to refuse a second
     * dialog.
     */
    private static AlertDialog activeDialog;

    /**
     * Until Apply is pressed, a click only moves the tick. Cancel has a null listener and just
     * closes the dialog, leaving the stored values unchanged. Theme 9 and light mode (1) are the
     * defaults when nothing is stored.
     */
    public static void showThemeDialog(Context context) {
        final int themeId         = LApplication.getInt("theme_id", 9);
        final int lightDark       = LApplication.getInt("light_dark", 1);
        final LayoutInflater inflater   = LayoutInflater.from(context);
        final View colorsLayoutView = inflater.inflate(R.layout.dialog_theme_selection, null);

        // Starting from the stored id means the first click hides the tick on the current theme's
        // cell. Applying without any click writes back the same id.
        selectedPalette = themeId;

        final GridView grid        = colorsLayoutView.findViewById(R.id.color_palette);
        final ColorPaletteAdapter adapter  = new ColorPaletteAdapter(context);

        grid.setAdapter(adapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View selectedView, int selected_position, long id) {
                final ImageView imageView = selectedView.findViewById(R.id.color_selected);
                // This hides the tick at the previous position before showing it on the clicked
                // cell. selectedPalette must still hold the old position here, which is why it is
                // updated last.
                grid.getChildAt(selectedPalette).findViewById(R.id.color_selected).setVisibility(View.INVISIBLE);

                imageView.setVisibility(View.VISIBLE);
                selectedPalette = selected_position;
            }
        });

        final AlertDialog.Builder builder;

        if (1 == lightDark)
            builder = new AlertDialog.Builder(context, R.style.AlertDialogLight);
        else
            builder = new AlertDialog.Builder(context, R.style.AlertDialogDark);

        // The grid itself becomes the dialog's content, not the inflated layout that contains it.
        builder.setView(grid);
        builder.setTitle(context.getString(R.string.alert_title_select_theme));
        builder.setPositiveButton(context.getString(R.string.button_apply), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // Both keys get the new id. Example: the dialog is opened with theme 9 and the
                // user taps position 3 and applies, so theme_id and prev_theme_id both become 3.
                LApplication.putInt("theme_id", selectedPalette);
                LApplication.putInt("prev_theme_id", selectedPalette);
                // The listener runs only when the choice differs from the theme at open time. The
                // context must implement ThemeChangeListener, or the cast throws.
                if (themeId != selectedPalette) {
                    ((ThemeChangeListener) context).onThemeChanged();
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.button_cancel), null);
        builder.show();
    }

    /**
     * Fills the tag field's dropdown with the saved suggestions from LApplication, using the row
     * layout that matches the light/dark flag. The set is copied into an array once, so tags saved
     * while this dialog is open do not appear in the dropdown.
     */
    private static void setupAutoComplete(Context context, AutoCompleteTextView tvTag, int lightDark) {
        Set<String> tagsSet = LApplication.getTagSuggestions();
        String[] arrayTags = tagsSet.toArray(new String[tagsSet.size()]);
        ArrayAdapter<String> adapter;

        if (1 == lightDark)
            adapter = new ArrayAdapter<>(context, R.layout.layout_autocomplete_dropdown, arrayTags);
        else
            adapter = new ArrayAdapter<>(context, R.layout.layout_autocomplete_dropdown_dark, arrayTags);

        tvTag.setAdapter(adapter);
    }

    /**
     * Done reports the chosen mood. Remove mood is offered only when a mood is already set, and it
     * calls removeMood. Cancel closes the dialog with no callback.
     */
    public static void showMoodDialog(Context context, final MoodCallback moodCallback, final String mood) {
        if (null != activeDialog && activeDialog.isShowing())
            return;

        int lightDark = LApplication.getInt("light_dark", 1);
        LayoutInflater inflater = LayoutInflater.from(context);

        View moodsLayout = inflater.inflate(R.layout.dialog_moods, null);
        RecyclerView rvMoods = moodsLayout.findViewById(R.id.rv_moods);
        // The grid has five columns, so position p sits in row p / 5 and column p % 5.
        // MoodUtils.getMoodAt later maps that same position back to a mood.
        rvMoods.setLayoutManager(new GridLayoutManager(context, 5));

        final MoodAdapter moodAdapter = new MoodAdapter(context, mood);

        rvMoods.setAdapter(moodAdapter);

        // Re-applies the current mood 200 ms later on the calling thread's looper. The Runnable
        // therefore runs only after this method has returned and the dialog has been shown.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moodAdapter.setSelectedMood(mood);
            }
        }, 200);

        AlertDialog.Builder builderAlert;

        if (1 == lightDark)
            builderAlert = new AlertDialog.Builder(context, R.style.AlertDialogLight);
        else
            builderAlert = new AlertDialog.Builder(context, R.style.AlertDialogDark);

        builderAlert.setView(moodsLayout);
        // Back presses and outside touches do not close the dialog; only its buttons end it.
        builderAlert.setCancelable(false);
        builderAlert.setTitle(context.getString(R.string.alert_title_select_mood));
        // An empty listener is enough to make the Done button exist. Its real handler is attached
        // after show() below.
        builderAlert.setPositiveButton(context.getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        if (AppUtils.isNotEmpty(mood)) {
            builderAlert.setNeutralButton(context.getString(R.string.remove_mood), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    moodCallback.removeMood();
                }
            });
        }

        builderAlert.setNegativeButton(context.getString(R.string.button_cancel), null);

        // getButton returns the button only once the dialog has been shown. That is why create()
        // and show() must come before the listener is replaced.
        activeDialog = builderAlert.create();

        activeDialog.show();

        // Replacing the button's view listener bypasses the builder's automatic dismiss. With
        // nothing picked (-1), the dialog stays open and a toast appears. Otherwise the mood at
        // that grid position is passed on and the dialog is closed explicitly.
        activeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selectedMood = moodAdapter.getSelectedPosition();

                if (-1 == selectedMood) {
                    a.a.a.b.a(context, context.getString(R.string.error_select_mood), Toast.LENGTH_SHORT).show();
                } else {
                    moodCallback.selectMood(MoodUtils.getMoodAt(selectedMood));
                    activeDialog.dismiss();
                }
            }
        });
    }

    /**
     * Shows one text field with a done icon and no dialog buttons. The keyboard's Enter/Done and
     * the icon run the same steps: validate, call addTag, dismiss, toggle the keyboard, then save
     * the tag as a suggestion. Invalid input leaves the dialog open after isValidTag's toast.
     */
    public static void showAddTagDialog(Context context, final TagCallback addTagCallback) {
        if (null != activeDialog && activeDialog.isShowing())
            return;

        final InputMethodManager imm  = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        int lightDark              = LApplication.getInt("light_dark", 1);
        LayoutInflater inflater          = LayoutInflater.from(context);
        View            dialogTagLayout  = inflater.inflate(R.layout.dialog_add_tag, null);
        final AutoCompleteTextView tvTag = dialogTagLayout.findViewById(R.id.et_tag);
        ImageView ivDone                 = dialogTagLayout.findViewById(R.id.iv_done);

        setupAutoComplete(context, tvTag, lightDark);

        final AlertDialog.Builder builderAlert;

        if (1 == lightDark) {
            builderAlert = new AlertDialog.Builder(context, R.style.AlertDialogLight);
            // The done icon's colour follows the same light/dark flag as the dialog style.
            ivDone.setImageResource(R.drawable.ic_done_black_24dp);
        } else {
            builderAlert = new AlertDialog.Builder(context, R.style.AlertDialogDark);
            ivDone.setImageResource(R.drawable.ic_done_white_24dp);
        }

        builderAlert.setView(dialogTagLayout);

        tvTag.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this reads (non-null Enter key event) or (IME Done
                // action). A Done action counts even when the event is null.
                if (null != event && KeyEvent.KEYCODE_ENTER == event.getKeyCode() || EditorInfo.IME_ACTION_DONE == actionId) {
                    String tag = tvTag.getText().toString().trim();

                    if (isValidTag(tag)) {
                        addTagCallback.addTag(tag);
                        activeDialog.dismiss();
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        // saveTag runs last. A one-letter tag still reaches addTag but is never
                        // stored as a suggestion.
                        saveTag(tag);
                    }
                }

                // Returning false, even after handling the action, lets the framework continue its
                // default processing.
                return false;
            }
        });

        ivDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = tvTag.getText().toString().trim();

                if (isValidTag(tag)) {
                    addTagCallback.addTag(tag);
                    activeDialog.dismiss();
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    saveTag(tag);
                }
            }
        });

        activeDialog = builderAlert.create();
        // The window exists after create() and before show(), so the keyboard can be requested to
        // open together with the dialog.
        activeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        activeDialog.show();
    }

    /**
     * Chip clicks change a copy of selectedTags, so the caller sees them only through the callback
     * when Apply is pressed.
     */
    public static void showTagFilterDialog(Context context, final FilterCallback callback,
                                           final Set<String> selectedTags, final Set<String> tags) {
        // Same guard as the mood and tag dialogs: while one of them is showing, this call is
        // ignored.
        if (null != activeDialog && activeDialog.isShowing())
            return;

        // selected starts as a copy of the caller's set and remaining as every tag not in it. Chip
        // clicks move a tag from one set to the other, so no tag is in both. Example: tags {a, b,
        // c} and selectedTags {b} give selected {b} and remaining {a, c}.
        final Set<String> selected = new HashSet<>(selectedTags);
        final Set<String> remaining = new HashSet<>();

        int lightDark           = LApplication.getInt("light_dark", 1);
        LayoutInflater inflater       = LayoutInflater.from(context);
        View view                     = inflater.inflate(R.layout.dialog_tag_filter, null);

        TextView title                = view.findViewById(R.id.tv_title);
        final EditText etSearch       = view.findViewById(R.id.et_tag_search);
        final RecyclerView rvSelected = view.findViewById(R.id.rv_tags_filter);
        final RecyclerView rvTags     = view.findViewById(R.id.rv_tags_search);

        // Flexbox row layouts wrap the chips onto as many lines as they need.
        FlexboxLayoutManager layoutSelected = new FlexboxLayoutManager(context);
        layoutSelected.setFlexDirection(FlexDirection.ROW);
        rvSelected.setLayoutManager(layoutSelected);

        FlexboxLayoutManager layoutTags = new FlexboxLayoutManager(context);
        layoutTags.setFlexDirection(FlexDirection.ROW);
        rvTags.setLayoutManager(layoutTags);

        final TagAdapter adapterSelected = new TagAdapter(context, null, true, null);
        final TagAdapter adapterTags     = new TagAdapter(context, null, false, null);

        adapterSelected.setTags(selectedTags);

        //Collecting remaining tags
        for (String eachTag : tags) {
            if (!selectedTags.contains(eachTag)) {
                remaining.add(eachTag);
            }
        }

        adapterTags.setTags(remaining);

        adapterTags.setAddable(true);

        // Both adapters are attached 200 ms later on the calling thread's looper, after the dialog
        // has been shown at the end of this method. Until then both chip lists are empty.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rvSelected.setAdapter(adapterSelected);
                rvTags.setAdapter(adapterTags);
            }
        }, 200);

        // The search box appears only when at least one tag is left to pick, e.g. 2 of 3 tags
        // selected. It is hidden when every tag is selected or when there are no tags. The same
        // test near the end decides whether the keyboard opens with the dialog.
        if (selectedTags.size() < tags.size() && !tags.isEmpty()) {
            etSearch.setVisibility(View.VISIBLE);
            etSearch.requestFocus();
        } else {
            etSearch.setVisibility(View.GONE);
        }

        // The no-tags title is used only when there are neither known nor selected tags.
        if (tags.isEmpty() && selectedTags.isEmpty()) {
            title.setText(LApplication.getAppContext().getString(R.string.no_tags_found));
        } else {
            title.setText(LApplication.getAppContext().getString(R.string.add_tags_to_filter));
        }

        // Removing a chosen chip returns it to the pickable set and always brings the search box
        // back. The pickable list is redrawn through the current search text, so the returned tag
        // shows only if it matches.
        TagAdapter.TagAdapterListener listenerSelected = new TagAdapter.TagAdapterListener() {
            @Override
            public void onTagClicked(String tag) {
                selected.remove(tag);
                remaining.add(tag);

                etSearch.setVisibility(View.VISIBLE);
                String text = etSearch.getText().toString();

                if (text.isEmpty()) {
                    adapterTags.setTags(remaining);
                } else {
                    Set<String> searchResult = new HashSet<>();
                    for (String eachTag : remaining) {
                        // Case-insensitive substring match. Example: the text "WORK" with
                        // remaining {Work, homework, Travel} gives {Work, homework}.
                        if (eachTag.toLowerCase().contains(text.toLowerCase()))
                            searchResult.add(eachTag);
                    }

                    adapterTags.setTags(searchResult);
                }
            }

            @Override
            public void onDataChanged() {

            }
        };

        // Picking a chip moves it into selected and redraws the chosen list. Once selected holds
        // as many tags as there are known tags, nothing is left to pick and the search box is
        // hidden.
        TagAdapter.TagAdapterListener listenerRemaining = new TagAdapter.TagAdapterListener() {
            @Override
            public void onTagClicked(String tag) {
                selected.add(tag);
                adapterSelected.setTags(selected);

                remaining.remove(tag);

                if (selected.size() >= tags.size()) {
                    etSearch.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDataChanged() {

            }
        };

        // Filters the pickable chips on every keystroke with the same case-insensitive substring
        // rule. An empty box shows all of remaining.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    adapterTags.setTags(remaining);
                } else {
                    Set<String> searchResult = new HashSet<>();
                    for (String eachTag : remaining) {
                        if (eachTag.toLowerCase().contains(s.toString().toLowerCase()))
                            searchResult.add(eachTag);
                    }

                    adapterTags.setTags(searchResult);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The listeners are set on the adapters now; the adapters reach the views only after the
        // 200 ms delay above.
        adapterSelected.setListener(listenerSelected);
        adapterTags.setListener(listenerRemaining);

        AlertDialog.Builder builderAlert;

        if (1 == lightDark)
            builderAlert = new AlertDialog.Builder(context, R.style.AlertDialogLight);
        else
            builderAlert = new AlertDialog.Builder(context, R.style.AlertDialogDark);

        String negativeButtonLabel;

        // With no known tags there is nothing to apply, so only a Close button appears. Otherwise
        // Apply hands the dialog's own selected set to the callback, and Cancel drops every chip
        // change.
        if (!tags.isEmpty()) {
            builderAlert.setPositiveButton(context.getString(R.string.apply), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    callback.apply(selected);
                }
            });

            negativeButtonLabel = context.getString(R.string.btn_cancel);
        } else {
            negativeButtonLabel = context.getString(R.string.close);
        }

        builderAlert.setNegativeButton(negativeButtonLabel, null);

        // Remove filter is offered only when something was selected at open time. It reports a new
        // empty set, not null.
        if (!selected.isEmpty()) {
            builderAlert.setNeutralButton(context.getString(R.string.remove_filter), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.apply(new HashSet<String>());
                }
            });
        }

        builderAlert.setView(view);
        // Back and outside touches do not close the dialog, so chip changes end only through a
        // button.
        builderAlert.setCancelable(false);

        activeDialog = builderAlert.create();

        if (selectedTags.size() < tags.size() && !tags.isEmpty()) {
            activeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        activeDialog.show();
    }

    /**
     * Stores one tag in the suggestion list through LApplication.saveTags and skips one-character
     * tags. Example: "a" is not saved, "ab" is.
     */
    private static void saveTag(String tag) {
        if (tag.length() > 1) {
            Set<String> tags = new HashSet<>();
            tags.add(tag);
            LApplication.saveTags(tags);
        }
    }

    /**
     * Returns true only when AppUtils.isNotEmpty accepts the tag and the tag contains none of the
     * punctuation in the character class. Otherwise it shows the matching toast and returns false.
     * find() looks for any such character anywhere, so "my-day" and "a.b" are rejected while "my
     * day" passes, because a space is not in the class. The pattern is compiled again on each
     * call.
     */
    private static boolean isValidTag(String tag) {
        Pattern tagRegex = Pattern.compile("[$&+,:;=\\\\?@#|/'<>.^*()%!-]");

        if (!AppUtils.isNotEmpty(tag)) {
            ToastHelper.showToast(R.string.tag_cant_be_empty);
        } else if (tagRegex.matcher(tag).find()) {
            ToastHelper.showToast(R.string.tag_special_chars);
        } else { //Tag contains allowed characters and is not empty
            return true;
        }

        return false;
    }

    /**
     * Receives a tag that has already been validated and trimmed from the add-tag dialog.
     */
    public interface TagCallback {
        void addTag(String tag);
    }

    /**
     * selectMood gets the mood string for the picked grid position; removeMood is called from the
     * Remove mood button.
     */
    public interface MoodCallback {
        void selectMood(String mood);

        void removeMood();
    }

    /**
     * Receives the final filter set. It is empty when the filter is removed.
     */
    public interface FilterCallback {
        void apply(Set<String> selectedTags);
    }
}
