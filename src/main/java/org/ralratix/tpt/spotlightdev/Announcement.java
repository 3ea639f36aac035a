package org.ralratix.tpt.spotlightdev;

/**
 * One announcement of the GET_ANNOUNCEMENTS reply. The type is "INFO", "WARN" or, for a private
 * message, anything else.
 */
public class Announcement {
    private String announcement;
    private String announcementTitle;
    private String announcementType;

    public Announcement(String announcement, String announcementTitle, String announcementType) {
        this.announcement = announcement;
        this.announcementTitle = announcementTitle;
        this.announcementType = announcementType;
    }

    public String getAnnouncement() {
        return announcement;
    }

    public String getAnnouncementTitle() {
        return announcementTitle;
    }

    public String getAnnouncementType() {
        return announcementType;
    }
}
