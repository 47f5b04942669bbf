/*
 * Stand-in for MaterialFilePicker (com.nbsp.materialfilepicker, not served here): a builder that
 * starts the stand-in picker screen (ui.FilePickerActivity) for a result. a(String) sets the
 * folder the picker opens in, which is also the highest it lets the user go; a(boolean) says
 * whether hidden (dot) files are listed. The picked file's path comes back in the result extra
 * "result_file_path" to the request code given.
 */
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

public class MaterialFilePicker {

    private Activity activity;
    private int requestCode;
    private boolean showHidden;
    private CharSequence title;
    private String rootPath;

    public MaterialFilePicker withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** Whether hidden files are listed. */
    public MaterialFilePicker a(boolean showHidden) {
        this.showHidden = showHidden;
        return this;
    }

    public MaterialFilePicker withTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    /** The folder the picker opens in and does not go above. */
    public MaterialFilePicker a(String rootPath) {
        this.rootPath = rootPath;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.ARG_ROOT_PATH, rootPath);
        intent.putExtra(FilePickerActivity.ARG_SHOW_HIDDEN, showHidden);
        intent.putExtra(FilePickerActivity.ARG_TITLE, title);
        activity.startActivityForResult(intent, requestCode);
    }
}
