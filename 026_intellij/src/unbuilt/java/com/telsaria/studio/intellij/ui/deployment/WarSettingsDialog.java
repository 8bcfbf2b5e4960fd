/*
 * Edits the project's WAR build settings: fillFields copies the stored WarBuild, or defaults when
 * none is stored, into the form. Every checkbox change goes through onSomeCheckStateChanged to
 * updateEnabledFields. generateWarBuild turns the form back into a new WarBuild, and isModified
 * compares it with the stored one, so OK writes only when something changed and Cancel asks for
 * confirmation only then. Saving runs WarBuildWriter inside a write action and a command, then
 * starts a background Gradle refresh. The app home field is shown only when
 * PlatformVersion.platform_7_2_plus is false.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.WarBuild;
import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.WarBuildWriter;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.util.SApplicationExUtils;
import com.intellij.openapi.application.ApplicationManager;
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

import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.gradle.util.GradleConstants;

public class WarSettingsDialog extends CubaDialogWrapper {

    /**
     * Matches a double quote, single quote or backslash anywhere in the text; doValidate rejects
     * the app home, web.xml and logback paths when any of them is found.
     */
    public static final Pattern FORBIDDEN_PATH_SYMBOLS = Pattern.compile("[\"'\\\\]");
    /**
     * Pre-filled only when no WAR build is stored and the 7.2 check is false.
     */
    public static final String DEFAULT_APP_HOME = "../app_home";

    private StudioProject studioProject;

    ProjectControl projectControl;

    private AppPropertiesEditor propertiesEditor;

    private JPanel contentPane;
    private JBCheckBox buildWarField;
    /**
     * Created eagerly because fillFields, updateEnabledFields and doValidate use it even on 7.2+,
     * where it is never added to the panel.
     */
    private JBTextField appHomeField = new JBTextField();
    private JBCheckBox includeJdbcDriverField = new JBCheckBox(CdBundle.message("CloudDeploymentPropertiesPage.includeJdbcDriver"));

    private JBCheckBox includeCustomDbConfig = new JBCheckBox(CdBundle.message("WarDeploymentPropertiesPanel.includeContextXml"));
    private JBCheckBox singleWarField = new JBCheckBox("Single WAR for Middleware and Web Client");
    private JBLabel singleWarWebXmlPathLabel = new JBLabel(CdBundle.message("CloudDeploymentPropertiesPage.webXml"));
    private WebContextField webContextField;

    private LogbackConfigField logbackConfigField;

    private final RunBuildAction runBuildAction;

    private DeploymentDataStorePropertiesGenerator appDataStoreGenerator;

    public WarSettingsDialog(@NotNull Project project) {
        super(project);
        studioProject = StudioProject.getInstance(project);
        projectControl = ProjectControl.getInstance(project);
        // Must exist before init(), because the action list and updateEnabledFields both reference
        // it.
        runBuildAction = new RunBuildAction(this);

        setTitle(CdBundle.message("WarDeploymentPropertiesPanel.title"));
        init();
    }

    @Nullable
    @Override
    protected String getStudioHelpId() {
        return "#deployment";
    }

    @Override
    protected void init() {
        // super.init() builds the panel through createCenterPanel, which creates buildWarField,
        // webContextField, logbackConfigField and appDataStoreGenerator, so fillFields and the
        // listeners must come after it.
        super.init();
        fillFields();

        buildWarField.addActionListener(event -> onSomeCheckStateChanged());
        // An item listener, unlike the action listeners, also fires on programmatic setSelected
        // calls, including the one just below.
        includeCustomDbConfig.addItemListener(event -> {
            onSomeCheckStateChanged();
            // Acts only while the box is checked. A false result clears the checkbox, which fires
            // this listener again.
            ApplicationManager.getApplication().invokeLater(() -> {
                if (includeCustomDbConfig.isSelected() && !appDataStoreGenerator.createConfigIfEmpty()) {
                    includeCustomDbConfig.setSelected(false);
                }
            });
        });
        includeJdbcDriverField.addActionListener(event -> onSomeCheckStateChanged());
        singleWarField.addActionListener(event -> onSomeCheckStateChanged());
    }

    @Override
    @Nullable
    protected JComponent createCenterPanel() {
        boolean platform_7_2_plus = PlatformVersion.platform_7_2_plus(project);

        final CC CC_GROWX = new CC().width("100%").growX();

        // One component per row; hide mode 3 makes invisible components, such as the single WAR
        // controls without a web module, take no space.
        contentPane = new StudioMigPanel(new LC().wrapAfter(1).hideMode(3), new AC().grow().size("100%"));
        buildWarField = new JBCheckBox(CdBundle.message("WarDeploymentPropertiesPanel.buildWar"));
        contentPane.add(buildWarField, CC_GROWX);


        // On 7.2+ the app home field is left out of the panel, and generateWarBuild then keeps the
        // stored app home instead.
        if (!platform_7_2_plus) {
            contentPane.add(new JBLabel(CdBundle.message("CloudDeploymentPropertiesPage.appHomeDir")),
                    new CC().split(2));
            contentPane.add(appHomeField, CC_GROWX);
        }

        contentPane.add(includeJdbcDriverField, CC_GROWX);

        contentPane.add(singleWarField, CC_GROWX);

        contentPane.add(singleWarWebXmlPathLabel, CC_GROWX);
        webContextField = new WebContextField(project);
        contentPane.add(webContextField, CC_GROWX);

        contentPane.add(new JBLabel(CdBundle.message("UberJarDeploymentPropertiesPanel.logbackXml")), CC_GROWX);
        logbackConfigField = new LogbackConfigField(project, "war-logback.xml");
        contentPane.add(logbackConfigField, CC_GROWX);

        // The editor must exist before the generator, which takes it as a constructor argument.
        propertiesEditor = createPropertiesEditor();

        appDataStoreGenerator = new DeploymentDataStorePropertiesGenerator(project, propertiesEditor, Type.WAR);

        // On 7.2+ the checkbox and generator share one row through split(2); otherwise the
        // checkbox is relabelled and each part gets its own row under a label.
        if (platform_7_2_plus) {
            contentPane.add(includeCustomDbConfig, new CC().split(2));
            contentPane.add(appDataStoreGenerator, CC_GROWX);
        } else {
            includeCustomDbConfig.setText("Include Tomcat's context.xml");
            contentPane.add(includeCustomDbConfig);
            contentPane.add(new JBLabel(CdBundle.message("CloudDeploymentPropertiesPage.coreContextXml")));
            contentPane.add(appDataStoreGenerator, new CC().width("100%").growX());
        }

        contentPane.add(new JBLabel(CdBundle.message("CloudDeploymentPropertiesPage.appProperties")), CC_GROWX);
        contentPane.add(propertiesEditor, new CC().width("250px:pref:100%").height("120px:100%").growX().growY());

        return contentPane;
    }

    /**
     * Runs on any checkbox change. While the custom DB config box is unchecked, the data store
     * properties are cleared on every change, not only when that box flips.
     */
    private void onSomeCheckStateChanged() {
        updateEnabledFields(buildWarField.isSelected());

        if (!includeCustomDbConfig.isSelected()) {
            appDataStoreGenerator.clearApplicationDataStoreProperties();
        }
    }

    private void fillFields() {
        WarBuild warBuild = studioProject.getWarBuild();
        boolean platform_7_2_plus = PlatformVersion.platform_7_2_plus(project);

        // With no stored build everything starts unchecked and disabled; on 7.2+ only the logback
        // path gets a default.
        if (warBuild == null) {
            buildWarField.setSelected(false);

            if (platform_7_2_plus) {
                logbackConfigField.setEtcLogbackIfExists();
            } else {
                appHomeField.setText(DEFAULT_APP_HOME);
            }

            updateEnabledFields(false);
            webContextField.setEnabled(false);
            appDataStoreGenerator.setEnabled(false);
            includeCustomDbConfig.setEnabled(false);
        } else {
            // The XML path is set first so that hasDataStore below can take it into account.
            appDataStoreGenerator.setXmlConfigPath(warBuild.getCoreContextXml());

            updateEnabledFields(true);
            buildWarField.setSelected(true);

            if (!platform_7_2_plus) {
                appHomeField.setText(warBuild.getAppHome());
            }

            includeJdbcDriverField.setSelected(warBuild.isIncludeJdbcDriver());
            includeCustomDbConfig.setSelected(warBuild.isIncludeContextXml() || appDataStoreGenerator.hasDataStore());
            appDataStoreGenerator.setEnabled(includeCustomDbConfig.isSelected());
            // isSingleWar may return null; Boolean.TRUE.equals treats null as false.
            boolean singleWar = Boolean.TRUE.equals(warBuild.isSingleWar());
            singleWarField.setSelected(singleWar);
            webContextField.setText(warBuild.getWebXml());
            webContextField.setEnabled(singleWar);

            logbackConfigField.setText(warBuild.getLogbackConfigFile());
        }
        // Runs in both branches, so the logback field always gets the app home field.
        logbackConfigField.setAppHomeField(appHomeField);
    }

    /**
     * Visibility of the single WAR controls depends only on whether a main web module exists.
     * Enablement requires enabled plus the relevant box; for example, with a web module and WAR
     * building on but single WAR unchecked, the web.xml field is disabled.
     */
    private void updateEnabledFields(boolean enabled) {
        boolean webModuleExists = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.WEB) != null;

        singleWarField.setVisible(webModuleExists);
        singleWarWebXmlPathLabel.setVisible(webModuleExists);
        webContextField.setVisible(webModuleExists);

        includeJdbcDriverField.setEnabled(enabled);
        includeCustomDbConfig.setEnabled(enabled);
        singleWarField.setEnabled(webModuleExists && enabled);
        boolean singleWarSelected = singleWarField.isSelected();
        webContextField.setEnabled(webModuleExists && enabled && singleWarSelected);
        propertiesEditor.setEditable(enabled);
        appHomeField.setEnabled(enabled);
        boolean includeCustomDbConfigSelected = includeCustomDbConfig.isSelected();
        appDataStoreGenerator.setEnabled(enabled && includeCustomDbConfigSelected);
        logbackConfigField.setEnabled(enabled);
        // Run build is also disabled while WAR building is unchecked.
        runBuildAction.setEnabled(enabled);
    }

    /**
     * && binds tighter than ||. It reports a change when no build is stored but the box is
     * checked, or a build is stored and the box is unchecked, or the regenerated build differs
     * from the stored one. With no build stored and the box unchecked, field edits do not count.
     */
    public boolean isModified() {
        WarBuild warBuild = studioProject.getWarBuild();
        return (warBuild == null && buildWarField.isSelected()) || warBuild != null && (!buildWarField.isSelected() ||
                !warBuild.equals(generateWarBuild(warBuild)));
    }


    @Override
    protected void doOKAction() {
        // Does nothing while the OK action is disabled. When enabled it closes even if nothing
        // changed, writing only when isModified is true.
        if (getOKAction().isEnabled()) {
            if (isModified()) {
                _doOKAction();
            }
            close(OK_EXIT_CODE);
        }
    }

    final void _doOKAction() {
        // A null build is handed to the writer when WAR building is unchecked.
        WarBuild build = buildWarField.isSelected() ? generateWarBuild(studioProject.getWarBuild()) : null;

        WarBuildWriter writer = new WarBuildWriter(project, build);
        // The write runs as a command on the dispatch thread under a non-cancellable progress. It
        // is marked global, so it counts as a project-wide change for undo.
        SApplicationExUtils.runWriteActionWithNonCancellableProgressInDispatchThread(
                CdBundle.message("WarDeploymentPropertiesPanel.saving.progressbar.title"),
                project,
                contentPane,
                indicator -> {
                    CommandProcessor.getInstance().executeCommand(
                            project,
                            () -> {
                                writer.execute();
                                // With no build or no core context XML path, the DB properties are
                                // cleared from the XML config.
                                if (build == null || StringUtil.isEmpty(build.getCoreContextXml())) {
                                    appDataStoreGenerator.clearDbPropertiesFromXmlConfig();
                                }
                                CommandProcessor.getInstance().markCurrentCommandAsGlobal(project);
                            },
                            null,
                            null
                    );
                }
        );

        // Starts only after the write call returns, and runs asynchronously in the background.
        ExternalSystemUtil
                .refreshProjects(
                        new ImportSpecBuilder(project, GradleConstants.SYSTEM_ID)
                                .use(ProgressExecutionMode.IN_BACKGROUND_ASYNC).build());

    }

    @Override
    public void doCancelAction() {
        // Exit code 1 equals DialogWrapper.CANCEL_EXIT_CODE. An unmodified dialog closes without
        // asking.
        if (getCancelAction().isEnabled() && (!isModified() || confirmExit())) {
            close(1);
        }
    }

    private boolean confirmExit() {
        return ConfirmationDialog.requestForConfirmation(
                VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION,
                project,
                CdBundle.message("CloudDeploymentPropertiesPage.unsavedChangesConfirmationText"),
                CdBundle.message("CloudDeploymentPropertiesPage.unsavedChangesConfirmationTitle"),
                null
        );
    }

    @NotNull
    @Contract("_ -> new")
    private WarBuild generateWarBuild(@Nullable WarBuild build) {
        // Always a new object, so isModified really compares the form against the stored build.
        // hsqlInProcess has no control in the form and is copied from the stored build.
        WarBuild newBuild = new WarBuild();

        if (build != null) {
            newBuild.setHsqlInProcess(build.isHsqlInProcess());
        }
        String appHome = build != null ? build.getAppHome() : null;
        newBuild.setAppHome(PlatformVersion.platform_7_2_plus(project) ? appHome : appHomeField.getText());
        newBuild.setIncludeJdbcDriver(includeJdbcDriverField.isSelected());
        // Example: box checked, generator has a data store, no XML path gives false, so
        // coreContextXml is stored as null.
        Boolean includeContextXml = includeCustomDbConfig.isSelected() &&
                (appDataStoreGenerator.getXmlConfigPath() != null || !appDataStoreGenerator.hasDataStore());
        newBuild.setIncludeContextXml(includeContextXml);
        // StringUtil.nullize stores an empty path as null.
        newBuild.setCoreContextXml(includeContextXml ?
                StringUtil.nullize(appDataStoreGenerator.getXmlConfigPath()) : null);
        boolean singleWar = singleWarField.isSelected();
        newBuild.setSingleWar(singleWar);
        // The web.xml path is kept only for a single WAR.
        newBuild.setWebXml(singleWar ? webContextField.getText() : null);
        newBuild.setAppProperties(propertiesEditor.getText());
        // An empty logback path is stored as null.
        newBuild.setLogbackConfigFile(StringUtil.defaultIfEmpty(logbackConfigField.getText(), null));

        return newBuild;
    }

    @Override
    @Nullable
    protected ValidationInfo doValidate() {
        // Checked in order: a missing web.xml for a single WAR, then forbidden characters in app
        // home, then in the web.xml and logback fields, reporting the first failure. The app home
        // text stays empty on 7.2+ unless set elsewhere, so it passes.
        if (buildWarField.isSelected() && singleWarField.isSelected() &&
                StringUtil.isEmpty(webContextField.getText())) {
            return webContextField.createError(
                    CdBundle.message("CloudDeploymentPropertiesPage.formatRequiredError",
                            CdBundle.message("CloudDeploymentPropertiesPage.webXml"))
            );
        }

        if (FORBIDDEN_PATH_SYMBOLS.matcher(appHomeField.getText()).find()) {
            return new ValidationInfo(CdBundle.message(
                    "CloudDeploymentPropertiesPage.validation.forbiddenPathSymbols"), appHomeField
            );
        }

        return StreamEx.of(webContextField, logbackConfigField)
                .findFirst(field -> FORBIDDEN_PATH_SYMBOLS.matcher(field.getText()).find())
                .map(field -> field.createError(CdBundle.message("CloudDeploymentPropertiesPage.validation.forbiddenPathSymbols")))
                .orElseGet(super::doValidate);
    }

    @NotNull
    @Override
    protected Action[] createActions() {
        // The Help button appears only when its action is enabled; Run build is always last.
        return getHelpAction().isEnabled() ?
                new Action[]{getOKAction(), getCancelAction(), getHelpAction(), runBuildAction}
                : new Action[]{getOKAction(), getCancelAction(), runBuildAction};
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        return buildWarField;
    }

    private AppPropertiesEditor createPropertiesEditor() {
        WarBuild build = StudioProject.getInstance(project).getWarBuild();
        // A project with no stored build starts with automatic database update set to true in the
        // properties text.
        String propertiesText = build != null ? build.getAppProperties() : "['cuba.automaticDatabaseUpdate' : true]";

        return new AppPropertiesEditor(project, propertiesText);
    }

    @Override
    protected void dispose() {
        super.dispose();

        // The properties editor is disposed separately, after the dialog itself.
        propertiesEditor.dispose();
    }

    @Override
    protected String getDimensionServiceKey() {
        // Sets a width of 450 before returning the key the dialog's size is stored under.
        setSize(450, -1);
        return "WarSettingsDialog";
    }
}
