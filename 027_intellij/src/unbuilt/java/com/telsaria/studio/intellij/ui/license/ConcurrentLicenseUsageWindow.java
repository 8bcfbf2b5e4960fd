/*
 * A dialog that tells the user the concurrent license is in use elsewhere and lets them choose
 * which instance keeps it. Both public entry points go through showWindow, which shows the dialog
 * later on the UI thread and skips the request while a dialog from an earlier call is open. The
 * buttons are picked from the license state when the dialog is built. Cancelling can offer a
 * switch to free mode and asks to return to default mode if the limit was temporary.
 */
package com.telsaria.studio.intellij.ui.license;

import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.telsaria.studio.backend.um.ConcurrentLicenseState;
import com.telsaria.studio.backend.util.license.ConcurrentLicense;
import com.telsaria.studio.backend.util.license.ConcurrentLicenseImpl;
import com.telsaria.studio.backend.util.license.StateChange;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConcurrentLicenseUsageWindow extends CubaDialogWrapper {

    // keeps a second window from being opened while one is shown
    private static volatile boolean showAllowed = true;

    /**
     * A shared license object; its state is read again in createActions and doCancelAction rather
     * than cached, so each one sees the latest state.
     */
    final ConcurrentLicense license;
    /**
     * True when opened through showForAction; it skips the free-mode question on cancel.
     */
    private final boolean suppressSwitch;
    @Nullable
    private String detail;
    @Nullable
    private String extraDetail;

    private ConcurrentLicenseUsageWindow(Project project, @Nullable String detail, @Nullable String extraDetail,
                                         boolean suppressSwitch) {
        super(project, false);
        this.detail = detail;
        this.extraDetail = extraDetail;
        this.suppressSwitch = suppressSwitch;
        setTitle(UtilResourceBundle.message("CU.caption"));
        this.license = ConcurrentLicenseImpl.getInstance();
        // init() must come after the fields are set, because it builds the panel and buttons from
        // detail, extraDetail and license.
        init();
    }

    /**
     * Ignores the license state and passes no detail text, so the panel shows the generic action
     * message.
     */
    public static synchronized void showForAction(Project project) {
        showWindow(project, null, null, true);
    }

    /**
     * Only LIMITED or TEMPORARY_LIMITED opens the dialog; for example ACTIVE or MANUAL_LIMITED
     * returns without showing anything.
     */
    public static synchronized void showIfLimited(Project project, String detail, String extraDetail) {
        ConcurrentLicenseState stateType = ConcurrentLicenseImpl.getInstance().getCurrentState();
        if (stateType == ConcurrentLicenseState.LIMITED
                || stateType == ConcurrentLicenseState.TEMPORARY_LIMITED) {
                showWindow(project, detail, extraDetail, false);
        }
    }

    private static void showWindow(@Nullable Project project, @Nullable String detail, @Nullable String extraDetail,
                                   boolean suppressSwitch) {
        // Drops the request while a dialog opened by an earlier call is still on screen.
        if (!showAllowed) {
            return;
        }

        ApplicationManager.getApplication().invokeLater(
                () -> {
                    // show() on a modal DialogWrapper returns only after the dialog closes, so the
                    // flag stays false for as long as the window is open.
                    showAllowed = false;
                    new ConcurrentLicenseUsageWindow(project, detail, extraDetail, suppressSwitch).show();
                    showAllowed = true;
                }
        );
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // The generic text is used only when both strings are null or empty; if either has text,
        // both are passed to the formatted message as they are, including a null.
        if (StringUtils.isEmpty(detail) && StringUtils.isEmpty(extraDetail)) {
            panel.add(new JBLabel(UtilResourceBundle.message("CU.action.msg")), BorderLayout.CENTER);
        } else {
            panel.add(new JBLabel(UtilResourceBundle.message("CU.msg", detail, extraDetail)), BorderLayout.CENTER);
        }

        return panel;
    }

    @Override
    public void doCancelAction() {
        // The state is read once here, before any switch below changes it, so the
        // TEMPORARY_LIMITED check further down sees the state as it was when Cancel was pressed.
        ConcurrentLicenseState stateType = license.getCurrentState();
        // The free-mode question is asked only when this window did not come from the action, the
        // Cancel button is enabled, and the license is limited. If the user declines, the window
        // still closes at the end.
        if (!suppressSwitch
                && getCancelAction().isEnabled()
                && (stateType == ConcurrentLicenseState.LIMITED || stateType == ConcurrentLicenseState.TEMPORARY_LIMITED)) {

            if (StudioDialogManager.buildConfirmDialog(project)
                    .setTextAsHtml("Switch to the free mode?")
                    .build()
                    .showAndGet()
            ) {
                StateChange stateChange = license.createStateChangeToManualLimitedMode();
                if (stateChange.isActionAvailable()) {
                    stateChange.executePostAction();
                }
                close(CANCEL_EXIT_CODE);
            }
        }
        // A temporary limit is lifted on every cancel, whether or not the question was asked or
        // answered. For example, with TEMPORARY_LIMITED and the question declined, the change to
        // default mode still runs.
        if (stateType == ConcurrentLicenseState.TEMPORARY_LIMITED) {
            StateChange stateChange = license.createStateChangeToDefaultMode();
            if (stateChange.isActionAvailable()) {
                stateChange.executePostAction();
            }
        }
        close(CANCEL_EXIT_CODE);
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        List<Action> actions = new ArrayList<>();

        // ACTIVE or RESTORED gives a single "This instance" button. MANUAL_LIMITED gives a single
        // "Remote instance" button. Any other state, such as LIMITED, gives both buttons. Labels
        // are literal strings, not bundle messages.
        ConcurrentLicenseState stateType = license.getCurrentState();
        if (stateType == ConcurrentLicenseState.ACTIVE
                || stateType == ConcurrentLicenseState.RESTORED) {
            actions.add(new ThisInstanceOnlyAction(this, "This instance"));
        } else {
            if (stateType == ConcurrentLicenseState.MANUAL_LIMITED) {
                actions.add(new RemoteInstanceOnlyAction(this, "Remote instance"));
            } else {
                actions.add(new RemoteInstanceAction(this, "Remote instance"));
                actions.add(new ThisInstanceAction(this, "This instance"));
            }
        }
        return actions.toArray(new Action[0]);
    }
}
