package org.ralratix.tpt.spotlightdev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives the app as its host does: starts screens from the intents that the app sends, and runs
 *  the main looper while the app's requests run on their own threads. */
class AppDriver {

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen that {@code from} started last, opened with its intent. */
    static Activity follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return open(screenOf(intent), intent);
    }

    static Class<? extends Activity> screenOf(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Opens a screen as open does, but the request that its onCreate starts runs to its end, on a
     *  thread of its own, before onCreate returns. The list {@code listId} is still empty then:
     *  rows may reach it only on the main thread, where the list reads them. */
    static <T extends Activity> T openWithRequestDone(Class<T> screen, Intent intent, int listId) {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(0, ((ListView) controller.get().findViewById(listId)).getAdapter().getCount());
        return controller.start().postCreate(null).resume().visible().get();
    }

    static Activity followWithRequestDone(Activity from, int listId) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return openWithRequestDone(screenOf(intent), intent, listId);
    }

    /** Clicks the view that shows {@code text}, as a user taps a button. */
    static void tap(Activity activity, String text) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** The view and all views below it, parents first. */
    static List<View> views(View view) {
        List<View> all = new ArrayList<>();
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    static MainActivity home() {
        MainActivity main = open(MainActivity.class, new Intent());
        waitFor(() -> main.weatherItemList.size() == 9);
        return main;
    }

    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void waitForAlert(String message) {
        waitFor(() -> message.equals(alert()));
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> row(ListView list, int position) {
        return (Map<String, String>) list.getAdapter().getItem(position);
    }

    static String title(Activity screen) {
        View bar = ((ActionBarActivity) screen).getSupportActionBar().getCustomView();
        return ((TextView) bar.findViewById(R.id.title_text)).getText().toString();
    }

    static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
