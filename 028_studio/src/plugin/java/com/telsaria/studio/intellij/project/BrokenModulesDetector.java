/*
 * Warns when a Gradle-based project's module model is broken and offers to rebuild it, and removes
 * resource roots that duplicate source roots. checkModuleStructure runs only while a stored flag
 * allows it and only when the project has a build script. It treats the project as broken if
 * modules whose names end with the global module name share a content root. It then shows a
 * warning with two ways out: its link turns the flag off for good, and its action closes the
 * project, deletes .idea and opens the import wizard. checkModulesSourceFolders works on its own,
 * editing and committing the root models of main modules.
 */
package com.telsaria.studio.intellij.project;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.ModuleType;
import com.telsaria.studio.intellij.project.importing.CubaProjectImportBuilder;
import com.telsaria.studio.intellij.project.importing.CubaProjectImportProvider;
import com.intellij.icons.AllIcons;
import com.intellij.ide.actions.ImportModuleAction;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ide.util.newProjectWizard.AddModuleWizard;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ModuleRootModel;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.impl.welcomeScreen.WelcomeFrame;
import com.intellij.projectImport.ProjectImportProvider;
import com.intellij.util.ui.ConfirmationDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.java.JavaResourceRootType;
import org.jetbrains.jps.model.java.JavaSourceRootType;

public class BrokenModulesDetector implements ProjectComponent {

    /**
     * Looks the component up in the project's component container, so each open project has its
     * own detector.
     */
    public static BrokenModulesDetector getInstance(Project project) {
        return project.getComponent(BrokenModulesDetector.class);
    }

    /**
     * Key of the stored flag; it reads as true until the notification link stores false, after
     * which checkModuleStructure returns at once.
     */
    private static final String SHOW_BROKEN_PROJECT_POPUP = "showBrokenProjectPopup";
    static final Logger LOGGER = Logger.getInstance(BrokenModulesDetector.class);

    Project project;
    private ModuleManager moduleManager;
    private PropertiesComponent propertiesComponent;

    /**
     * The IDE supplies the project, its module manager and the properties store when it creates
     * this project component.
     */
    public BrokenModulesDetector(Project project, ModuleManager moduleManager, PropertiesComponent propertiesComponent) {
        this.project = project;
        this.moduleManager = moduleManager;
        this.propertiesComponent = propertiesComponent;
    }

    public void checkModuleStructure() {
        if (!propertiesComponent.getBoolean(SHOW_BROKEN_PROJECT_POPUP, true)) return;

        String basePath = project.getBasePath();
        String pathGroovy = basePath + '/' + "build.gradle";
        String pathKt = basePath + '/' + "build.gradle.kts";

        // Paths are tried in order, so build.gradle wins when both scripts exist; null means
        // neither exists and the check is skipped.
        File file = FileUtil.findFirstThatExist(pathGroovy, pathKt);
        if (file == null) return;

        // Content roots of the matching modules are grouped by equality, and any group larger than
        // one means at least two such modules list the same directory. For example, two matching
        // modules that both have root /p/modules/global give a group of size 2, and the project
        // counts as broken.
        boolean isBrokenProject = StreamEx.of(moduleManager.getModules())
                .filter(module -> module.getName().endsWith(CubaModule.GLOBAL.getModuleName()))
                .map(ModuleRootManager::getInstance)
                .flatArray(ModuleRootModel::getContentRoots)
                .groupingBy(Function.identity())
                .values().stream()
                .anyMatch(value -> value.size() > 1);

        if (isBrokenProject) {
            showReimportNotification(basePath, file);
        }
    }

