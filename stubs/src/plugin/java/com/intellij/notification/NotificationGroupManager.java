// Stand-in for IntelliJ's com.intellij.notification.NotificationGroupManager (not in kotlin-compiler):
// hands out the notification group of an id, one per id, made on first request (balloon, logged).
package com.intellij.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class NotificationGroupManager {
    private static final NotificationGroupManager INSTANCE = new NotificationGroupManager();

    private final Map<String, NotificationGroup> groups = new ConcurrentHashMap<>();

    public static NotificationGroupManager getInstance() {
        return INSTANCE;
    }

    @NotNull
    public NotificationGroup getNotificationGroup(@NotNull String groupId) {
        return groups.computeIfAbsent(groupId, NotificationGroup::balloonGroup);
    }
}
