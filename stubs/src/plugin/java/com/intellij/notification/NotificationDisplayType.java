// Stand-in for IntelliJ's com.intellij.notification.NotificationDisplayType (IDE platform, not in
// kotlin-compiler): how a notification group shows its notifications.
package com.intellij.notification;

public enum NotificationDisplayType {
    NONE,
    BALLOON
}
