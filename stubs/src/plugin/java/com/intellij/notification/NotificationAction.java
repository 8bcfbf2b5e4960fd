// Stand-in for IntelliJ's com.intellij.notification.NotificationAction (IDE platform, not in
// kotlin-compiler): an action shown in a notification; performed, it is handed the event and the
// notification (taken from the event's data context under KEY, as the notification passes it).
package com.intellij.notification;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NotificationAction extends DumbAwareAction {
    public NotificationAction(@Nullable String text) {
        super(text);
    }

    @Override
    public final void actionPerformed(@NotNull AnActionEvent e) {
        actionPerformed(e, Notification.KEY.getData(e.getDataContext()));
    }

    public abstract void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification);

    @NotNull
    public static NotificationAction create(@NotNull String text,
                                            @NotNull BiConsumer<? super AnActionEvent, ? super Notification> performAction) {
        return new NotificationAction(text) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                performAction.accept(e, notification);
            }
        };
    }

    @NotNull
    public static NotificationAction createSimpleExpiring(@NotNull String text, @NotNull Runnable performAction) {
        return create(text, (e, notification) -> {
            performAction.run();
            notification.expire();
        });
    }
}
