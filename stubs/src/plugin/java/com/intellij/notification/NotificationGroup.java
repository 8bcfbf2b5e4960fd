// Stand-in for IntelliJ's com.intellij.notification.NotificationGroup (IDE platform, not in
// kotlin-compiler): only the members the callers use; it creates the group's notifications.
package com.intellij.notification;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotificationGroup {
    private final String displayId;
    private final NotificationDisplayType displayType;
    private final boolean logByDefault;

    public NotificationGroup(@NotNull String displayId, @NotNull NotificationDisplayType defaultDisplayType,
                             boolean logByDefault) {
        this.displayId = displayId;
        this.displayType = defaultDisplayType;
        this.logByDefault = logByDefault;
    }

    public static NotificationGroup logOnlyGroup(@NotNull String displayId) {
        return new NotificationGroup(displayId, NotificationDisplayType.NONE, true);
    }

    public static NotificationGroup balloonGroup(@NotNull String displayId) {
        return new NotificationGroup(displayId, NotificationDisplayType.BALLOON, true);
    }

    public Notification createNotification(@NotNull String content, @NotNull NotificationType type) {
        return createNotification("", content, type, null);
    }

    public Notification createNotification(@Nullable String title, @Nullable String content,
                                           @NotNull NotificationType type, @Nullable NotificationListener listener) {
        return createNotification(title, null, content, type, listener);
    }

    public Notification createNotification(@Nullable String title, @Nullable String subtitle, @Nullable String content,
                                           @NotNull NotificationType type, @Nullable NotificationListener listener) {
        // The notification keeps only the group id, so the group's display type never shapes how
        // it shows; in IntelliJ a group of type NONE shows no balloon.
        return new Notification(displayId, title, subtitle, content, type, listener);
    }
}
