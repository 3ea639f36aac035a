/*
 * Drives the vessel, truck and container queries from the home screen. Each flow taps a home
 * button by its text, follows the query screen, types into its search field and follows the
 * results screen, whose rows are awaited because they come from the query service. Before each
 * test, Provider's static lists are set to null and a fresh MainActivity is built. The helpers
 * truckSearch, containerQuery and containerSearch also check that a search button stays disabled
 * until its field holds text that is not blank.
 */
package org.ralratix.tpt.spotlightdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.ralratix.tpt.spotlightdev.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10 to 12: vessel visits, truck visits and container track and trace. */
@RunWith(RobolectricTestRunner.class)
public class QueryScreensTest {

    /**
     * Set again before each test, so no test sees another test's home screen.
     */
    private MainActivity main;

    @Before
    public void startHome() {
        Provider.QUERY_OPTIONS_LIST = null;
        Provider.FACILITY_LIST = null;
        main = home();
    }

    @Test
    public void vesselVisitsOfTheComplex() throws Exception {
        tap(main, "Vessel");
        ListView list = (ListView) follow(main).findViewById(R.id.vesselList);
        // Three visits are awaited rather than asserted at once, because the list fills only after
        // the request returns.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Vessel: MSC AURORA", row(list, 0).get("first"));
        assertEquals("Phase: WORKING", row(list, 0).get("second"));
    }

    /**
     * Before searching, this checks that three spaces leave the search button off and that the
     * licence turns it on; it returns the screen that the search opened.
     */
    private Activity truckSearch(String licence) throws Exception {
        tap(main, "Truck");
        Activity query = follow(main);
        Button search = (Button) query.findViewById(R.id.truckdetailsbutton);
        EditText field = (EditText) query.findViewById(R.id.truckLicenseField);
        assertFalse(search.isEnabled());
        field.setText("   ");
        assertFalse(search.isEnabled());
        field.setText(licence);
        assertTrue(search.isEnabled());
        search.performClick();
        return followWithRequestDone(query, R.id.listView3);
    }

    @Test
    public void truckVisitsAndTheirDetails() throws Exception {
        // The licence is typed in lower case, yet the details below show ND123456.
        ListView list = (ListView) truckSearch("nd123456").findViewById(R.id.listView3);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Gate: GATE 3", row(list, 1).get("visitProperty"));
        assertEquals("Created: 2026-12-17 10:15", row(list, 1).get("visitPropertyValue"));

        // The list's context is the results activity, which started the details screen that follow
        // reads next.
        Activity truckList = (Activity) list.getContext();
        // Position 1 with id 1 clicks the second visit, the one at GATE 3.
        list.performItemClick(null, 1, 1);
        Activity details = follow(truckList);
        assertEquals("Truck Visits", title(details));
        ListView rows = (ListView) details.findViewById(R.id.listView2);
        // Six detail rows are shown, and row 5 is listed even though its value is empty.
        assertEquals(6, rows.getAdapter().getCount());
        assertEquals("Truck License", row(rows, 1).get("containerProperty"));
        assertEquals("ND123456", row(rows, 1).get("containerPropertyValue"));
        assertEquals("", row(rows, 5).get("containerPropertyValue"));
    }

    @Test
    public void truckWithOneVisitOrNone() throws Exception {
        // A licence with a space and a hyphen is sent as it was typed.
        ListView list = (ListView) truckSearch("CA 987-654").findViewById(R.id.listView3);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Gate: GATE 2", row(list, 0).get("visitProperty"));

        // This licence matches no visit, so the search leads to an alert instead of rows.
        truckSearch("ZZ000000");
        waitForAlert("No data found");
    }

    private Activity containerQuery() throws Exception {
        tap(main, "Container");
        Activity query = follow(main);
        Spinner options = (Spinner) query.findViewById(R.id.queryOptionSpinner);
        // The options come from the server, so the test waits until all three are loaded and one
        // is selected.
        waitFor(() -> options.getAdapter().getCount() == 3 && options.getSelectedItem() != null);
        return query;
    }

    private ListView containerSearch(Activity query, String number) throws Exception {
        Button search = (Button) query.findViewById(R.id.truckdetailsbutton);
        EditText field = (EditText) query.findViewById(R.id.editText);
        // The query screen is reused for several searches, so the field is cleared first; this
        // also checks that an empty field turns the button off again.
        field.setText("");
        assertFalse(search.isEnabled());
        field.setText(number);
        assertTrue(search.isEnabled());
        search.performClick();
        return (ListView) followWithRequestDone(query, R.id.listView2).findViewById(R.id.listView2);
    }

    @Test
    public void containerInAllFacilitiesAndItsDetails() throws Exception {
        Activity query = containerQuery();
        // Typed in lower case; the details below show the number as MSCU1234567.
        ListView list = containerSearch(query, "mscu1234567");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Facility: PIER1", row(list, 0).get("containerProperty"));
        assertEquals("Transit State: YARD", row(list, 0).get("containerPropertyValue"));
        assertEquals("Facility: PIER2", row(list, 1).get("containerProperty"));

        // Clicking row 0 opens the details of the PIER1 entry.
        list.performItemClick(null, 0, 0);
        ListView details = (ListView) follow((Activity) list.getContext()).findViewById(R.id.listView2);
        assertEquals("Unit Nbr", row(details, 2).get("containerProperty"));
        assertEquals("MSCU1234567", row(details, 2).get("containerPropertyValue"));
        assertEquals("Time Out", row(details, 6).get("containerProperty"));
        // Time Out, row 6, is present with an empty value.
        assertEquals("", row(details, 6).get("containerPropertyValue"));

        // Another query option searches another column: two containers share this booking.
        Spinner options = (Spinner) query.findViewById(R.id.queryOptionSpinner);
        options.setSelection(1);
        ListView byBooking = containerSearch(query, "BK1002");
        waitFor(() -> byBooking.getAdapter().getCount() == 2);
        assertEquals("Facility: MPT", row(byBooking, 1).get("containerProperty"));

        // The same query screen and option are used again; a number with no record ends in an
        // alert.
        containerSearch(query, "XXXU0000000");
        waitForAlert("No data found");
    }

    @Test
    public void containerInOneFacility() throws Exception {
        Activity query = containerQuery();
        // Choosing a single facility loads the facility spinner, whose three entries start with
        // Pier 1.
        query.findViewById(R.id.single_facility_radio_btn).performClick();
        Spinner facilities = (Spinner) query.findViewById(R.id.spinner2);
        waitFor(() -> facilities.getAdapter().getCount() == 3);
        assertEquals("Pier 1", facilities.getSelectedItem());
        ListView list = containerSearch(query, "MSCU1234567");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Transit State: YARD", row(list, 0).get("containerPropertyValue"));

        // An option at the same position as the chosen facility is taken and handed on too.
        facilities.setSelection(2);
        // Idling after each setSelection lets any work that the selection posts run before the
        // next step reads the spinners.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) query.findViewById(R.id.queryOptionSpinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView byBl = containerSearch(query, "BL5002");
        waitFor(() -> byBl.getAdapter().getCount() == 1);
        assertEquals("Facility: MPT", row(byBl, 0).get("containerProperty"));
        // The results screen's intent carries the chosen option's name; Bill of Lading is the
        // option at index 2.
        assertEquals("Bill of Lading", ((Activity) byBl.getContext()).getIntent()
                .getStringExtra(ContainerQueryActivity.EXTRA_SELECTED_OPTION));
    }
}
