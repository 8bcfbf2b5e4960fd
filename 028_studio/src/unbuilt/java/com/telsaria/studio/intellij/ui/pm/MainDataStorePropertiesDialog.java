/*
 * Edits the main data store's database settings through a DbComponents form, which supplies the
 * fields, the validation and the new DbProperties. The constructor builds the form, fills it from
 * the project's main data store and only then calls init, so createCenterPanel can place a ready
 * panel. On OK, unchanged settings just close the dialog; changed settings are applied at once
 * when the project is idle, or, after the user confirms, the project is stopped, a StopWaitTask
 * polls until it is down and then the change is applied. Applying runs as a write action with a
 * non-cancellable progress bar and then publishes the old and new properties on the
 * MainDbPropertiesListener topic.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.events.MainDbPropertiesListener;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationHelper;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.CommonBundle;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBPanel;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.LC;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MainDataStorePropertiesDialog extends CubaDialogWrapper {
    private DbComponents dbComponents;
    /**
     * Package-private so StopWaitTask can pass it back into isRunning.
     */
    Project project;
    private StudioProject studioProject;
    private JPanel dbComponentPanel;
    private JBPanel centerPanel;

    public MainDataStorePropertiesDialog(Project project) {
        super(project);
        this.project = project;
        this.studioProject = StudioProject.getInstance(this.project);
        setTitle(PmResourceBundle.message("DataStorePropertiesAction.caption"));
        // createUIComponents must precede reset, which fills the form, and both must precede init,
        // which calls createCenterPanel and needs dbComponentPanel.
        createUIComponents();
        reset();
        init();
    }

    @Nullable
    @Override
    protected String getStudioHelpId() {
        return "#data_stores";
    }

    private void reset() {
        dbComponents.init(project);

        // The form is filled from a clone of the main data store, not from the store object
        // itself.
        RdbmsStore rdbmsStore = (RdbmsStore) studioProject.getMainDataStore().clone();
        DbProperties dbProperties = rdbmsStore.getDbProperties();
        dbComponents.setValues(dbProperties);
    }

    private void createUIComponents() {
        dbComponents = new DbComponents(false);
        dbComponentPanel = dbComponents.getMainPanel();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        centerPanel = new JBPanel<>(new StudioMigLayout(new LC().insets("0px")));
        centerPanel.setPreferredSize(new Dimension(550, -1));
        centerPanel.add(dbComponentPanel);
        return centerPanel;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        return dbComponents.validate();
    }


    @Override
    protected void doOKAction() {
        // Does nothing while the OK action is disabled.
        if (!getOKAction().isEnabled()) {
            return;
        }

        if (dbComponents.areDatabaseSettingsChanged()) {
            // A running project must be stopped before its database settings change, so the user
            // is asked first.
            if (isRunning(project)) {
                int option = Messages.showOkCancelDialog(
                        PmResourceBundle.message("ProjectPropertiesPage.databaseSettingsChanged"),
                        AppResourceBundle.message("ConfirmDialog.title"),
                        CommonBundle.getContinueButtonText(),
                        CommonBundle.getCancelButtonText(),
                        Messages.getInformationIcon());
                // Cancel returns with the dialog open and no change made.
                if (option != Messages.YES) {
                    return;
                }
                stopProjectAndApply();
            } else {
                apply();
            }
        }

        close(Messages.OK);
    }

    private void stopProjectAndApply() {
        // The project is checked again because it may have stopped while the confirmation was
        // shown.
        if (!isRunning(project)) {
            apply();
        } else {
            // Triggers the IDE action registered as "stop" to shut the project down.
            CubaActionUtil.tryToExecuteAction("stop", getClass().getSimpleName(), false);

            StopWaitTask waitTask = new StopWaitTask(this,
                    project, StringUtil.capitalize(PmResourceBundle.message("ProjectPropertiesPage.waitingForTomcatStop")), true);
            // Runs the cancellable wait under a progress bar; the result is false if the user
            // cancels before the project stops.
            boolean stopped = ProgressManager.getInstance().run(waitTask);
            if (!stopped) {
                Messages.showWarningDialog(PmResourceBundle.message("ProjectPropertiesPage.stopTomcatError",
                        "localhost", studioProject.getTomcatPort()), IdeBundle.message("title.warning"));
                // If the stop is not confirmed, the dialog closes as cancelled and nothing is
                // applied.
                close(CANCEL_EXIT_CODE);
            } else {
                apply();
            }
        }
    }

    /**
     * Counts the project as running if either a run configuration or ProjectControl reports it;
     * StopWaitTask polls this check.
     */
    final boolean isRunning(Project project) {
        return CubaRunConfigurationHelper.isRunning(project)
                || ProjectControl.getInstance(project).isRunning();
    }

    private void apply() {
        ((ApplicationImpl) ApplicationManagerEx.getApplicationEx()).runWriteActionWithNonCancellableProgressInDispatchThread(
                PmResourceBundle.message("DataStorePropertiesDialog.saveProgress.title"),
                project,
                centerPanel,
                this::doApplyWithProgressBar
        );
    }

    /**
     * Old properties are read before the edit so both the data store manager and the listeners
     * receive the previous and new values.
     */
    private void doApplyWithProgressBar(@NotNull ProgressIndicator progressIndicator) {
        DbProperties dbProperties = dbComponents.createDbProperties();
        DbProperties oldDbProperties = studioProject.getMainDbProperties();
        DataStoreManager.getInstance(project).editMainDbProperties(dbProperties, oldDbProperties);

        // syncPublisher calls every subscriber on the topic directly, after the new properties
        // have been saved.
        project.getMessageBus()
                .syncPublisher(MainDbPropertiesListener.TOPIC)
                .onMainDbPropertiesChanged(oldDbProperties, dbProperties);
    }
}
