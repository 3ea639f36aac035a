package org.ralratix.tpt.spotlightdev;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the screen that a tapped push notification names in its click_action, such as
 * org.ralratix.tpt.spotlightdev.AnnouncementListActivity, with the notification's extras.
 */
public class ClickActionHelper {
    public static void startActivity(String action, Bundle extras, Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }
}
