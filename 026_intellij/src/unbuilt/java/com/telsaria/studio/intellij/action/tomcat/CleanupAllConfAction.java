/*
 * Clears generated Tomcat configuration for the application. On platform 7.2 and later it runs the
 * Gradle `cleanConf` task. Otherwise it walks three conf directories under the Tomcat home (the
 * app name and its `-core` and `-portal` variants), deletes each regular file except
 * `local.app.properties`, and reports the total removed in a notification. In the project tree,
 * CUBA tree and editor, the action is enabled when the selected file belongs to a GUI, WEB or
 * DESKTOP module. A module-scoped variant resolves the Gradle project name and runs that project's
 * own `cleanConf` task.
 */
package com.telsaria.studio.intellij.action.tomcat;

import com.telsaria.studio.backend.GradleRunner;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.externalSystem.model.DataNode;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.gradle.util.GradleUtil;

public class CleanupAllConfAction extends TomcatAction {
    private static Logger log = Logger.getInstance(CleanupAllConfAction.class);

    @Override
    protected void tomcatActionPerformed(@NotNull AnActionEvent event, @NotNull Project project, String tomcatHome, String appName) {
        // On 7.2+ platforms the work is handed entirely to Gradle, so no count of removed files is
        // shown on that path.
        if (PlatformVersion.platform_7_2_plus(project)) {
            GradleRunner.getInstance(project).runGradleTask("cleanConf");
        } else {
            List<File> removedFiles = new ArrayList<>();

            // For example, tomcatHome `/opt/tomcat` and appName `app` give `/opt/tomcat/conf/app`,
            // `conf/app-core` and `conf/app-portal`; a directory that does not exist adds nothing
            // to the count.
            removedFiles.addAll(cleanConf(tomcatHome + "/conf/" + appName));
            removedFiles.addAll(cleanConf(tomcatHome + "/conf/" + appName + "-core"));
            removedFiles.addAll(cleanConf(tomcatHome + "/conf/" + appName + "-portal"));

            showNotification(removedFiles.size() + " files removed", project);
        }
    }

    /**
     * Returns the files deleted under the directory. The result is empty if the path is absent or
     * not a directory. It is also empty if the walk throws IOException, so files already deleted
     * before the failure are not reported.
     */
    protected List<File> cleanConf(String confDirPath) {
        File confDir = new File(confDirPath);
        if (confDir.exists() && confDir.isDirectory()) {
            try {
                List<File> removedFiles = new ArrayList<>();

                cleanConfWalker(confDir, removedFiles);

                return removedFiles;
            } catch (IOException e) {
                log.warn("An error occurred during tomcat clean conf", e);
            }
        }
        return Collections.emptyList();
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // The same module check is used for the project tree, the CUBA tree and the editor, so the
        // action is enabled alike in all three.
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, CubaModule.GUI, CubaModule.WEB, CubaModule.DESKTOP);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, CubaModule.GUI, CubaModule.WEB, CubaModule.DESKTOP);
    }

    @Override
    protected boolean isEnabledInEditor(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, CubaModule.GUI, CubaModule.WEB, CubaModule.DESKTOP);
    }

    /**
     * Depth-first: children are visited before the node itself is considered. A directory still is
     * a directory after its children are handled, so directories are never deleted. A file whose
     * delete fails is not recorded, and the contains check keeps a file from being listed twice.
     */
    private void cleanConfWalker(File dir, List<File> removedFiles) throws IOException {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();

            // `listFiles` returns null when the directory cannot be read; such a directory is
            // skipped instead of failing the walk.
            if (files != null) {
                for (File file : files) {
                    cleanConfWalker(file, removedFiles);
                }
            }
        }

        if (!dir.isDirectory()
                && !removedFiles.contains(dir)
                && !"local.app.properties".equals(dir.getName())
                && dir.delete()) {
            removedFiles.add(dir);
        }
    }

    protected void cleanModuleConfWithGradle(@NotNull Project project,
                                             CubaModule module) {
        // Returns quietly when the CUBA module has no main IntelliJ module.
        Module moduleMainOfModule = CubaModuleManager.getInstance(project).getModuleMain(module);
        if (moduleMainOfModule == null) {
            return;
        }

        DataNode<ModuleData> data = GradleUtil.findGradleModuleData(moduleMainOfModule);
        // Prefers the module name from imported Gradle data and falls back to the IntelliJ module
        // name; a Gradle module named `web` yields the task `:web:cleanConf`.
        String gradleModuleName = data != null ? data.getData().getModuleName() : moduleMainOfModule.getName();
        String cleanConfTask = String.format(":%s:cleanConf", gradleModuleName);

        GradleRunner.getInstance(project).runGradleTask(cleanConfTask);
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // Update checks for this action run on a background thread.
        return ActionUpdateThread.BGT;
    }
}
