/*
 * Follows a start the way the launcher does it: the package's launch intent must name
 * StartActivity, which starts the list and finishes. The list is then built from that intent, and
 * the main looper runs one second of looper time before the mode spinner must be shown. The decor
 * view is then drawn, with native graphics, into a PNG.
 */
package org.cybemex.birthdaymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as the launcher does it on a new install: StartActivity dispatches to the list. Also the README's start command: it saves that screen as
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Rule
    public TestSupport.WorkManagerRule workManager = new TestSupport.WorkManagerRule();

    @Test
    public void launcherOpensTheList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With these granted, the list goes on to its rows instead of stopping at a permission
        // request.
        TestSupport.grantListPermissions(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());

        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(BirthdayListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        BirthdayListActivity list = Robolectric.buildActivity(BirthdayListActivity.class, next).setup().get();
        // idleFor moves the paused looper's clock ahead one second and runs the delayed posts that
        // fall due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(list.findViewById(R.id.spnMode).isShown());
        View screen = list.getWindow().getDecorView();
        TestSupport.savePng(screen, "target/start-screen.png");
    }
}