    private void showReimportNotification(String basePath, File file) {
        // Any hyperlink in the notification text stores the flag as false, which stops later
        // checks, and closes the balloon.
        Notification notification = CubaNotificationsManager.CUBA_GROUP
                .createNotification(AppResourceBundle.message("WrongModuleModel.notificationTitle"),
                        AppResourceBundle.message("WrongModuleModel.notificationContent"), NotificationType.WARNING,
                        (notif, link) -> {
                            propertiesComponent.setValue(SHOW_BROKEN_PROJECT_POPUP, false, true);
                            notif.expire();
                        });

        // The action works in a fixed order: confirm, close the project, delete .idea, then import
        // again from the script's directory.
        notification.addAction(new NotificationAction("Re-import Project") {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                // Expiring first removes the balloon so the action cannot be started a second
                // time.
                notification.expire();

                VcsShowConfirmationOption confirmationValue = VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION;
                if (ConfirmationDialog.requestForConfirmation(confirmationValue, project,
                        AppResourceBundle.message("WrongModuleModel.confirmationText"),
                        AppResourceBundle.message("WrongModuleModel.confirmationTitle"), AllIcons.General.QuestionDialog)) {

                    // When the project does not close, nothing on disk is touched and the import
                    // is not started.
                    if (!ProjectUtil.closeAndDispose(project)) {
                        return;
                    }

                    // Removing .idea drops the stored module configuration, so the import builds
                    // the modules again from the Gradle script.
                    File ideaDir = new File(basePath, ".idea");
                    if (ideaDir.exists() && ideaDir.isDirectory()) {
                        try {
                            FileUtils.deleteDirectory(ideaDir);
                        } catch (IOException e1) {
                            // A failed delete is only logged; the import wizard still opens.
                            LOGGER.debug("Unable to delete .idea directory", e1);
                        }
                    }

                    // The wizard is rooted at the directory holding the build script and offered
                    // only the CUBA import provider (its builder takes the project data manager itself).
                    VirtualFile scriptFile = LocalFileSystem.getInstance().findFileByIoFile(file.getParentFile());
                    assert scriptFile != null;
                    AddModuleWizard dialog = ImportModuleAction.createImportWizard(null,
                            null,
                            scriptFile,
                            new ProjectImportProvider[]{new CubaProjectImportProvider(new CubaProjectImportBuilder())});
                    // A null or cancelled wizard leaves no project open, so the welcome frame is
                    // shown instead.
                    if (dialog != null && dialog.showAndGet()) {
                        ImportModuleAction.createFromWizard(null, dialog);
                    } else {
                        WelcomeFrame.showIfNoProjectOpened();
                    }
                }
            }
        }).notify(project);
    }

    /**
     * Checks the content entries of the main project modules and removes
     * resource roots whose directories are also registered as source roots.
     * The modified model is committed only if something was removed.
     */
    public void checkModulesSourceFolders() {
        // Each main module gets its own modifiable model, which is either committed or disposed
        // below.
        StreamEx.of(moduleManager.getModules())
                .filter(ModuleType.MAIN::accepts)
                .map(ModuleRootManager::getInstance)
                .map(ModuleRootManager::getModifiableModel)
                .forEach(model -> {
                    // Folders to remove are gathered first and removed after the scan, so each
                    // entry's folder lists do not change while they are being walked.
                    Multimap<ContentEntry, SourceFolder> folders = ArrayListMultimap.create();
                    for (ContentEntry entry : model.getContentEntries()) {
                        List<SourceFolder> sources = entry.getSourceFolders(JavaSourceRootType.SOURCE);
                        List<SourceFolder> resources = entry.getSourceFolders(JavaResourceRootType.RESOURCE);
                        for (SourceFolder resource : resources) {
                            // A resource root is a duplicate when its directory equals that of any
                            // plain source root in the same content entry. URLs are compared, since
                            // getFile is null for folders that do not exist on disk.
                            if (sources.stream().anyMatch(s -> Objects.equals(s.getUrl(), resource.getUrl()))) {
                                folders.put(entry, resource);
                            }
                        }
                    }
                    // If an entry has src both as a source root and as a resource root, only the
                    // resource root is removed and the model is committed. A model with nothing to
                    // remove is disposed unchanged.
                    if (!folders.isEmpty()) {
                        folders.forEach(ContentEntry::removeSourceFolder);
                        commitModel(model);
                    } else {
                        model.dispose();
                    }
                });
    }

    /**
     * Root model commits must run inside a write action; saving the project afterwards writes the
     * changed module files to disk.
     */
    private void commitModel(ModifiableRootModel model) {
        ApplicationManager.getApplication().runWriteAction(() -> {
            model.commit();
            project.save();
        });
    }
}
