/*
 * Clears configuration files out of the application's folders under the Tomcat conf directory,
 * leaving directories and any local.app.properties in place. tomcatActionPerformed builds three
 * folder paths and cleanConf walks each one that exists. cleanConfWalker deletes files bottom-up
 * and adds each removed file to a shared list, whose size becomes the balloon count. Subclasses
 * reuse cleanConf on a single folder. The action is enabled only when the selection belongs to the
 * GUI, WEB or DESKTOP module.
 */
package com.telsaria.studio.intellij.action.tomcat;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CleanupAllConfAction extends TomcatAction {

    private static Logger log = Logger.getInstance(CleanupAllConfAction.class);

    @Override
    protected void tomcatActionPerformed(@NotNull AnActionEvent event, @NotNull Project project, String tomcatPath, String modulePrefix) {
        // Folders are cleaned in the order base, -core, -portal, and a missing folder adds
        // nothing; with prefix app and only conf/app-core holding two removable files, the balloon
        // reads "2 files removed".
        List<File> deletedFiles = new ArrayList<>();
        deletedFiles.addAll(cleanConf(tomcatPath + "/conf/" + modulePrefix));
        deletedFiles.addAll(cleanConf(tomcatPath + "/conf/" + modulePrefix + "-core"));
        deletedFiles.addAll(cleanConf(tomcatPath + "/conf/" + modulePrefix + "-portal"));
        showNotification(deletedFiles.size() + " files removed", project);
    }

    protected List<File> cleanConf(String tomcatConf) {
        File coreDir = new File(tomcatConf);
        if (coreDir.exists() && coreDir.isDirectory()) {
            List<File> deletedFiles = new ArrayList<>();
            try {
                cleanConfWalker(coreDir, deletedFiles);
            } catch (IOException e) {
                log.warn("An error occurred during tomcat clean conf", e);
                // An IOException discards the partial list, so any files already deleted in this
                // folder are not counted.
                return Collections.emptyList();
            }
            return deletedFiles;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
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

    // Recursively deletes all files except local.app.properties, collecting the deleted ones
    private void cleanConfWalker(File coreDir, List<File> deletedFiles) throws IOException {
        if (coreDir.isDirectory()) {
            File[] innerFiles = coreDir.listFiles();
            if (innerFiles != null) {
                for (File innerFile : innerFiles) {
                    cleanConfWalker(innerFile, deletedFiles);
                }
            }
        }
        // Only files are removed: directories, including the walked root, stay even when emptied.
        // The contains check keeps a file from being listed twice, and a file whose delete fails
        // is skipped without being counted.
        if (!coreDir.isDirectory()
                && !deletedFiles.contains(coreDir)
                && !"local.app.properties".equals(coreDir.getName())) {
            if (coreDir.delete()) {
                deletedFiles.add(coreDir);
            }
        }
    }
}
