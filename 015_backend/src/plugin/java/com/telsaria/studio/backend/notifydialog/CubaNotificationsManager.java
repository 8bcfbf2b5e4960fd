/*
 * Shows plugin messages as IDE notifications and pairs error notifications with warnings in the
 * IDE log. Most overloads fill in defaults (no caption, INFORMATION type, no project, the balloon
 * group, no listener or actions) and hand off down a chain to the seven-argument showNotification.
 * That method moves an over-long caption into bold text at the head of the body, picks a group,
 * attaches actions and fires the notification. The error and errorReport methods show an ERROR
 * notification first and then log a warning whose text comes from composeMessage. The log-only
 * methods, the success method and the subtitle overload create their notifications directly and
 * skip this chain.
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

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaNotificationsManager {

    private static final Logger log = Logger.getInstance(CubaNotificationsManager.class);

    /**
     * Only captions longer than this count as too long: a 40-character caption stays the title,
     * while a 41-character one is moved into the body.
     */
    private static final int CAPTION_LENGTH_LIMIT = 40;
    /**
     * Balloon group used whenever useCubaGroup is true, which is the default that the shorter
     * overloads pass down.
     */
    public static final NotificationGroup CUBA_GROUP =
            new NotificationGroup("CUBA Common Notifications", NotificationDisplayType.BALLOON, true);
    /**
     * Used when useCubaGroup is false and by both showLogOnlyNotification methods.
     */
    private static final NotificationGroup LOG_ONLY_GROUP = NotificationGroup.logOnlyGroup("CUBA Logs");
    private static final NotificationGroup SUCCESSFUL_OPERATION_GROUP =
            NotificationGroup.balloonGroup("CUBA Successful Operations");

    /**
     * Shows an INFORMATION notification with no caption and no project.
     */
    public static void showNotification(@Nullable String description) {
        showNotification(null, description);
    }

    public static void showNotification(@Nullable String description, @Nullable Project project) {
        showNotification(null, description, project);
    }
    public static void showNotification(@Nullable String caption, @Nullable String description) {
        showNotification(caption, description, NotificationType.INFORMATION);
    }

    public static void showNotification(@Nullable String description,
                                        @NotNull NotificationType type,
                                        @Nullable Project project) {
        showNotification(null, description, type, project);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description, @Nullable Project project) {
        showNotification(caption, description, NotificationType.INFORMATION, project);
    }

    public static void showNotification(@Nullable String caption,
                                        @Nullable String description,
                                        @NotNull NotificationType type) {
        showNotification(caption, description, type, null);
    }

    public static void showNotification(@Nullable String caption,
                                        @Nullable String description,
                                        @NotNull NotificationType type,
                                        @Nullable Project project) {
        showNotification(caption, description, type, project, true);
    }

    /**
     * Callers that reach this overload choose the group explicitly; every shorter overload above
     * it passes true.
     */
    public static void showNotification(@Nullable String caption,
                                        @Nullable String description,
                                        @NotNull NotificationType type,
                                        @Nullable Project project,
                                        boolean useCubaGroup) {
        showNotification(caption, description, type, project, null, useCubaGroup);
    }

    public static void showNotification(@Nullable String caption,
                                        @Nullable String description,
                                        @NotNull NotificationType type,
                                        @Nullable Project project,
                                        @Nullable NotificationListener listener,
                                        boolean useCubaGroup) {
        showNotification(caption, description, type, project, listener, null, useCubaGroup);
    }

    public static void showNotification(@Nullable String caption,
                                        @Nullable String description,
                                        @NotNull NotificationType type,
                                        @Nullable Project project,
                                        @Nullable NotificationListener listener,
                                        @Nullable NotificationAction[] actions,
                                        boolean useCubaGroup) {

        // Stays null unless the caption is too long, so the null checks in createNotification
        // below fall back to the plain description.
        String descriptionComposite = null;
        // Example: a 50-character caption C with description D yields body "<b>C</b><p>D" and no
        // title; with a null description the body is just "<b>C</b>".
        if (isCaptionOverLimit(caption)) {
            descriptionComposite = getCaptionInDescription(caption, description);
            // The caption is cleared so its text appears only once, inside the body.
            caption = null;
        }

        Notification notification;

        if (useCubaGroup) {
            notification = CUBA_GROUP.createNotification(caption,
                    null, descriptionComposite != null ? descriptionComposite : description, type, listener);
        } else {
            notification = LOG_ONLY_GROUP.createNotification(caption,
                    null, descriptionComposite != null ? descriptionComposite : description, type, listener);
        }
        // Unlike the varargs overloads, this array may be null; the shorter overloads always pass
        // null here.
        if (actions != null)
            for (NotificationAction action : actions) {
                notification.addAction(action);
            }
        notification.notify(project);
    }

    /**
     * Title, subtitle and content pass through unchanged, with no caption-length check, so a long
     * title stays a title.
     */
    public static void showNotification(@Nullable String title,
                                        @Nullable String subtitle,
                                        @Nullable String content,
                                        @NotNull NotificationType type,
                                        @Nullable Project project,
                                        @Nullable NotificationListener listener,
                                        boolean useCubaGroup,
                                        @NotNull NotificationAction... actions) {
        final Notification notification = useCubaGroup ?
                CUBA_GROUP.createNotification(title, subtitle, content, type, listener) :
                LOG_ONLY_GROUP.createNotification(title, subtitle, content, type, listener);
        // The actions array is not null-checked here.
        for (NotificationAction action : actions) {
            notification.addAction(action);
        }
        notification.notify(project);
    }

    /**
     * A long caption is wrapped in bold but kept as the title rather than moved to a body, and the
     * notification is always sent with no project.
     */
    public static void showLogOnlyNotification(@NotNull String caption) {
        String title = caption;
        if (isCaptionOverLimit(caption))
            title = getCaptionInDescription(caption);
        LOG_ONLY_GROUP.createNotification(title, NotificationType.INFORMATION).notify(null);
    }

    public static void showLogOnlyNotification(@NotNull String caption,
                                               @NotNull String description,
                                               @NotNull NotificationType notificationType,
                                               @Nullable Project project,
                                               @NotNull NotificationAction... actions) {
        String title = caption;
        if (isCaptionOverLimit(caption))
            title = getCaptionInDescription(caption);
        // No listener is attached; only the given project and actions reach the notification.
        Notification notification = LOG_ONLY_GROUP.createNotification(title, description, notificationType, null);
        for (NotificationAction action : actions) {
            notification.addAction(action);
        }
        notification.notify(project);
    }

    /**
     * Uses the same bold wrapping for long captions, but sends through the success balloon group
     * with the given project.
     */
    public static void showSuccessfulOperationNotification(@NotNull String caption,
                                                           @Nullable Project project) {
        String title = caption;
        if (isCaptionOverLimit(caption))
            title = getCaptionInDescription(caption);
        SUCCESSFUL_OPERATION_GROUP.createNotification(title, NotificationType.INFORMATION).notify(project);
    }

    /**
     * The empty description is dropped by composeMessage, so the logged message is just the
     * caption.
     */
    public static void errorReport(@Nullable String caption, @NotNull Throwable th, @Nullable Project project) {
        errorReport(caption, "", th, project);
    }

    public static void errorReport(@Nullable String caption, @Nullable String description, @NotNull Throwable th, @Nullable Project project) {
        errorReport(caption, description, th, project, null);
    }

    public static void errorReport(@Nullable String caption,
                                   @Nullable String description,
                                   @NotNull Throwable th,
                                   @Nullable Project project,
                                   @Nullable NotificationListener listener) {
        // Always shown in the balloon group with no actions, before the warning is logged with the
        // given throwable.
        showNotification(caption, description, NotificationType.ERROR, project, listener, null, true);
        log.warn(composeMessage(caption, description), th);
    }

    /**
     * The null argument resolves to the (caption, description, project) overload, since an empty
     * string cannot match the Throwable parameter.
     */
    public static void errorReport(@Nullable String caption) {
        errorReport(caption, "", null);
    }

    public static void errorReport(@Nullable String caption, @Nullable Project project) {
        errorReport(caption, "", project);
    }

    /**
     * No throwable is supplied, so an IllegalStateException carrying the composed text is created
     * to give the log entry a stack trace from this call.
     */
    public static void errorReport(@Nullable String caption, @Nullable String description, @Nullable Project project) {
        showNotification(caption, description, NotificationType.ERROR, project);
        Throwable th = new IllegalStateException(composeMessage(caption, description));
        // The log message holds only the caption; the description appears in the exception's
        // message.
        log.warn(caption, th);
    }

    public static void error(@Nullable String caption, @Nullable String description, @Nullable Project project) {
        // Passes a null throwable, so the warning is logged without a stack trace.
        error(caption, description, null, project);
    }

    public static void error(@Nullable String caption, @NotNull Throwable th,
                             @Nullable Project project) {
        error(caption, "", th, project);
    }

    /**
     * The throwable is unannotated because the three-argument overload passes null.
     */
    public static void error(@Nullable String caption, @Nullable String description, Throwable th, @Nullable Project project) {
        showNotification(caption, description, NotificationType.ERROR, project);
        log.warn(composeMessage(caption, description), th);
    }

    /**
     * Drops null and blank parts before joining: ("Build failed", "Timeout") gives "Build failed:
     * Timeout", ("Build failed", "") gives "Build failed", and two nulls give an empty string.
     */
    private static String composeMessage(@Nullable String caption, @Nullable String description) {
        return StreamEx.of(caption, description)
                .filter(StringUtils::isNotBlank)
                .joining(": ");
    }

    @Contract("null -> false")
    private static boolean isCaptionOverLimit(@Nullable String caption) {
        return caption != null && caption.length() > CAPTION_LENGTH_LIMIT;
    }

    /**
     * A null description gives only the bold caption; otherwise the caption and description are
     * separated by a paragraph tag.
     */
    private static String getCaptionInDescription(@NotNull String caption, @Nullable String description) {
        return description == null ?
                getCaptionInDescription(caption) :
                getCaptionInDescription(caption) + "<p>" + description;
    }

    private static String getCaptionInDescription(@NotNull String caption) {
        return "<b>" + caption + "</b>";
    }
}
