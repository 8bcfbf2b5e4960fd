/*
 * Shows and saves a project's uber-JAR deployment settings. It fills its fields from the project's
 * stored UberJar, lets three checkboxes switch fields on, off or out of view, and checks the data
 * store path, the logback path and the ports before OK. On OK, if the form differs from what is
 * stored, it builds a new UberJar, or null when the build box is unchecked. It hands that to
 * UberJarBuildWriter inside a global command under a write action, then starts a background Gradle
 * refresh. Cancel asks for confirmation only when there are unsaved changes.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.UberJar;
import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.UberJarBuildWriter;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.util.SApplicationExUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.ConfirmationDialog;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class UberJarSettingsDialog extends CubaDialogWrapper {

    private final StudioProject studioProject;
    @NotNull
    final ProjectControl projectControl;
    private JPanel centerPanel;
    private JBCheckBox buildUberJarField = new JBCheckBox(CdBundle.message("UberJarDeploymentPropertiesPanel.buildUberJar"));
    private LogbackConfigField logbackConfigField;
    /**
     * These defaults stay only while no UberJar is stored; fillFields overwrites them from stored
     * settings, showing a stored port of 0 as empty text.
     */
    private JBTextField corePortField = new JBTextField("8079");
    private JBTextField webPortField = new JBTextField("8080");
    private JBTextField portalPortField = new JBTextField("8081");
    private JBCheckBox customDataStoreConfiguration = new JBCheckBox(
            CdBundle.message("UberJarDeploymentPropertiesPanel.customDataStoreConfiguration"));
    private AppPropertiesEditor propertiesEditor;
    private JBCheckBox singleUberJarField = new JBCheckBox(CdBundle.message("UberJarDeploymentPropertiesPanel.singleUberJar"));

    private JBLabel corePortLab = new JBLabel("Core port:");
    private JBLabel portalPortLab = new JBLabel("Portal port:");
    private JBLabel webPortLab = new JBLabel("Web port:");

    /**
     * Enabled only while the build checkbox is selected, as set in updateEnabledFields.
     */
    private final Action runBuildAction;

    /**
     * Created in createCenterPanel, so it is null until super.init() has built the panel; the init
     * listeners and fillFields rely on that.
     */
    private DeploymentDataStorePropertiesGenerator appDataStoreGenerator;

    public UberJarSettingsDialog(@NotNull Project project) {
        super(project);
        studioProject = StudioProject.getInstance(project);
        this.projectControl = ProjectControl.getInstance(project);
        // Must exist before init(), because fillFields calls updateEnabledFields, which enables or
        // disables this action.
        runBuildAction = new UberJarSettingsDialog.RunBuildAction(this);
        setTitle(CdBundle.message("UberJarDeploymentPropertiesPanel.title"));
        init();
    }

    @Override
    @Nullable
    protected String getStudioHelpId() {
        return "#deployment";
    }

    @Override
    protected void init() {
        // The base init builds the center panel, which creates logbackConfigField,
        // propertiesEditor and appDataStoreGenerator; fillFields reads and writes them, so it must
        // come after this call.
        super.init();
        fillFields();

        // Listeners are added only after fillFields, so the initial setSelected calls there do not
        // trigger createConfigIfEmpty or a second field update.
        buildUberJarField.addActionListener(actionEvent -> onSomeCheckStateChanged());
        singleUberJarField.addActionListener(actionEvent -> onSomeCheckStateChanged());
        customDataStoreConfiguration.addItemListener(e -> {
            onSomeCheckStateChanged();
            // Deferred until after the current event. If no config can be created, the checkbox is
            // reverted; that state change fires this listener again and re-applies the unchecked
            // state to the fields.
            ApplicationManager.getApplication().invokeLater(() -> {
                if (!appDataStoreGenerator.createConfigIfEmpty()) {
                    customDataStoreConfiguration.setSelected(false);
                }
            });
        });
    }

    @Override
    @Nullable
    protected JComponent createCenterPanel() {
        // On 7.2+ the data store row is a checkbox plus generator; otherwise it is a label for the
        // Jetty environment XML plus generator.
        boolean platform7_2 = PlatformVersion.platform_7_2_plus(project);

        CC ccGrowX = new CC().width("100%").growX();
        // wrapAfter(1) puts each component on its own row unless a split says otherwise;
        // hideMode(3) makes hidden components take no space, so the hidden core and portal ports
        // leave no gap.
        centerPanel = new StudioMigPanel(
                new LC().wrapAfter(1).hideMode(3),
                new AC().grow().size("100%"));

        centerPanel.add(buildUberJarField, ccGrowX);
        centerPanel.add(singleUberJarField, ccGrowX);

        centerPanel.add(new JBLabel(CdBundle.message("UberJarDeploymentPropertiesPanel.logbackXml")), ccGrowX);
        logbackConfigField = new LogbackConfigField(project, "uber-jar-logback.xml");
        centerPanel.add(logbackConfigField, ccGrowX);

        // Created before the generator because the generator is given this editor.
        propertiesEditor = createPropertiesEditor();

        appDataStoreGenerator = new DeploymentDataStorePropertiesGenerator(project, propertiesEditor, Type.UBER_JAR);
        if (platform7_2) {
            // split(2) keeps the checkbox and the generator on the same row.
            centerPanel.add(customDataStoreConfiguration, new CC().split(2));
            centerPanel.add(appDataStoreGenerator, ccGrowX);
        } else {
            centerPanel.add(new JBLabel(CdBundle.message("UberJarDeploymentPropertiesPanel.jettyEnvironmentXml")));
            centerPanel.add(appDataStoreGenerator, new CC().width("100%").growX());
        }

        centerPanel.add(new JBLabel(CdBundle.message("CloudDeploymentPropertiesPage.appProperties")), ccGrowX);

        centerPanel.add(propertiesEditor, new CC()
                .width("250px:pref:100%")
                .height("120px:100%")
                .growX()
                .growY());

        // split(6) keeps the three port labels and fields on one row.
        centerPanel.add(corePortLab, new CC().split(6));
        centerPanel.add(corePortField);
        centerPanel.add(webPortLab, new CC().split(2));
        centerPanel.add(webPortField);
        centerPanel.add(portalPortLab);
        centerPanel.add(portalPortField);

        return centerPanel;
    }

    @NotNull
    @Contract("-> new")
    private UberJar generateUberJar() {
        UberJar uberJar = new UberJar();
        // An empty logback path is stored as null rather than as an empty string.
        uberJar.setLogbackConfigFile(StringUtil.defaultIfEmpty(logbackConfigField.getText(), null));
        uberJar.setCustomJettyEnvironmentXml(appDataStoreGenerator.getXmlConfigPath());
        uberJar.setAppProperties(propertiesEditor.getText());
        // Empty port text leaves that port unset. Non-numeric text such as "80a" throws
        // NumberFormatException; isModified catches it, and doValidate rejects it before OK.
        if (StringUtil.isNotEmpty(corePortField.getText())) {
            uberJar.setCorePort(Integer.parseInt(corePortField.getText()));
        }
        if (StringUtil.isNotEmpty(webPortField.getText())) {
            uberJar.setWebPort(Integer.parseInt(webPortField.getText()));
        }
        if (StringUtil.isNotEmpty(portalPortField.getText())) {
            uberJar.setPortalPort(Integer.parseInt(portalPortField.getText()));
        }
        uberJar.setSingleUberJar(singleUberJarField.isSelected());
        return uberJar;
    }

    @NotNull
    protected Action[] createActions() {
        // The help action appears only when it is enabled; the run-build action always comes last.
        return getHelpAction().isEnabled()
                ? new Action[]{getOKAction(), getCancelAction(), getHelpAction(), runBuildAction}
                : new Action[]{getOKAction(), getCancelAction(), runBuildAction};
    }

    @Override
    protected void doOKAction() {
        if (getOKAction().isEnabled()) {
            // Nothing is written when the form matches the stored settings, but the dialog still
            // closes with OK.
            if (isModified()) {
                _doOKAction();
            }
            close(DialogWrapper.OK_EXIT_CODE);
        }
    }

    final void _doOKAction() {
        // An unchecked build box passes null to the writer instead of an UberJar.
        UberJar uberJar = buildUberJarField.isSelected() ? generateUberJar() : null;
        final UberJarBuildWriter buildDescriptor = new UberJarBuildWriter(project, uberJar);
        SApplicationExUtils.runWriteActionWithNonCancellableProgressInDispatchThread(
                CdBundle.message("UberJarDeploymentPropertiesPanel.saving.progressbar.title"),
                project,
                centerPanel,
                indicator -> CommandProcessor.getInstance().executeCommand(
                        project,
                        () -> {
                            CommandProcessor.getInstance().markCurrentCommandAsGlobal(project);
                            buildDescriptor.execute();
                            // With no uber JAR, or no custom Jetty environment XML path, leftover
                            // DB properties are cleared from the XML config.
                            if ((uberJar == null || StringUtil.isEmpty(uberJar.getCustomJettyEnvironmentXml())))
                                appDataStoreGenerator.clearDbPropertiesFromXmlConfig();
                        },
                        null,
                        null
                ));
        // Runs after the write and asks for a Gradle reimport in the background, so closing the
        // dialog does not wait for it.
        ExternalSystemUtil.refreshProjects(
                new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                        .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                        .build()
        );
    }

    @Override
    public void doCancelAction() {
        // Closes at once when nothing changed; otherwise it closes only if the user confirms
        // discarding the changes.
        if (getCancelAction().isEnabled() && (!isModified() || confirmExit())) {
            close(DialogWrapper.CANCEL_EXIT_CODE);
        }
    }

    private boolean confirmExit() {
        return ConfirmationDialog.requestForConfirmation(
                VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION,
                project,
                CdBundle.message("CloudDeploymentPropertiesPage.unsavedChangesConfirmationText"),
                CdBundle.message("CloudDeploymentPropertiesPage.unsavedChangesConfirmationTitle"),
                null);
    }

    @Nullable
    private ValidationInfo validatePorts() {
        // Only non-empty fields are checked, in the order core, web, portal; the first error found
        // is returned, and null means all are valid.
        return StreamEx.of(corePortField, webPortField, portalPortField)
                .filter(field -> StringUtil.isNotEmpty(field.getText()))
                .map(this::validatePort)
                .nonNull()
                .findFirst()
                .orElse(null);
    }

    @Nullable
    private ValidationInfo validatePort(@NotNull final JTextField field) {
        try {
            int port = Integer.parseInt(field.getText());
            // Valid range is 1 to 65535: "0" and "70000" give the range error, while "abc" falls
            // to the catch below.
            if (port <= 0 || port > 65535) {
                return new ValidationInfo("Port value must be between 1 and 65535", field);
            }
        } catch (NumberFormatException e) {
            return new ValidationInfo("Invalid port value", field);
        }

        return null;
    }

    public boolean isModified() {
        UberJar uberJar = studioProject.getUberJar();
        try {
            // Three cases count as modified: nothing stored but the box checked; settings stored
            // but the box unchecked; or stored settings that differ from a freshly generated
            // UberJar. Nothing stored with the box unchecked is never modified, whatever the other
            // fields hold.
            return uberJar == null && buildUberJarField.isSelected()
                    || uberJar != null && !buildUberJarField.isSelected()
                    || uberJar != null && !uberJar.equals(generateUberJar());
        } catch (NumberFormatException e) {
            // A port text that is not a number cannot match the stored settings.
            return true;
        }
    }

    private void onSomeCheckStateChanged() {
        updateEnabledFields(buildUberJarField.isSelected());
    }

    private void fillFields() {
        UberJar uberJar = studioProject.getUberJar();
        if (uberJar == null) {
            // Defaults with no stored settings: build off, single JAR on and most fields disabled.
            // Before 7.2 the custom data store box starts checked; on 7.2+ an existing logback
            // file from etc is suggested.
            buildUberJarField.setSelected(false);
            singleUberJarField.setSelected(true);
            updateEnabledFields(false);
            if (PlatformVersion.platform_7_2_plus(project)) {
                logbackConfigField.setEtcLogbackIfExists();
            } else
                customDataStoreConfiguration.setSelected(true);
        } else {
            buildUberJarField.setSelected(true);
            singleUberJarField.setSelected(uberJar.isSingleUberJar());
            logbackConfigField.setText(uberJar.getLogbackConfigFile());
            appDataStoreGenerator.setXmlConfigPath(uberJar.getCustomJettyEnvironmentXml());
            // Before 7.2 the custom data store box is always checked when settings exist; on 7.2+
            // it reflects whether the generator finds a data store.
            customDataStoreConfiguration.setSelected(appDataStoreGenerator.hasDataStore() || !PlatformVersion.platform_7_2_plus(project));
            corePortField.setText(uberJar.getCorePort() == 0 ? "" : String.valueOf(uberJar.getCorePort()));
            webPortField.setText(uberJar.getWebPort() == 0 ? "" : String.valueOf(uberJar.getWebPort()));
            portalPortField.setText(uberJar.getPortalPort() == 0 ? "" : String.valueOf(uberJar.getPortalPort()));
            updateEnabledFields(true);
        }
    }

    private void updateEnabledFields(boolean uberJarSelected) {
        singleUberJarField.setEnabled(uberJarSelected);
        propertiesEditor.setEditable(uberJarSelected);
        logbackConfigField.setEnabled(uberJarSelected);
        customDataStoreConfiguration.setEnabled(uberJarSelected);
        // The generator is editable only when both the build box and the custom data store box are
        // checked.
        appDataStoreGenerator.setEnabled(uberJarSelected && customDataStoreConfiguration.isSelected());
        // Runs on every checkbox change, so an unchecked custom data store drops both the XML path
        // and the data store properties.
        if (!customDataStoreConfiguration.isSelected()) {
            appDataStoreGenerator.setXmlConfigPath(null);
            appDataStoreGenerator.clearApplicationDataStoreProperties();
        }
        corePortField.setEnabled(uberJarSelected);
        webPortField.setEnabled(uberJarSelected);
        portalPortField.setEnabled(uberJarSelected);
        // A single JAR hides the core and portal ports and keeps the web port. Each call with
        // single JAR checked resets their text to 8079 and 8081, replacing any typed values.
        setPortsVisible(!singleUberJarField.isSelected());
        if (singleUberJarField.isSelected()) {
            corePortField.setText("8079");
            portalPortField.setText("8081");
        }
        runBuildAction.setEnabled(uberJarSelected);
    }

    private void setPortsVisible(boolean visibility) {
        corePortLab.setVisible(visibility);
        corePortField.setVisible(visibility);
        portalPortLab.setVisible(visibility);
        portalPortField.setVisible(visibility);
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return buildUberJarField;
    }

    @Override
    @Nullable
    protected ValidationInfo doValidate() {
        if (buildUberJarField.isSelected()) {
            // Only before 7.2 is a Jetty environment XML path required when a custom data store is
            // chosen.
            if (StringUtil.isEmpty(appDataStoreGenerator.getXmlConfigPath()) && customDataStoreConfiguration.isSelected() && !PlatformVersion.platform_7_2_plus(project)) {
                String message = CdBundle.message("CloudDeploymentPropertiesPage.formatRequiredError",
                        CdBundle.message("UberJarDeploymentPropertiesPanel.jettyEnvironmentXml"));
                return appDataStoreGenerator.createError(message);
            }

            // Only the logback path is matched against the forbidden path symbol pattern shared
            // with WarSettingsDialog.
            ValidationInfo pathsValidationInfo = StreamEx.of(logbackConfigField)
                    .findFirst(field -> WarSettingsDialog.FORBIDDEN_PATH_SYMBOLS.matcher(field.getText()).find())
                    .map(field -> field.createError(
                            CdBundle.message("CloudDeploymentPropertiesPage.validation.forbiddenPathSymbols")
                    )).orElse(null);

            if (pathsValidationInfo != null) {
                return pathsValidationInfo;
            }

            ValidationInfo portsValidationInfo = validatePorts();
            if (portsValidationInfo != null) {
                return portsValidationInfo;
            }
        }

        // Checks run in order: data store, path symbols, ports. All of them are skipped when the
        // build box is unchecked.
        return super.doValidate();
    }

    private AppPropertiesEditor createPropertiesEditor() {
        UberJar uberJar = StudioProject.getInstance(project).getUberJar();
        // Without stored settings, the editor starts with automatic database update turned on.
        String text = uberJar != null ? uberJar.getAppProperties() : "['cuba.automaticDatabaseUpdate' : true]";
        return new AppPropertiesEditor(project, text);
    }

    @Override
    protected void dispose() {
        super.dispose();
        // The properties editor is disposed separately, after the base dialog.
        propertiesEditor.dispose();
    }

    @Override
    protected String getDimensionServiceKey() {
        // Sets a 450-pixel width before returning the class name as the key under which the dialog
        // size is kept.
        setSize(450, -1);
        return UberJarSettingsDialog.class.getSimpleName();
    }
}
