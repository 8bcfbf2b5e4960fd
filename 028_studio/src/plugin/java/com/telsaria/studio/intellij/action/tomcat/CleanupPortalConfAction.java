/*
 * Cleans only the application's -portal conf folder, for example conf/app-portal for prefix app,
 * and reports how many files were deleted.
 */
package com.telsaria.studio.intellij.action.tomcat;

import com.telsaria.studio.backend.model.StudioProject;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CleanupPortalConfAction extends CleanupAllConfAction {

    @Override
    protected void tomcatActionPerformed(@NotNull AnActionEvent event, @NotNull Project project, String tomcatPath, String modulePrefix) {
        List<File> deletedFiles = cleanConf(tomcatPath + "/conf/" + modulePrefix + "-portal");
        showNotification(deletedFiles.size() + " files removed", project);
    }

    /**
     * Hidden everywhere when the studio project does not report a portal module; the inherited
     * module checks still apply when it does.
     */
    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        return !StudioProject.getInstance(project).isPortal();
    }
}
