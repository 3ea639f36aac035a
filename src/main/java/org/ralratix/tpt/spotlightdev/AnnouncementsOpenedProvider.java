/*
 * Holds one static flag that the announcements screen sets when opened.
 */
package org.ralratix.tpt.spotlightdev;

public class AnnouncementsOpenedProvider {
    public static boolean ANNOUNCEMENTS_OPENED;

}
