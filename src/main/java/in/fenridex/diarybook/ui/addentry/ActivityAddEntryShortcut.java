/*
 * Applies the saved theme, then forwards straight to the rich-text editor that matches that theme,
 * with is_from_shortcut set. It finishes itself so the shortcut leaves no extra screen behind.
 */
package in.fenridex.diarybook.ui.addentry;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import in.fenridex.diarybook.util.LApplication;

/**
 * Launches Add Entry Screen when opened through shortcut.
 */
public class ActivityAddEntryShortcut extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = LApplication.applyTheme(this);

        super.onCreate(savedInstanceState);

        Intent intent;
        // Theme value 1 selects ActivityRichText, and any other value selects
        // ActivityRichTextDark.
        if (1 == theme)
            intent = new Intent(this, ActivityRichText.class);
        else
            intent = new Intent(this, ActivityRichTextDark.class);

        intent.putExtra("is_from_shortcut", true);
        startActivity(intent);
        finish();
    }
}
