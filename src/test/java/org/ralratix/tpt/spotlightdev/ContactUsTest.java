/*
 * Checks that Contact Us fetches its address and departments, shows each department's name, phone
 * and email in a row, and on a second opening builds the same list straight from Provider's kept
 * lists.
 */
package org.ralratix.tpt.spotlightdev;

import static org.junit.Assert.assertEquals;
import static org.ralratix.tpt.spotlightdev.AppDriver.*;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: Contact Us, fetched once and kept for later openings. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {

    @Test
    public void showsTheAddressAndEachDepartment() throws Exception {
        // Clearing the cache makes the first opening fetch, whatever earlier tests in the same
        // process left in the static list.
        Provider.DEPT_LIST = null;
        MainActivity main = home();
        tap(main, "Contact Us");
        Activity contacts = followWithRequestDone(main, R.id.contactsListView);
        assertEquals("Terminal Building, 1 Quay Road, Harbour District",
                ((TextView) contacts.findViewById(R.id.address)).getText().toString());
        ListView list = (ListView) contacts.findViewById(R.id.contactsListView);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Gate Operations", row(list, 1).get("deptName"));
        assertEquals("+27 31 000 1001", row(list, 1).get("deptTelephone"));
        assertEquals("gate@terminal.example", row(list, 1).get("deptEmail"));

        // A later opening shows the kept lists at once, without a request.
        tap(main, "Contact Us");
        // This uses follow, not followWithRequestDone, and no waitFor, so the count must be 3 as
        // soon as the screen is created.
        ListView again = (ListView) follow(main).findViewById(R.id.contactsListView);
        assertEquals(3, again.getAdapter().getCount());
        assertEquals("Vessel Planning", row(again, 2).get("deptName"));
    }
}
