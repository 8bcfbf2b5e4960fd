/*
 * Collects the namespace and root package for a new project, and writes them into the shared
 * ProjectCreationInfo together with the name, path, chosen platform version and a default
 * database. The namespace and root package start out derived from the module name field of the
 * IDE's settings step, and keep following it until the user edits them by hand. Validation runs
 * before updateDataModel and may, after asking the user, empty a non-empty target folder. The
 * three nested input fields each wrap a Swing component that the step reads directly, instead of
 * going through getValue.
 */
package com.telsaria.studio.intellij.project.create;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.ProjectCreationInfo;
import com.telsaria.studio.backend.pm.ProjectCreator;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.intellij.ui.PlatformVersionSelector;
import com.intellij.ide.projectWizard.ProjectSettingsStep;
import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.ide.util.projectWizard.WizardInputField;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.components.JBTextField;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class CubaSettingsModuleWizardStep extends ModuleWizardStep {

    private static final String PACKAGE_PREFIX = "com.company.";

    /**
     * Shared with the wizard: its project seeds the version selector, and its project name and
     * directory are copied into the creation info in updateDataModel.
     */
    private WizardContext wizardContext;
    private ProjectCreationInfo projectCreationInfo;
    private ProjectSettingsStep projectSettingsStep;

    /**
     * The module name field is owned by the settings step, so this step only listens to it and
     * reads it.
     */
    JTextField nameField;
    ProjectNamespaceWizardInputField namespaceField;
    RootPackageWizardInputField rootPackageField;
    private PlatformVersionWizardInputField platformVersionField;
    ProjectCreator projectCreator;

    /**
     * Above zero only while the name listener is writing into the derived fields, so their own
     * listeners can tell those writes from user typing.
     */
    int autoModification = 0;
    /**
     * Switched off for good the first time the user edits the matching field, after which renaming
     * the project leaves that field alone.
     */
    boolean namespaceModificationNeeded = true;
    boolean rootPackageModificationNeeded = true;

    public CubaSettingsModuleWizardStep(WizardContext wizardContext,
                                        ProjectCreationInfo projectCreationInfo,
                                        ProjectSettingsStep projectSettingsStep) {
        this.wizardContext = wizardContext;
        this.projectCreationInfo = projectCreationInfo;
        this.projectSettingsStep = projectSettingsStep;

        nameField = projectSettingsStep.getModuleNameField();
        projectCreator = ProjectCreator.getInstance();

        initFields();
    }

    private void initFields() {
        // Both derived fields take their first value from the name at construction, before any
        // listener exists; the root package is the same namespace behind the fixed prefix.
        namespaceField = new ProjectNamespaceWizardInputField(projectCreator.transformProjectNamespace(nameField.getText()));
        rootPackageField = new RootPackageWizardInputField(PACKAGE_PREFIX + projectCreator.transformProjectNamespace(nameField.getText()));
        platformVersionField = new PlatformVersionWizardInputField(wizardContext.getProject(), projectCreationInfo);

        nameField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                String projectName = nameField.getText();
                // The counter is raised before either setText call, and each setText can fire more
                // than one document event, so all of them see a non-zero value and do not count as
                // manual edits.
                autoModification++;
                if (namespaceModificationNeeded) {
                    String namespaceString = projectCreator.transformProjectNamespace(projectName);
                    namespaceField.getComponent().setText(namespaceString);
                }
                if (rootPackageModificationNeeded) {
                    rootPackageField.getComponent().setText(PACKAGE_PREFIX + projectCreator.transformProjectNamespace(projectName));
                }
                autoModification--;
            }
        });
        namespaceField.getComponent().getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                // A zero count means the change came from the user rather than the name listener,
                // so automatic updates of the namespace stop.
                if (autoModification == 0) {
                    namespaceModificationNeeded = false;
                }
            }
        });
        rootPackageField.getComponent().getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                // Same rule as the namespace listener: only a manual edit stops the root package
                // from following the name.
                if (autoModification == 0) {
                    rootPackageModificationNeeded = false;
                }
            }
        });
    }

    @Override
    public JComponent getComponent() {
        return null;
    }

    @Override
    public boolean validate() throws ConfigurationException {
        String namespace = namespaceField.getComponent().getText();
        String rootPackage = rootPackageField.getComponent().getText();

        if (StringUtils.isBlank(namespace)) {
            throw new ConfigurationException(PmResourceBundle.message("NewProjectWindow.emptyProjectNamespace"));
        }

        if (StringUtils.isBlank(rootPackage)) {
            throw new ConfigurationException(PmResourceBundle.message("NewProjectWindow.emptyRootPackage"));
        }

        if (ProjectCreator.invalidProjectName(nameField.getText())) {
            throw new ConfigurationException(PmResourceBundle.message("NewProjectWindow.inappropriateName"));
        }

        if (ProjectCreator.invalidProjectNamespace(namespace)) {
            throw new ConfigurationException(PmResourceBundle.message("NewProjectWindow.inappropriateNamespace"));
        }

        if (ProjectCreator.invalidRootPackage(rootPackage)) {
            throw new ConfigurationException(PmResourceBundle.message("NewProjectWindow.errorRootPackage"));
        }

        return checkProjectPath(Objects.requireNonNull(projectSettingsStep.getModuleNameLocationSettings()).getModuleContentRoot());
    }

    @Override
    public void updateDataModel() {
        // Name and path are taken from the wizard context, not from this step's fields.
        projectCreationInfo.setName(wizardContext.getProjectName());
        projectCreationInfo.setNamespace(namespaceField.getComponent().getText());
        projectCreationInfo.setRootPackage(rootPackageField.getComponent().getText());
        projectCreationInfo.setPath(wizardContext.getProjectFileDirectory());
        // The group chosen in the version selector also supplies the default DBMS used below, so
        // it is read once and reused.
        BaseProjectsGroup baseProjectsGroup = platformVersionField.getComponent().getSelectedBaseProjectGroup();
        projectCreationInfo.setBaseProjectsGroup(baseProjectsGroup);
        // No step of this wizard asks for the database: the main one is the group's default DBMS (the
        // plug-in's type of the web studio type's id and version) on localhost, named after the namespace.
        com.telsaria.studio.common.model.DbType defaultDbType = baseProjectsGroup.getDefaultDbmsDbType();
        projectCreationInfo.setMainDbProperties(DbProperties.create(DbType.parse(defaultDbType.getId(),
                defaultDbType.getDbmsVersion()), projectCreationInfo.getNamespace()));
    }

    /**
     * A path that does not exist or is not a directory passes unchanged. An existing directory
     * passes if isFolderEmpty says so, or if the user agrees to have it emptied; declining returns
     * false, which keeps the wizard on this step.
     */
    private boolean checkProjectPath(String path) throws ConfigurationException {
        File file = new File(path);

        if (file.exists() && file.isDirectory()) {
            if (isFolderEmpty(file)) {
                return true;
            }
            String message = PmResourceBundle.message("NewProjectWindow.folderIsNotEmpty", path);
            String title = PmResourceBundle.message("NewProjectWindow.folderWarning");
            int answerCode = Messages.showYesNoDialog(message, title, Messages.getWarningIcon());
            if (answerCode == Messages.YES) {
                // cleanDirectory removes every entry, hidden ones included, even though hidden
                // entries alone would not have triggered the prompt.
                cleanProjectFolder(file);
                return true;
            }

            return false;
        }

        return true;
    }

    private boolean isFolderEmpty(File file) {
        String[] files = file.list();
        // A null listing means the directory could not be read; it counts as not empty, so the
        // user is asked instead of the folder being taken as usable.
        if (files == null) {
            return false;
        }

        // Only names starting with a dot are ignored, so a folder holding just ".git" counts as
        // empty, while one with ".git" and "README" does not.
        for (String name: files) {
            if (!name.startsWith(".")) { // ignore hidden files
                return false;
            }
        }
        return true;
    }

    private void cleanProjectFolder(File file) throws ConfigurationException {
        try {
            FileUtils.cleanDirectory(file);
        } catch (IOException e) {
            // The IOException becomes a ConfigurationException so the wizard shows the failure as
            // a validation error.
            throw new ConfigurationException(PmResourceBundle.message("NewProjectWindow.errorCleanProjectDir"));
        }
    }

    public ProjectNamespaceWizardInputField getNamespaceField() {
        return namespaceField;
    }

    public RootPackageWizardInputField getRootPackageField() {
        return rootPackageField;
    }

    public PlatformVersionWizardInputField getPlatformVersionField() {
        return platformVersionField;
    }

    /**
     * Wraps a plain text field; the step reads the text from getComponent, so getValue is not what
     * supplies the namespace.
     */
    static class ProjectNamespaceWizardInputField extends WizardInputField<JTextField> {
        private JTextField namespaceField;

        ProjectNamespaceWizardInputField(String defaultNamespace) {
            super("namespace", null);
            namespaceField = new JBTextField(defaultNamespace);
        }

        @Override
        public String getLabel() {
            return PmResourceBundle.message("CubaModuleWizard.settingsStep.namespace");
        }

        @Override
        public JTextField getComponent() {
            return namespaceField;
        }

        @Override
        public String getValue() {
            return null;
        }
    }

    static class RootPackageWizardInputField extends WizardInputField<JTextField> {
        private JTextField rootPackageField;

        RootPackageWizardInputField(String defaultRootPackage) {
            super("rootPackage", null);
            rootPackageField = new JBTextField(defaultRootPackage);
        }

        @Override
        public String getLabel() {
            return PmResourceBundle.message("CubaModuleWizard.settingsStep.rootPackage");
        }

        @Override
        public JTextField getComponent() {
            return rootPackageField;
        }

        @Override
        public String getValue() {
            return null;
        }
    }

    /**
     * Builds the version selector from the repositories currently held in the creation info, so it
     * reflects whatever list was stored there before this step was created.
     */
    static class PlatformVersionWizardInputField extends WizardInputField<PlatformVersionSelector> {
        private PlatformVersionSelector platformVersionField;

        PlatformVersionWizardInputField(Project project, ProjectCreationInfo projectCreationInfo) {
            super("platformVersion", null);
            platformVersionField = new PlatformVersionSelector(project, projectCreationInfo.getRepositories());
        }

        @Override
        public String getLabel() {
            return PmResourceBundle.message("CubaModuleWizard.settingsStep.platformVersion");
        }

        @Override
        public PlatformVersionSelector getComponent() {
            return platformVersionField;
        }

        @Override
        public String getValue() {
            return null;
        }
    }

}
