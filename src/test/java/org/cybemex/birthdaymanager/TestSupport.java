package org.cybemex.birthdaymanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Host parts that a phone does for the app and Robolectric doesn't: a fresh WorkManager for each
 * test (the start-up provider would make one once per process), waiting for the app's background
 * threads, and drawing a screen to a PNG.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Gives each test its own WorkManager with an in-memory database, running work at once. */
    public static final class WorkManagerRule extends ExternalResource {
        @Override
        protected void before() {
            Context context = RuntimeEnvironment.getApplication();
            Executor direct = Runnable::run;
            Configuration config = new Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build();
            WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config, new WorkManagerTaskExecutor(direct), true));
        }

        @Override
        protected void after() {
            WorkManagerImpl.setDelegate(null);
        }
    }

    /** Runs the main looper until the condition holds (the app's threads post their results to it). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** Draws the view (use NATIVE graphics mode) into a PNG file. */
    public static File savePng(View view, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
