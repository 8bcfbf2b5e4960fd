/*
 * Shows IDE notifications through IntelliJ notification groups and logs errors. The many
 * showNotification overloads fill in defaults (no caption, INFORMATION type, no project, no
 * listener) and end in the array-taking overload, which moves overlong captions into the
 * description, picks a group, attaches actions and calls notify. The error methods reuse that path
 * with ERROR type, then write a warning to the logger. Captions over 40 characters are shown as a
 * bold prefix of the body instead of as the title.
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

  /**
   * Receives the warnings written by the error methods, each with a throwable so a stack trace is
   * recorded.
   */
  private static final Logger log = Logger.getInstance(CubaNotificationsManager.class);
  /**
   * Captions longer than this many characters are moved into the notification body, because
   * isCaptionOverLimit uses a strict greater-than test.
   */
  private static final int CAPTION_LENGTH_LIMIT = 40;

  /**
   * Balloon group used when needAddToCubaNotificationGroup is true; the third constructor argument
   * asks the platform to also log these notifications by default.
   */
  public static final NotificationGroup CUBA_GROUP = new NotificationGroup("CUBA Common Notifications",
      NotificationDisplayType.BALLOON, true);

  /**
   * Group that records notifications in the event log without popping a balloon; used when
   * needAddToCubaNotificationGroup is false and by showLogOnlyNotification.
   */
  private static final NotificationGroup LOG_ONLY_GROUP = NotificationGroup.logOnlyGroup("CUBA Logs");
  private static final NotificationGroup SUCCESSFUL_OPERATION_GROUP = NotificationGroup.balloonGroup("CUBA Successful Operations");

  /**
   * The caption lands in the second String parameter of the two-String overload, so it is shown as
   * the description and the title stays null.
   */
  public static void showNotification(final @Nullable String caption) {
    CubaNotificationsManager.showNotification(null, caption);
  }

  /**
   * Passing null first selects the caption-description-project overload, so the given text again
   * becomes the description.
   */
  public static void showNotification(final @Nullable String caption, @Nullable Project project) {
    CubaNotificationsManager.showNotification(null, caption, project);
  }

  public static void showNotification(final @Nullable String caption, final @Nullable String description) {
    CubaNotificationsManager.showNotification(caption, description, NotificationType.INFORMATION);
  }

  /**
   * Here too the given caption is forwarded as the description, with no title.
   */
  public static void showNotification(final @Nullable String caption, @NotNull final NotificationType type, @Nullable Project project) {
    CubaNotificationsManager.showNotification( null, caption, type, project);
  }

  public static void showNotification(final @Nullable String caption, final @Nullable String description,
                                      @Nullable Project project) {
    CubaNotificationsManager.showNotification(caption, description, NotificationType.INFORMATION, project);
  }
  public static void showNotification(final @Nullable String caption, final @Nullable String description,
                                      @NotNull final NotificationType type) {
    // The cast picks the Project overload over the one taking a boolean or listener.
    CubaNotificationsManager.showNotification(caption, description, type, (Project)null);
  }

  public static void showNotification(final @Nullable String caption, final @Nullable String description,
                                      @NotNull final NotificationType type, @Nullable Project project) {
    CubaNotificationsManager.showNotification(caption, description, type, project, true);
  }

  public static void showNotification(final @Nullable String caption, final @Nullable String description,
                                      @NotNull final NotificationType type, @Nullable Project project,
                                      boolean needAddToCubaNotificationGroup) {
    // The listener cast selects the varargs overload, which is then called with no actions.
    CubaNotificationsManager.showNotification(caption, description, type, project, (NotificationListener)null, needAddToCubaNotificationGroup);
  }

  /**
   * Show a notification with actions
   * @param caption - title of notification
   * @param description - text of notification
   * @param type - type of notification
   * @param project - current project
   * @param listener - listener for notification, must be not null if {@param description} contains <b>HTML</b>,
   * so that you can handle events on reference
   * @param needAddToCubaNotificationGroup - true if notification need to add in {@link CubaNotificationsManager#CUBA_GROUP}, else false
   * @param actions - notification actions
   */
  public static void showNotification(final @Nullable String caption, final @Nullable String description,
                                      @NotNull final NotificationType type, @Nullable Project project,
                                      @Nullable NotificationListener listener, boolean needAddToCubaNotificationGroup,
                                      @NotNull NotificationAction... actions) {
    // Reorders arguments so the varargs array reaches the array-taking overload below.
    showNotification(caption, description, type, project, listener, actions, needAddToCubaNotificationGroup);
  }

  public static void showNotification(@Nullable String caption, @Nullable String description, @NotNull NotificationType type,
                                      @Nullable Project project, @Nullable NotificationListener listener,
                                      @Nullable NotificationAction[] actions, boolean needAddToCubaNotificationGroup) {
    // Example: a 50-character caption with description "Done" becomes title null and body
    // "<b>caption</b><p>Done"; with a null description the body is only the bold caption.
    if (isCaptionOverLimit(caption)) {
      description = getCaptionInDescription(caption, description);
      caption = null;
    }
    Notification notification;
    if (needAddToCubaNotificationGroup)
      notification = CUBA_GROUP.createNotification(caption, null, description, type, listener);
    else
      notification = LOG_ONLY_GROUP.createNotification(caption, null, description, type, listener);

    // The array parameter is nullable here, so the loop is guarded; each action is added in array
    // order.
    if (actions != null)
      for (NotificationAction action : actions) {
        notification.addAction(action);
      }
    notification.notify(project);
  }
  /**
   * Passes caption, subtitle and content straight to the group with no length check, so long
   * captions stay as the title here.
   */
  public static void showNotification(@Nullable String caption, @Nullable String description, @Nullable String text,
                                      @NotNull NotificationType type, @Nullable Project project,
                                      @Nullable NotificationListener listener, boolean needAddToCubaNotificationGroup,
                                      @NotNull NotificationAction... actions) {
    Notification notification = needAddToCubaNotificationGroup ?
        CUBA_GROUP.createNotification(caption, description, text, type, listener)
        :  LOG_ONLY_GROUP.createNotification(caption, description, text, type, listener);

    for (NotificationAction action : actions) {
      notification.addAction(action);
    }
    notification.notify(project);
  }

  public static void showLogOnlyNotification(@NotNull String caption) {
    // createNotification with content and type shows this string as the body, bolded when longer
    // than 40 characters.
    caption = isCaptionOverLimit(caption) ? getCaptionInDescription(caption) : caption;
    // notify(null) shows the entry without tying it to a project.
    LOG_ONLY_GROUP.createNotification(caption, NotificationType.INFORMATION).notify(null);
  }

  public static void showSuccessfulOperationNotification(@NotNull String caption, @Nullable Project project) {
    caption = isCaptionOverLimit(caption) ? getCaptionInDescription(caption) : caption;
    // Successful operations use their own balloon group, separate from CUBA_GROUP.
    SUCCESSFUL_OPERATION_GROUP.createNotification(caption, NotificationType.INFORMATION).notify(project);
  }

  public static void error(@Nullable String caption, @NotNull Throwable th, @Nullable Project project) {
    // Forwards an empty description, so the notification shows only the caption, or the bolded
    // caption followed by a paragraph break when it is long.
    error(caption, "", th, project);
  }
  public static void error(@Nullable String caption, @Nullable String description, @NotNull Throwable th, @Nullable Project project) {
    CubaNotificationsManager.showNotification( caption, description, NotificationType.ERROR, project);
    // The log keeps the original caption even when the shown notification moved it into the body.
    log.warn(caption, th);
    // Exception statistics are per project, so they are skipped when no project is given.
    if (project != null)
      StatManager.getInstance(project).onException(th);
  }

  public static void error(@Nullable String caption) {
    // The "" argument is a String, so this resolves to the caption-description-project overload,
    // not the Throwable one.
    error(caption, "", null);
  }

  public static void error(@Nullable String caption, @Nullable Project project){
    error(caption, "", project);
  }

  public static void error(@Nullable String caption, @Nullable String description, @Nullable Project project){
    CubaNotificationsManager.showNotification( caption, description, NotificationType.ERROR, project);
    // No throwable is given, so a new exception is created only so that the log entry carries the
    // caller's stack trace.
    log.warn(caption, new IllegalStateException());
  }

  /**
   * The contract tells static analysis that a null caption never counts as too long, which lets
   * callers skip their own null checks.
   */
  @Contract("null -> false")
  private static boolean isCaptionOverLimit(@Nullable String caption) {
    return caption != null && caption.length() > CAPTION_LENGTH_LIMIT;
  }

  private static String getCaptionInDescription(@NotNull String caption, @Nullable String description) {
    // The description, when present, follows the bold caption after a "<p>" break, giving an HTML
    // body.
    return description == null ? getCaptionInDescription(caption) : getCaptionInDescription(caption) + "<p>" + description;
  }

  private static String getCaptionInDescription(@NotNull String caption) {
    return "<b>" + caption + "</b>";
  }
}
