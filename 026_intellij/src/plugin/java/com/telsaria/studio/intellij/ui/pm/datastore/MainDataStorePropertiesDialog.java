/*
 * Edits the main data store: its provider (JNDI or application) and its database connection
 * properties. The base dialog's init calls createCenterPanel, which builds the provider panel and
 * properties editor; only after that can the overridden init load values into them. Pressing OK
 * validates through the editor, closes with the cancel code when nothing changed outside
 * deployment mode, asks to stop a running project, then saves inside a write action. Saving builds
 * a new store from the editors, hands new and old properties to DataStoreManager, and publishes
 * the before and after properties on the project message bus.
 */
package com.telsaria.studio.intellij.ui.pm.datastore;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.events.MainDbPropertiesListener;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.runconfiguration.CubaRunConfigurationHelper;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.pm.TomcatUtils;
import com.telsaria.studio.intellij.util.SApplicationExUtils;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBPanel;
import com.intellij.util.ui.JBUI;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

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

    private boolean deploymentDialog;

    /**
     * Fields must be set before init(), because building the panels reads mainDataStore and
     * deploymentDialog.
     */
    public MainDataStorePropertiesDialog(Project project, MainDataStore mainDataStore, boolean deploymentDialog) {
        super(project);
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.projectControl = ProjectControl.getInstance(project);
        this.mainDataStore = mainDataStore;
        this.deploymentDialog = deploymentDialog;
        setTitle(PmResourceBundle.message("DataStorePropertiesAction.caption"));
        init();
    }

    @Override
    protected @Nullable String getStudioHelpId() {
        return "#data_stores";
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        centerPanel = new StudioMigPanel();
        centerPanel.setPreferredSize(new Dimension(550, -1));

        providerPanel = new DataStoreProviderPanel(mainDataStore.getProvider());
        // Swing reports a DESELECTED event for the old item and a SELECTED event for the new one;
        // only the latter re-evaluates which fields are editable. dbPropertiesEditor is assigned
        // on the next statement, before any event can arrive.
        providerPanel.setListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                dbPropertiesEditor.updateFieldsEditableState(mainDataStore, (Type) e.getItem(), true);
            }
        });

        dbPropertiesEditor = new DbPropertiesEditor(project, studioProject, mainDataStore.getDbProperties(), false, deploymentDialog);
        dbPropertiesEditor.addDbTypeListener(type -> dbPropertiesEditor.setFieldsEditable());

        JPanel databasePanel = dbPropertiesEditor.getMainPanel();
        // When the platform check fails, the provider panel is never shown, yet it is still
        // created and its type is still read when saving.
        if (PlatformVersion.platform_7_2_plus(project)) {
            centerPanel.add(providerPanel, new CC().wrap().width("100%"));

            JPanel dbPropertisePanel = new StudioMigPanel(new LC().insets("0px"));
            dbPropertisePanel.setBorder(IdeBorderFactory.createTitledBorder("Database properties", false, JBUI.insetsTop(JBUI.scale(4))));
            dbPropertisePanel.add(databasePanel, new CC().gapLeft("20px").gapTop("10px"));
            centerPanel.add(dbPropertisePanel, new CC().gapTop("10px"));
        } else {
            centerPanel.add(databasePanel);
        }

        return centerPanel;
    }

    protected @Nullable JPanel createSouthAdditionalPanel() {
        return dbPropertiesEditor.createInfoPanel();
    }

    @Override
    protected void init() {
        super.init();
        dbPropertiesEditor.setValues(mainDataStore.getDbProperties());
        dbPropertiesEditor.updateFieldsEditableState(mainDataStore, providerPanel.getType(), true);
    }

    @Override
    protected @Nullable ValidationInfo doValidate() {
        // Any non-null result from the editor is shown to the user and keeps OK from closing the
        // dialog.
        return dbPropertiesEditor.validate();
    }

    @Override
    protected void doOKAction() {
        if (!getOKAction().isEnabled()) {
            return;
        }
        // With no changes, and outside deployment mode, the dialog closes with the cancel code and
        // saves nothing; deployment mode always saves.
        if (!dbPropertiesEditor.areDatabaseSettingsChanged() && !providerPanel.isModified()
                && !deploymentDialog) {
            close(CANCEL_EXIT_CODE);
            return;
        }

        // The project counts as running if either the run configuration or the project control
        // reports so. If the user declines to stop it, the method returns and the dialog stays
        // open.
        if (projectIsRunning() && !deploymentDialog) {
            if (!TomcatUtils.showTomcatStopDialog(project, PmResourceBundle.message("ProjectPropertiesPage.databaseSettingsChanged"), this))
                return;
            else
                apply();
        } else {
            apply();
        }

        close(OK_EXIT_CODE);
    }

    private boolean projectIsRunning() {
        return CubaRunConfigurationHelper.isRunning(project)
                || projectControl.isRunning();
    }

    /**
     * Saving runs as a write action on the dispatch thread under a progress bar the user cannot
     * cancel, with the center panel as parent.
     */
    protected void apply() {
        SApplicationExUtils.runWriteActionWithNonCancellableProgressInDispatchThread(
                PmResourceBundle.message("DataStorePropertiesDialog.saveProgress.title"),
                project,
                centerPanel,
                this::doApplyWithProgressBar
        );
    }

    private void doApplyWithProgressBar(@NotNull ProgressIndicator progressIndicator) {
        MainDataStore createdDataStore = getCreatedDataStore();
        // Old properties are read before the edit so that message-bus listeners get both the
        // previous and the new values.
        DbProperties oldDbProperties = studioProject.getMainDbProperties();
        DataStoreManager.getInstance(project).editMainDbProperties(createdDataStore.getDbProperties(), mainDataStore.getDbProperties());
        project.getMessageBus().syncPublisher(MainDbPropertiesListener.TOPIC)
                .onMainDbPropertiesChanged(oldDbProperties, dbPropertiesEditor.createDbProperties());
    }

    /**
     * Returns a new store rather than changing the one passed in; only the persistence config is
     * carried over from the original.
     */
    public @NotNull MainDataStore getCreatedDataStore() {
        MainDataStore mainDataStore = new MainDataStore(studioProject, createProvider());
        mainDataStore.setDbProperties(dbPropertiesEditor.createDbProperties());
        mainDataStore.setPersistenceConfig(this.mainDataStore.getPersistenceConfig());
        return mainDataStore;
    }

    private DataStoreProviderId createProvider() {
        Type providerType = providerPanel.getType();
        // JNDI gets a provider with a fixed JNDI name, Application gets the shared instance, and
        // any other type throws IllegalArgumentException.
        switch (providerType) {
            case JNDI: {
                return new DataStoreProviderId.JNDI("jdbc/CubaDS");
            }
            case Application: {
                return DataStoreProviderId.Application.INSTANCE;
            }
            default:
                throw new IllegalArgumentException("Unknown provider type");
        }
    }

}
