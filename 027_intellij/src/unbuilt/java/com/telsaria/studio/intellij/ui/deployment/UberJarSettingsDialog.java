/*
 * Edits the uber JAR deployment settings of a project in a dialog. It loads the stored UberJar
 * from StudioProject into the form, and the build and single-JAR check boxes decide which fields
 * are enabled or visible. Validation checks the data store XML, the logback path and the ports. On
 * OK, a new UberJar is built from the fields when it differs from the stored one. It is written
 * through UberJarBuildWriter in a write action, and then a background Gradle re-import runs.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.UberJar;
import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.UberJarBuildWriter;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.Project;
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

    /**
     * Source of the stored UberJar, which is null when no uber JAR build is configured; fillFields
     * and isModified both compare against it.
     */
    private final StudioProject studioProject;
    final ProjectControl projectControl;

    private JPanel centerPanel;
    private JBCheckBox buildUberJarField = new JBCheckBox(CdBundle.message("UberJarDeploymentPropertiesPanel.buildUberJar"));
    private LogbackConfigField logbackConfigField;
    /**
     * These port defaults stay in the fields when no uber JAR is stored, because fillFields only
     * overwrites them from stored settings.
     */
    private JBTextField corePortField = new JBTextField("8079");
    private JBTextField webPortField = new JBTextField("8080");
    private JBTextField portalPortField = new JBTextField("8081");
    private JBCheckBox customDataStoreConfiguration = new JBCheckBox(CdBundle.message("UberJarDeploymentPropertiesPanel.customDataStoreConfiguration"));
    private AppPropertiesEditor propertiesEditor;
    private JBCheckBox singleUberJarField = new JBCheckBox(CdBundle.message("UberJarDeploymentPropertiesPanel.singleUberJar"));
    private JBLabel corePortLab = new JBLabel("Core port");
    private JBLabel portalPortLab = new JBLabel("Portal port");
    private JBLabel webPortLab = new JBLabel("Web port");

    /**
     * Kept as a field so updateEnabledFields can enable or disable the button together with the
     * build check box.
     */
    private final Action runBuildAction;
    private DeploymentDataStorePropertiesGenerator appDataStoreGenerator;

    public UberJarSettingsDialog(@NotNull Project project) {
        super(project);
        this.studioProject = StudioProject.getInstance(project);
        this.projectControl = ProjectControl.getInstance(project);
        this.runBuildAction = new RunBuildAction();

        setTitle(CdBundle.message("UberJarDeploymentPropertiesPanel.title"));

        // This must run last, because init builds the panel and then reads the stored settings
        // into the fields.
        init();
    }

    @Nullable
    @Override
    protected String getStudioHelpId() {
        return "#deployment";
    }

    @Override
    protected void init() {
        // super.init() creates the center panel, and with it logbackConfigField, propertiesEditor
        // and appDataStoreGenerator. This must happen before fillFields and the listeners use
        // them.
        super.init();

        fillFields();

        buildUberJarField.addActionListener(e -> onSomeCheckStateChanged());
        singleUberJarField.addActionListener(e -> onSomeCheckStateChanged());
        this.customDataStoreConfiguration.addItemListener(e -> {
            onSomeCheckStateChanged();
            // Deferred so the generator is asked to create its config after the check-state change
            // has been applied. If it reports failure, the box is unselected again, which fires
            // this listener once more.
            ApplicationManager.getApplication().invokeLater(() -> {
                if (!appDataStoreGenerator.createConfigIfEmpty()) {
                    customDataStoreConfiguration.setSelected(false);
                }
            });
        });
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        boolean platform_7_2_plus = PlatformVersion.platform_7_2_plus(project);

        CC cc = new CC().width("100%").growX();

        // A single column with wrapAfter(1). hideMode(3) makes hidden components, such as the core
        // and portal port fields in single-JAR mode, take no space.
        centerPanel = new JPanel(new StudioMigLayout(new LC().wrapAfter(1).hideMode(3),
                new AC().grow().size("100%")));
        centerPanel.add(buildUberJarField, cc);
        centerPanel.add(singleUberJarField, cc);
        centerPanel.add(new JBLabel(CdBundle.message("UberJarDeploymentPropertiesPanel.logbackXml")), cc);
        logbackConfigField = new LogbackConfigField(project, "uber-jar-logback.xml");
        centerPanel.add(logbackConfigField, cc);


        propertiesEditor = createPropertiesEditor();
        // The generator shares propertiesEditor, so both must exist before either is added. It is
        // created on every platform version; only its label row differs.
        appDataStoreGenerator = new DeploymentDataStorePropertiesGenerator(project, propertiesEditor, Type.UBER_JAR);
        if (platform_7_2_plus) {
            centerPanel.add(customDataStoreConfiguration, new CC().split(2));
            centerPanel.add(appDataStoreGenerator, cc);
        } else {
            centerPanel.add(new JBLabel(CdBundle.message("UberJarDeploymentPropertiesPanel.jettyEnvironmentXml")));
            centerPanel.add(appDataStoreGenerator, new CC().width("100%").growX());
        }

        centerPanel.add(new JBLabel(CdBundle.message("CloudDeploymentPropertiesPage.appProperties")), cc);
        // The six port labels and fields share one row through split(6).
        centerPanel.add(propertiesEditor, new CC().width("250px:pref:100%").height("120px:100%").growX().growY());
        centerPanel.add(corePortLab, new CC().split(6));
        centerPanel.add(corePortField);
        centerPanel.add(webPortLab, new CC().split(2));
        centerPanel.add(webPortField);
        centerPanel.add(portalPortLab);
        centerPanel.add(portalPortField);

        return centerPanel;
    }

    @NotNull
    @Contract(" -> new")
    private UberJar generateUberJar() {
        UberJar uberJar = new UberJar();
        // An empty logback path is stored as null, not as an empty string.
        uberJar.setLogbackConfigFile(StringUtil.defaultIfEmpty(logbackConfigField.getText(), null));
        uberJar.setCustomJettyEnvironmentXml(this.appDataStoreGenerator.getXmlConfigPath());
        uberJar.setAppProperties(propertiesEditor.getText());
        // An empty port field leaves that port unset. Non-numeric text makes parseInt throw
        // NumberFormatException, which isModified catches.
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
    @Override
    protected Action[] createActions() {
        // The help button is offered only when it is enabled. The build action is always the last
        // button.
        if (getHelpAction().isEnabled()) {
            return new Action[] {getOKAction(), getCancelAction(), getHelpAction(), runBuildAction};
        }
        return new Action[] {getOKAction(), getCancelAction(), runBuildAction};
    }

    @Override
    protected void doOKAction() {
        // The dialog closes with OK even when nothing changed; the settings are written only when
        // isModified reports a difference.
        if (getOKAction().isEnabled()) {
            if (isModified()) {
                _doOKAction();
            }
            close(OK_EXIT_CODE);
        }
    }

    final void _doOKAction() {
        // If the build check box is clear, the writer receives null in place of settings.
        UberJar uberJar = buildUberJarField.isSelected() ? generateUberJar() : null;
        UberJarBuildWriter uberJarBuildWriter = new UberJarBuildWriter(project, uberJar);
        ((ApplicationImpl) ApplicationManagerEx.getApplicationEx()).runWriteActionWithNonCancellableProgressInDispatchThread(
                CdBundle.message("UberJarDeploymentPropertiesPanel.saving.progressbar.title"), project, centerPanel,
                indicator -> {
                    // The write runs as one command marked global, inside a non-cancellable
                    // progress on the dispatch thread, so the save cannot stop halfway.
                    CommandProcessor.getInstance().executeCommand(project, () -> {
                        CommandProcessor.getInstance().markCurrentCommandAsGlobal(project);

                        uberJarBuildWriter.execute();

                        // With no uber JAR or no custom XML path, the database properties are
                        // removed from the XML config so it does not keep stale data store
                        // settings.
                        if (uberJar == null || StringUtil.isEmpty(uberJar.getCustomJettyEnvironmentXml())) {
                            //if no data store then clean properties from the XML config
                            appDataStoreGenerator.clearDbPropertiesFromXmlConfig();
                        }
                    }, null, null);
                });

        // The Gradle projects are re-imported asynchronously in the background so the IDE picks up
        // the rewritten build settings.
        ExternalSystemUtil.refreshProjects(new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                .build());
    }

    @Override
    public void doCancelAction() {
        if (getCancelAction().isEnabled()) {
            // Unsaved edits lead to a confirmation prompt, and the dialog stays open if the user
            // declines.
            if (!isModified() || confirmExit()) {
                close(CANCEL_EXIT_CODE);
            }
        }
    }

    private boolean confirmExit() {
        return ConfirmationDialog.requestForConfirmation(VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION, project,
                CdBundle.message("CloudDeploymentPropertiesPage.unsavedChangesConfirmationText"),
                CdBundle.message("CloudDeploymentPropertiesPage.unsavedChangesConfirmationTitle"), null);
    }

    @Nullable
    private ValidationInfo validatePorts() {
        // Empty port fields are skipped. The first field with an error wins, in the order core,
        // web, portal.
        return StreamEx.of(corePortField, webPortField, portalPortField)
                .filter(field -> StringUtil.isNotEmpty(field.getText()))
                .map(this::validatePort)
                .nonNull()
                .findFirst().orElse(null);
    }

    @Nullable
    private ValidationInfo validatePort(@NotNull JTextField field) {
        try {
            // For example, "abc" gives "Invalid port value", while "0" or "70000" gives the range
            // message. "8080" passes and yields null.
            int port = Integer.parseInt(field.getText());
            if (port <= 0 || port > 65535)
                return new ValidationInfo("Port value must be between 1 and 65535", field);
            else
                return null;
        } catch (NumberFormatException e) {
            return new ValidationInfo("Invalid port value", field);
        }
    }

    public boolean isModified() {
        UberJar uberJar = studioProject.getUberJar();
        try {
            // For example, no stored uber JAR with the box checked counts as modified. A stored
            // uber JAR whose fields all still match, with the box checked, does not.
            return (uberJar == null && buildUberJarField.isSelected()) ||
                    (uberJar != null && !buildUberJarField.isSelected()) ||
                    (uberJar != null && !uberJar.equals(generateUberJar()));
        } catch (NumberFormatException e) {
            // A port text that is not a number cannot match the stored settings.
            return true;
        }
    }

    private void onSomeCheckStateChanged() {
        updateEnabledFields(buildUberJarField.isSelected());
    }

    private void fillFields() {
        // A stored port of 0 is shown as an empty field, which generateUberJar then turns back
        // into an unset port.
        UberJar uberJar = studioProject.getUberJar();
        if (uberJar == null) {
            buildUberJarField.setSelected(false);
            // With nothing stored, single-JAR mode is preselected. The fields start disabled until
            // the build box is checked.
            singleUberJarField.setSelected(true);
            updateEnabledFields(false);
            if (PlatformVersion.platform_7_2_plus(project)) {
                logbackConfigField.setEtcLogbackIfExists();
            } else {
                // Before 7.2 the custom data store box is forced on, because older platforms
                // configure the data store only through the Jetty environment XML.
                customDataStoreConfiguration.setSelected(true);
            }
        } else {
            buildUberJarField.setSelected(true);
            singleUberJarField.setSelected(uberJar.isSingleUberJar());
            logbackConfigField.setText(uberJar.getLogbackConfigFile());
            appDataStoreGenerator.setXmlConfigPath(uberJar.getCustomJettyEnvironmentXml());
            // On 7.2+ the box reflects whether the XML already defines a data store; older
            // platforms always keep it selected.
            customDataStoreConfiguration.setSelected(appDataStoreGenerator.hasDataStore() || !PlatformVersion.platform_7_2_plus(project));
            corePortField.setText(uberJar.getCorePort() == 0 ? "" : String.valueOf(uberJar.getCorePort()));
            webPortField.setText(uberJar.getWebPort() == 0 ? "" : String.valueOf(uberJar.getWebPort()));
            portalPortField.setText(uberJar.getPortalPort() == 0 ? "" : String.valueOf(uberJar.getPortalPort()));

            updateEnabledFields(true);
        }
    }

    private void updateEnabledFields(boolean enabled) {
        singleUberJarField.setEnabled(enabled);
        propertiesEditor.setEditable(enabled);
        logbackConfigField.setEnabled(enabled);
        customDataStoreConfiguration.setEnabled(enabled);

        // The generator is editable only when both the build box and the custom data store box are
        // checked.
        appDataStoreGenerator.setEnabled(enabled && customDataStoreConfiguration.isSelected());
        // This runs on every check-box change, so clearing the custom data store box discards both
        // the XML path and the generated data store properties.
        if (!customDataStoreConfiguration.isSelected()) {
            appDataStoreGenerator.setXmlConfigPath(null);
            appDataStoreGenerator.clearApplicationDataStoreProperties();
        }

        corePortField.setEnabled(enabled);
        webPortField.setEnabled(enabled);
        portalPortField.setEnabled(enabled);

        // Only the core and portal ports depend on single-JAR mode; the web port row stays visible
        // in both modes.
        setPortsVisible(!singleUberJarField.isSelected());

        // In single-JAR mode the hidden core and portal fields are reset to 8079 and 8081. Those
        // values still reach generateUberJar and validation.
        if (singleUberJarField.isSelected()) {
            corePortField.setText("8079");
            portalPortField.setText("8081");
        }

        runBuildAction.setEnabled(enabled);
    }

    private void setPortsVisible(boolean visible) {
        corePortLab.setVisible(visible);
        corePortField.setVisible(visible);

        portalPortLab.setVisible(visible);
        portalPortField.setVisible(visible);
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return this.buildUberJarField;
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // When the build box is clear, none of the checks below run and only the base validation
        // applies.
        if (buildUberJarField.isSelected()) {
            // Only platforms before 7.2 require an XML path when a custom data store is chosen.
            if (StringUtil.isEmpty(appDataStoreGenerator.getXmlConfigPath()) && customDataStoreConfiguration.isSelected()
                    && !PlatformVersion.platform_7_2_plus(project)) {
                String xmlEditorLabel = CdBundle.message("UberJarDeploymentPropertiesPanel.jettyEnvironmentXml");
                String errorMessage = CdBundle.message("CloudDeploymentPropertiesPage.formatRequiredError", xmlEditorLabel);
                return appDataStoreGenerator.createError(errorMessage);
            }

            // The logback path is checked against the forbidden-symbol pattern shared with
            // WarSettingsDialog, and any match becomes an error on that field.
            ValidationInfo validationInfo = StreamEx.of(logbackConfigField)
                    .findFirst(field -> WarSettingsDialog.FORBIDDEN_PATH_SYMBOLS.matcher(field.getText()).find())
                    .map(field -> field.createError(
                            CdBundle.message("CloudDeploymentPropertiesPage.validation.forbiddenPathSymbols")))
                    .orElse(null);
            if (validationInfo != null)
                return validationInfo;

            // Port errors come last, so a data store or logback error is reported first.
            validationInfo = validatePorts();
            if (validationInfo != null)
                return validationInfo;
        }

        return super.doValidate();
    }

    private AppPropertiesEditor createPropertiesEditor() {
        StudioProject studioProject = StudioProject.getInstance(project);
        UberJar uberJar = studioProject.getUberJar();
        // With no stored uber JAR, the editor starts with automatic database update enabled.
        String properties = uberJar != null ? uberJar.getAppProperties() : "['cuba.automaticDatabaseUpdate' : true]";
        return new AppPropertiesEditor(project, properties);
    }

    @Override
    protected void dispose() {
        super.dispose();
        // The properties editor is released after the dialog's own resources, since it was created
        // here and is owned by this dialog.
        propertiesEditor.dispose();
    }

    @Override
    protected String getDimensionServiceKey() {
        // Querying the key also sets the initial width to 450 as a side effect. The returned key
        // lets the platform remember the dialog's size and position.
        setSize(450, -1);
        return "UberJarSettingsDialog";
    }
}
