// Stand-in for IntelliJ's com.intellij.notification.Notifications (not in kotlin-compiler): the bus
// the callers post notifications to; without the IDE's balloons and event log a notification goes to
// the log (Notification.notify).
package com.intellij.notification;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Notifications {
    void notify(@NotNull Notification notification);

    final class Bus {
        private Bus() {
        }

        public static void notify(@NotNull Notification notification) {
            notify(notification, null);
        }

        public static void notify(@NotNull Notification notification, @Nullable Project project) {
            notification.notify(project);
        }
    }
}
