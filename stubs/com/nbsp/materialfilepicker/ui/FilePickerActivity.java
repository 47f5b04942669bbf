/*
 * Stand-in for the picker screen of MaterialFilePicker (com.nbsp.materialfilepicker, not served
 * here): lists the folders and files of a folder, folders first, by name. Tapping a folder opens
 * it, Back goes up one folder but not above the folder it opened in, and Back there cancels.
 * Tapping a file ends the screen with RESULT_OK and the file's path in RESULT_FILE_PATH.
 */
package com.nbsp.materialfilepicker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerActivity extends AppCompatActivity {

    public static final String RESULT_FILE_PATH = "result_file_path";

    public static final String ARG_ROOT_PATH = "arg_root_path";
    public static final String ARG_SHOW_HIDDEN = "arg_show_hidden";
    public static final String ARG_TITLE = "arg_title";

    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private File rootDir;
    private File currentDir;
    private boolean showHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootDir = new File(getIntent().getStringExtra(ARG_ROOT_PATH));
        showHidden = getIntent().getBooleanExtra(ARG_SHOW_HIDDEN, false);
        CharSequence title = getIntent().getCharSequenceExtra(ARG_TITLE);
        if (title != null) {
            setTitle(title);
        }

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    openDir(file);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getAbsolutePath()));
                    finish();
                }
            }
        });
        setContentView(listView);

        openDir(rootDir);
    }

    @Override
    public void onBackPressed() {
        if (currentDir.equals(rootDir)) {
            super.onBackPressed();
        } else {
            openDir(currentDir.getParentFile());
        }
    }

    private void openDir(File dir) {
        currentDir = dir;
        files.clear();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (showHidden || !child.getName().startsWith(".")) {
                    files.add(child);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                if (first.isDirectory() != second.isDirectory()) {
                    return first.isDirectory() ? -1 : 1;
                }
                return first.getName().compareToIgnoreCase(second.getName());
            }
        });

        adapter.clear();
        for (File file : files) {
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
    }
}
