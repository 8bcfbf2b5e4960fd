/*
 * Reacts to license and trial events published on the message bus, with one object subscribed to
 * four topics. Concurrent-usage events update the license state and open the usage dialog when the
 * update brings no change. Trial and subscription events show dialogs or notifications, queued on
 * the UI thread, for the first matching open project. A PRIORITY state turns the StudioUBSender
 * off.
 */
package com.telsaria.studio.intellij.ui.events;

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
import com.telsaria.studio.backend.um.LicenseState;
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
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.messages.MessageBus;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class StudioEventsHandler implements LicenseStateListener, ConcurrentLicenseUsageListener,
        TrialSubscriptionListener, TrialExpirationListener {

    private static final String STORE_URL = "https://www.vendor.example/store/#/store/ide";
    private static final Logger LOG = Logger.getInstance(StudioEventsHandler.class);

    private final ConcurrentLicense license = ConcurrentLicenseImpl.getInstance();

    public StudioEventsHandler(MessageBus messageBus) {
        // Each topic gets its own connection and none is stored, so nothing here unsubscribes.
        messageBus.connect().subscribe(ConcurrentLicenseUsageListener.TOPIC, this);
        messageBus.connect().subscribe(TrialSubscriptionListener.TOPIC, this);
        messageBus.connect().subscribe(TrialExpirationListener.TOPIC, this);
        messageBus.connect().subscribe(LicenseStateListener.TOPIC, this);
        initBrowserLogging();
    }

    private void initBrowserLogging() {
        // The property value is the log directory joined with browser.log, for example
        // /logs/browser.log when getLogPath() returns /logs.
        System.setProperty("jxbrowser.logging.file", Paths.get(PathManager.getLogPath(), "browser.log").toString());
    }

    @Override
    public void onConcurrentLicenseUsage(ConcurrentLicenseUsageEvent event) {
        LicenseState updateState = event.getState();

        LOG.debug(String.format("Concurrent license usage. CurrentState = [%s],update state = [%s]", license.getCurrentState().getCaption(), updateState.getCaption()));
        // When the returned change is available its post-action runs and no dialog appears.
        // Otherwise showIfAllowed is asked, and it shows the dialog only in DEFAULT or UNDEFINED
        // state.
        StateChange stateChange = license.updateState(updateState);
        if (stateChange.isActionAvailable()) {
            stateChange.executePostAction();
            LOG.debug(String.format("Concurrent license usage. State is changed. CurrentState = [%s],update state = [%s]", license.getCurrentState().getCaption(), updateState.getCaption()));
        } else {
            LOG.debug(String.format("Concurrent license usage. State is not changed. CurrentState = [%s],update state = [%s]", license.getCurrentState().getCaption(), updateState.getCaption()));
            ConcurrentLicenseUsageWindow.showIfAllowed(getCubaProject(), event.getPrimaryInfo(), event.getSecondaryInfo());
        }
    }

    @Override
    public void showTrialSubscriptionDialog(Date expiredDate, Runnable callback, boolean withSuggest) {
        // With withSuggest false the dialog always shows; with it true, the
        // suggestTrialSubscription setting must also be on.
        if (!withSuggest || PluginApplicationConfigState.getInstance().suggestTrialSubscription) {
            ApplicationManager.getApplication().invokeLater(() -> {
                DialogWrapper trialSubscriptionDialog = new TrialSubscriptionAvailableWindow(
                        expiredDate,
                        getCubaProject(),
                        withSuggest);

                // The callback runs only when the dialog closes with OK.
                if (trialSubscriptionDialog.showAndGet()) {
                    callback.run();
                }
            });
        }
    }

    @Override
    public void showSubscriptionResult(boolean subscribe) {
        ApplicationManager.getApplication().invokeLater(() -> {
            CubaNotificationsManager.showNotification(UtilResourceBundle.message(
                    subscribe ? "TSA.success" : "TSA.failed"),
                    getCubaProject());
        });
    }

    /**
     * Returns the first open project that passes isCubaProjectParsed, or null when none does, and
     * callers then pass that null project on.
     */
    @Nullable
    private Project getCubaProject() {
        return Arrays.stream(ProjectManager.getInstance().getOpenProjects())
                .filter(StudioProject::isCubaProjectParsed)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void notifyTrialExpiring(long daysLeft) {
        String expiredInTime = null;
        // Worked values: 0 gives today at 11:59 pm, 1 gives in 1 day, and 5 gives in 5 days.
        if (daysLeft == 0) {
            expiredInTime = "today at 11:59 pm";
        } else if (daysLeft == 1) {
            expiredInTime = "in 1 day";
        } else {
            expiredInTime = "in " + daysLeft + " days";
        }
        // The lambda may only capture effectively final locals, and expiredInTime is assigned more
        // than once, so a final copy is taken.
        String finalExpiredInTime = expiredInTime;
        // invokeLater builds and shows the notification on the UI thread, whatever thread reported
        // the expiry.
        ApplicationManager.getApplication().invokeLater(() -> {
            CubaNotificationsManager.showNotification(null,
                    UtilResourceBundle.message("TSE.aboutTo", finalExpiredInTime),
                    NotificationType.INFORMATION,
                    getCubaProject(),
                    null,
                    new NotificationAction[]{new OpenStoreAction(this)},
                    true
            );
        });
    }

    @Override
    public void notifyDone() {
        ApplicationManager.getApplication().invokeLater(() -> {
            // Uses the same notification layout and store button as notifyTrialExpiring, only with
            // the done message.
            CubaNotificationsManager.showNotification(null,
                    UtilResourceBundle.message("TSE.done"),
                    NotificationType.INFORMATION,
                    getCubaProject(),
                    null,
                    new NotificationAction[]{new OpenStoreAction(this)},
                    true
            );
        });
    }

    @Override
    public void onLicenseEvent(LicenseStateEvent event) {
        // Only the PRIORITY state acts here; other states leave the sender as it is, and nothing
        // in this class turns it back on.
        if (event.getState() == LicenseState.PRIORITY) {
            StudioUBSender.getInstance().setEnabled(false);
        }
    }
}
