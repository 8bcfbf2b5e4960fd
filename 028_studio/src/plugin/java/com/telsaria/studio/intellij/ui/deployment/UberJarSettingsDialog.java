/*
 * Edits the project's uber JAR deployment settings in a dialog. It loads the stored UberJar into
 * Swing fields, validates them, and on OK writes an UberJar built from the fields, or null when
 * building is unchecked, through UberJarBuildWriter, then asks Gradle to re-import the project.
 * The constructor builds the widgets first, then fetches the project services, creates the build
 * action, and only then calls init(), which wires the check boxes and loads the stored values.
 * Both check boxes share one handler that enables, hides or resets the dependent fields. An extra
 * button runs the same save path and then starts the uber JAR build.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.UberJar;
import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.ResourceManager;
import com.telsaria.studio.backend.pm.UberJarBuildWriter;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder;
import com.intellij.openapi.externalSystem.service.execution.ProgressExecutionMode;
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ui.ConfirmationDialog;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;

/**
 * Dialog for uber JAR deployment settings.
 */
public class UberJarSettingsDialog extends CubaDialogWrapper {

    private final StudioProject studioProject;
    /**
     * Package-private so the static RunBuildAction can start the build through its dialog
     * reference.
     */
    final ProjectControl projectControl;

    private JPanel centerPanel;

    private JBCheckBox buildUberJarField;
    private LogbackConfigField logbackConfigField;
    private JBTextField corePortField;
    private JBTextField webPortField;
    private JBTextField portalPortField;
    private AppPropertiesEditor propertiesEditor;
    private JBCheckBox singleUberJarField;
    private CoreContextField coreContextField;
    private JBLabel corePortLab;
    private JBLabel portalPortLab;
    /**
     * Set in the constructor before init(), because createActions and updateEnabledFields both
     * read it.
     */
    private final Action runBuildAction;

    public UberJarSettingsDialog(@NotNull Project project) {
        super(project);

        // Runs before studioProject is assigned, so createUIComponents looks up StudioProject
        // itself instead of using the field.
        setupUI();

        this.studioProject = StudioProject.getInstance(project);
        this.projectControl = ProjectControl.getInstance(project);

        this.runBuildAction = new RunBuildAction(this);

        setTitle(CdBundle.message("UberJarDeploymentPropertiesPanel.title"));
        // Must stay last: init() leads to fillFields, which reaches runBuildAction and every
        // widget made above.
        init();
    }

    @Override
    @Nullable
    protected String getStudioHelpId() {
        return "#deployment";
    }

    @Override
    protected void init() {
        super.init();

        // Both boxes call the same handler, so toggling either one re-evaluates enabling and port
        // visibility from the current state of both.
        buildUberJarField.addActionListener(this::onSomeCheckStateChanged);
        singleUberJarField.addActionListener(this::onSomeCheckStateChanged);

        // Runs after the listeners are attached; programmatic setSelected calls do not fire action
        // listeners, so fillFields applies the enabled state itself.
        fillFields();
    }

    @NotNull
    @Contract(" -> new")
    private UberJar generateUberJar() {
        // Builds a fresh snapshot from the form for saving or for comparison in isModified; empty
        // path fields become null. A non-numeric port text makes Integer.parseInt throw
        // NumberFormatException, and an empty port text leaves that port unset.
        UberJar uberJar = new UberJar();

        uberJar.setLogbackConfigFile(StringUtil.defaultIfEmpty(logbackConfigField.getText(), null));
        uberJar.setCustomJettyEnvironmentXml(StringUtil.defaultIfEmpty(coreContextField.getText(), null));

        uberJar.setAppProperties(propertiesEditor.getText());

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
        // The help button is offered only when its action is enabled; the build button always
        // comes last.
        return getHelpAction().isEnabled()
                ? new Action[]{getOKAction(), getCancelAction(), getHelpAction(), runBuildAction}
                : new Action[]{getOKAction(), getCancelAction(), runBuildAction};
    }

    @Override
    protected void doOKAction() {
        // Saves only when the form differs from the stored settings, but closes either way, so OK
        // on an unchanged form writes nothing.
        if (getOKAction().isEnabled()) {
            if (isModified()) {
                _doOKAction();
            }

            close(OK_EXIT_CODE);
        }
    }

