/*
 * Folder-browsing window for importing an existing project. The constructor adds a selection
 * listener that enables OK only for Gradle folders, plus two confirm listeners: one imports, the
 * other remembers the workspace. Import first asks the repository service for repositories it does
 * not know. If there are any, they are shown in an editor, and import goes on only after the
 * editor is committed. The repository found for the folder is then handed to the importer, and the
 * resulting project is opened. The suggested namespace comes from the root-package setting, then
 * the Gradle root project name, then a fixed default.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.UnknownRepositoriesEditor;
import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.backend.gradle.GradleSettings;
import com.telsaria.studio.backend.gradle.GroovyEvaluator;
import com.telsaria.studio.backend.project.NamespaceService;
import com.telsaria.studio.backend.project.ProjectImporter;
import com.telsaria.studio.backend.project.ProjectRepository;
import com.telsaria.studio.backend.project.ScriptValues;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Repository;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportProjectWindow extends WorkspaceBrowseWindow {

    ProjectImporter importer;

    NamespaceService namespaces;

    private GroovyEvaluator settingsReader;

    private final ProjectRepository projectRepository;

    private Logger log = LoggerFactory.getLogger(getClass());

    public ImportProjectWindow(ProjectImporter projectImporter, Messages messages, AppSettings desktop,
                               App app, NamespaceService namespaces, GroovyEvaluator settingsReader, ProjectRepository projectRepository) {
        super(messages, app, desktop);
        importer = projectImporter;
        this.projectRepository = projectRepository;

        this.messages = messages;
        this.app = app;
        this.namespaces = namespaces;
        this.settingsReader = settingsReader;

        setCaption(messages.getMessage("ImportProjectWindow.caption"));
        setStyleName("projects");

        setDirectoriesOnly(true);

        setSelectionListener(new ImportPathListener(this));

        // Both listeners are called on each confirm click. The workspace one saves the parent
        // folder even when the import one only shows a warning or the namespace dialog.
        confirmButton.addClickListener(new ImportButtonClickListener(this));
        confirmButton.addClickListener(new OpenFolderClickListener(this, desktop));
    }

    void promptNamespaceAndImport(File file) {
        // The suggestion is only the prefilled value; NamespaceConfirmListener checks whatever the
        // user confirms before importing.
        final String namespace = suggestNamespace(file);
        app.showDialog(messages.getMessage("ImportProjectWindow.projectNamespaceTitle"),
                messages.getMessage("ImportProjectWindow.projectNamespace"),
                namespace,
                new NamespaceConfirmListener(this, file));
    }

    final void importProject(File file, String namespace) {
        Collection<com.telsaria.studio.common.model.Repository> unknown = projectRepository.findUnknownRepositories(file);
        if (unknown.isEmpty()) {
            importFromRepository(file, namespace);
        } else {
            UnknownRepositoriesEditor editor = new UnknownRepositoriesEditor(app);
            editor.setRepositories(unknown);
            // The intersection cast makes the lambda serializable like the other Vaadin listeners
            // here. Closing the editor without committing ends the import with no message.
            editor.addCloseListener((Window.CloseListener & Serializable) event -> {
                if (editor.isCommitted()) {
                    importFromRepository(file, namespace);
                }
            });
            app.showWindow(editor);
        }
    }

    private void importFromRepository(File file, String namespace) {
        com.telsaria.studio.common.model.Repository repository = projectRepository.findRepository(file);
        // When no repository is found for the folder, the import stops with a tray notice.
        if (repository == null) {
            app.showTrayNotification(messages.getMessage("Repository.cubaRepositoryNotFound"));
        } else {
            importRepository(file, namespace, repository);
        }
    }

    private void importRepository(File file, String namespace, com.telsaria.studio.common.model.Repository repository) {
        Project project = importer.importWithRepository(file, namespace, repository);
        // A null result from the importer means nothing is opened.
        if (project != null) {
            app.getBean(ProjectSelectionScreen.class).openProjectSafely(project);
        }
    }

    private String suggestNamespace(File file) {
        String namespace = "pr";

        String rootPackageSetting = projectRepository.readSetting(file, "root-package");
        if (StringUtils.isNotBlank(rootPackageSetting)) {
            namespace = rootPackageSetting.substring(rootPackageSetting.lastIndexOf(".") + 1);
            return namespaces.formatNamespace(namespace);
        }

        Path gradleSettingsFile = Paths.get(file.getPath(), "settings.gradle");
        if (gradleSettingsFile != null) {
            // Otherwise the root project name from the folder's settings.gradle is used, when
            // ScriptValues returns settings for it.
            GradleSettings gradleSettings = ScriptValues.readGradleSettings(gradleSettingsFile, settingsReader);
            if (gradleSettings != null) {
                return namespaces.formatNamespace(gradleSettings.getRootProjectName());
            }
        }

        // Reached only when neither source gives a value; the default pr is returned without going
        // through formatNamespace.
        return namespace;
    }

    /**
     * Returns the namespace setting stored for the folder, as read by the repository service.
     */
    final String readNamespace(File file) {
        return projectRepository.readSetting(file, "namespace");
    }

}
