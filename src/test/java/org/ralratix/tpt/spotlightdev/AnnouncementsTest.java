/*
 * Tests the announcements screen under Robolectric. The first test opens it from the home screen
 * with its request finished, then checks the rows, each filter position's count, a private
 * message's detail screen, Refresh and the result returned on Back. The second test checks the
 * alert for a query that returns nothing. Both poll with waitFor, since rows and alerts reach the
 * UI only through the main looper.
 */
package org.ralratix.tpt.spotlightdev;

import static org.junit.Assert.assertEquals;
import static org.ralratix.tpt.spotlightdev.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the announcements list, its filter, Refresh, the detail screen and Back. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {

    private static final String MAINTENANCE = "Gate appointment system maintenance this Satu...";

    @Test
    public void listFiltersAndOpensAnnouncements() throws Exception {
        MainActivity main = home();
        main.announcementsBtn.performClick();
        // openWithRequestDone lets the request finish before onCreate returns and checks that the
        // list is still empty, so the rows below can only come from the main-thread post.
        AnnouncementListActivity announcements = openWithRequestDone(AnnouncementListActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent, R.id.listView2);
        ListView list = (ListView) announcements.findViewById(R.id.listView2);
        // Three public announcements and the one private to this device, not another device's.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(MAINTENANCE, row(list, 0).get("annText"));
        assertEquals(String.valueOf(R.drawable.information_blue), row(list, 0).get("icon"));
        assertEquals(String.valueOf(R.drawable.caution_yellow), row(list, 1).get("icon"));
        assertEquals(String.valueOf(R.drawable.private_msg_red), row(list, 3).get("icon"));

        Spinner filter = (Spinner) announcements.findViewById(R.id.spinner);
        // Filter positions paired by index with the row counts they must show: position 1 shows 2
        // rows, 2 shows 1, 0 shows all 4 again, and 3 shows the single private message, which
        // stays selected for the clicks below.
        int[] positions = {1, 2, 0, 3};
        int[] shown = {2, 1, 4, 1};
        for (int i = 0; i < positions.length; i++) {
            filter.setSelection(positions[i]);
            int count = shown[i];
            // The lambda needs an effectively final value, so each pass takes its own copy of the
            // count.
            waitFor(() -> list.getAdapter().getCount() == count);
        }
        assertEquals("Your container is ready", row(list, 0).get("annText"));

        list.performItemClick(null, 0, 0);
        Activity detail = follow(announcements);
        assertEquals("Your container is ready", ((TextView) detail.findViewById(R.id.annTitle)).getText().toString());
        assertEquals("Container MSCU1234567 is released and ready for collection at Pier 1.",
                ((TextView) detail.findViewById(R.id.announcementText)).getText().toString());
        assertEquals(R.drawable.private_msg_red, resId(((ImageButton) detail.findViewById(R.id.announcementIconImg)).getDrawable()));

        // After Refresh the list holds all four rows again, even though the filter was last set to
        // position 3.
        tap(announcements, "Refresh");
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(MAINTENANCE, row(list, 0).get("annText"));

        announcements.onBackPressed();
        assertEquals("true", shadowOf(announcements).getResultIntent().getStringExtra("announcements_opened"));
    }

    @Test
    public void noAnnouncementsFound() throws Exception {
        // Waiting for a non-empty list makes sure the screen's own request has finished before GET
        // is called directly, on a second thread, with the NONE type.
        AnnouncementListActivity announcements = open(AnnouncementListActivity.class, new Intent());
        waitFor(() -> ((ListView) announcements.findViewById(R.id.listView2)).getAdapter().getCount() > 0);
        Thread request = new Thread(() -> announcements.GET("https://queue-portal.example:"
                + announcements.getString(R.string.port_number) + "/invoke/TPT_MobileApps.services/QRequest?inSenderId="
                + announcements.getString(R.string.senderid) + "&inReceiverId=TPT&inMessageType=MOBI_WM_QUERY&inRequestId="
                + Provider.getWifiMacAddress() + "&inRequestName=GET_ANNOUNCEMENTS&inParamName1=AnnType&inParamValue1=NONE"));
        request.start();
        waitForAlert("No announcements found");
    }
}
