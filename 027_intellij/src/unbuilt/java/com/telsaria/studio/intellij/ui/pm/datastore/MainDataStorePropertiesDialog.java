/*
 * A modal dialog that edits the main data store's provider and database properties and saves them
 * into the project. OK does nothing beyond closing if nothing changed and it is not a deployment
 * dialog; otherwise a running project must be stopped first, after a confirmation, by firing a
 * stop action and polling until it ends. Saving builds a new MainDataStore from the panels, hands
 * it with the old one to DataStoreManager under a write action, and publishes the old and new
 * database properties on the project message bus.
 */
package com.telsaria.studio.intellij.ui.pm.datastore;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.events.MainDbPropertiesListener;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.util.PlatformVersion;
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
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.ui.JBUI;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MainDataStorePropertiesDialog extends CubaDialogWrapper {

    private final Project project;
    private final StudioProject studioProject;
    private final ProjectControl projectControl;

    private JBPanel centerPanel;
    private DbPropertiesEditor dbPropertiesEditor;
    private DataStoreProviderPanel providerPanel;
    private MainDataStore mainDataStore;

    /**
     * When true, OK saves even without changes and never asks to stop a running project.
     */
    private boolean deploymentDialog;

    public MainDataStorePropertiesDialog(Project project, MainDataStore mainDataStore, boolean deploymentDialog) {
        super(project);
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.projectControl = ProjectControl.getInstance(project);
        this.mainDataStore = mainDataStore;
        this.deploymentDialog = deploymentDialog;

        setTitle(PmResourceBundle.message("DataStorePropertiesAction.caption"));
        // The fields above must be set before init, since init builds the center panel from
        // mainDataStore and deploymentDialog.
        init();
    }

    @Nullable
    @Override
    protected String getStudioHelpId() {
        return "#data_stores";
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        centerPanel = new JBPanel(new StudioMigLayout(new LC().insets("0px")));
        // Width is fixed at 550 pixels while -1 leaves the height to the layout.
        centerPanel.setPreferredSize(new Dimension(550, -1));

        providerPanel = new DataStoreProviderPanel(mainDataStore.getProvider());
        dbPropertiesEditor = new DbPropertiesEditor(project, studioProject, mainDataStore.getDbProperties(),
                false, deploymentDialog);
        JPanel mainPanel = dbPropertiesEditor.getMainPanel();

        // The provider panel is only shown on platform 7.2 or later, but it is always created, so
        // createProvider can read it in every case.
        if (PlatformVersion.platform_7_2_plus(project)) {
            centerPanel.add(providerPanel, new CC().wrap().width("100%"));
            mainPanel.setBorder(IdeBorderFactory.createTitledBorder("Database properties", false, JBUI.insetsTop(JBUI.scale(4))));
        }
        centerPanel.add(mainPanel);
        return centerPanel;
    }

    @Override
    protected void init() {
        super.init();
        // Runs after super.init because the editor is created inside createCenterPanel, which
        // super.init calls.
        dbPropertiesEditor.setValues(mainDataStore.getDbProperties());
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        return dbPropertiesEditor.validate();
    }

    @Override
    protected void doOKAction() {
        if (!getOKAction().isEnabled())
            return;

        // With no database or provider change in an ordinary dialog, the dialog closes as
        // cancelled and nothing is saved.
        if (!(dbPropertiesEditor.areDatabaseSettingsChanged() || providerPanel.isModified()) && !deploymentDialog) {
            close(DialogWrapper.CANCEL_EXIT_CODE);
            return;
        }

        if (projectIsRunning() && !deploymentDialog) {
            int result = Messages.showOkCancelDialog(
                    PmResourceBundle.message("ProjectPropertiesPage.databaseSettingsChanged"),
                    AppResourceBundle.message("ConfirmDialog.title"),
                    CommonBundle.getContinueButtonText(),
                    CommonBundle.getCancelButtonText(),
                    Messages.getInformationIcon()
            );

            // Zero is the first button, Continue; Cancel leaves the dialog open.
            if (result == 0)
                stopProjectAndApply();
            else
                return;
        } else
            apply();

        close(DialogWrapper.OK_EXIT_CODE);
    }

    private void stopProjectAndApply() {
        // Checked again because the project may have stopped while the confirmation was open.
        if (!projectIsRunning()) {
            apply();
        } else {
            CubaActionUtil.tryToExecuteAction("stop", getClass().getSimpleName(), false);
            // Runs a cancellable modal task that rechecks every 500 ms until the project stops,
            // returning false only if the user cancels.
            boolean tomcatStopped = ProgressManager.getInstance().run(
                    new Task.WithResult<Boolean, RuntimeException>(project, StringUtil.capitalize(PmResourceBundle.message("ProjectPropertiesPage.waitingForTomcatStop")), true) {
                        @Override
                        protected Boolean compute(@NotNull ProgressIndicator progressIndicator) {
                            while (projectIsRunning()) {
                                if (progressIndicator.isCanceled()) {
                                    return false;
                                }
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }
                            return true;
                        }
                    }
            );
            // On cancel the settings are not applied and a warning names the local Tomcat port the
            // project was running on.
            if (tomcatStopped == false) {
                Messages.showWarningDialog(
                        PmResourceBundle.message("ProjectPropertiesPage.stopTomcatError", "localhost", studioProject.getTomcatPort()),
                        IdeBundle.message("title.warning")
                );
                close(DialogWrapper.CANCEL_EXIT_CODE);
            } else {
                apply();
            }
        }
    }

    /**
     * Counts the project as running if either the run configuration or the project control reports
     * it.
     */
    final boolean projectIsRunning() {
        return CubaRunConfigurationHelper.isRunning(project)
                || projectControl.isRunning();
    }

    /**
     * Saving runs as a write action on the dispatch thread behind a progress window that cannot be
     * cancelled, parented to the center panel.
     */
    protected void apply() {
        ((ApplicationImpl) ApplicationManagerEx.getApplicationEx()).runWriteActionWithNonCancellableProgressInDispatchThread(
                PmResourceBundle.message("DataStorePropertiesDialog.saveProgress.title"),
                project, centerPanel, progressIndicator ->
                        doApplyWithProgressBar(progressIndicator)
        );
    }

    private void doApplyWithProgressBar(@NotNull ProgressIndicator progressIndicator) {
        MainDataStore createdDataStore = getCreatedDataStore();
        // Captured before editing so listeners receive the settings as they were before this save.
        DbProperties oldDbProperties = studioProject.getMainDbProperties();
        DataStoreManager.getInstance(project).editMainDbProperties(createdDataStore, mainDataStore);

        project.getMessageBus().syncPublisher(MainDbPropertiesListener.TOPIC).onMainDbPropertiesChanged(
                oldDbProperties,
                dbPropertiesEditor.createDbProperties()
        );
    }

    @NotNull
    public MainDataStore getCreatedDataStore() {
        MainDataStore createdDataStore = new MainDataStore(studioProject, createProvider());
        createdDataStore.setDbProperties(dbPropertiesEditor.createDbProperties());
        // The persistence config is carried over unchanged from the store being edited; only
        // provider and database properties come from the panels.
        createdDataStore.setPersistenceConfig(mainDataStore.getPersistenceConfig());
        return createdDataStore;
    }

    private DataStoreProviderId createProvider() {
        switch (providerPanel.getType()) {
            case JNDI:
                // JNDI always maps to one fixed data source name; nothing in this dialog lets it
                // be changed.
                return new DataStoreProviderId.JNDI("jdbc/CubaDS");
            case Application:
                return DataStoreProviderId.Application.INSTANCE;
        }
        // Reached only for a provider type not handled above.
        throw new IllegalArgumentException("Unknown provider type");
    }
}
