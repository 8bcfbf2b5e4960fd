// Stand-in for the IDE's database plug-in's com.intellij.database.DatabaseNotifications (not in
// kotlin-compiler): the notification group of data-source detection.
package com.intellij.database;

import com.intellij.notification.NotificationGroup;

public final class DatabaseNotifications {
    public static final NotificationGroup DATABASE_DETECTION_GROUP = NotificationGroup.balloonGroup("Database detection");

    private DatabaseNotifications() {
    }
}
