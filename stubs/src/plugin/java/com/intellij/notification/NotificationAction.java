// Stand-in for IntelliJ's com.intellij.notification.NotificationAction (IDE platform, not in
// kotlin-compiler): an action shown in a notification; callers only pass it on.
package com.intellij.notification;

public abstract class NotificationAction {
}
