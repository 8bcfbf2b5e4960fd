/*
 * Detects two kinds of damage in a Gradle-based project's module model. checkModuleStructure looks
 * for a content root shared by more than one module whose name ends with the global module name.
 * If it finds one, it shows a warning that offers a re-import, and a link in that warning switches
 * the check off for the project through a stored flag. checkModulesSourceFolders edits main
 * modules in place, removing resource roots whose URL duplicates a source root in the same content
 * entry, and commits the change inside a write action.
 */
package com.telsaria.studio.intellij.project;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.ModuleType;
import com.intellij.ide.util.PropertiesComponent;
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

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.java.JavaResourceRootType;
import org.jetbrains.jps.model.java.JavaSourceRootType;

public class BrokenModulesDetector implements ProjectComponent {
    /**
     * Project-level property key. When it is absent it reads as true, so the check runs until the
     * user turns it off.
     */
    private static final String SHOW_BROKEN_PROJECT_POPUP = "showBrokenProjectPopup";
    static final Logger LOGGER = Logger.getInstance(BrokenModulesDetector.class);
    Project project;
    private ModuleManager moduleManager;
    private PropertiesComponent propertiesComponent;

    public BrokenModulesDetector(Project project) {
        this.project = project;
        moduleManager = ModuleManager.getInstance(project);
        propertiesComponent = PropertiesComponent.getInstance(project);
    }

    public static BrokenModulesDetector getInstance(Project project) {
        return project.getComponent(BrokenModulesDetector.class);
    }

    public void checkModuleStructure() {
        if (!propertiesComponent.getBoolean(SHOW_BROKEN_PROJECT_POPUP, true)) {
            return;
        }

        String projectDir = project.getBasePath();
        String buildGradle = projectDir + "/build.gradle";
        String buildGradleKts = projectDir + "/build.gradle.kts";
        // Returns the first of the two paths that exists, trying build.gradle before
        // build.gradle.kts. With neither file present nothing is shown, since the re-import action
        // needs a build file.
        File gradleFile = FileUtil.findFirstThatExist(buildGradle, buildGradleKts);
        if (gradleFile == null) {
            return;
        }

        // A content root shared by several global modules means the module model is broken
        StreamEx.of(moduleManager.getModules())
                .filter(m -> m.getName().endsWith(CubaModule.GLOBAL.getModuleName()))
                .map(ModuleRootManager::getInstance)
                .flatArray(ModuleRootModel::getContentRoots)
                .groupingBy(Function.identity())
                .values()
                .stream()
                .filter(values -> values.size() > 1)
                .findFirst()
                .ifPresent(values -> showReimportNotification(projectDir, gradleFile));
    }

    private void showReimportNotification(String projectDir, File gradleFile) {
        CubaNotificationsManager.getCubaGroup()
                .createNotification(AppResourceBundle.message("WrongModuleModel.notificationTitle"),
                        AppResourceBundle.message("WrongModuleModel.notificationContent"),
                        NotificationType.WARNING, (notification, hyperlinkEvent) -> {
                            // Clicking a link in the notification text stores false for the key,
                            // so later calls to checkModuleStructure return at once.
                            propertiesComponent.setValue(SHOW_BROKEN_PROJECT_POPUP, false, true);
                            notification.expire();
                        })
                .addAction(new NotificationAction("Re-import Project") {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                        // The project directory is set on the shared build service before the
                        // import is started.
                        GradleBuildService buildService = GradleBuildService.getInstance();
                        buildService.setProjectDdir(projectDir);
                        buildService.importModuleProject(project, gradleFile);

                        notification.expire();
                    }
                })
                .notify(project);
    }

    public void checkModulesSourceFolders() {
        // Each main module gets its own modifiable root model, which must end with either commit
        // or dispose.
        StreamEx.of(moduleManager.getModules())
                .filter(ModuleType.MAIN::accepts)
                .map(ModuleRootManager::getInstance)
                .map(ModuleRootManager::getModifiableModel)
                .forEach(rootModel -> {
                    // Folders are collected first and removed after the loops, so the content
                    // entries are not changed while their folder lists are being walked.
                    Multimap<ContentEntry, SourceFolder> sourcesToRemove = ArrayListMultimap.create();
                    for (ContentEntry contentEntry : rootModel.getContentEntries()) {
                        List<SourceFolder> sourceFolders = contentEntry.getSourceFolders(JavaSourceRootType.SOURCE);
                        for (SourceFolder resourceFolder : contentEntry.getSourceFolders(JavaResourceRootType.RESOURCE)) {
                            // URLs are compared because getFile is null for folders that do not exist on disk.
                            if (sourceFolders.stream().anyMatch(sourceFolder -> Objects.equals(sourceFolder.getUrl(), resourceFolder.getUrl()))) {
                                // For example, a content entry with both a source root and a
                                // resource root at the URL of src keeps the source root and loses
                                // the resource root.
                                sourcesToRemove.put(contentEntry, resourceFolder);
                            }
                        }
                    }

                    if (!sourcesToRemove.isEmpty()) {
                        sourcesToRemove.forEach(ContentEntry::removeSourceFolder);
                        commitModel(rootModel);
                    } else {
                        // With nothing to remove, the unused modifiable model is disposed instead
                        // of committed.
                        rootModel.dispose();
                    }
                });
    }

    private void commitModel(ModifiableRootModel rootModel) {
        // Root model commits must run inside a write action, and the project is then saved so the
        // changed module settings are persisted.
        ApplicationManager.getApplication().runWriteAction(() -> {
            rootModel.commit();
            project.save();
        });
    }
}
