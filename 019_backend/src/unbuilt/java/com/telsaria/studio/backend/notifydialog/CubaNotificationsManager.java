/*
 * Shows IntelliJ Platform notifications and routes each to one of three notification groups looked
 * up by id: a common group, a log-only group and a successful-operation group. The short
 * showNotification overloads fill in defaults (information type, no project, no listener, no
 * actions, common group) and pass them down to the overload that takes an actions array. That
 * overload moves an over-long caption into the description in bold before it builds and shows the
 * notification. The errorReport and error methods show an error notification and also log a
 * warning built from the caption and description. The logger and the caption limit are the only
 * shared state.
 */
package com.telsaria.studio.backend.notifydialog;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaNotificationsManager {

    private static final Logger log = Logger.getInstance(CubaNotificationsManager.class);

    /**
     * A caption counts as too long only above this limit, so 40 characters stay as the title and
     * 41 are moved.
     */
    private static final int CAPTION_LENGTH_LIMIT = 40;

    /**
     * The group is looked up by id on every call, and this getter is public so callers can create
     * notifications in the common group themselves.
     */
    public static NotificationGroup getCubaGroup() {
        return NotificationGroupManager.getInstance().getNotificationGroup("CUBA Common Notifications");
    }

    private static NotificationGroup getLogOnlyGroup() {
        return NotificationGroupManager.getInstance().getNotificationGroup("CUBA Logs");
    }

    private static NotificationGroup getSuccessfulOperationGroup() {
        return NotificationGroupManager.getInstance().getNotificationGroup("CUBA Successful Operations");
    }

    /**
     * The argument is passed on in the description slot with a null caption, so the text appears
     * as the body with no title.
     */
    public static void showNotification(@Nullable String caption) {
        showNotification(null, caption);
    }

    /**
     * As in the one-argument form, the caption argument is used as the description and the title
     * stays empty.
     */
    public static void showNotification(@Nullable String caption, @Nullable Project project) {
        showNotification(null, caption, project);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description) {
        showNotification(caption, description, NotificationType.INFORMATION);
    }

    /**
     * The caption argument again becomes the description, with an empty title.
     */
    public static void showNotification(@Nullable String caption, @NotNull NotificationType type, @Nullable Project project) {
        showNotification(null, caption, type, project);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description, @Nullable Project project) {
        showNotification(caption, description, NotificationType.INFORMATION, project);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description, @NotNull NotificationType type) {
        showNotification(caption, description, type, null);
    }

    /**
     * Notifications from this and the shorter overloads go to the common group unless a caller
     * passes false further down.
     */
    public static void showNotification(@Nullable String caption, @Nullable String description, @NotNull NotificationType type, @Nullable Project project) {
        showNotification(caption, description, type, project, true);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description, @NotNull NotificationType type,
                                        @Nullable Project project, boolean cubaGroup) {
        showNotification(caption, description, type, project, null, cubaGroup);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description, @NotNull NotificationType type,
                                        @Nullable Project project, @Nullable NotificationListener listener, boolean cubaGroup) {
        showNotification(caption, description, type, project, listener, null, cubaGroup);
    }

    public static void showNotification(@Nullable String caption, @Nullable String description, @NotNull NotificationType type,
                                        @Nullable Project project, @Nullable NotificationListener listener,
                                        @Nullable NotificationAction[] actions, boolean cubaGroup) {
        // a too long caption is moved into the description in bold
        if (isCaptionOverLimit(caption)) {
            // For a 50-character caption X and description D, the description becomes
            // "<b>X</b><p>D" and the title is cleared.
            description = getCaptionInDescription(caption, description);
            caption = null;
        }
        final Notification notification;

        if (cubaGroup) {
            // The null second argument means no subtitle, so the description is the notification
            // content.
            notification = getCubaGroup().createNotification(caption, null, description, type, listener);
        } else {
            notification = getLogOnlyGroup().createNotification(caption, null, description, type, listener);
        }
        // A null array is allowed here and just means no actions, unlike the varargs overload
        // below.
        if (actions != null) {
            for (NotificationAction action : actions) {
                notification.addAction(action);
            }
        }
        notification.notify(project);
    }

    /**
     * This overload has no caption length check and passes description and content separately, as
     * subtitle and content.
     */
    public static void showNotification(@Nullable String caption, @Nullable String description, @Nullable String content,
                                        @NotNull NotificationType type, @Nullable Project project, @Nullable NotificationListener listener,
                                        boolean cubaGroup, @NotNull NotificationAction... actions) {
        final Notification notification;

        if (cubaGroup) {
            notification = getCubaGroup().createNotification(caption, description, content, type, listener);
        } else {
            notification = getLogOnlyGroup().createNotification(caption, description, content, type, listener);
        }

        // The actions are varargs, so a call that lists none gives an empty array and the loop is
        // skipped.
        for (NotificationAction action : actions) {
            notification.addAction(action);
        }
        notification.notify(project);
    }

    public static void showLogOnlyNotification(@NotNull String caption) {
        // An over-long caption is wrapped in bold but still shown on its own, since there is no
        // description to move it into.
        String shownCaption = isCaptionOverLimit(caption) ? getCaptionInDescription(caption) : caption;

        // The two-argument form takes the text as content, and the notification is shown with no
        // project.
        getLogOnlyGroup().createNotification(shownCaption, NotificationType.INFORMATION).notify(null);
    }

    public static void showLogOnlyNotification(@NotNull String caption, @NotNull String description,
                                               @NotNull NotificationType type, @Nullable Project project,
                                               @NotNull NotificationAction... actions) {
        String shownCaption = isCaptionOverLimit(caption) ? getCaptionInDescription(caption) : caption;

        // Here the caption is the title, the description is the content, and no listener is
        // attached.
        Notification notification = getLogOnlyGroup().createNotification(shownCaption, description, type, null);
        for (NotificationAction action : actions) {
            notification.addAction(action);
        }
        notification.notify(project);
    }

    public static void showSuccessfulOperationNotification(@NotNull String caption, @Nullable Project project) {
        String shownCaption = isCaptionOverLimit(caption) ? getCaptionInDescription(caption) : caption;

        // Same bold handling as the log-only form, but the notification goes to the
        // successful-operation group.
        getSuccessfulOperationGroup().createNotification(shownCaption, NotificationType.INFORMATION).notify(project);
    }

    public static void errorReport(@Nullable String caption, @NotNull Throwable th, @Nullable Project project) {
        errorReport(caption, "", th, project);
    }

    public static void errorReport(@Nullable String caption, @Nullable String description, @NotNull Throwable th,
                                   @Nullable Project project) {
        errorReport(caption, description, th, project, null);
    }

    public static void errorReport(@Nullable String caption, @Nullable String description, @NotNull Throwable th,
                                   @Nullable Project project, @Nullable NotificationListener listener) {
        // The cast gives the null a type, so the call goes to the actions-array overload and gets
        // its caption check and the common group.
        showNotification(caption, description, NotificationType.ERROR, project, listener, (NotificationAction[])null, true);
        // The warning is logged after the notification is shown, e.g. caption "Build failed" with
        // empty description logs "Build failed" together with th.
        log.warn(composeMessage(caption, description), th);
    }

    public static void errorReport(@Nullable String caption) {
        // An empty description and no project. This resolves to the overload without a Throwable.
        errorReport(caption, "", null);
    }

    public static void errorReport(@Nullable String caption, @Nullable Project project) {
        errorReport(caption, "", project);
    }

    public static void errorReport(@Nullable String caption, @Nullable String description, @Nullable Project project) {
        showNotification(caption, description, NotificationType.ERROR, project);
        // Without a real error, a new exception is created here so the log entry carries a stack
        // trace from this call site.
        IllegalStateException illegalStateException = new IllegalStateException(composeMessage(caption, description));
        // The log message is only the caption, while the exception text holds the combined caption
        // and description.
        log.warn(caption, illegalStateException);
    }

    public static void error(@Nullable String caption, @Nullable String description, @Nullable Project project) {
        // A null throwable means the warning is logged without a stack trace.
        error(caption, description, null, project);
    }

    public static void error(@Nullable String caption, @Nullable String description, Throwable th, @Nullable Project project) {
        // Unlike errorReport with a Throwable, no listener can be attached here, but the
        // notification still goes to the common group.
        showNotification(caption, description, NotificationType.ERROR, project);
        log.warn(composeMessage(caption, description), th);
    }

    private static String composeMessage(@Nullable String caption, @Nullable String description) {
        // Blank parts are dropped before joining, so ("Save", "disk full") gives "Save: disk
        // full", (null, "x") gives "x", and two blanks give "".
        return StreamEx.of(caption, description).filter(StringUtils::isNotBlank).joining(": ");
    }

    /**
     * The contract lets static analysis know that a null caption is never over the limit.
     */
    @Contract("null -> false")
    private static boolean isCaptionOverLimit(@Nullable String caption) {
        return caption != null && caption.length() > CAPTION_LENGTH_LIMIT;
    }

    private static String getCaptionInDescription(@NotNull String caption, @Nullable String description) {
        // "<p>" splits the bold caption from the description, and a null description leaves only
        // the bold caption.
        return description == null ? getCaptionInDescription(caption) : getCaptionInDescription(caption) + "<p>" + description;
    }

    private static String getCaptionInDescription(@NotNull String caption) {
        return "<b>" + caption + "</b>";
    }
}
