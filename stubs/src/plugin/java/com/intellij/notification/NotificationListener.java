// Stand-in for IntelliJ's com.intellij.notification.NotificationListener (IDE platform, not in
// kotlin-compiler): called when a link in a notification is followed.
package com.intellij.notification;

import com.intellij.ide.BrowserUtil;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;

public interface NotificationListener {
    /** Opens a followed link's URL in the browser. */
    NotificationListener URL_OPENING_LISTENER = (notification, event) -> {
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED && event.getURL() != null) {
            BrowserUtil.browse(event.getURL());
        }
    };

    void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event);
}
