/*
 * Shows a project-modal dialog about concurrent license use and lets the user choose which
 * instance keeps full use. The static entry points queue the dialog on the UI thread and skip it
 * while one is open. createActions picks buttons from the current license state, and each button
 * applies a state change through the license field and closes the dialog. Cancel may first offer a
 * switch to the manual limited mode.
 */
package com.telsaria.studio.intellij.ui.events;

import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.telsaria.studio.backend.um.LicenseState;
import com.telsaria.studio.backend.util.license.ConcurrentLicense;
import com.telsaria.studio.backend.util.license.ConcurrentLicenseImpl;
import com.telsaria.studio.backend.util.license.StateChange;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper.IdeModalityType;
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
    // true while no dialog of this kind is open
    private static volatile boolean showing = true;
    /**
     * Set to true by showLicenseDialog and false by showIfAllowed; when true, cancel skips the
     * free-mode question.
     */
    private final boolean forced;

    @Nullable
    private String primaryInfo;
    @Nullable
    private String secondaryInfo;

    final ConcurrentLicense license = ConcurrentLicenseImpl.getInstance();

    private ConcurrentLicenseUsageWindow(Project project, @Nullable String primaryInfo, @Nullable String secondaryInfo,
                                         boolean forced) {
        super(project, false, IdeModalityType.PROJECT);
        this.primaryInfo = primaryInfo;
        this.secondaryInfo = secondaryInfo;
        this.forced = forced;
        setTitle(UtilResourceBundle.message("CU.caption"));
        // init() calls createCenterPanel and createActions, so the two info strings must be
        // assigned before it; the license field is already set by its initializer.
        init();
    }

    public synchronized static void showLicenseDialog(Project project) {
        showDialogIfNotOpen(project, null, null, true);
    }

    public synchronized static void showIfAllowed(Project project, String primaryInfo, String secondaryInfo) {
        LicenseState currentState = ConcurrentLicenseImpl.getInstance().getCurrentState();
        // A usage event opens the dialog only in DEFAULT or UNDEFINED state, and in any other
        // state nothing is shown.
        if (currentState == LicenseState.DEFAULT || currentState == LicenseState.UNDEFINED) {
            showDialogIfNotOpen(project, primaryInfo, secondaryInfo, false);
        }
    }

    private static void showDialogIfNotOpen(@Nullable Project project, @Nullable String primaryInfo, @Nullable String secondaryInfo, boolean forced) {
        // The flag is read on the calling thread but changed only in the queued task. It drops to
        // false before show() and returns to true after it, and show() of this modal dialog
        // returns once the dialog closes, so calls that find it false do nothing.
        if (showing) {
            ApplicationManager.getApplication().invokeLater(() -> {
                showing = false;
                new ConcurrentLicenseUsageWindow(project, primaryInfo, secondaryInfo, forced).show();
                showing = true;
            });
        }
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        // With neither detail, as from showLicenseDialog, a generic message is shown. Otherwise
        // both strings go to CU.msg, and either one may still be null.
        if (StringUtils.isEmpty(primaryInfo) && StringUtils.isEmpty(secondaryInfo)) {
            panel.add(new JBLabel(UtilResourceBundle.message("CU.action.msg")), BorderLayout.CENTER);
        } else {
            panel.add(new JBLabel(UtilResourceBundle.message("CU.msg", primaryInfo, secondaryInfo)), BorderLayout.CENTER);
        }
        return panel;
    }

    @Override
    public void doCancelAction() {
        LicenseState currentState = license.getCurrentState();
        // Only a dialog not opened by showLicenseDialog, in DEFAULT or UNDEFINED state, asks to
        // switch to the manual limited mode; declining just continues below.
        if (!forced) {
            if (getCancelAction().isEnabled()) {
                if ((currentState == LicenseState.DEFAULT || currentState == LicenseState.UNDEFINED) &&
                        StudioDialogManager.buildConfirmDialog(project).setTextAsHtml("Switch to the free mode?").build().showAndGet()) {
                    StateChange stateChange = license.createStateChangeToManualLimitedMode();
                    if (stateChange.isActionAvailable()) {
                        stateChange.executePostAction();
                    }
                    close(CANCEL_EXIT_CODE);
                }
            }
        }
        // The state was read before any change above, so an originally UNDEFINED state is moved to
        // the default mode on every cancel.
        if (currentState == LicenseState.UNDEFINED) {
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
        LicenseState currentState = license.getCurrentState();

        // Limited states get one button to take priority here, and PRIORITY gets one to release
        // the remote instance. DEFAULT, UNDEFINED and any other state get both a remote and a
        // local choice.
        if (currentState == LicenseState.LIMITED || currentState == LicenseState.MANUAL_LIMITED) {
            actions.add(new ThisInstanceOnlyPriorityAction(this, "This instance"));
        } else {
            if (currentState == LicenseState.PRIORITY) {
                actions.add(new RemoteInstanceLimitedAction(this, "Remote instance"));
            } else {
                actions.add(new RemoteInstanceManualLimitedAction(this, "Remote instance"));
                actions.add(new ThisInstancePriorityModeAction(this, "This instance"));
            }
        }

        return actions.toArray(new Action[0]);
    }

}
