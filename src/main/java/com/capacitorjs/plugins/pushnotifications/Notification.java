/*
 * Holds one received push notification as a plain record, which Gson serializes into the JSON list
 * that MessagingService keeps in shared preferences.
 */
package com.capacitorjs.plugins.pushnotifications;

import java.util.Date;

class Notification {
    String title;
    String body;
    boolean isRead;
    boolean isNew;
    /**
     * Entries whose dateTime is more than two months old are dropped when a new notification is
     * saved.
     */
    Date dateTime;
    /**
     * Holds the payload's notificationId, which may be null; a stored match stops the same message
     * being saved twice.
     */
    String originalId;
    String id;

    public Notification(String title, String body, boolean isRead, boolean isNew, Date dateTime, String originalId, String id) {
        this.title = title;
        this.body = body;
        this.isRead = isRead;
        this.isNew = isNew;
        this.dateTime = dateTime;
        this.originalId = originalId;
        this.id = id;
    }
}
