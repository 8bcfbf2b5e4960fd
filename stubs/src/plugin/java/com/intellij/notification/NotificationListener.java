// Stand-in for IntelliJ's com.intellij.notification.NotificationListener (IDE platform, not in
// kotlin-compiler): called when a link in a notification is followed.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;

public interface NotificationListener {
    void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event);
}
