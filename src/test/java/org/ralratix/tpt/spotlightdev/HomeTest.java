/*
 * Drives MainActivity under Robolectric and checks what the home screen shows, how its weather
 * line rotates, how a push intent's click_action is passed on, how the four tab icons change, and
 * which screens the tabs and buttons open. Each test builds its own activity through the AppDriver
 * helpers and compares drawables by resource id through resId. Time on the main looper is advanced
 * by hand with idleFor, so the slideshow's delays are checked without real waiting. The weather is
 * awaited with waitFor, and the test counts timerThreads around the activity's life.
 */
package org.ralratix.tpt.spotlightdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.ralratix.tpt.spotlightdev.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1 to 6 and 9: the home screen, its tabs and the screens that its buttons open. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void configurationSetsTheHomeScreen() {
        MainActivity main = home();
        assertEquals("Welcome to the container terminal. Gates are open from 06:00 to 22:00.",
                ((TextView) main.findViewById(R.id.pushMessage)).getText().toString());
        assertEquals("Port Weather", ((Button) main.findViewById(R.id.weatherButton)).getText().toString());
        // getCompoundDrawables returns left, top, right, bottom, so index 1 is the icon drawn
        // above the label; assertTabs reads the same index for every tab.
        assertEquals(R.drawable.announcements_new, resId(main.announcementsBtn.getCompoundDrawables()[1]));

        // The slideshow starts 30 s after the start, then turns every MOBIPICROTATIONDELAY (5) s.
        ImageView mainArea = (ImageView) main.findViewById(R.id.mainArea);
        // idleFor runs the main-looper tasks due within 30 s of simulated time without sleeping,
        // so the first slide change is reached exactly at that mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(R.drawable.pic2, resId(mainArea.getDrawable()));
        assertEquals(R.drawable.pic1, resId(((ImageView) main.findViewById(R.id.watermark)).getDrawable()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(R.drawable.pic3, resId(mainArea.getDrawable()));
    }

    @Test
    public void weatherShowsTheNextCityEveryThreeSeconds() {
        // The count is taken before the activity exists, so the later checks can show exactly one
        // added timer while it runs and none left after destroy.
        long timers = timerThreads();
        // Built through an ActivityController instead of home() so that the test can drive pause,
        // stop and destroy itself at the end.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = home.get();
        TextView temp = (TextView) main.findViewById(R.id.tempText);
        waitFor(() -> temp.getText().toString().equals("Richards Bay 27\u2103"));
        assertEquals("18km/h", ((TextView) main.findViewById(R.id.windText)).getText().toString());
        assertEquals(R.drawable.weather_icon01d, resId(((ImageView) main.findViewById(R.id.weatherIcon)).getDrawable()));
        // With the focus on a tab, as a keypad moves it, the next city still comes, from one timer.
        main.homeBtn.requestFocus();
        // Durban is the city after Richards Bay, so reaching it proves the rotation went on after
        // the focus moved.
        waitFor(() -> temp.getText().toString().equals("Durban 26\u2103"));
        assertEquals(timers + 1, timerThreads());
        home.pause().stop().destroy();
        // Awaited rather than asserted at once, since a timer thread may end only some time after
        // destroy returns.
        waitFor(() -> timerThreads() == timers);
    }

    @Test
    public void clickActionOpensTheScreenThatItNames() {
        Intent push = new Intent().putExtra("click_action", Disclaimer.class.getName()).putExtra("notice", "42");
        MainActivity main = open(MainActivity.class, push);
        // The started intent must name Disclaimer and still carry the "notice" extra of the push
        // intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Disclaimer.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("notice"));
    }

    @Test
    public void eachTabShowsItsOwnIconBlueAndResetsTheOthers() {
        MainActivity main = home();
        main.weatherBtn.performClick();
        assertTabs(main, R.drawable.home, R.drawable.weather_blue, R.drawable.register_me, R.drawable.announcements_new);
        main.registerMeBtn.performClick();
        assertTabs(main, R.drawable.home, R.drawable.weather, R.drawable.register_me_blue, R.drawable.announcements_new);
        main.homeBtn.performClick();
        // After a click on home the third tab shows traffic instead of register_me, and the later
        // checks expect traffic from then on.
        assertTabs(main, R.drawable.home_blue, R.drawable.weather, R.drawable.traffic, R.drawable.announcements_new);
        main.announcementsBtn.performClick();
        assertTabs(main, R.drawable.home, R.drawable.weather, R.drawable.traffic, R.drawable.announcments_new_blue);

        // Back from the opened list: the icon no longer says "new".
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The list is opened with the same intent that MainActivity started for a result, so the
        // answer can be matched to that request.
        AnnouncementListActivity list = open(AnnouncementListActivity.class, request.intent);
        list.onBackPressed();
        // receiveResult hands the list's result code and intent back to MainActivity as if the
        // list had returned; only after this does the announcements icon lose its "new" look.
        shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        main.homeBtn.performClick();
        assertTabs(main, R.drawable.home_blue, R.drawable.weather, R.drawable.traffic, R.drawable.announcment);
    }

    /**
     * All four tabs are checked in each call, so a tab left blue or changed by mistake fails as
     * well as the one clicked.
     */
    private static void assertTabs(MainActivity main, int home, int weather, int registerMe, int announcements) {
        assertEquals(home, resId(main.homeBtn.getCompoundDrawables()[1]));
        assertEquals(weather, resId(main.weatherBtn.getCompoundDrawables()[1]));
        assertEquals(registerMe, resId(main.registerMeBtn.getCompoundDrawables()[1]));
        assertEquals(announcements, resId(main.announcementsBtn.getCompoundDrawables()[1]));
    }

    @Test
    public void weatherTabListsEveryStation() throws Exception {
        MainActivity main = home();
        main.weatherBtn.performClick();
        Activity weather = follow(main);
        ListView list = (ListView) weather.findViewById(R.id.weatherList);
        // Nine stations are listed; row 4 is Cape Town, whose wind reads 34km/h.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("Cape Town 22\u2103", row(list, 4).get("city"));
        assertEquals("34km/h", row(list, 4).get("wind"));
        // The icon entry of a row holds the drawable's resource id as a decimal string, not the
        // drawable itself.
        assertEquals(String.valueOf(R.drawable.weather_icon01d), row(list, 4).get("icon"));
        assertEquals("Port Weather", title(weather));
    }

    @Test
    public void registerMeShowsThisDevicesId() throws Exception {
        MainActivity main = home();
        main.registerMeBtn.performClick();
        String shown = ((TextView) follow(main).findViewById(R.id.deviceId)).getText().toString();
        assertEquals(Provider.getWifiMacAddress(), shown);
        // The id must be six pairs of upper-case hex digits joined by colons, such as
        // 0A:1B:2C:3D:4E:5F.
        assertTrue(shown.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
    }

    @Test
    public void disclaimerShowsItsText() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent());
        tap(main, "Disclaimer");
        Activity disclaimer = follow(main);
        // The text given to tap is the disclaimer string resource, so the test depends on the
        // opened screen showing that exact text.
        tap(disclaimer, disclaimer.getString(R.string.disclaimer));
    }
}
