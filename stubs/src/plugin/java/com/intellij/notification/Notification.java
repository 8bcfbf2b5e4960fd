// Stand-in for IntelliJ's com.intellij.notification.Notification (IDE platform, not in
// kotlin-compiler): only the members the callers use. Without the IDE's balloons, notify writes
// the notification to the log.
package com.intellij.notification;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Notification {
    private static final Logger LOG = Logger.getInstance(Notification.class);

    /** The key under which an event's data context holds the notification whose action is performed. */
    public static final DataKey<Notification> KEY = DataKey.create("Notification");

    private final String groupId;
    private final String title;
    private final String subtitle;
    private final String content;
    private final NotificationType type;
    private final NotificationListener listener;
    private final List<NotificationAction> actions = new ArrayList<>();
    private boolean expired;

    public Notification(@NotNull String groupId, @Nullable String title, @Nullable String subtitle,
                        @Nullable String content, @NotNull NotificationType type,
                        @Nullable NotificationListener listener) {
        this.groupId = groupId;
        this.title = title;
        this.subtitle = subtitle;
        this.content = content;
        this.type = type;
        this.listener = listener;
    }

    public Notification addAction(@NotNull NotificationAction action) {
        actions.add(action);
        return this;
    }

    @NotNull
    public String getGroupId() {
        return groupId;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getContent() {
        return content;
    }

    @NotNull
    public NotificationType getType() {
        return type;
    }

    @NotNull
    public List<NotificationAction> getActions() {
        return actions;
    }

    public boolean isExpired() {
        return expired;
    }

    /** The host shows no balloons, so there is none to hide. */
    public void hideBalloon() {
    }

    public void expire() {
        expired = true;
    }

    public void notify(@Nullable Project project) {
        if (expired) {
            return;
        }
        StringBuilder text = new StringBuilder("[").append(groupId).append("] ");
        if (title != null) text.append(title);
        if (subtitle != null) text.append(" - ").append(subtitle);
        if (content != null) text.append(": ").append(content);
        // each shows, as the IDE's balloon does, where the host's log shows it: the core's Logger.error
        // throws (the IDE goes on after an error balloon) and its Logger.info writes nothing
        LOG.warn(type == NotificationType.WARNING ? text.toString() : type.name().toLowerCase() + " " + text);
    }
}
