/*
 * Shows the current subscription status in a dialog and lets the user remove an active
 * subscription, open a serial-number form to activate one, or request a trial. mainPanel holds one
 * child at a time, either the status panel or the serial panel. Each switch empties it, adds a
 * newly built panel, then repaints, validates and packs the peer so the window resizes. Status is
 * read again from AppStudioUtils every time the status panel is rebuilt, so the view follows
 * removal, activation and status changes.
 */
package com.telsaria.studio.intellij.ui.events;

import com.telsaria.studio.backend.events.SubscriptionActivatedListener;
import com.telsaria.studio.backend.lc.ActivationResult;
import com.telsaria.studio.backend.lc.SubscriptionStatus;
import com.telsaria.studio.backend.lc.TrialStatus;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.um.StudioUBReceiver;
import com.telsaria.studio.backend.um.StudioUBSender;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.CommonBundle;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;

import java.awt.Dimension;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.telsaria.studio.backend.msg.UtilResourceBundle.message;

public class StudioInfoWindow extends CubaDialogWrapper {

    private static final Logger LOG = Logger.getInstance(StudioInfoWindow.class);

    private Project project;
    private AppStudioUtils studioUtils;
    private StudioUBReceiver ubReceiver;
    private StudioUBSender ubSender;
    private JPanel mainPanel;
    /**
     * Assigned only when the serial panel is built; activateSerial reads it, so it must be called
     * only from that panel's OK button.
     */
    private JTextField serialNumberField;
    private ProgressManager progressManager;

    public StudioInfoWindow(Project project) {
        super(project);
        this.project = project;
        studioUtils = AppStudioUtils.getInstance();
        ubReceiver = StudioUBReceiver.getInstance();
        ubSender = StudioUBSender.getInstance();
        progressManager = ProgressManager.getInstance();

        // The container whose single child is swapped between the status and serial panels.
        mainPanel = new JBPanel();
        mainPanel.add(createStatusPanel());

        init();
        setTitle(message("SI.caption"));

        // Repaint, validate and pack so the window fits the newly added panel; the same sequence
        // follows every panel swap below.
        getPeer().repaint();
        getPeer().validate();
        getPeer().pack();
    }

    private JPanel createStatusPanel() {
        JPanel statePanel = new JBPanel(new MigLayout("wrap 1"));

        // The backend returns both the status and a mutable text builder; the builder is wrapped
        // in html tags in place so the label renders the br line breaks.
        Pair<SubscriptionStatus, StringBuilder> subscriptionInformation = studioUtils.getSubscriptionInfo();
        SubscriptionStatus status = subscriptionInformation.first;
        StringBuilder builder = subscriptionInformation.second;

        builder.insert(0,"<html>");
        // Any status other than ACTIVE gets one extra line appended below the status text.
        if (status != SubscriptionStatus.ACTIVE) {
            builder.append("<br/>");
            builder.append(message("ILW.puIn"));
        }
        builder.append("</html>");
        JBLabel statusLabel = new JBLabel(builder.toString());
        statusLabel.setCopyable(true);
        statePanel.add(statusLabel, "growx, width 100%");

        if (status == SubscriptionStatus.ACTIVE) {
            JButton removeSubscription = new JButton(message("SI.remSub"));
            // Asks for yes/no confirmation; on yes it removes the subscription, disables the
            // button, notifies the user and rebuilds the status panel from fresh status. An
            // IOException is only logged, and the panel stays as it was.
            removeSubscription.addActionListener(e -> {
                boolean confirm = StudioDialogManager.buildConfirmDialog(
                        project)
                        .setCustomTitle(message("SI.remSubCapt"))
                        .setText(message("SI.remSubMsg"))
                        .setCustomOkButtonText(CommonBundle.getYesButtonText())
                        .setCustomCancelButtonText(CommonBundle.getNoButtonText())
                        .build()
                        .showAndGet();
                if (confirm) {
                    try {
                        studioUtils.removeSubscription();
                        removeSubscription.setEnabled(false);
                        CubaNotificationsManager.showNotification(
                                message("SI.subRemd"),
                                project
                        );
                        mainPanel.removeAll();
                        mainPanel.add(createStatusPanel());
                        getPeer().repaint();
                        getPeer().validate();
                        getPeer().pack();
                    } catch (IOException ioe) {
                        LOG.error(ioe);
                    }
                }
            });
            // Width is 420 in both branches; the height is 100 here against 180 for the inactive
            // branch.
            statePanel.setPreferredSize(new Dimension(420, 100));
            statePanel.setMaximumSize(new Dimension(420, 100));
            statePanel.add(removeSubscription, "growx, width 100%");
        } else {
            JButton addSubscription = new JButton(message("SI.entSub"));
            addSubscription.addActionListener(e -> {
                // Replaces the status panel with the serial-number entry form.
                mainPanel.removeAll();
                mainPanel.add(createSerialPanel());
                getPeer().repaint();
                getPeer().validate();
                getPeer().pack();
            });
            statePanel.setPreferredSize(new Dimension(420, 180));
            statePanel.setMaximumSize(new Dimension(420, 180));

            statePanel.add(addSubscription, "growx, width 100%");
        }

        TrialStatus trialStatus = studioUtils.getTrialStatus();
        // The 'or' separator and trial button appear only when the trial is not yet requested or
        // still available, whatever the subscription status.
        if (trialStatus == TrialStatus.NOT_REQUESTED || trialStatus == TrialStatus.AVAILABLE) {
            JBLabel orLabel = new JBLabel("or", JLabel.CENTER);
            statePanel.add(orLabel, "growx, width 100%");

            JButton getTrialSub = new JButton(message("ILW.gTrS"));
            // Runs requestTrial under a non-cancellable modal progress and blocks the handler
            // until it returns.
            getTrialSub.addActionListener(e -> {
                // null means the trial was granted, otherwise the error text is returned
                String trialResult = progressManager.runProcessWithProgressSynchronously(studioUtils::requestTrial,
                        message("TSA.trialRequesting"),
                        false,
                        project);
                // A granted trial closes the dialog with the cancel exit code; a failure keeps it
                // open and shows the error below.
                if (trialResult == null) {
                    close(CANCEL_EXIT_CODE);
                } else {
                    // The generic 'Unknown error' result shows only the not-available message; any
                    // other text is appended after a colon, giving the not-available message, then
                    // ': ', then the returned text.
                    if (trialResult.equals("Unknown error")) {
                        setErrorText(message("TSA.notAvailable"));
                    } else {
                        setErrorText(message("TSA.notAvailable") + ": " + trialResult);
                    }
                }
            });
            statePanel.add(getTrialSub, "growx, width 100%");
        }

        return statePanel;
    }

