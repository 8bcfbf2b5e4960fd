/*
 * Shows IDE notifications for the plugin through three groups: a balloon group, a log-only group
 * and a balloon group for successful operations. Most showNotification overloads fill in defaults
 * and pass down the chain: no caption, INFORMATION type, no project, balloon on, no listener and
 * no actions. The chain ends at the seven-argument version that creates and posts the
 * notification. Captions over 40 characters are turned into bold text: they either move into the
 * description or stay as the wrapped caption. The error overloads show an ERROR balloon, log a
 * warning and hand a throwable to ErrorReporterManager for a background Sentry report.
 */
package com.telsaria.studio.backend.notifydialog;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaNotificationsManager {
    private static final Logger log = Logger.getInstance(CubaNotificationsManager.class);
    private static final int CAPTION_LENGTH_LIMIT = 40;

    public static final NotificationGroup CUBA_GROUP = new NotificationGroup("CUBA Common Notifications",
            NotificationDisplayType.BALLOON, true);

    private static final NotificationGroup LOG_ONLY_GROUP = NotificationGroup.logOnlyGroup("CUBA Logs");
    private static final NotificationGroup SUCCESSFUL_OPERATION_GROUP = NotificationGroup.balloonGroup("CUBA Successful Operations");

    public static void showNotification(@Nullable String caption) {
        // The single string is passed as the description with a null caption, so it appears as the
        // body text.
        showNotification(null, caption);
    }

    public static void showNotification(@Nullable String caption, @Nullable Project project) {
        // Passes the text as the description with a null caption, resolving to the caption,
        // description and project overload.
        showNotification(null, caption, project);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description) {
        showNotification(caption, description, NotificationType.INFORMATION);
    }

    public static void showNotification(@Nullable String caption, @NotNull NotificationType notificationType,
                                        @Nullable Project project) {
        // The caption argument is passed in the description slot with a null caption.
        showNotification(null, caption, notificationType, project);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description,
                                        @Nullable Project project) {
        showNotification(caption, description, NotificationType.INFORMATION, project);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description,
                                        @NotNull NotificationType notificationType) {
        showNotification(caption, description, notificationType, null);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description,
                                        @NotNull NotificationType notificationType, @Nullable Project project) {
        showNotification(caption, description, notificationType, project, true);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description,
                                        @NotNull NotificationType notificationType, @Nullable Project project,
                                        boolean balloon) {
        showNotification(caption, description, notificationType, project, null, balloon);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description,
                                        @NotNull NotificationType notificationType, @Nullable Project project,
                                        @Nullable NotificationListener listener, boolean balloon) {
        showNotification(caption, description, notificationType, project, listener, null, balloon);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description,
                                        @NotNull NotificationType notificationType, @Nullable Project project,
                                        @Nullable NotificationListener listener, @Nullable NotificationAction[] actions,
                                        boolean balloon) {
        // A long caption is moved into the body. For example, a 45-character caption with
        // description "d" becomes the description "<b>caption</b><p>d" with a null caption. With a
        // null description it becomes just "<b>caption</b>".
        if (isCaptionOverLimit(caption)) {
            description = getCaptionInDescription(caption, description);
            caption = null;
        }

        Notification notification;
        // A balloon pops up through CUBA_GROUP; otherwise the notification only goes to the event
        // log.
        if (balloon) {
            notification = CUBA_GROUP.createNotification(caption, null, description, notificationType, listener);
        } else {
            notification = LOG_ONLY_GROUP.createNotification(caption, null, description, notificationType, listener);
        }

        // A null array adds no actions.
        if (actions != null) {
            for (NotificationAction action : actions) {
                notification.addAction(action);
            }
        }

        notification.notify(project);
    }

    /**
     * Unlike the seven-argument version, this one passes the caption unchanged whatever its
     * length. captionEndMsg goes in the second argument of createNotification, where the other
     * version passes null.
     */
    public static void showNotification(@Nullable String caption, @Nullable String captionEndMsg,
                                        @Nullable String description, @NotNull NotificationType notificationType,
                                        @Nullable Project project, @Nullable NotificationListener listener,
                                        boolean balloon, @NotNull NotificationAction... actions) {
        Notification notification = balloon
                ? CUBA_GROUP.createNotification(caption, captionEndMsg, description, notificationType, listener)
                : LOG_ONLY_GROUP.createNotification(caption, captionEndMsg, description, notificationType, listener);

        for (NotificationAction action : actions) {
            notification.addAction(action);
        }

        notification.notify(project);
    }

    /**
     * An over-long caption here is wrapped in bold but stays the caption, since there is no
     * description to move it into. The notification is posted with no project.
     */
    public static void showLogOnlyNotification(@NotNull String caption) {
        if (isCaptionOverLimit(caption)) {
            caption = getCaptionInDescription(caption);
        }

        LOG_ONLY_GROUP.createNotification(caption, NotificationType.INFORMATION).notify(null);
    }

    /**
     * Same caption wrapping as above. No listener is passed and actions may be empty.
     */
    public static void showLogOnlyNotification(@NotNull String caption, @NotNull String description,
                                               @NotNull NotificationType notificationType,
                                               @Nullable Project project, @NotNull NotificationAction... actions) {
        if (isCaptionOverLimit(caption)) {
            caption = getCaptionInDescription(caption);
        }
        Notification notification = LOG_ONLY_GROUP.createNotification(caption, description, notificationType, null);
        for (NotificationAction action : actions) {
            notification.addAction(action);
        }
        notification.notify(project);
    }

    /**
     * Successful-operation notices use their own balloon group, with the same bold wrapping for
     * captions over the limit.
     */
    public static void showSuccessfulOperationNotification(@NotNull String caption, @Nullable Project project) {
        if (isCaptionOverLimit(caption)) {
            caption = getCaptionInDescription(caption);
        }

        SUCCESSFUL_OPERATION_GROUP.createNotification(caption, NotificationType.INFORMATION).notify(project);
    }

    public static void error(@Nullable String caption, @NotNull Throwable th,
                             @Nullable Project project) {
        // An empty description is passed, so a caption over the limit becomes "<b>caption</b><p>"
        // in the body.
        error(caption, "", th, project);
    }

    public static void error(@Nullable String caption, @Nullable String description, @NotNull Throwable th,
                             @Nullable Project project) {
        error(caption, description, th, project, null);
    }

    public static void error(@Nullable String caption, @Nullable String description, @NotNull Throwable th,
                             @Nullable Project project, @Nullable NotificationListener listener) {

        // The error is always shown as a balloon with no actions before it is logged and reported.
        showNotification(caption, description, NotificationType.ERROR, project, listener, null, true);


        log.warn(caption, th);
        // The report is skipped in internal mode and is otherwise sent from a background task, so
        // this call does not wait for it.
        ErrorReporterManager.sendExceptionEvent(project, th);
    }

    public static void error(@Nullable String caption) {
        // The empty string and the null project resolve to the description-only error overload,
        // not to the one that takes a Throwable.
        error(caption, "", null);
    }

    public static void error(@Nullable String caption, @Nullable Project project) {
        error(caption, "", project);
    }

    /**
     * With no throwable given, an IllegalStateException carrying the description is created. The
     * log and the Sentry report then get a stack trace pointing at this method.
     */
    public static void error(@Nullable String caption, @Nullable String description, @Nullable Project project) {
        showNotification(caption, description, NotificationType.ERROR, project);

        Throwable th = new IllegalStateException(description);
        log.warn(caption, th);
        ErrorReporterManager.sendExceptionEvent(project, th);
    }

    @Contract("null -> false")
    private static boolean isCaptionOverLimit(@Nullable String caption) {
        // The limit is strict: a 40-character caption stays as it is, while a 41-character one is
        // moved or wrapped.
        return caption != null && caption.length() > CAPTION_LENGTH_LIMIT;
    }

    /**
     * Bold caption, then a paragraph break and the description. A null description yields the bold
     * caption alone.
     */
    private static String getCaptionInDescription(@NotNull String caption, @Nullable String description) {
        return description == null ? getCaptionInDescription(caption)
                : getCaptionInDescription(caption) + "<p>" + description;
    }

    private static String getCaptionInDescription(@NotNull String caption) {
        return "<b>" + caption + "</b>";
    }
}
