/*
 * Receives subscription and trial-activation events from the message bus and turns them into IDE
 * dialogs and notifications. Every UI call is queued with invokeLater so it runs on the event
 * dispatch thread, whatever thread published the event. The notice dialogs share one pattern: OK
 * at index 0 as the default and a store button at index 1, whose choice opens the store page in
 * the browser. All dialogs and notifications use the first open project with a parsed CUBA model
 * as parent, or null when none is open.
 */
package com.telsaria.studio.intellij.ui.subscription;

import com.telsaria.studio.backend.lc.SubscriptionEventsListener;
import com.telsaria.studio.backend.license.TrialSubscriptionActivatedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.util.messages.MessageBus;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.UtilResourceBundle.message;

public class StudioEventsHandler implements SubscriptionEventsListener, TrialSubscriptionActivatedListener {

    private static final String storeUrl = "https://www.vendor.example/store/#/store/studio";

    private static final Logger log = Logger.getInstance(StudioEventsHandler.class);

    /**
     * Each subscription takes its own connection from the bus, registering this one instance for
     * both listener topics.
     */
    public StudioEventsHandler(MessageBus messageBus) {
        messageBus.connect().subscribe(SubscriptionEventsListener.TOPIC, this);
        messageBus.connect().subscribe(TrialSubscriptionActivatedListener.topic, this);
    }

    @Nullable
    public static Project findCubaProject() {
        // Scans open projects in order and returns the first whose CUBA model is parsed; null when
        // there is none, which the dialog and notification calls then receive as their project.
        return Arrays.stream(ProjectManager.getInstance().getOpenProjects())
                .filter(StudioProject::isCubaProjectParsed)
                .findFirst()
                .orElse(null);
    }

    /**
     * Turns the remaining day count into message text: 0 gives today, 1 gives tomorrow, and 5
     * gives "in 5 days".
     */
    public void showExpirationNotice(long timeout) {
        String time;
        if (timeout == 0) {
            time = "today at 11:59 pm";
        } else if (timeout == 1) {
            time = "tomorrow at 11:59 pm";
        } else {
            time = "in " + timeout + " days";
        }
        String[] choices = {"OK", message("TSE.open")};
        ApplicationManager.getApplication().invokeLater(() -> {
            int choice = Messages.showIdeaMessageDialog(findCubaProject(), message("TSE.aboutTo", time),
                    message("TSE.title"), choices, 0, null, null);
            // Index 1 is the second entry of choices, the store button.
            if (choice == 1) {
                BrowserUtil.browse(storeUrl);
            }
        });
    }

    public void showDoneNotice() {
        String[] choices = {"OK", message("TSE.open")};
        ApplicationManager.getApplication().invokeLater(() -> {
            int choice = Messages.showIdeaMessageDialog(findCubaProject(), message("TSE.done"),
                    message("TSE.title"), choices, 0, null, null);
            if (choice == 1) {
                BrowserUtil.browse(storeUrl);
            }
        });
    }

    /**
     * Same flow as the done notice but with the SE message and title keys.
     */
    public void showSeDoneNotice() {
        String[] choices = {"OK", message("TSE.open")};
        ApplicationManager.getApplication().invokeLater(() -> {
            int choice = Messages.showIdeaMessageDialog(findCubaProject(), message("SE.done"),
                    message("SE.title"), choices, 0, null, null);
            if (choice == 1) {
                BrowserUtil.browse(storeUrl);
            }
        });
    }

    @Override
    public void trialSubscriptionActivated(boolean isSuccessful) {
        ApplicationManager.getApplication().invokeLater(() -> {
            // Success shows an information notification, failure an error one.
            if (isSuccessful) {
                CubaNotificationsManager.showNotification(message("TSA.success"), NotificationType.INFORMATION,
                        findCubaProject());
            } else {
                CubaNotificationsManager.showNotification(message("TSA.failed"), NotificationType.ERROR,
                        findCubaProject());
            }
        });
    }

}
