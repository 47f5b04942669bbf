/*
 * Checks under Robolectric that the package's launch intent resolves to ActivityMain and that its
 * screen holds the entry list container. The class comes from the package manager, not from a
 * fixed name, so a changed launcher entry fails here.
 */
package in.fenridex.diarybook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import in.fenridex.dairybook.R;
import in.fenridex.diarybook.ui.main.ActivityMain;

/** Starts the app the way a launcher does: the MAIN/LAUNCHER activity named in AndroidManifest.xml. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAppTest {
    @Test
    public void launcherOpensEntryList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Had no launcher activity been declared, launch would be null and this line would throw.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume before the checks run.
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup()) {
            assertEquals(ActivityMain.class, c.get().getClass());
            assertNotNull(c.get().findViewById(R.id.fl_entry_list));
        }
    }
}