    private JPanel createSerialPanel() {
        // Two-column grid of 420 by 120; the hint and the field span both columns while OK and
        // Cancel share the last row.
        JPanel serialPanel = new JBPanel(new MigLayout("wrap 2"));
        serialPanel.setPreferredSize(new Dimension(420, 120));
        serialPanel.setMaximumSize(new Dimension(420, 120));

        JBLabel hintLabel = new JBLabel(message("RSP.SeN"));
        serialPanel.add(hintLabel, "span 2, growx, width 100%");

        serialNumberField = new JBTextField();
        serialPanel.add(serialNumberField, "span 2, growx, width 100%");
        JButton bOk = new JButton(CommonBundle.getOkButtonText());
        bOk.addActionListener(e -> {
            activateSerial();
        });
        serialPanel.add(bOk, "gaptop 10, growx, width 100%");

        JButton bCancel = new JButton(CommonBundle.getCancelButtonText());
        bCancel.addActionListener(e -> {
            // Cancel clears the input and any error, then returns to a freshly built status panel.
            serialNumberField.setText("");
            setErrorText(null);
            mainPanel.removeAll();
            mainPanel.add(createStatusPanel());
            getPeer().repaint();
            getPeer().validate();
            getPeer().pack();
        });
        serialPanel.add(bCancel, "growx, width 100%");

        return serialPanel;
    }

    private void activateSerial() {
        // Surrounding whitespace is trimmed; an empty serial sets an error anchored at the field
        // and returns without contacting the backend.
        String serialNumber = serialNumberField.getText().trim();
        if (StringUtil.isEmpty(serialNumber)) {
            setErrorText(message("RSP.filSN"), serialNumberField);
            return;
        }

        // Validation runs under a non-cancellable progress dialog, blocking the button handler
        // until a result comes back.
        ActivationResult result = progressManager.runProcessWithProgressSynchronously(() ->
                        studioUtils.activateSubscription(serialNumber)
                , message("RSP.keyValidationProgressTitle"),
                false,
                project);
        if (result == ActivationResult.SUCCESS) {
            // On success, listeners on the project message bus are told first, then the user is
            // notified and ubSender and ubReceiver are informed before the status panel is
            // rebuilt.
            project.getMessageBus()
                    .syncPublisher(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC)
                    .subscriptionActivated();
            CubaNotificationsManager.showNotification(
                    message("RSP.actSuc"),
                    project
            );
            ubSender.onSubscriptionActivated();
            ubReceiver.onSubscriptionActivated();

            mainPanel.removeAll();
            mainPanel.add(createStatusPanel());
            getPeer().repaint();
            getPeer().validate();
            getPeer().pack();
        } else {
            // Any other result shows its message as a warning notification and leaves the form in
            // place for another try, except STATUS_CHANGED, which rebuilds the status panel.
            CubaNotificationsManager.showNotification(
                    message("RSP.actErr"),
                    result.getMessage(),
                    NotificationType.WARNING,
                    project,
                    true
            );
            if (result == ActivationResult.STATUS_CHANGED) {
                mainPanel.removeAll();
                mainPanel.add(createStatusPanel());
                getPeer().repaint();
                getPeer().validate();
                getPeer().pack();
            }
        }
    }

    @Override
    protected @NotNull Action[] createActions() {
        // No standard bottom buttons; every action comes from the buttons inside mainPanel.
        return ACTIONS_EMPTY_ARRAY;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return mainPanel;
    }

    @Override
    public @Nullable
    JComponent getPreferredFocusedComponent() {
        return mainPanel;
    }
}
