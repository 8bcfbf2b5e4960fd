package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.events.ProjectChangeEvent;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.CubaRepository;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.PlatformVersionSelector;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.dialog.StudioDialogManager;
import com.telsaria.studio.intellij.ui.pm.moduledependencies.ModuleDependenciesPane;
import com.intellij.CommonBundle;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeBundle;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.components.labels.LinkLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.IconUtil;

import java.awt.Dimension;
import java.awt.Insets;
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaProjectPropertiesPanel extends CubaDialogWrapper {
    private static final Pattern INVALID_MODULE_PREFIX_PATTERN = Pattern.compile("[^\\w\\-]");

    private JPanel rootPanel;
    private JBTextField modulePrefixField;
    private RepositoriesSelector repositoriesSelector;
    private PlatformVersionSelector platformVersionField;
    private JBTextField tomcatPathField;
    private JBTextField httpPortField;
    private JBTextField ajpPortField;
    private JBTextField shutdownPortField;
    private JBTextField debugPortField;
    private JBLabel availableLocalesLabel;
    private JBTextField localesField;
    private JButton localesBtn;
    private JBCheckBox groovySupportField;
    private JBCheckBox mavenLocalField;
    private JBTabbedPane dependenciesPanel;
    private JLabel versionBtn;

    private BaseProjectsRepo baseProjectsRepo;
    private StudioProject studioProject;
    private RunningProjectWatcher runningProjectWatcher;
    private ProjectControl projectControl;
    private MigrationProcessor migrationProcessor;
    private AppPropertiesFacade appPropertiesFacade;
    private LocMessageLoader messageLoader;
    private CubaModuleManager cubaModuleManager;
    private JBCheckBox localeSelectVisibleField;
    private Map<String, LocMessage> dataFormats;


    public CubaProjectPropertiesPanel(Project project) {
        super(project);

        dataFormats = new HashMap<>();
        baseProjectsRepo = BaseProjectsRepo.getInstance();
        studioProject = StudioProject.getInstance(project);
        runningProjectWatcher = RunningProjectWatcher.getInstance(project);
        projectControl = ProjectControl.getInstance(project);
        migrationProcessor = MigrationProcessor.getInstance(project);
        appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        messageLoader = LocMessageLoader.getInstance(project);
        cubaModuleManager = CubaModuleManager.getInstance(project);

        setTitle(PmResourceBundle.message("ProjectPropertiesPage.title"));
        initMainPaneComponents();
        reset();
        init();
    }

    @Nullable
    protected String getStudioHelpId() {
        return "#project_properties";
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return rootPanel;
    }

    private void initMainPaneComponents() {
        modulePrefixField.setEnabled(studioProject.isModulePrefixVariableDefined());
        repositoriesSelector.addCheckBoxListener((data, state) -> {
            try {
                BaseProjectsGroup selectedBaseProjectGroup =
                        platformVersionField.getSelectedBaseProjectGroup();
                String version = selectedBaseProjectGroup != null ? selectedBaseProjectGroup.getVersion() : studioProject.getPlatformVersion();
                platformVersionField.updatePlatformVersionField(repositoriesSelector.getCubaRepositories(), version);
            } catch (Exception e) {
                if (!PmResourceBundle.message("RepositorySelectionWizardStep.repositoriesAreEmpty")
                        .equals(e.getMessage())) {
                    showValidationErrorMessage(e);
                }
                platformVersionField.removeAllItems();
            }
        });
        CubaRepository cubaRepository = studioProject.getCubaRepository();
        if (cubaRepository != null) {
            platformVersionField.updatePlatformVersionField(Collections.singletonList(cubaRepository));
            platformVersionField.setSelectedVersion(studioProject.getPlatformVersion());
        }
        platformVersionField.addItemListener(e -> {
            versionBtn.setVisible(PlatformVersion.checkVersionOverridden(platformVersionField.getSelectedVersion(), studioProject));
        });
        versionBtn.setVisible(PlatformVersion.checkVersionOverridden(studioProject.getPlatformVersion(), studioProject));

        initLocaleField();
        loadDataFormats();
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        try {
            repositoriesSelector.validateRepositories();
        } catch (ConfigurationException e) {
            return new ValidationInfo(e.getMessage(), repositoriesSelector);
        }

        String text = modulePrefixField.getText();
        if (StringUtils.isBlank(text)) {
            return new ValidationInfo(PmResourceBundle.message("AdvancedProjectPropertiesPanel.emptyModulePrefix"),
                    modulePrefixField);
        } else if (INVALID_MODULE_PREFIX_PATTERN.matcher(text).find()) {
            return new ValidationInfo(PmResourceBundle.message("AdvancedProjectPropertiesPanel.inappropriateModulePrefix"),
                    modulePrefixField);
        }

        if (platformVersionField.getSelectedBaseProjectGroup() == null) {
            return new ValidationInfo(PmResourceBundle.message("AdvancedProjectPropertiesPanel.emptyPlatformVersion"),
                    platformVersionField.getComboBoxComponent());
        }

        return null;
    }

    @Override
    protected void doOKAction() {
        if (getOKAction().isEnabled()) {
            apply(true);
        }
    }


    protected void apply(boolean closeAfter) {
        if (isPlatformVersionChanged()) {
            applyBeforeMigrate(closeAfter);
        } else if (isChangeTomcatPorts()) {
            String message = PmResourceBundle.message("AdvancedProjectPropertiesPanel.tomcatPortChanged");
            if (!Objects.equals(debugPortField.getText(), studioProject.getTomcatDebugPort()))
                message += PmResourceBundle.message("AdvancedProjectPropertiesPanel.debugPortChanged");

            if (StudioDialogManager.buildConfirmDialog(project)
                    .setTextAsHtml(message)
                    .build().showAndGet()) {
                stopProjectMigrateAndApply(closeAfter);
            }
        } else if (isChangedRepositoryAndSnapshotVersion()) {
            gradleScriptConfirm(closeAfter);
        } else if (isModulePrefixChanged()) {
            String message = PmResourceBundle.message("ProjectPropertiesPage.modulePrefixChanged");
            if (StudioDialogManager.buildConfirmDialog(project)
                    .setTextAsHtml(message)
                    .build().showAndGet()) {
                stopProjectMigrateAndApply(closeAfter);
            }
        } else {
            migrateAndApply(closeAfter);
        }
    }

    private boolean isModulePrefixChanged() {
        return !modulePrefixField.getText().equals(studioProject.getModulePrefix());
    }

    private boolean isModulesDependenciesChanged() {
        return ((ModuleDependenciesPane) dependenciesPanel).isDataChanged();
    }

    private void applyBeforeMigrate(boolean closeAfter) {
        String message = PmResourceBundle.message("ProjectPropertiesPage.baseProjectsVersionChanged",
                isTomcatInstalled() ? PmResourceBundle.message("ProjectPropertiesPage.undeployNeeded") : "");

        if (StudioDialogManager.buildConfirmDialog(project)
                .setTextAsHtml(message)
                .build().showAndGet()) {
            stopProjectMigrateAndApply(closeAfter);
        }
    }

    private void migrateAndApply(boolean closeAfter) {
        String selectedVersion = platformVersionField.getSelectedVersion();

        if (!studioProject.getPlatformVersion().equals(selectedVersion)) {
            Runnable apply = () -> doApply(closeAfter);
            Consumer<String> errorMessage = errorText -> {
                setErrorText(errorText);
                myOKAction.setEnabled(false);
            };
            migrationProcessor.migrate(platformVersionField.getSelectedBaseProjectGroup(), apply, errorMessage);
        } else {
            doApply(closeAfter);
        }
    }

    private void stopProjectMigrateAndApply(boolean closeAfter) {
        if (!Boolean.TRUE.equals(runningProjectWatcher.isRunning())) {
            migrateAndApply(closeAfter);
        } else {
            projectControl.stopProject();
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
            }

            if (!Boolean.TRUE.equals(runningProjectWatcher.isRunning())) {
                migrateAndApply(closeAfter);
            } else {
                if (StudioDialogManager.buildConfirmDialog(project)
                        .setCustomTitle(IdeBundle.message("title.warning"))
                        .setTextAsHtml(PmResourceBundle.message("ProjectPropertiesPage.stopTomcatError",
                                "localhost", studioProject.getTomcatPort()))
                        .setCustomOkButtonText(CommonBundle.getContinueButtonText())
                        .build().showAndGet()) {
                    migrateAndApply(closeAfter);
                }
            }
        }
    }

    private void gradleScriptConfirm(boolean closeAfter) {
        String message = PmResourceBundle.message("ProjectPropertiesPage.gradleScriptsHaveToBeChangedWithoutRewrite");
        if (StudioDialogManager.buildConfirmDialog(project)
                .setTextAsHtml(message)
                .build()
                .showAndGet()) {
            stopProjectMigrateAndApply(closeAfter);
        }
    }

    private boolean isChangeTomcatPorts() {
        return !Objects.equals(httpPortField.getText(), studioProject.getTomcatPort()) ||
                !Objects.equals(shutdownPortField.getText(), studioProject.getTomcatShutdownPort()) ||
                !Objects.equals(debugPortField.getText(), studioProject.getTomcatDebugPort()) ||
                !Objects.equals(ajpPortField.getText(), studioProject.getTomcatAjpPort());
    }

    private boolean isChangedRepositoryAndSnapshotVersion() {
        CubaRepository cubaRepository = studioProject.getCubaRepository();
        Repository newProjectRepository = StudioProject.getCubaRepository(repositoriesSelector.getSelectedRepositories());
        return newProjectRepository != null && !newProjectRepository.equals(cubaRepository) &&
                PlatformVersion.isSnapshot(platformVersionField.getSelectedVersion());
    }

    private void doApply(boolean closeAfter) {
        if (isModulesDependenciesChanged()) {
            ProjectWriter instance = ProjectWriter.getInstance(project);
            ((ModuleDependenciesPane) dependenciesPanel).getDependencies().forEach(instance::updateModuleDependencies);
        }
        ((ApplicationImpl) ApplicationManagerEx.getApplicationEx()).
                runWriteActionWithNonCancellableProgressInDispatchThread(PmResourceBundle.message("ProjectPropertiesPage.saveProgress.title"),
                        project, rootPanel, this::doApplyWithProgressBar);
        if (closeAfter) {
            close(OK_EXIT_CODE);
        }
    }

    private void doApplyWithProgressBar(@NotNull ProgressIndicator progressIndicator) {
        ProjectChangeEvent changeEvent = new ProjectChangeEvent(studioProject, this);
        progressIndicator.setText(PmResourceBundle.message("ProjectPropertiesPage.saveProgress.repositories"));
        commitRepositories();
        progressIndicator.setText(PmResourceBundle.message("ProjectPropertiesPage.saveProgress.platformVersion"));
        studioProject.setPlatformVersion(platformVersionField.getSelectedVersion());
        progressIndicator.setText(PmResourceBundle.message("ProjectPropertiesPage.saveProgress.appComponents"));
        progressIndicator.setText(PmResourceBundle.message("ProjectPropertiesPage.saveProgress.tomcatSettings"));
        studioProject.setTomcatPath(tomcatPathField.getText());
        studioProject.setModelPrefix(modulePrefixField.getText());
        studioProject.setTomcatPort(httpPortField.getText());
        studioProject.setTomcatAjpPort(ajpPortField.getText());
        studioProject.setTomcatShutdownPort(shutdownPortField.getText());
        studioProject.setTomcatDebugPort(debugPortField.getText());
        progressIndicator.setText(PmResourceBundle.message("ProjectPropertiesPage.saveProgress.locales"));
        commitLocalesValues();
        progressIndicator.setText("");
        studioProject.setGroovySupport(groovySupportField.isSelected());
        studioProject.setMavenLocal(mavenLocalField.isSelected());

        changeEvent.postIfChanged(project);
    }


    private boolean isPlatformVersionChanged() {
        return !studioProject.getPlatformVersion().equals(platformVersionField.getSelectedVersion());
    }

    private boolean isTomcatInstalled() {
        String tomcatPath = studioProject.getTomcatPath();
        return !"<unknown>".equals(tomcatPath) && Files.exists(Paths.get(tomcatPath, "bin"));
    }

    private void reset() {
        platformVersionField.setSelectedVersion(studioProject.getPlatformVersion());
        tomcatPathField.setText(studioProject.getTomcatPath());
        modulePrefixField.setText(studioProject.getModelPrefix());
        httpPortField.setText(studioProject.getTomcatPort());
        ajpPortField.setText(studioProject.getTomcatAjpPort());
        shutdownPortField.setText(studioProject.getTomcatShutdownPort());
        debugPortField.setText(studioProject.getTomcatDebugPort());
        groovySupportField.setSelected(studioProject.isGroovySupport());
        mavenLocalField.setSelected(studioProject.isMavenLocal());
    }

    private void initLocaleField() {
        localeSelectVisibleField = new JBCheckBox();
        String availableLocales = appPropertiesFacade.getProperty(CubaModule.GLOBAL, "cuba.localeSelectVisible");
        localeSelectVisibleField.setSelected(StringUtils.isBlank(availableLocales) || Boolean.parseBoolean(availableLocales));

        localesField.setEditable(false);
        availableLocales = appPropertiesFacade.getProperty(CubaModule.GLOBAL, "cuba.availableLocales");
        if (availableLocales == null) {
            availableLocalesLabel.setVisible(false);
            localesField.setVisible(false);
            localesBtn.setVisible(false);
            return;
        }

        localesField.setText(availableLocales);
        localesBtn.setIcon(IconUtil.getEditIcon());
        localesBtn.addActionListener(invocation -> {
            LocalesEditor localesEditor = new LocalesEditor(project, localesField, dataFormats, localeSelectVisibleField);
            localesEditor.show();
        });
    }

    private void loadDataFormats() {
        dataFormats.clear();
        for (String key : LocalesEditor.DATA_FORMAT_KEYS) {
            Module coreModule = cubaModuleManager.getModuleMain(CubaModule.CORE);
            LocMessage message = coreModule != null ? (messageLoader.loadMainMessage(coreModule, key)) : null;
            if (message == null) {
                Module webModule = cubaModuleManager.getModuleMain(CubaModule.WEB);
                message = webModule != null ? (messageLoader.loadMainMessage(webModule, key)) : null;
            }

            if (message == null) {
                continue;
            }

            dataFormats.put(key, message);
        }
    }

    private void commitRepositories() {
        Set savedRepositories = baseProjectsRepo.getSavedRepositories();
        if (!repositoriesSelector.getListedRepositories().equals(new ArrayList<>(savedRepositories))) {
            Set<Repository> removedRepositories = repositoriesSelector.getRemovedRepositories();
            savedRepositories.forEach(sr -> {
                if (removedRepositories.contains(sr)) {
                    baseProjectsRepo.removeRepository((Repository) sr);
                }
            });

            Set<Repository> addedRepositories = repositoriesSelector.getAddedRepositories();
            addedRepositories.forEach(r -> {
                if (!savedRepositories.contains(r) || removedRepositories.contains(r)) {
                    baseProjectsRepo.saveBaseProjectGroups(r, Collections.emptyList(), "platform");
                }
            });
        }

        studioProject.getRepositories().clear();
        studioProject.getRepositories().addAll(repositoriesSelector.getSelectedRepositories());
    }

    private void commitLocalesValues() {
        WriteCommandAction.writeCommandAction(project).run(() -> {
            if (localesField.isVisible()) {
                appPropertiesFacade.setPropertyForce(CubaModule.GLOBAL, "cuba.availableLocales", localesField.getText());
            }
            Boolean localeSelectVisibleValue = localeSelectVisibleField.isSelected();
            appPropertiesFacade.setPropertyForce(CubaModule.GLOBAL, "cuba.localeSelectVisible", ObjectUtils.toString(localeSelectVisibleValue, "true")); // NON-NLS
            saveDataFormatValues();
        });
    }

    private void saveDataFormatValues() {
        saveDataFormatValues(CubaModule.CORE);
        saveDataFormatValues(CubaModule.WEB);
        saveDataFormatValues(CubaModule.DESKTOP);
        saveDataFormatValues(CubaModule.PORTAL);
    }

    private void saveDataFormatValues(CubaModule module) {
        Module moduleMain = cubaModuleManager.getModuleMain(module);
        if (moduleMain == null) {
            return;
        }
        String mainMessagePack = messageLoader.getMainMessagePack(moduleMain);
        if (mainMessagePack != null) {
            messageLoader.saveMessages(moduleMain, mainMessagePack, dataFormats.values());
        }
    }

    private void showValidationErrorMessage(Exception e) {
        if (e instanceof ConfigurationException)
            Messages.showErrorDialog(rootPanel, e.getMessage(), ((ConfigurationException) e).getTitle());
        else Messages.showErrorDialog(rootPanel, e.getMessage());
    }

    private void createUIComponents() {
        platformVersionField = new PlatformVersionSelector(project);
        repositoriesSelector = new RepositoriesSelector(project, StudioProject.getInstance(project).getRepositories());
        dependenciesPanel = new ModuleDependenciesPane(project);
        dependenciesPanel.setPreferredSize(new Dimension(-1, 150));
        versionBtn = new LinkLabel(PmResourceBundle.message("VersionOverriddenWarning.button"),
                AllIcons.General.Warning,
                ((label, o) -> {
                    StudioDialogManager.buildMultipleActionsDialog(project)
                            .setTitle(PmResourceBundle.message("VersionOverriddenWarning.title"))
                            .setText(PmResourceBundle.message("VersionOverriddenWarning.message",
                                    platformVersionField.getSelectedVersion(),
                                    Objects.requireNonNull(studioProject.getBaseProjectsGroup()).getVersion()))
                            .setCustomCancelButtonText(CommonBundle.getOkButtonText())
                            .build().show();
                }
                )
        );
        versionBtn.setVisible(false);
    }

    {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
        $$$setupUI$$$();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        rootPanel = new JPanel();
        rootPanel.setLayout(new GridLayoutManager(9, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        final JLabel label1 = new JLabel();
        this.$$$loadLabelText$$$(label1, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.modulePrefix"));
        rootPanel.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        modulePrefixField = new JBTextField();
        rootPanel.add(modulePrefixField, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label2 = new JLabel();
        this.$$$loadLabelText$$$(label2, ResourceBundle.getBundle("messages/PmBundle").getString("ProjectPropertiesPage.tomcatPath"));
        rootPanel.add(label2, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        tomcatPathField = new JBTextField();
        rootPanel.add(tomcatPathField, new GridConstraints(6, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JLabel label3 = new JLabel();
        this.$$$loadLabelText$$$(label3, ResourceBundle.getBundle("messages/PmBundle").getString("ProjectPropertiesPage.platformVersion"));
        rootPanel.add(label3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label4 = new JLabel();
        this.$$$loadLabelText$$$(label4, ResourceBundle.getBundle("messages/PmBundle").getString("NewProjectWindow.repository"));
        rootPanel.add(label4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        rootPanel.add(repositoriesSelector, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        final JLabel label5 = new JLabel();
        this.$$$loadLabelText$$$(label5, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.tomcatPorts"));
        rootPanel.add(label5, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(panel1, new GridConstraints(7, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JLabel label6 = new JLabel();
        this.$$$loadLabelText$$$(label6, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.tomcatPort"));
        panel1.add(label6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label7 = new JLabel();
        this.$$$loadLabelText$$$(label7, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.ajpPort"));
        panel1.add(label7, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label8 = new JLabel();
        this.$$$loadLabelText$$$(label8, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.shutdownPort"));
        panel1.add(label8, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label9 = new JLabel();
        this.$$$loadLabelText$$$(label9, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.debugPort"));
        panel1.add(label9, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        httpPortField = new JBTextField();
        panel1.add(httpPortField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        ajpPortField = new JBTextField();
        panel1.add(ajpPortField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        shutdownPortField = new JBTextField();
        panel1.add(shutdownPortField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        debugPortField = new JBTextField();
        panel1.add(debugPortField, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        final JBLabel jBLabel1 = new JBLabel();
        availableLocalesLabel = jBLabel1;
        this.$$$loadLabelText$$$(jBLabel1, ResourceBundle.getBundle("messages/PmBundle").getString("ProjectPropertiesPage.locales.label"));
        rootPanel.add(jBLabel1, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        localesField = new JBTextField();
        rootPanel.add(localesField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JButton button1 = new JButton();
        localesBtn = button1;
        button1.setHideActionText(false);
        button1.setHorizontalAlignment(0);
        button1.setText("");
        rootPanel.add(button1, new GridConstraints(8, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBCheckBox jBCheckBox1 = new JBCheckBox();
        mavenLocalField = jBCheckBox1;
        this.$$$loadButtonText$$$(jBCheckBox1, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.mavenLocal"));
        rootPanel.add(jBCheckBox1, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JBCheckBox jBCheckBox2 = new JBCheckBox();
        groovySupportField = jBCheckBox2;
        this.$$$loadButtonText$$$(jBCheckBox2, ResourceBundle.getBundle("messages/PmBundle").getString("AdvancedProjectPropertiesPanel.groovySupport"));
        rootPanel.add(jBCheckBox2, new GridConstraints(4, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label10 = new JBLabel();
        label10.setText("Dependencies");
        rootPanel.add(label10, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        rootPanel.add(dependenciesPanel, new GridConstraints(5, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.add(panel2, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
        panel2.add(platformVersionField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel jLabel1 = versionBtn;
        this.$$$loadLabelText$$$(jLabel1, ResourceBundle.getBundle("messages/PmBundle").getString("VersionOverriddenWarning.button"));
        panel2.add(jLabel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return rootPanel;
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadLabelText$$$(JLabel component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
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
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setDisplayedMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        StringBuffer result = new StringBuffer();
        boolean haveMnemonic = false;
        char mnemonic = '\0';
        int mnemonicIndex = -1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '&') {
                i++;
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
        component.setText(result.toString());
        if (haveMnemonic) {
            component.setMnemonic(mnemonic);
            component.setDisplayedMnemonicIndex(mnemonicIndex);
        }
    }
}
