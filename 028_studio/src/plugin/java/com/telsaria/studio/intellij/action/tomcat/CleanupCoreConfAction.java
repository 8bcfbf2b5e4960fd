/*
 * Cleans only the application's -core conf folder, for example conf/app-core for prefix app, and
 * reports how many files were deleted; enablement rules come unchanged from CleanupAllConfAction.
 */
package com.telsaria.studio.intellij.action.tomcat;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CleanupCoreConfAction extends CleanupAllConfAction {

    @Override
    protected void tomcatActionPerformed(@NotNull AnActionEvent event, @NotNull Project project, String tomcatPath, String modulePrefix) {
        List<File> deletedFiles = cleanConf(tomcatPath + "/conf/" + modulePrefix + "-core");
        showNotification(deletedFiles.size() + " files removed", project);
    }
}
