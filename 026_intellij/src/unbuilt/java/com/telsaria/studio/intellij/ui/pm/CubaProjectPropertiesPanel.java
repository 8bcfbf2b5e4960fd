/*
 * Shows a dialog that edits a project's settings: module prefix, artifact version and snapshot
 * flag, repositories, platform version, module dependencies, Tomcat path and ports, local Maven
 * use, available locales and date-format messages. The constructor builds the Swing grid, connects
 * the repository selector to the platform-version list, and copies the saved values from
 * StudioProject into the fields. When OK is pressed and validation passes, apply picks one
 * confirmation path based on what changed. A confirmed path may stop a running project and migrate
 * to a new platform version before doApply writes every field back under a progress indicator and
 * posts a change event. The dataFormats map links loading, the locales editor and saving to each
 * module's main message pack.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.events.ProjectChangeEvent;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.Locale;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.pm.locales.LocalesEditor;
import com.telsaria.studio.intellij.ui.pm.moduledependencies.ModuleDependenciesPane;
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl.change.ProjectPropertiesPlatformVersionPanel;
import com.telsaria.studio.intellij.ui.pm.platformVersion.version.MinorDowngradeFilter;
import com.telsaria.studio.intellij.util.SApplicationExUtils;
import com.intellij.CommonBundle;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.IconUtil;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends CubaDialogWrapper, which supplies project, myOKAction, setErrorText, close and init. The
 * fields below are assigned by setupUi before any other constructor step reads them.
 */
public class CubaProjectPropertiesPanel extends CubaDialogWrapper {

    /**
     * Matches any character that is not a word character or a hyphen. Because doValidate uses
     * find(), one such character anywhere rejects the prefix: "my app" and "app.core" fail, while
     * "my-app_1" passes.
     */
    private static final Pattern INVALID_MODULE_PREFIX_PATTERN = Pattern.compile("[^\\w\\-]");
    /**
     * Requires a leading digit followed by digits, plus signs, hyphens, underscores, dots or word
     * characters. doValidate uses matches(), so the whole text must fit: "1.0-beta" and
     * "2.1+build_3" pass, and "v1.0" or an empty field fail.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^\\d[\\d+\\-_.\\w]*");

    /**
     * The grid filled by setupUi. createCenterPanel and getRootComponent both return it as the
     * dialog body.
     */
    JPanel rootPanel;
    private JBTextField modulePrefixField;
    /**
     * Built in createUIComponents instead of in the layout code, because each needs the project
     * and its saved state at construction time.
     */
    RepositoriesSelector repositoriesSelector;
    ProjectPropertiesPlatformVersionPanel platformVersionSelector;
    private JBTextField tomcatPathField;
    private JBTextField httpPortField;
    private JBTextField ajpPortField;
    private JBTextField shutdownPortField;
    private JBTextField debugPortField;
    private JBLabel availableLocalesLabel;
    private JBTextField localesField;
    private JButton localesBtn;
    private JBCheckBox mavenLocalField;
    private JBTabbedPane dependenciesPanel;
    private JLabel versionBtn;
    private JTextField artifactField;
    private JCheckBox snapshotCheckBox;
    private JButton copyCoordinatesButton;

    /**
     * These project services are looked up in the constructor only after setupUi has run. For that
     * reason createUIComponents cannot use studioProject and calls StudioProject.getInstance
     * itself.
     */
    private final BaseProjectsRepo baseProjectsRepo;
    private final StudioProject studioProject;
    private final RunningProjectWatcher runningProjectWatcher;
    private final ProjectControl projectControl;
    private final MigrationProcessor migrationProcessor;
    private final AppPropertiesFacade appPropertiesFacade;
    private final LocMessageLoader messageLoader;
    private final CubaModuleManager cubaModuleManager;

    /**
     * Created in initLocaleField and never placed in the layout. It only carries the
     * locale-select-visible flag between the property file, the locales editor and
     * commitLocalesValues.
     */
    private JBCheckBox localeSelectVisibleField;

    /**
     * Keyed by LocalesEditor.DATA_FORMAT_KEYS. loadDataFormats fills it, a confirmed locales
     * editor replaces the whole map, and saveDataFormatValues writes its values to every module's
     * main pack.
     */
    private Map<String, LocMessage> dataFormats = new HashMap<>();

