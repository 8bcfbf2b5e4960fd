/*
 * Turns license events arriving on the message bus into IDE feedback. The constructor subscribes
 * this one object to four topics. Concurrent usage updates are applied to the shared license
 * object, or show the usage dialog when no state change is available. Trial offers, subscription
 * results and expiry notices are shown later on the UI thread. A switch to manual limited mode
 * turns off the usage sender. Dialogs and notifications are tied to the first open project whose
 * model is parsed, or to no project.
 */
package com.telsaria.studio.intellij.ui.license;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.lc.ConcurrentLicenseUsageEvent;
import com.telsaria.studio.backend.lc.ConcurrentLicenseUsageListener;
import com.telsaria.studio.backend.lc.LicenseStateEvent;
import com.telsaria.studio.backend.lc.LicenseStateListener;
import com.telsaria.studio.backend.lc.TrialExpirationListener;
import com.telsaria.studio.backend.lc.TrialSubscriptionListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.sm.StudioManager;
import com.telsaria.studio.backend.um.ConcurrentLicenseState;
import com.telsaria.studio.backend.um.StudioUBSender;
import com.telsaria.studio.backend.util.license.ConcurrentLicense;
import com.telsaria.studio.backend.util.license.ConcurrentLicenseImpl;
import com.telsaria.studio.backend.util.license.StateChange;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.util.messages.MessageBus;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ComponentNotRegistered")
public class StudioEventsHandler
        implements LicenseStateListener, ConcurrentLicenseUsageListener, TrialSubscriptionListener, TrialExpirationListener {

    private static final String STORE_URL = "https://www.vendor.example/store/#/store/studio";
    private static final Logger LOG = Logger.getInstance(StudioEventsHandler.class);
    private final ConcurrentLicense concurrentLicense;

    /**
     * Each topic gets its own connection, and none is given a parent disposable here.
     */
    public StudioEventsHandler(MessageBus messageBus) {
        concurrentLicense = ConcurrentLicenseImpl.getInstance();
        messageBus.connect().subscribe(ConcurrentLicenseUsageListener.TOPIC, this);
        messageBus.connect().subscribe(TrialSubscriptionListener.TOPIC, this);
        messageBus.connect().subscribe(TrialExpirationListener.TOPIC, this);
        messageBus.connect().subscribe(LicenseStateListener.TOPIC, this);
        configureBrowserLogging();
    }

    private void configureBrowserLogging() {
        // In unit test mode no system property is touched.
        if(ApplicationManager.getApplication().isUnitTestMode())
            return;

        // Points the browser library's log at browser.log in the IDE log directory.
        System.setProperty("jxbrowser.logging.file", Paths.get(PathManager.getLogPath(), "browser.log").toString());
    }

    @Override
    public void onLicenseUsage(ConcurrentLicenseUsageEvent event) {
        ConcurrentLicenseState newState = event.getState();
        logDebug(String.format("Concurrent license usage. CurrentState = [%s],update state = [%s]",
                concurrentLicense.getCurrentState().getDescription(), newState.getDescription()));
        // updateState decides whether the reported state leads to a transition. When a post action
        // is available, it is run and no dialog is shown. Otherwise the usage dialog opens only if
        // the current state is LIMITED or TEMPORARY_LIMITED.
        StateChange stateChange = concurrentLicense.updateState(newState);
        if (stateChange.isActionAvailable()) {
            stateChange.executePostAction();
            logDebug(String.format("Concurrent license usage. State is changed. CurrentState = [%s],update state = [%s]",
                    concurrentLicense.getCurrentState().getDescription(), newState.getDescription()));
        } else {
            logDebug(String.format("Concurrent license usage. State is not changed. CurrentState = [%s],update state = [%s]",
                    concurrentLicense.getCurrentState().getDescription(), newState.getDescription()));

            // The event's detail strings become the dialog text. If no open project is parsed, the
            // project passed is null.
            ConcurrentLicenseUsageWindow.showIfLimited(findCubaProject(), event.getDetail(), event.getExtraDetail());
        }
    }

    private void logDebug(String msg) {
        // Messages reach the logger only when the studio debug system property is exactly "on", in
        // addition to the logger's own debug level.
        if ("on".equals(System.getProperty(StudioManager.DEBUG_PROPERTY))) {
            LOG.debug(msg);
        }
    }

    @Override
    public void showTrialSubscription(Date expDate, Runnable createTrialSubscription, boolean manuallyInited) {
        // The opt-out flag is checked only when manuallyInited is true; with false the window is
        // offered regardless of the checkbox.
        if (manuallyInited && !PluginApplicationConfigState.getInstance().suggestTrialSubscription) {
            return;
        }

        ApplicationManager.getApplication().invokeLater(
                () -> {
                    // The creation callback runs on the UI thread, and only when the user confirms
                    // with OK.
                    if (new TrialSubscriptionAvailableWindow(expDate, findCubaProject(), manuallyInited).showAndGet())
                        createTrialSubscription.run();
                }
        );
    }

    @Override
    public void notifySubscriptionResult(boolean subscriptionWasCreated) {
        ApplicationManager.getApplication().invokeLater(
                () -> CubaNotificationsManager.showNotification(
                        subscriptionWasCreated ? UtilResourceBundle.message("TSA.success") : UtilResourceBundle.message("TSA.failed"),
                        findCubaProject()
                )
        );
    }

    @Nullable
    private Project findCubaProject() {
        // Picks the first open project whose Cuba model is parsed, in the order the project
        // manager returns them. It returns null when none qualify, and the null is then passed
        // straight to dialogs and notifications.
        return Arrays.stream(ProjectManager.getInstance().getOpenProjects())
                .filter(StudioProject::isCubaProjectParsed)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void notifyTrialExpiring(long diffInDays) {
        String diffTime;
        // Builds the time phrase for the message. For example, 0 gives "today at 11:59 pm", 1
        // gives "in 1 day", and 5 gives "in 5 days".
        if (diffInDays == 0) {
            diffTime = "today at 11:59 pm";
        } else if (diffInDays == 1) {
            diffTime = "in 1 day";
        } else {
            diffTime = "in " + diffInDays + " days";
        }

        // The notification carries a store button, and the final true is passed to the
        // notifications manager unchanged.
        ApplicationManager.getApplication().invokeLater(
                () -> CubaNotificationsManager.showNotification(null,
                        UtilResourceBundle.message("TSE.aboutTo", diffTime),
                        NotificationType.INFORMATION,
                        findCubaProject(),
                        null,
                        new NotificationAction[]{new OpenStoreAction()},
                        true)
        );
    }

    @Override
    public void notifyDone() {
        ApplicationManager.getApplication().invokeLater(
                () -> CubaNotificationsManager.showNotification(null,
                        UtilResourceBundle.message("TSE.done"),
                        NotificationType.INFORMATION,
                        findCubaProject(),
                        null,
                        new NotificationAction[]{new OpenStoreAction()},
                        true)
        );
    }

    @Override
    public void onStateUpdate(LicenseStateEvent event) {
        // Only MANUAL_LIMITED changes the sender here; no state turns it back on in this handler.
        if (event.getState() == ConcurrentLicenseState.MANUAL_LIMITED) {
            StudioUBSender.getInstance().setEnabled(false);
        }
    }
}
