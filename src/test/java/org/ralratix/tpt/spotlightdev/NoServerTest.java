/*
 * Opens each screen that asks the server while none answers, and waits for the alert that screen
 * shows. Every test starts its screens through AppDriver.open and checks only the alert's text.
 */
package org.ralratix.tpt.spotlightdev;

import static org.ralratix.tpt.spotlightdev.AppDriver.*;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Run with no server answering (see pom.xml): each screen that asks one says so. */
@RunWith(RobolectricTestRunner.class)
public class NoServerTest {

    @Test
    public void homeScreenReportsTheConnectionError() {
        open(MainActivity.class, new Intent());
        waitForAlert("Connection Error, exit application");
    }

    @Test
    public void queryScreensReportTheConnectionError() {
        // One intent carrying every extra the query screens read is reused for all five screens
        // opened below.
        Intent container = new Intent().putExtra(ContainerQueryActivity.EXTRA_QUERY_TYPE, "ALL_FACILITIES")
                .putExtra(ContainerQueryActivity.EXTRA_OPERATOR_ID, "TPT")
                .putExtra(ContainerQueryActivity.EXTRA_COMPLEX_ID, "DBN")
                .putExtra(ContainerQueryActivity.EXTRA_CONTAINER_NUMBER, "MSCU1234567")
                .putExtra("SELECTED_PARAM", "PARM_CTT_UNITNBR");
        // Provider keeps these lists in static fields; setting them to null makes this test start
        // without them, whatever ran before in the same JVM.
        Provider.DEPT_LIST = null;
        Provider.QUERY_OPTIONS_LIST = null;
        open(AnnouncementListActivity.class, new Intent());
        waitForAlert("Connection Error");
        // The screens are opened one after another, and each must show its own "Connection Error"
        // alert.
        for (Class<? extends Activity> screen : java.util.List.of(ContactUsActivity.class, ContainerQueryActivity.class,
                ContainerListActivity.class, TruckListActivity.class, VesselQueryActivity.class)) {
            open(screen, container);
            waitForAlert("Connection Error");
        }
    }
}
