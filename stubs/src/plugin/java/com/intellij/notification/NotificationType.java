// Stand-in for IntelliJ's com.intellij.notification.NotificationType (IDE platform, not in
// kotlin-compiler): the severity of a notification.
package com.intellij.notification;

public enum NotificationType {
    INFORMATION,
    WARNING,
    ERROR
}