    public CubaProjectPropertiesPanel(Project project) {
        super(project);

        // Must run first: it creates every component that initMainPaneComponents and reset touch.
        setupUi();

        baseProjectsRepo = BaseProjectsRepo.getInstance();
        studioProject = StudioProject.getInstance(project);
        runningProjectWatcher = RunningProjectWatcher.getInstance(project);
        projectControl = ProjectControl.getInstance(project);
        migrationProcessor = MigrationProcessor.getInstance(project);
        appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        messageLoader = LocMessageLoader.getInstance(project);
        cubaModuleManager = CubaModuleManager.getInstance(project);

        // The remaining steps read from the services assigned above, so they must come after them.
        setTitle(PmResourceBundle.message("ProjectPropertiesPage.title"));
        initMainPaneComponents();
        // Runs after initMainPaneComponents and puts the saved version, path, prefix, ports and
        // Maven flag into the freshly built fields.
        reset();

        // init comes last, once rootPanel is fully populated and filled, because it assembles the
        // dialog around createCenterPanel.
        init();
    }

    @Nullable
    @Override
    protected String getStudioHelpId() {
        return "#project_properties";
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return rootPanel;
    }

    private void initMainPaneComponents() {
        // The prefix is editable only when the project defines the prefix variable. Otherwise
        // reset still shows the saved prefix, but the field is disabled.
        modulePrefixField.setEnabled(studioProject.isModulePrefixVariableDefined());

        // Each change to the repository selection reloads the platform versions on offer from the
        // newly selected repositories.
        repositoriesSelector.addRepositoriesListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                platformVersionSelector.updateAvailableVersionsFromRepos(repositoriesSelector.getSelectedRepositories(), null);
            }
        });

        // The first fill uses only the project's current repository. If there is none, the version
        // list is left as the panel built it until the user changes repositories.
        CubaRepository cubaRepository = studioProject.getCubaRepository();
        if (cubaRepository != null) {
            platformVersionSelector.updateAvailableVersionsFromRepos(Collections.singletonList(cubaRepository), null);
        }

        copyCoordinatesButton.addActionListener(event -> copyCopyCoordinatesToClipboard());

        // Shows the warning link for the saved platform version. updateVersionOverriddenLabel
        // later repeats the same check for whichever version is selected.
        versionBtn.setVisible(PlatformVersion.checkVersionOverridden(studioProject.getPlatformVersion(), studioProject));

        artifactField.setText(studioProject.getArtifactVersion());
        snapshotCheckBox.setSelected(studioProject.isArtifactSnapshot());

        initLocaleField();

        // Loaded now so that the locales editor opens with the existing formats and an untouched
        // apply writes them back unchanged.
        loadDataFormats();
    }

    /**
     * Builds group:prefix-global:version from the current field contents rather than from saved
     * values. For example, group "org.demo", prefix "app", version "1.2" with Snapshot ticked
     * gives "org.demo:app-global:1.2-SNAPSHOT".
     */
    private void copyCopyCoordinatesToClipboard() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        StringBuilder sb = new StringBuilder(studioProject.getArtifactGroup());
        sb.append(":")
                .append(modulePrefixField.getText()).append("-global")
                .append(":")
                .append(artifactField.getText());
        if (snapshotCheckBox.isSelected()) {
            sb.append("-SNAPSHOT");
        }

        StringSelection stringSelection = new StringSelection(sb.toString());
        // The same StringSelection is passed as both the contents and the clipboard owner.
        clipboard.setContents(stringSelection, stringSelection);

        CubaNotificationsManager.showNotification("The text has been copied to the clipboard", project);
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // Checks run in order and the first failure is returned; null means valid. Repository
        // errors come first and are reported without a field to highlight.
        try {
            repositoriesSelector.validateRepositories();
        } catch (ConfigurationException e) {
            return new ValidationInfo(e.getMessage(), null);
        }

        String newModulePrefix = modulePrefixField.getText();
        // A blank prefix is reported before the character check, so an all-space prefix gets the
        // empty-prefix message, not the invalid-character one.
        if (StringUtils.isBlank(newModulePrefix)) {
            return new ValidationInfo(PmResourceBundle.message("AdvancedProjectPropertiesPanel.emptyModulePrefix"),
                    modulePrefixField);
        } else if (INVALID_MODULE_PREFIX_PATTERN.matcher(newModulePrefix).find()) {
            return new ValidationInfo(PmResourceBundle.message("AdvancedProjectPropertiesPanel.inappropriateModulePrefix"),
                    modulePrefixField);
        } else if (platformVersionSelector.getSelectedBaseProjectGroup() == null) {
            return new ValidationInfo(PmResourceBundle.message("AdvancedProjectPropertiesPanel.emptyPlatformVersion"), null);
        } else if (!VERSION_PATTERN.matcher(artifactField.getText()).matches()) {
            return new ValidationInfo(PmResourceBundle.message("AdvancedProjectPropertiesPanel.incorrectArtifactVersion"), artifactField);
        }

        return null;
    }

    /**
     * Migration failure disables the OK action in migrateAndApply. In that state a press does
     * nothing here.
     */
    @Override
    protected void doOKAction() {
        if (getOKAction().isEnabled()) {
            apply(true);
        }
    }

    protected void apply(boolean closeDialog) {
        // Only one branch runs, in this priority: platform version, Tomcat ports, repository with
        // snapshot version, module prefix, then a plain apply. Cancelling any confirmation leaves
        // the dialog open with nothing saved. Because doApply writes every field, lower-priority
        // changes are saved along with whichever branch is confirmed.
        if (isPlatformVersionChanged()) {
            applyBeforeMigrate(closeDialog);
        } else if (isChangeTomcatPorts()) {

            // Appends the debug-port note only when the debug port itself changed. For example,
            // changing only the HTTP port shows the plain port message.
            String msg = Objects.equals(debugPortField.getText(), studioProject.getTomcatDebugPort())
                    ? PmResourceBundle.message("AdvancedProjectPropertiesPanel.tomcatPortChanged")
                    : PmResourceBundle.message("AdvancedProjectPropertiesPanel.tomcatPortChanged") + PmResourceBundle.message("AdvancedProjectPropertiesPanel.debugPortChanged");

            // Index 0 is the OK button. Confirming stops a running project before anything is
            // written.
            if (0 == Messages.showOkCancelDialog(project, msg,
                    AppResourceBundle.message("ConfirmDialog.title"), Messages.getOkButton(),
                    Messages.getCancelButton(), Messages.getWarningIcon())) {

                stopProjectMigrateAndApply(closeDialog);
            }
        } else if (isChangedRepositoryAndSnapshotVersion()) {
            gradleScriptConfirm(closeDialog);
        } else if (isModulePrefixChanged()) {
            // A prefix change asks for confirmation and then goes through the same stop-then-apply
            // path as the port change.
            if (Messages.showOkCancelDialog(project, PmResourceBundle.message("ProjectPropertiesPage.modulePrefixChanged"),
                    AppResourceBundle.message("ConfirmDialog.title"),
                    CommonBundle.getOkButtonText(), CommonBundle.getCancelButtonText(),
                    Messages.getWarningIcon()) == 0) {
                stopProjectMigrateAndApply(closeDialog);
            }
        } else {
            migrateAndApply(closeDialog);
        }
    }

    private boolean isModulePrefixChanged() {
        // Compares the raw field text with the saved prefix, so surrounding spaces count as a
        // change.
        return !modulePrefixField.getText().equals(studioProject.getModulePrefix());
    }

    private boolean isModulesDependenciesChanged() {
        // The field is typed as JBTabbedPane, but createUIComponents always assigns a
        // ModuleDependenciesPane, so this cast holds.
        return ((ModuleDependenciesPane) dependenciesPanel).isDataChanged();
    }

    private void applyBeforeMigrate(boolean closeDialog) {
        // The second format argument adds the undeploy note only when a Tomcat install with a bin
        // directory is found. Otherwise an empty string is inserted.
        String message = PmResourceBundle.message("ProjectPropertiesPage.baseProjectsVersionChanged",
                isTomcatInstalled() ? PmResourceBundle.message("ProjectPropertiesPage.undeployNeeded") : "");

        if (Messages.showOkCancelDialog(project, message,
                "Changes Require Reimport", Messages.getOkButton(), Messages.getCancelButton(),
                Messages.getWarningIcon()) == 0) {
            stopProjectMigrateAndApply(closeDialog);
        }
    }

    private void migrateAndApply(boolean closeDialog) {

        // When the selected version differs from the saved one, migration runs first, and doApply
        // happens only in its success callback. On failure the message appears as the dialog's
        // error text, OK is disabled, and nothing is written.
        String baseProjectsVersion = platformVersionSelector.getSelectedVersion();

        if (!studioProject.getPlatformVersion().equals(baseProjectsVersion)) {
            Runnable successCallback = () -> {
                doApply(closeDialog);
            };

            Consumer<String> failCallback = (message -> {
                setErrorText(message);
                myOKAction.setEnabled(false);
            });
            migrationProcessor.migrate(baseProjectsVersion, successCallback, failCallback);
        } else {
            doApply(closeDialog);
        }
    }

    private void stopProjectMigrateAndApply(boolean closeDialog) {
        // A null running status counts as not running. Otherwise the project is asked to stop, and
        // after a fixed three-second pause the status is checked again. If it is still running,
        // the user may continue anyway or cancel, which abandons the whole apply.
        if (!Boolean.TRUE.equals(runningProjectWatcher.isRunning())) {
            migrateAndApply(closeDialog);
        } else {
            projectControl.stopProject();

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }

            if (!Boolean.TRUE.equals(runningProjectWatcher.isRunning())) {
                migrateAndApply(closeDialog);
            } else {
                // The warning names localhost and the saved HTTP port, not the port typed in the
                // field.
                if (Messages.showOkCancelDialog(project,
                        PmResourceBundle.message("ProjectPropertiesPage.stopTomcatError", "localhost", studioProject.getTomcatPort()),
                        IdeBundle.message("title.warning"),
                        CommonBundle.getContinueButtonText(),
                        Messages.getCancelButton(),
                        Messages.getWarningIcon()) == 0) {

                    migrateAndApply(closeDialog);
                }
            }
        }
    }

    private void gradleScriptConfirm(boolean closeDialog) {
        // Confirms that build scripts will be changed, then follows the same stop, migrate and
        // apply path as the other branches.
        if (Messages.showOkCancelDialog(project,
                PmResourceBundle.message("ProjectPropertiesPage.gradleScriptsHaveToBeChangedWithoutRewrite"),
                AppResourceBundle.message("ConfirmDialog.title"),
                Messages.getOkButton(), Messages.getCancelButton(),
                Messages.getWarningIcon()) == 0) {

            stopProjectMigrateAndApply(closeDialog);
        }
    }
    private boolean isChangeTomcatPorts() {
        // Each port is compared as text with its saved value, so "8080" and "08080" count as
        // different even though they name the same number.
        return !Objects.equals(httpPortField.getText(), studioProject.getTomcatPort())
                || !Objects.equals(shutdownPortField.getText(), studioProject.getTomcatShutdownPort())
                || !Objects.equals(debugPortField.getText(), studioProject.getTomcatDebugPort())
                || !Objects.equals(ajpPortField.getText(), studioProject.getTomcatAjpPort());
    }

    private boolean isChangedRepositoryAndSnapshotVersion() {
        // True only when a CUBA repository is among the selected ones, it differs from the saved
        // one, and the selected version is a snapshot. Switching repository on a release version
        // falls through to the prefix check or to a plain apply.
        CubaRepository oldCubaRepo = studioProject.getCubaRepository();
        Repository newCubaRepo =
                StudioProject.getCubaRepository(repositoriesSelector.getSelectedRepositories());

        return newCubaRepo != null
                && !newCubaRepo.equals(oldCubaRepo)
                && PlatformVersion.isSnapshot(platformVersionSelector.getSelectedVersion());
    }

    private void doApply(boolean closeDialog) {
        // Module dependencies are written first, outside the progress run, and only when the
        // dependencies pane reports changed data.
        if (isModulesDependenciesChanged()) {
            ProjectWriter pw = ProjectWriter.getInstance(project);
            ((ModuleDependenciesPane) dependenciesPanel).getDependencies().forEach(pw::updateModuleDependencies);
        }
        // The remaining settings are written by doApplyWithProgressBar under a titled progress
        // indicator. The dialog closes only after both parts and only when closeDialog is true.
        SApplicationExUtils.runWriteActionWithNonCancellableProgressInDispatchThread(
                PmResourceBundle.message("ProjectPropertiesPage.saveProgress.title"), project, rootPanel,
                this::doApplyWithProgressBar);
        if (closeDialog) {
            close(DialogWrapper.OK_EXIT_CODE);
        }
    }

    private void doApplyWithProgressBar(@NotNull ProgressIndicator progressIndicator) {
        // Created before any setter runs and posted through postIfChanged after all of them.
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(studioProject, this);

        // Each setText labels the step that follows it in the progress indicator.
        progressIndicator.setText(PmResourceBundle.message("ProjectPropertiesPage.saveProgress.repositories"));
        commitRepositories();

        progressIndicator.setText(PmResourceBundle.message("ProjectPropertiesPage.saveProgress.platformVersion"));
        studioProject.setPlatformVersion(platformVersionSelector.getSelectedVersion());

        progressIndicator.setText(PmResourceBundle.message("ProjectPropertiesPage.saveProgress.appComponents"));

        progressIndicator.setText(PmResourceBundle.message("ProjectPropertiesPage.saveProgress.tomcatSettings"));
        studioProject.setTomcatPath(tomcatPathField.getText());
        // The module prefix is written together with the Tomcat values, under the Tomcat progress
        // label.
        studioProject.setModulePrefix(modulePrefixField.getText());
        studioProject.setTomcatPort(httpPortField.getText());
        studioProject.setTomcatAjpPort(ajpPortField.getText());
        studioProject.setTomcatShutdownPort(shutdownPortField.getText());
        studioProject.setTomcatDebugPort(debugPortField.getText());

        progressIndicator.setText(PmResourceBundle.message("ProjectPropertiesPage.saveProgress.locales"));
        // Locale properties and data formats go through their own write command in
        // commitLocalesValues.
        commitLocalesValues();

        // The remaining steps have no label of their own, so the text is cleared.
        progressIndicator.setText("");
        studioProject.setMavenLocal(mavenLocalField.isSelected());

        studioProject.setArtifactVersion(artifactField.getText());
        studioProject.setArtifactSnapshot(snapshotCheckBox.isSelected());

        projectChangeEvent.postIfChanged(project);
    }

    private boolean isPlatformVersionChanged() {
        // Calls equals on the saved version, so that side must not be null. A null selection
        // counts as a change.
        return !studioProject.getPlatformVersion().equals(platformVersionSelector.getSelectedVersion());
    }

    private boolean isTomcatInstalled() {
        // Tomcat counts as installed only when the saved path is not the "<unknown>" marker and a
        // bin directory exists under it.
        String appPath = studioProject.getTomcatPath();
        return !"<unknown>".equals(appPath) && Files.exists(Paths.get(appPath, "bin"));
    }

    private void reset() {
        // Copies saved values into the fields. Artifact version and snapshot are set in
        // initMainPaneComponents, locales in initLocaleField, and repositories through the
        // selector's constructor.
        platformVersionSelector.setSelectedVersion(studioProject.getPlatformVersion());
        tomcatPathField.setText(studioProject.getTomcatPath());
        modulePrefixField.setText(studioProject.getModulePrefix());
        httpPortField.setText(studioProject.getTomcatPort());
        ajpPortField.setText(studioProject.getTomcatAjpPort());
        shutdownPortField.setText(studioProject.getTomcatShutdownPort());
        debugPortField.setText(studioProject.getTomcatDebugPort());
        mavenLocalField.setSelected(studioProject.isMavenLocal());
    }

    private void initLocaleField() {
        localeSelectVisibleField = new JBCheckBox();
        String availableLocales = appPropertiesFacade.getProperty(CubaModule.GLOBAL, "cuba.localeSelectVisible");
        // A blank property leaves the flag selected. Otherwise parseBoolean decides: "TRUE"
        // selects it, while "yes" or "1" clear it.
        localeSelectVisibleField.setSelected(StringUtils.isBlank(availableLocales) || Boolean.parseBoolean(availableLocales));

        localesField.setEditable(false);
        String locales = studioProject.getAvailableLocales();
        // With no saved locales, the label, field and button are hidden. commitLocalesValues then
        // skips writing the locale list because the field is not visible.
        if (StringUtil.isEmpty(locales)) {
            availableLocalesLabel.setVisible(false);
            localesField.setVisible(false);
            localesBtn.setVisible(false);
        } else {
            localesField.setText(locales);

            localesBtn.setIcon(IconUtil.getEditIcon());
            // The editor needs a platform version, so without a selection only an error dialog is
            // shown.
            localesBtn.addActionListener(e -> {
                String version = platformVersionSelector.getSelectedVersion();
                if (version == null) {
                    Messages.showErrorDialog(PmResourceBundle.message("LocaleEditor.platformVersionNotSelected.text"),
                            PmResourceBundle.message("LocaleEditor.platformVersionNotSelected.title"));
                    return;
                }

                LocalesEditor editor = new LocalesEditor(project, version, localeSelectVisibleField.isSelected(), localesField.getText(), dataFormats);
                // Only a confirmed editor changes state: the flag, the locale list rendered as
                // text, and a replacement dataFormats map.
                if (editor.showAndGet()) {
                    localeSelectVisibleField.setSelected(editor.result.getFirst());
                    localesField.setText(Locale.toString(editor.result.getSecond()));
                    dataFormats = editor.result.getThird();
                }
            });
        }
    }

    private void loadDataFormats() {
        // For each key the core main module is tried first, then the web one. A key found in
        // neither stays out of the map, so it is not written on apply.
        dataFormats.clear();

        for (String key : LocalesEditor.DATA_FORMAT_KEYS) {

            Module module = cubaModuleManager.getModuleMain(CubaModule.CORE);
            LocMessage msg = messageLoader.loadMainMessage(module, key);
            if (msg == null) {
                module = cubaModuleManager.getModuleMain(CubaModule.WEB);
                msg = messageLoader.loadMainMessage(module, key);
            }
            if (msg != null) {
                dataFormats.put(key, msg);
            }

        }
    }

    private void commitRepositories() {
        Set<Repository> savedRepositories = baseProjectsRepo.getSavedRepositories();
        // Compares lists, so the same repositories in a different order also count as a change and
        // trigger the sync below.
        if (!repositoriesSelector.getListedRepositories().equals(new ArrayList<>(savedRepositories))) {
            Set<Repository> deletedRepositories = repositoriesSelector.getRemovedRepositories();
            // Saved repositories that the selector marks as removed are deleted from the global
            // store.
            for (Repository repository : savedRepositories) {
                if (deletedRepositories.contains(repository)) {
                    baseProjectsRepo.removeRepository(repository);
                }
            }

            // Added repositories are stored with an empty base-project list under "platform". This
            // happens when they were not saved before, or were removed just above, so removing and
            // re-adding one stores it again.
            for (Repository repository : repositoriesSelector.getAddedRepositories()) {
                if (!savedRepositories.contains(repository) || deletedRepositories.contains(repository)) {
                    baseProjectsRepo.saveBaseProjectGroups(repository, Collections.emptyList(),
                            "platform");
                }
            }
        }

        // The project's repository list is rebuilt entirely from the current selection.
        studioProject.clearRepositories();
        for (Repository repository : repositoriesSelector.getSelectedRepositories()) {
            studioProject.addRepository(repository);
        }
    }

    private void commitLocalesValues() {
        // Every property write and message-pack save here runs inside one write command.
        WriteCommandAction.writeCommandAction(project).run(() -> {
            if (localesField.isVisible()) {
                appPropertiesFacade.setPropertyForce(CubaModule.GLOBAL, "cuba.availableLocales", localesField.getText());
            }

            Boolean localeSelectVisible = localeSelectVisibleField.isSelected();
            // isSelected() is boxed, so the value is never null and the written text is always
            // "true" or "false". The "true" fallback never applies here.
            appPropertiesFacade.setPropertyForce(CubaModule.GLOBAL, "cuba.localeSelectVisible", ObjectUtils.toString(localeSelectVisible, "true"));

            saveDataFormatValues();
        });
    }

    private void saveDataFormatValues() {
        // The same formats go to the core, web, desktop and portal main packs. The overload skips
        // any module the project does not have.
        saveDataFormatValues(CubaModule.CORE);
        saveDataFormatValues(CubaModule.WEB);
        saveDataFormatValues(CubaModule.DESKTOP);
        saveDataFormatValues(CubaModule.PORTAL);
    }


    private void saveDataFormatValues(CubaModule module) {
        // Returns quietly when the module has no main module or no main message pack.
        Module cubaCoreMainModule = cubaModuleManager.getModuleMain(module);
        if (cubaCoreMainModule == null) {
            return;
        }
        String mainPack = messageLoader.getMainMessagePack(cubaCoreMainModule);
        if (mainPack != null) {
            messageLoader.saveMessages(cubaCoreMainModule, mainPack,
                    dataFormats.values(), false);
        }
    }

    /**
     * Runs inside setupUi, before the constructor assigns studioProject, so it fetches
     * StudioProject directly.
     */
    private void createUIComponents() {
        repositoriesSelector = new RepositoriesSelector(project,
                StudioProject.getInstance(project).getRepositories());

        String currentVersion = StudioProject.getInstance(project).getPlatformVersion();

        platformVersionSelector = new ProjectPropertiesPlatformVersionPanel(project, currentVersion,
                this::updateVersionOverriddenLabel);
        // MinorDowngradeFilter is built from the saved version and restricts which base projects
        // the panel offers.
        platformVersionSelector.setBaseProjectsFilter(new MinorDowngradeFilter(currentVersion));
        dependenciesPanel = new ModuleDependenciesPane(project);
        // A width of -1 leaves the width to the layout and fixes the preferred height at 150.
        dependenciesPanel.setPreferredSize(new Dimension(-1, 150));

        // Clicking the link shows the selected version next to the project's base-project-group
        // version. requireNonNull throws when the project has no base projects group.
        versionBtn = new LinkLabel(PmResourceBundle.message("VersionOverriddenWarning.button"),
                AllIcons.General.Warning, (label, o) -> Messages.showInfoMessage(project,
                PmResourceBundle.message("VersionOverriddenWarning.message",
                        platformVersionSelector.getSelectedVersion(),
                        Objects.requireNonNull(studioProject.getBaseProjectsGroup()).getVersion()),
                PmResourceBundle.message("VersionOverriddenWarning.title")));
        // Hidden until initMainPaneComponents checks the saved version.
        versionBtn.setVisible(false);
    }

    private void updateVersionOverriddenLabel() {
        // Passed to the version panel as a callback, so the warning is rechecked against the
        // selected version.
        versionBtn.setVisible(PlatformVersion.checkVersionOverridden(platformVersionSelector.getSelectedVersion(), studioProject));
    }

    private void setupUi() {
        // Builds a 9-row, 3-column grid. Rows hold, in order: prefix, artifact version,
        // repositories, Maven local, platform version, dependencies, Tomcat path, ports and
        // locales. Label texts come from messages/PmBundle and may carry & mnemonic markers.
        createUIComponents();
        rootPanel = new JPanel();
        rootPanel.setLayout(new GridLayoutManager(9, 3, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        loadLabelText(label1, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.modulePrefix"));
        rootPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        modulePrefixField = new JBTextField();
        rootPanel.add(modulePrefixField, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label2 = new JLabel();
        loadLabelText(label2, ResourceBundle.getBundle("messages/PmBundle").getString("ProjectPropertiesPage.tomcatPath"));
        rootPanel.add(label2, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        tomcatPathField = new JBTextField();
        rootPanel.add(tomcatPathField, new GridConstraints(6, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label3 = new JLabel();
        loadLabelText(label3, ResourceBundle.getBundle("messages/PmBundle").getString("ProjectPropertiesPage.platformVersion"));
        rootPanel.add(label3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label4 = new JLabel();
        loadLabelText(label4, ResourceBundle.getBundle("messages/PmBundle").getString("NewProjectWindow.repository"));
        rootPanel.add(label4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JComponent component1 = (JComponent) repositoriesSelector;
        rootPanel.add(component1, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JLabel label5 = new JLabel();
        loadLabelText(label5, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.tomcatPorts"));
        rootPanel.add(label5, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel1 = new JPanel();
        // A 2-by-4 sub-grid puts the four port labels on row 0 above their fields on row 1.
        panel1.setLayout(new GridLayoutManager(2, 4, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(panel1, new GridConstraints(7, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label6 = new JLabel();
        loadLabelText(label6, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.tomcatPort"));
        panel1.add(label6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label7 = new JLabel();
        loadLabelText(label7, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.ajpPort"));
        panel1.add(label7, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label8 = new JLabel();
        loadLabelText(label8, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.shutdownPort"));
        panel1.add(label8, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label9 = new JLabel();
        loadLabelText(label9, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.debugPort"));
        panel1.add(label9, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        httpPortField = new JBTextField();
        panel1.add(httpPortField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        ajpPortField = new JBTextField();
        panel1.add(ajpPortField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        shutdownPortField = new JBTextField();
        panel1.add(shutdownPortField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        debugPortField = new JBTextField();
        panel1.add(debugPortField, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        availableLocalesLabel = new JBLabel();
        loadLabelText(availableLocalesLabel, ResourceBundle.getBundle("messages/PmBundle").getString("ProjectPropertiesPage.locales.label"));
        rootPanel.add(availableLocalesLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        localesField = new JBTextField();
        rootPanel.add(localesField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        localesBtn = new JButton();
        localesBtn.setHideActionText(false);
        localesBtn.setHorizontalAlignment(0);
        localesBtn.setText("");
        rootPanel.add(localesBtn, new GridConstraints(8, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mavenLocalField = new JBCheckBox();
        this.loadButtonText(mavenLocalField, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.mavenLocal"));
        rootPanel.add(mavenLocalField, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBLabel jBLabel1 = new JBLabel();
        jBLabel1.setText("Dependencies:");
        rootPanel.add(jBLabel1, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        rootPanel.add(dependenciesPanel, new GridConstraints(5, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JPanel panel2 = new JPanel();
        // A 1-by-2 sub-grid puts the version selector on the left and the warning link on the
        // right.
        panel2.setLayout(new GridLayoutManager(1, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(panel2, new GridConstraints(4, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label10 = versionBtn;
        // Replaces the link text set in createUIComponents with the same bundle key, read through
        // ResourceBundle and stripped of & markers.
        this.loadLabelText(label10, ResourceBundle.getBundle("messages/PmBundle").getString("VersionOverriddenWarning.button"));
        panel2.add(label10, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JComponent component2 = platformVersionSelector;
        component2.setEnabled(true);
        panel2.add(component2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JLabel jLabel1 = new JLabel();
        jLabel1.setText("Artifact version:");
        rootPanel.add(jLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel3 = new JPanel();
        // A 1-by-2 sub-grid places the artifact version field beside the Snapshot checkbox.
        panel3.setLayout(new GridLayoutManager(1, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(panel3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        artifactField = new JTextField();
        panel3.add(artifactField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        snapshotCheckBox = new JCheckBox();
        snapshotCheckBox.setText("Snapshot");
        panel3.add(snapshotCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        copyCoordinatesButton = new JButton();
        copyCoordinatesButton.setText("Copy coordinates");
        rootPanel.add(copyCoordinatesButton, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent getRootComponent() {
        // Returns the same panel that createCenterPanel hands to the dialog.
        return rootPanel;
    }

    /**
     * @noinspection ALL
     */
    private void loadLabelText(JLabel component, String text) {
        // Removes & markers and records the first & followed by a non-& character as the mnemonic,
        // at its index in the stripped text. For example, "Module &prefix:" becomes "Module
        // prefix:" with mnemonic 'p' at index 7. "A&&B" becomes "A&B", later markers are dropped
        // without setting a mnemonic, and a trailing & is discarded.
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
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * @noinspection ALL
     */
    private void loadButtonText(AbstractButton component, String text) {
        // Parses the text exactly as loadLabelText does, but sets the mnemonic on a button through
        // setMnemonic. For example, "&Use local" becomes "Use local" with 'U' underlined at index
        // 0.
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
}
