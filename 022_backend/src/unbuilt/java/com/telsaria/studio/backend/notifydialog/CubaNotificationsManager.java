/*
 * Shows IDE notifications through static helpers backed by four notification groups: balloon,
 * no-balloon, log-only and successful-operation. Each showNotification overload fills in defaults
 * and calls the next one, ending in the seven-argument version. The defaults are a null caption,
 * INFORMATION type, null project, null listener, no actions and balloon true. Captions over the
 * length limit are wrapped in bold and moved into the description or text. error shows an error
 * notification, logs a warning and reports the exception to StatManager when both the exception
 * and a project are given.
 */
package com.telsaria.studio.backend.notifydialog;

import com.telsaria.studio.backend.stat.StatManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaNotificationsManager implements ProjectComponent {
    private static final Logger log = Logger.getInstance(CubaNotificationsManager.class);
    /**
     * Only lengths strictly above 40 count as too long, so a 40-character caption stays a caption.
     */
    private static final int CAPTION_LENGTH_LIMIT = 40;

    /**
     * The third argument makes the group write its notifications to the event log as well as
     * showing balloons.
     */
    public static final NotificationGroup CUBA_GROUP = new NotificationGroup("CUBA",
            NotificationDisplayType.BALLOON, true);
    /**
     * Display type NONE means nothing pops up, but entries still reach the event log.
     */
    public static final NotificationGroup CUBA_GROUP_NO_BALLOON = new NotificationGroup("CubaNoBalloon",
            NotificationDisplayType.NONE, true);
    private static final NotificationGroup LOG_ONLY_GROUP = NotificationGroup.logOnlyGroup("CubaOnlyLog");
    private static final NotificationGroup SUCCESSFUL_OPERATION_GROUP = NotificationGroup.balloonGroup("CUBA Successful Operation");


    public static void showNotification(@Nullable String description) {
        showNotification(null, description);
    }

    public static void showNotification(@Nullable String description, @Nullable Project project) {
        showNotification(null, description, project);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description) {
        showNotification(caption, description, NotificationType.INFORMATION);
    }

    public static void showNotification(@Nullable String description, @NotNull NotificationType type,
                                        @Nullable Project project) {
        showNotification(null, description, type, project);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description,
                                        @Nullable Project project) {
        showNotification(caption, description, NotificationType.INFORMATION, project);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description,
                                        @NotNull NotificationType type) {
        showNotification(caption, description, type, null);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description,
                                        @NotNull NotificationType type, @Nullable Project project) {
        showNotification(caption, description, type, project, true);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description,
                                        @NotNull NotificationType type, @Nullable Project project, boolean balloon) {
        showNotification(caption, description, type, project, null, balloon);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description,
                                        @NotNull NotificationType type, @Nullable Project project,
                                        @Nullable NotificationListener listener, boolean balloon) {
        showNotification(caption, description, type, project, listener, null, balloon);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description,
                                        @NotNull NotificationType type, @Nullable Project project,
                                        @Nullable NotificationListener listener, @Nullable NotificationAction[] actions, boolean balloon) {
        // Long captions are moved into the description in bold
        if (isCaptionOverLimit(caption)) {
            description = getCaptionInDescription(caption, description);
            caption = null;
        }

        Notification notification;
        if (balloon) {
            notification = CUBA_GROUP.createNotification(caption,null,
                    description, type, listener);
        } else {
            notification = CUBA_GROUP_NO_BALLOON.createNotification(caption, null,
                    description, type, listener);
        }

        // Actions are attached before notify so that they appear on the shown notification.
        if (actions != null) {
            for (NotificationAction action : actions) {
                notification.addAction(action);
            }
        }
        // A null project shows the notification without tying it to a particular project.
        notification.notify(project);
    }

    public static void showLogOnlyNotification(@NotNull String caption) {
        // These groups take a single text, so an over-long caption is bolded in place rather than
        // split into caption and description.
        String text = isCaptionOverLimit(caption) ?
                getCaptionInDescription(caption) :
                caption;

        LOG_ONLY_GROUP.createNotification(text, NotificationType.INFORMATION)
                .notify(null);
    }

    public static void showSuccessfulOperationNotification(@NotNull String caption, @Nullable Project project) {
        String text = isCaptionOverLimit(caption) ?
                getCaptionInDescription(caption) :
                caption;

        SUCCESSFUL_OPERATION_GROUP.createNotification(text, NotificationType.INFORMATION)
                .notify(project);
    }

    public static void error(@Nullable String caption, @Nullable Throwable e, @Nullable Project project) {
        // Passes "" rather than null, so an over-long caption yields "<b>caption</b><p>" with an
        // empty paragraph.
        error(caption, "", e, project);
    }

    public static void error(@Nullable String caption, @Nullable String description, @Nullable Throwable e, @Nullable Project project) {
        // The error notification is always a balloon shown without the project; the project is
        // only used for the stat report below.
        showNotification(caption, description, NotificationType.ERROR);
        // The caption is logged as the message, and the exception may be null.
        log.warn(caption, e);
        if (e != null && project != null) {
            StatManager.getInstance(project).onException(e);
        }
    }

    @Contract("null -> false")
    private static boolean isCaptionOverLimit(@Nullable String caption) {
        return caption != null && caption.length() > CAPTION_LENGTH_LIMIT;
    }

    private static String getCaptionInDescription(@NotNull String caption, @Nullable String description) {
        // A null description leaves the bolded caption alone, with no empty paragraph after it.
        return description == null ?
                getCaptionInDescription(caption) :
                getCaptionInDescription(caption) + "<p>" + description;
    }

    private static String getCaptionInDescription(@NotNull String caption) {
        return "<b>" + caption + "</b>";
    }
}