    /**
     * Package-private and final so RunBuildAction can reuse the exact save path. If build is
     * unchecked, the writer receives null.
     */
    final void _doOKAction() {

        UberJar uberJar = buildUberJarField.isSelected() ? generateUberJar() : null;
        UberJarBuildWriter writer = new UberJarBuildWriter(project, uberJar);

        ApplicationImpl app = (ApplicationImpl) ApplicationManagerEx.getApplicationEx();

        // The writer runs inside a write action on the dispatch thread behind a progress bar that
        // cannot be cancelled.
        app.runWriteActionWithNonCancellableProgressInDispatchThread(
                CdBundle.message("UberJarDeploymentPropertiesPanel.saving.progressbar.title"),
                project,
                centerPanel,
                indicator -> writer.execute());

        // After the write, a Gradle re-import is started in the background without waiting for it,
        // so the dialog can close at once.
        ExternalSystemUtil.refreshProjects(
                new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                        .useDefaultCallback()
                        .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                        .build());
    }

    @Override
    public void doCancelAction() {
        if (getCancelAction().isEnabled()) {
            // Closes at once when nothing changed; otherwise closes only if the user confirms, and
            // stays open if they decline.
            if (!isModified() || confirmExit()) {
                close(CANCEL_EXIT_CODE);
            }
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
        // Checks the three port fields in order core, web, portal, skipping empty ones, and
        // returns the first error found or null.
        return StreamEx.of(corePortField, webPortField, portalPortField)
                .filter(field -> StringUtil.isNotEmpty(field.getText()))
                .map(this::validatePort)
                .nonNull()
                .findFirst()
                .orElse(null);
    }

    @Nullable
    private ValidationInfo validatePort(@NotNull JTextField field) {
        try {
            // For example "70000" parses but exceeds 65535 and gets the range error, "0" fails the
            // lower bound, and "abc" throws and gets the invalid-value error.
            int port = Integer.parseInt(field.getText());
            if (port <= 0 || port > 65535) {
                return new ValidationInfo("Port value must be between 1 and 65535", field);
            } else {
                return null;
            }
        } catch (NumberFormatException e) {
            return new ValidationInfo("Invalid port value", field);
        }
    }

    public boolean isModified() {
        UberJar existentUberJar = studioProject.getUberJar();
        try {
            // Reports a change in three cases: no stored settings but build checked, stored
            // settings but build unchecked, or stored settings that differ from a snapshot of the
            // form; with no stored settings and build unchecked it returns false.
            return (existentUberJar == null && buildUberJarField.isSelected())
                    || (existentUberJar != null && !buildUberJarField.isSelected())
                    || (existentUberJar != null && !existentUberJar.equals(generateUberJar()));
        } catch (NumberFormatException e) {
            // A port text that is not a number cannot match the stored settings.
            return true;
        }
    }

    private void onSomeCheckStateChanged(@Nullable ActionEvent event) {
        // The event is ignored; the enabled state always follows the build check box.
        updateEnabledFields(buildUberJarField.isSelected());
    }

    private void fillFields() {
        UberJar existentUberJar = studioProject.getUberJar();
        if (existentUberJar == null) {
            buildUberJarField.setSelected(false);
            // With no stored settings the single-JAR option starts checked, so updateEnabledFields
            // hides the core and portal ports.
            singleUberJarField.setSelected(true);
            updateEnabledFields(false);
        } else {
            buildUberJarField.setSelected(true);

            singleUberJarField.setSelected(existentUberJar.isSingleUberJar());

            logbackConfigField.setText(existentUberJar.getLogbackConfigFile());
            coreContextField.setText(existentUberJar.getCustomJettyEnvironmentXml());

            // A stored port of 0 is shown as an empty field, and generateUberJar then leaves that
            // port unset.
            corePortField.setText(
                    existentUberJar.getCorePort() == 0 ? "" : String.valueOf(existentUberJar.getCorePort()));
            webPortField.setText(
                    existentUberJar.getWebPort() == 0 ? "" : String.valueOf(existentUberJar.getWebPort()));
            portalPortField.setText(
                    existentUberJar.getPortalPort() == 0 ? "" : String.valueOf(existentUberJar.getPortalPort()));

            updateEnabledFields(true);
        }
    }

    /**
     * Turns the dependent widgets on or off together. Port visibility and the forced port values
     * depend on the single-JAR box, not on the enabled flag, so they apply even while the form is
     * disabled.
     */
    private void updateEnabledFields(boolean enabled) {
        singleUberJarField.setEnabled(enabled);
        propertiesEditor.setEditable(enabled);
        logbackConfigField.setEnabled(enabled);
        coreContextField.setEnabled(enabled);
        corePortField.setEnabled(enabled);
        webPortField.setEnabled(enabled);
        portalPortField.setEnabled(enabled);

        setPortsVisible(!singleUberJarField.isSelected());

        if (singleUberJarField.isSelected()) {
            // In single-JAR mode the hidden core and portal fields are reset to 8079 and 8081,
            // overwriting any custom value; the web port is left as typed.
            corePortField.setText("8079");
            portalPortField.setText("8081");
        }

        // Fills in the default context path only when the form is enabled, the field is empty and
        // the default file exists, which lets the required-field check in doValidate pass.
        if (enabled && StringUtil.isEmpty(coreContextField.getText()) && coreContextField.isDefaultFileExists()) {
            coreContextField.setDefaultPath();
        }

        // The build button follows the build check box, so a build cannot be started while uber
        // JAR building is off.
        runBuildAction.setEnabled(enabled);
    }

    /**
     * The web port label and field are not touched and stay visible in both modes.
     */
    private void setPortsVisible(boolean visible) {
        corePortLab.setVisible(visible);
        corePortField.setVisible(visible);

        portalPortLab.setVisible(visible);
        portalPortField.setVisible(visible);
    }

    @Override
    @Nullable
    protected JComponent createCenterPanel() {
        return centerPanel;
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return buildUberJarField;
    }

    @Override
    @Nullable
    protected ValidationInfo doValidate() {
        // Checks run only when building is on, in a fixed order: required context path, then
        // forbidden path symbols, then ports; the first failure is the one returned.
        if (buildUberJarField.isSelected()) {
            if (StringUtil.isEmpty(coreContextField.getText())) {
                return coreContextField.createError(CdBundle.message(
                        "CloudDeploymentPropertiesPage.formatRequiredError",
                        CdBundle.message("ContextXmlSettingsDialog.jettyCaption")));
            }

            // Uses the path pattern shared with WarSettingsDialog and reports the first field,
            // context before logback, whose text contains a forbidden symbol.
            ValidationInfo forbiddenSymbolsError = StreamEx.of(coreContextField, logbackConfigField)
                    .findFirst(field -> WarSettingsDialog.FORBIDDEN_PATH_SYMBOLS.matcher(field.getText()).find())
                    .map(field -> field.createError(
                            CdBundle.message("CloudDeploymentPropertiesPage.validation.forbiddenPathSymbols")))
                    .orElse(null);

            if (forbiddenSymbolsError != null) {
                return forbiddenSymbolsError;
            }

            ValidationInfo validationPortsInfo = validatePorts();
            if (validationPortsInfo != null) {
                return validationPortsInfo;
            }
        }

        return super.doValidate();
    }

    /**
     * Static nested class that still needs the dialog as enclosing instance, because
     * DialogWrapperAction is an inner class of the dialog's base.
     */
    private static class RunBuildAction extends DialogWrapperAction {

        final UberJarSettingsDialog dialog;

        RunBuildAction(UberJarSettingsDialog dialog){
            // Qualified superclass constructor call: the given dialog becomes the enclosing
            // instance of the inner DialogWrapperAction.
            dialog.super(CdBundle.message("UberJarDeploymentPropertiesPanel.buildUberJar"));

            this.dialog = dialog;
        }

        @Override
        protected void doAction(ActionEvent e) {
            // Validates explicitly before saving; on failure it shows the error next to the
            // offending field and leaves the dialog open.
            ValidationInfo validationInfo = dialog.doValidate();
            if (validationInfo != null) {
                dialog.setErrorText(validationInfo.message, validationInfo.component);
                return;
            }

            // Saves changed settings first, so the build reads what the user just entered.
            if (dialog.isModified()) {
                dialog._doOKAction();
            }

            dialog.projectControl.buildUberJar();

            // Closes with the OK code even when nothing had to be saved.
            dialog.close(OK_EXIT_CODE);
        }
    }

    private void createUIComponents() {
        // Called by setupUI before the field assignments, so it reads the project's stored
        // settings directly.
        UberJar uberJar = StudioProject.getInstance(project).getUberJar();
        // With no stored settings the editor starts with a default property map that turns
        // automatic database update on.
        String uberJarProperties = uberJar != null ? uberJar.getAppProperties() : "['cuba.automaticDatabaseUpdate' : true]";
        propertiesEditor = new AppPropertiesEditor(project, uberJarProperties);

        logbackConfigField = new LogbackConfigField(project, "uber-jar-logback.xml");

        coreContextField = new CoreContextField(project, CoreContextField.Type.UBER_JAR);
        // After the context XML is processed, its root tag is passed to DataStoreManager with the
        // resource manager found for it and an empty list; nothing happens when the root tag or
        // the manager is missing.
        coreContextField.setPostProcessor(rootSystemXmlFile -> {
            XmlTag rootTag = rootSystemXmlFile.getRootTag();
            if (rootTag != null) {
                ResourceManager resourceManager = ResourceManager.findManager(rootTag);
                if (resourceManager != null) {
                    DataStoreManager.getInstance(project)
                            .updateContextXml(rootTag, new ArrayList<>(), resourceManager);
                }
            }
        });
    }

    @Override
    protected void dispose() {
        super.dispose();
        // The properties editor is disposed separately after the base dialog is disposed.
        propertiesEditor.dispose();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer.
     *
     * @noinspection ALL
     */
    private void setupUI() {
        // Must come first: the custom fields it creates are added to the grid further down.
        createUIComponents();
        centerPanel = new JPanel();
        // One column of nine rows: the two check boxes, then a label and field for logback, for
        // the context XML and for the properties, and the port panel in the last row.
        centerPanel.setLayout(new GridLayoutManager(9, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        buildUberJarField = new JBCheckBox();
        this.loadButtonText(buildUberJarField, ResourceBundle.getBundle("messages/CdBundle").getString("UberJarDeploymentPropertiesPanel.buildUberJar"));
        centerPanel.add(buildUberJarField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        singleUberJarField = new JBCheckBox();
        this.loadButtonText(singleUberJarField, ResourceBundle.getBundle("messages/CdBundle").getString("UberJarDeploymentPropertiesPanel.singleUberJar"));
        centerPanel.add(singleUberJarField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel jBLabel1 = new JBLabel();
        this.loadLabelText(jBLabel1, ResourceBundle.getBundle("messages/CdBundle").getString("UberJarDeploymentPropertiesPanel.logbackXml"));
        centerPanel.add(jBLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel jBLabel2 = new JBLabel();
        this.loadLabelText(jBLabel2, ResourceBundle.getBundle("messages/CdBundle").getString("UberJarDeploymentPropertiesPanel.jettyEnvironmentXml"));
        centerPanel.add(jBLabel2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel jBLabel3 = new JBLabel();
        this.loadLabelText(jBLabel3, ResourceBundle.getBundle("messages/CdBundle").getString("CloudDeploymentPropertiesPage.appProperties"));
        centerPanel.add(jBLabel3, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        centerPanel.add(panel1, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(450, -1), null, null));
        corePortLab = new JBLabel();
        corePortLab.setText("Core port");
        panel1.add(corePortLab);
        corePortField = new JBTextField();
        // These defaults are only initial text; fillFields and updateEnabledFields replace them
        // according to the stored settings and single-JAR mode.
        corePortField.setText("8079");
        corePortField.setToolTipText("");
        panel1.add(corePortField);
        final JLabel label1 = new JBLabel();
        label1.setText("Web port");
        panel1.add(label1);
        webPortField = new JBTextField();
        webPortField.setText("8080");
        panel1.add(webPortField);
        portalPortLab = new JBLabel();
        portalPortLab.setText("Portal port");
        panel1.add(portalPortLab);
        portalPortField = new JBTextField();
        portalPortField.setText("8081");
        panel1.add(portalPortField);
        // The properties editor is the only row that may grow vertically.
        centerPanel.add(propertiesEditor, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        centerPanel.add(coreContextField, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        centerPanel.add(logbackConfigField, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent getRootComponent() {
        // Returns the same panel that createCenterPanel returns.
        return centerPanel;
    }

    /**
     * @noinspection ALL
     */
    private void loadLabelText(JLabel component, String text) {
        // Strips '&' markers from a resource text and uses the first marked character as the
        // label's mnemonic. For example "&Build" shows "Build" with mnemonic 'B' at index 0;
        // "A&&B" shows "A&B" with no mnemonic.
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                // A trailing '&' has no character after it and is dropped.
                if (i == text.length()) {
                    break;
                }
                // Only the first marked character counts; later markers are removed, but their
                // characters are still shown.
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * @noinspection ALL
     */
    private void loadButtonText(AbstractButton component, String text) {
        // Same parsing as loadLabelText, but the result is set as a button mnemonic instead of a
        // displayed label mnemonic.
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                // A trailing '&' is dropped here as well, so the text never ends with a stray
                // marker.
                if (i == text.length()) {
                    break;
                }
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    mnemonicIndex = result.length();
                }
            }
            result.append(text.charAt(i));
        }
        // When no character is marked, only the text is set and the button's mnemonic is left as
        // it was.
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
