/*
 * Shows the images in LApplication.getImageList() as a swipeable pager, one FragmentViewImage per
 * index, starting at the "position" extra. onPause sets show_lock unless the user is leaving
 * through back or the toolbar up button, or FragmentViewImage.keepUnlocked is set. onResume clears
 * keepUnlocked, then opens ActivityUnlock when show_lock and lock_set are both true.
 */
package in.fenridex.diarybook.ui.addentry;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.ui.lock.ActivityUnlock;
import in.fenridex.diarybook.util.LApplication;
import in.fenridex.diarybook.util.ThemeHelper;

/**
 * Activity to view selected image(s).
 */
public class ActivityViewImage extends AppCompatActivity {
    /**
     * Set only by back or the up button, so that finishing through them does not request the lock
     * screen.
     */
    private boolean exitingByUser;

    @BindView(R.id.vp_content)
    ViewPagerFixed vpContent;

    class ImagePagerAdapter extends FragmentStatePagerAdapter {

        private ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return FragmentViewImage.newInstance(position);
        }

        @Override
        public int getCount() {
            try {
                // A trailing "Add more" entry is left out of the page count. For example, [a, b,
                // "Add more"] gives 2 pages, and [a, b] also gives 2.
                if (LApplication.getImageList().get(LApplication.getImageList().size() -1).equals("Add more")) {
                    return LApplication.getImageList().size()-1;
                } else {
                    return LApplication.getImageList().size();
                }
            } catch (Exception e){
                finish();
                return 0;
            }
        }
    }

    @Override
    public void onBackPressed() {
        exitingByUser = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated layout uses it.
        ThemeHelper.applyTheme(this);

        setContentView(R.layout.activity_view_image);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        // Binding must come after setContentView, or vp_content would not exist yet.
        ButterKnife.bind(this);

        int position = getIntent().getIntExtra("position", 0);

        ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        vpContent.setAdapter(imagePagerAdapter);
        // ViewPager clamps an out-of-range position to the valid page range.
        vpContent.setCurrentItem(position);

        ThemeHelper.applyWindowTheme(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // The flag is set before finish so the onPause that follows does not request the lock.
            exitingByUser = true;
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pausing for any other reason, such as leaving the app, marks the lock as due.
        if (!exitingByUser && !FragmentViewImage.keepUnlocked)
            LApplication.putBoolean("show_lock", true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset on every resume, so it spares only a single pause.
        FragmentViewImage.keepUnlocked = false;
        // show lock in place back from pause
        if (LApplication.getBoolean("show_lock", false)
                && LApplication.getBoolean("lock_set", false)) {
            startActivity(new Intent(this, ActivityUnlock.class));
        }
    }
}
