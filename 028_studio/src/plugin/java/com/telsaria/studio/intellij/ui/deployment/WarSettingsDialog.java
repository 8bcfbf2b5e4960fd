/*
 * Edits the project's WAR build settings in a modal dialog and writes them back. The fields are
 * filled from the stored WarBuild, and their enabled states follow the checkboxes through
 * updateEnabledFields. On OK, or on the extra build action, generateWarBuild turns the form into a
 * fresh WarBuild and compares it with the stored one. If anything differs, WarBuildWriter saves it
 * inside a write action and a Gradle re-import is queued. A null stored build means WAR building
 * is off, and cancelling with unsaved differences asks for confirmation first.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.WarBuild;
import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.ResourceManager;
import com.telsaria.studio.backend.pm.WarBuildWriter;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.diagnostic.Logger;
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
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ui.ConfirmationDialog;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class WarSettingsDialog extends CubaDialogWrapper {

    private static final Logger log = Logger.getInstance(WarSettingsDialog.class);

    /**
     * Matches a double quote, a single quote or a backslash anywhere in a path; doValidate rejects
     * app home, context, web.xml and logback paths containing any of them.
     */
    public static final Pattern FORBIDDEN_PATH_SYMBOLS = Pattern.compile("[\"'\\\\]");
    /**
     * Put into the app home field only when no WAR build is stored yet; a stored build always
     * supplies its own value.
     */
    public static final String DEFAULT_APP_HOME = "../app_home";

    private StudioProject studioProject;

    /**
     * Package-private so the inner RunBuildAction can start the build through it after saving.
     */
    ProjectControl projectControl;

    private AppPropertiesEditor propertiesEditor;
    private JPanel contentPane;
    private JBCheckBox buildWarField;
    private JBTextField appHomeField;
    private JBCheckBox includeJdbcDriverField;
    private JBCheckBox includeContextXmlField;
    private JBCheckBox singleWarField;
    private JBLabel singleWarWebXmlPathLabel;
    private CoreContextField coreContextField;
    private WebContextField webContextField;
    private LogbackConfigField logbackConfigField;
    /**
     * Must exist before init() runs, because the action list and updateEnabledFields both use it.
     */
    private final RunBuildAction runBuildAction;

    /**
     * The order matters here: the form is built first, then the project services are looked up,
     * then the action is created, and only then is init() called. That last call attaches
     * listeners to the fields and fills them.
     */
    public WarSettingsDialog(@NotNull Project project) {
        super(project);

        // Creates the panel and every field; later steps dereference those fields, so this must
        // come first.
        $$$setupUI$$$();

        studioProject = StudioProject.getInstance(project);
        projectControl = ProjectControl.getInstance(project);
        runBuildAction = new RunBuildAction();

        setTitle(CdBundle.message("WarDeploymentPropertiesPanel.title"));
        init();
    }

    @Override
    protected @Nullable String getStudioHelpId() {
        return "#deployment";
    }

    @Override
    protected void init() {
        super.init();

        // All four checkboxes share one handler, which reapplies the whole enabled/visible state
        // rather than toggling single fields.
        buildWarField.addActionListener(this::onSomeCheckStateChanged);
        includeContextXmlField.addActionListener(this::onSomeCheckStateChanged);
        includeJdbcDriverField.addActionListener(this::onSomeCheckStateChanged);
        singleWarField.addActionListener(this::onSomeCheckStateChanged);

        fillFields();
    }

    /**
     * The event is ignored; the state is recomputed from the build checkbox alone, for example
     * unchecking it disables every other input and the build action.
     */
    private void onSomeCheckStateChanged(@Nullable ActionEvent actionEvent) {
        updateEnabledFields(buildWarField.isSelected());
    }

    /**
     * Loads the stored WarBuild into the form. A null build means the feature is off: the form
     * shows the default app home and everything stays disabled.
     */
    private void fillFields() {
        WarBuild warBuild = studioProject.getWarBuild();
        if (warBuild == null) {
            buildWarField.setSelected(false);
            appHomeField.setText(DEFAULT_APP_HOME);
            updateEnabledFields(false);

            webContextField.setEnabled(false);
        } else {
            // Runs before the checkboxes below are set, so the dependent fields are enabled again
            // explicitly right after their checkbox is loaded.
            updateEnabledFields(true);

            buildWarField.setSelected(true);
            appHomeField.setText(warBuild.getAppHome());
            includeJdbcDriverField.setSelected(warBuild.isIncludeJdbcDriver());
            includeContextXmlField.setSelected(warBuild.isIncludeContextXml());
            coreContextField.setEnabled(warBuild.isIncludeContextXml());
            coreContextField.setText(warBuild.getCoreContextXml());

            // isSingleWar() may return null, which counts as false here.
            boolean isSingleWar = Boolean.TRUE.equals(warBuild.isSingleWar());
            singleWarField.setSelected(isSingleWar);
            webContextField.setText(warBuild.getWebXml());
            webContextField.setEnabled(isSingleWar);
            logbackConfigField.setText(warBuild.getLogbackConfigFile());
        }

        // Done in both branches, so the logback field is always linked to the current app home
        // field.
        logbackConfigField.setAppHomeField(appHomeField);
    }

    /**
     * Visibility depends only on whether a main web module exists; without one, the single-WAR
     * checkbox, its label and the web.xml field are hidden entirely. Enabled state combines the
     * master flag with each dependent checkbox, so a field is editable only if all its conditions
     * hold. For example, the web.xml field needs the web module, enable and single WAR all true.
     */
    private void updateEnabledFields(boolean enable) {
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);
        boolean webExist = cubaModuleManager.getModuleMain(CubaModule.WEB) != null;
        singleWarField.setVisible(webExist);
        singleWarWebXmlPathLabel.setVisible(webExist);
        webContextField.setVisible(webExist);

        includeJdbcDriverField.setEnabled(enable);
        includeContextXmlField.setEnabled(enable);
        singleWarField.setEnabled(webExist && enable);
        boolean isSingleWar = singleWarField.isSelected();
        webContextField.setEnabled(webExist && enable && isSingleWar);
        propertiesEditor.setEditable(enable);
        appHomeField.setEnabled(enable);
        boolean isIncludeContextXml = includeContextXmlField.isSelected();
        coreContextField.setEnabled(enable && isIncludeContextXml);
        logbackConfigField.setEnabled(enable);

        // Keeps the build button in step with the master checkbox, so a build cannot be started
        // while WAR building is off.
        runBuildAction.setEnabled(enable);
    }

    /**
     * Compares the form with the stored build. The do/while(false) block acts as a labelled exit:
     * each break means "modified" and falls to return true. Example: nothing stored and the box
     * unchecked gives false even if other fields were edited, since those edits would be discarded
     * anyway.
     */
    public boolean isModified() {
        final WarBuild warBuild = studioProject
                .getWarBuild();
        do {
            if (warBuild == null && buildWarField.isSelected()) {
                // added
                break;
            }
            if (warBuild != null && !buildWarField.isSelected()) {
                // removed
                break;
            }

            // A full comparison through a freshly generated build, so any edited field, including
            // the properties text, counts as a change.
            if (warBuild != null && !warBuild.equals(generateWarBuild(warBuild))) {
                // modified
                break;
            }

            return false;
        } while (false);

        return true;
    }

    @Override
    protected void doOKAction() {
        // Guards against OK being triggered while the action is disabled, such as after a failed
        // validation.
        if (getOKAction().isEnabled()) {

            // Writes only when something changed, but the dialog closes with OK in both cases.
            if (isModified()) {
                _doOKAction();
            }

            close(OK_EXIT_CODE);
        }
    }

    /**
     * Saves the form, shared by OK and the build action. A cleared build checkbox passes a null
     * build to the writer.
     */
    final void _doOKAction() {
        WarBuild build = null;
        if (buildWarField.isSelected()) {
            // The stored build is passed in so the settings without a field in this dialog are
            // carried over.
            build = generateWarBuild(studioProject.getWarBuild());
        }

        // The writer runs as a write action under a non-cancellable progress on the dispatch
        // thread, so it completes before the refresh below is requested.
        WarBuildWriter warBuildWriter = new WarBuildWriter(project, build);
        ((ApplicationImpl) ApplicationManagerEx.getApplicationEx())
                .runWriteActionWithNonCancellableProgressInDispatchThread(
                        CdBundle.message(
                                "WarDeploymentPropertiesPanel.saving.progressbar.title"),
                        project, contentPane, (progressIndicator) -> {
                            warBuildWriter.execute();
                        });

        // Queues a background Gradle re-import so the project picks up the rewritten build files;
        // the dialog does not wait for it.
        ExternalSystemUtil.refreshProjects(new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                .useDefaultCallback()
                .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC)
                .build());
    }

    @Override
    public void doCancelAction() {
        // Closes at once when nothing changed; otherwise it closes only if the user confirms, and
        // declining keeps the dialog open with the edits intact.
        if (getCancelAction().isEnabled()
                && (!isModified() || confirmExit())) {
            close(CANCEL_EXIT_CODE);
        }
    }

    private boolean confirmExit() {
        return ConfirmationDialog.requestForConfirmation(VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION,
                                                         project,
                                                         CdBundle.message(
                                                                 "CloudDeploymentPropertiesPage.unsavedChangesConfirmationText"
                                                         ),
                                                         CdBundle.message(
                                                                 "CloudDeploymentPropertiesPage.unsavedChangesConfirmationTitle"),
                                                         null);
    }

    /**
     * Always returns a new object so isModified can compare it with the stored build by equals.
     */
    @Contract("_ -> new")
    private @NotNull WarBuild generateWarBuild(@Nullable WarBuild prevBuild) {
        WarBuild build = new WarBuild();
        if (prevBuild != null) {
            // The in-process HSQL flag has no control in this form, so it is copied from the
            // previous build; otherwise every comparison would report a change and every save
            // would drop the flag.
            build.setHsqlInProcess(prevBuild.isHsqlInProcess());
        }
        build.setAppHome(appHomeField.getText());
        build.setIncludeJdbcDriver(includeJdbcDriverField.isSelected());
        Boolean includeContextXml = includeContextXmlField.isSelected();
        build.setIncludeContextXml(includeContextXml);
        // An empty core context path is stored as null, and the path is dropped entirely when
        // context.xml is excluded.
        build.setCoreContextXml(includeContextXml ? StringUtil.defaultIfEmpty(coreContextField.getText(), null) : null);
        boolean singleWar = singleWarField.isSelected();
        build.setSingleWar(singleWar);
        // The web.xml path is kept only for a single WAR; unlike the other paths, an empty text
        // stays empty rather than becoming null.
        build.setWebXml(singleWar ? webContextField.getText() : null);
        build.setAppProperties(propertiesEditor.getText());
        // An empty logback path becomes null.
        build.setLogbackConfigFile(StringUtil.defaultIfEmpty(logbackConfigField.getText(), null));
        return build;
    }

    /**
     * Checks run in a fixed order and the first failure wins. A missing web.xml is reported only
     * when both the build and single-WAR boxes are checked, but the forbidden-symbol checks run
     * even with WAR building off.
     */
    @Override
    protected @Nullable ValidationInfo doValidate() {
        if (buildWarField.isSelected() && singleWarField.isSelected() && StringUtil.isEmpty(webContextField.getText())) {
            return webContextField.createError(CdBundle.message("CloudDeploymentPropertiesPage.formatRequiredError",
                                                                CdBundle.message("ContextXmlSettingsDialog.contextCaption")));
        }
        // Example: an app home of "..\app" contains a backslash and fails here before any other
        // field is checked.
        if (FORBIDDEN_PATH_SYMBOLS.matcher(appHomeField.getText()).find()) {
            return new ValidationInfo(
                    CdBundle.message("CloudDeploymentPropertiesPage.validation.forbiddenPathSymbols"), appHomeField);
        }
        // Checks the three path fields in this order and reports the first offending one; the
        // parent's validation runs only if all pass.
        return StreamEx.of(coreContextField, webContextField, logbackConfigField)
                .findFirst(f -> FORBIDDEN_PATH_SYMBOLS.matcher(f.getText()).find())
                .map(f -> f.createError(
                        CdBundle.message("CloudDeploymentPropertiesPage.validation.forbiddenPathSymbols")))
                .orElseGet(super::doValidate);
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
        return contentPane;
    }

    @Override
    protected @NotNull Action[] createActions() {
        // The help button is included only when help is available; the build action is always
        // last.
        final Action[] actions = getHelpAction().isEnabled()
                ? new Action[]{getOKAction(), getCancelAction(), getHelpAction(), runBuildAction}
                : new Action[]{getOKAction(), getCancelAction(), runBuildAction};
        return actions;
    }

    @Override
    public @Nullable JComponent getPreferredFocusedComponent() {
        return buildWarField;
    }

    /**
     * Called at the start of the form setup to create the custom fields, so it cannot rely on the
     * studioProject field, which is not yet assigned; it looks the project up itself.
     */
    private void createUIComponents() {
        final StudioProject studioProject = StudioProject.getInstance(project);
        final WarBuild warBuild = studioProject.getWarBuild();
        // Without a stored build, the properties editor starts from a fixed default map literal
        // instead of being empty.
        final String appProperties = warBuild != null ?
                warBuild.getAppProperties() :
                "['cuba.automaticDatabaseUpdate' : true]";

        propertiesEditor = new AppPropertiesEditor(project, appProperties);

        this.coreContextField = new CoreContextField(project, CoreContextField.Type.WAR);
        // Runs on a context file the field creates. If the file has a root tag and a resource
        // manager is found for it, the data store context is written into it with an empty extra
        // list; otherwise the failure is only logged at debug level.
        coreContextField.setPostProcessor(file -> {

            boolean ok = false;
            if (file.getRootTag() != null) {
                ResourceManager resourceManager = ResourceManager.findManager(file.getRootTag());
                if (resourceManager != null) {
                    DataStoreManager.getInstance(project)
                            .updateContextXml(file.getRootTag(), Collections.emptyList(), resourceManager);
                    ok = true;
                }
            }
            if (!ok) {
                log.debug(String.format("Unable to postprocess created context file %s",
                                        file.getVirtualFile().getPath()));
            }
        });

        this.webContextField = new WebContextField(project);
        // The second argument is the file name this field works with for the WAR variant.
        this.logbackConfigField = new LogbackConfigField(project, "war-logback.xml");
    }

    @Override
    protected void dispose() {
        super.dispose();
        // The properties editor is created here rather than by the parent, so it is released here
        // too.
        propertiesEditor.dispose();
    }

    // Builds the form layout; the custom components come from createUIComponents()
    private void $$$setupUI$$$() {
        createUIComponents();
        contentPane = new JPanel();
        // Thirteen rows in one column, top to bottom: the build box, app home row, JDBC box,
        // context.xml box, core context label and field, single-WAR box, web.xml label and field,
        // logback label and field, properties label and editor.
        contentPane.setLayout(new GridLayoutManager(13, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        buildWarField = new JBCheckBox();
        $$$loadButtonText$$$(buildWarField, ResourceBundle.getBundle("messages/CdBundle").getString("WarDeploymentPropertiesPanel.buildWar"));
        contentPane.add(buildWarField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
        final JPanel panel1 = new JPanel();
        // A two-column row so the app home label sits beside its text field.
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel jBLabel1 = new JBLabel();
        $$$loadLabelText$$$(jBLabel1, ResourceBundle.getBundle("messages/CdBundle").getString("CloudDeploymentPropertiesPage.appHomeDir"));
        panel1.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        appHomeField = new JBTextField();
        panel1.add(appHomeField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        includeJdbcDriverField = new JBCheckBox();
        $$$loadButtonText$$$(includeJdbcDriverField, ResourceBundle.getBundle("messages/CdBundle").getString("CloudDeploymentPropertiesPage.includeJdbcDriver"));
        contentPane.add(includeJdbcDriverField, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
        includeContextXmlField = new JBCheckBox();
        $$$loadButtonText$$$(includeContextXmlField, ResourceBundle.getBundle("messages/CdBundle").getString("WarDeploymentPropertiesPanel.includeContextXml"));
        contentPane.add(includeContextXmlField, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
        final JBLabel jBLabel2 = new JBLabel();
        jBLabel2.setAlignmentY(0.0f);
        jBLabel2.setDoubleBuffered(false);
        jBLabel2.setEnabled(true);
        $$$loadLabelText$$$(jBLabel2, ResourceBundle.getBundle("messages/CdBundle").getString("CloudDeploymentPropertiesPage.coreContextXml"));
        contentPane.add(jBLabel2, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        singleWarField = new JBCheckBox();
        singleWarField.setActionCommand(ResourceBundle.getBundle("messages/CdBundle").getString("WarDeploymentPropertiesPanel.singleWar"));
        // This checkbox gets fixed text, while its bundle entry is used only as its action
        // command, so it has no mnemonic.
        singleWarField.setText("Single WAR for Middleware and Web Client");
        contentPane.add(singleWarField, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
        singleWarWebXmlPathLabel = new JBLabel();
        singleWarWebXmlPathLabel.setAlignmentY(0.0f);
        singleWarWebXmlPathLabel.setDoubleBuffered(false);
        singleWarWebXmlPathLabel.setEnabled(true);
        $$$loadLabelText$$$(singleWarWebXmlPathLabel, ResourceBundle.getBundle("messages/CdBundle").getString("CloudDeploymentPropertiesPage.webXml"));
        contentPane.add(singleWarWebXmlPathLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel jBLabel3 = new JBLabel();
        jBLabel3.setAlignmentY(0.0f);
        jBLabel3.setDoubleBuffered(false);
        jBLabel3.setEnabled(true);
        $$$loadLabelText$$$(jBLabel3, ResourceBundle.getBundle("messages/CdBundle").getString("UberJarDeploymentPropertiesPanel.logbackXml"));
        contentPane.add(jBLabel3, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel jBLabel4 = new JBLabel();
        $$$loadLabelText$$$(jBLabel4, ResourceBundle.getBundle("messages/CdBundle").getString("CloudDeploymentPropertiesPage.appProperties"));
        contentPane.add(jBLabel4, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        // Added out of row order; the constraints, not the call order, fix the position.
        contentPane.add(propertiesEditor, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        contentPane.add(coreContextField, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        contentPane.add(webContextField, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        contentPane.add(logbackConfigField, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    }

    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

    // '&' marks the mnemonic character, '&&' stands for a literal ampersand
    private void $$$loadLabelText$$$(JLabel component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        // Example: "&Build WAR" shows "Build WAR" with mnemonic 'B' at index 0. "A&&B" shows "A&B"
        // with no mnemonic, and a trailing lone '&' is dropped.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
                // Only the first marker counts; later ones are removed from the text but set
                // nothing.
                if (!haveMnemonic && text.charAt(i) != '&') {
                    haveMnemonic = true;
                    mnemonic = text.charAt(i);
                    // The index is taken from the output length, so earlier removed markers do not
                    // shift it.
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
     * Same parsing as the label version, but it sets the button mnemonic instead of the displayed
     * label mnemonic.
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
                if (i == text.length()) break;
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
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * The extra button that saves the settings and then starts a WAR build in one step.
     */
    class RunBuildAction extends DialogWrapperAction {

        RunBuildAction() {
            super(CdBundle.message("WarDeploymentPropertiesPanel.buildWar"));
        }

        protected void doAction(ActionEvent e) {
            // This action bypasses the OK path, so it runs validation itself and shows the first
            // error instead of saving.
            ValidationInfo validationInfo = doValidate();
            if (validationInfo != null) {
                setErrorText(validationInfo.message, validationInfo.component);
                return;
            }

            // Saves only if something changed, before the build starts, so the build runs with the
            // settings shown in the form.
            if (isModified()) {
                _doOKAction();
            }

            // The build is started and the dialog then closes with the OK code.
            projectControl.buildWar();
            close(OK_EXIT_CODE);
        }
    }
}
