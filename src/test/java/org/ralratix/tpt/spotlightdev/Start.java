/*
 * Starts the activity that the manifest names as launcher, runs it for about eight seconds, then
 * saves its drawn screen as a PNG and prints each visible text and any open dialog. Native
 * graphics mode is what makes the drawn bitmap hold real pixels.
 */
package org.ralratix.tpt.spotlightdev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start (README.md): the host's part. Starts the manifest's launcher, lets it run for some
 *  seconds, saves its screen as target/start.png and prints the screen's texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so whichever activity the manifest
        // marks as launcher is started.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity app = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Each of 160 rounds advances the main looper by 50 ms and also sleeps 50 ms, so posted
        // tasks and background threads both move on, about 8 s in all.
        for (int i = 0; i < 160; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        View screen = app.getWindow().getDecorView();
        // The bitmap has the decor view's own size, so the whole window is drawn into it.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/start.png. Its texts:");
        for (View view : AppDriver.views(screen)) {
            // Only TextViews that are shown and hold text are printed.
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
        }
        String alert = AppDriver.alert();
        // A dialog is printed only when AppDriver.alert returns its text.
        if (alert != null) System.out.println("Dialog: " + alert);
    }
}
