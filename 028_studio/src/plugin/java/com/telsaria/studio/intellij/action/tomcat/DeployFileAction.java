/*
 * Hands the files selected in the IDE to the project's HotDeployer, which schedules each one as a
 * file content change. The action's text and description come from the tree message bundle. It is
 * hidden unless the selection comes from the WEB, GUI or DESKTOP module.
 */
package com.telsaria.studio.intellij.action.tomcat;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.hotdeploy.HotDeployer;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;

import java.nio.file.Files;
import java.nio.file.Paths;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class DeployFileAction extends TomcatAction {

    public DeployFileAction() {
        super(CubaTreeBundle.message("Actions.tomcat.deploy.text"), CubaTreeBundle.message("Actions.tomcat.deploy.description"));
    }

    @Override
    protected void tomcatActionPerformed(@NotNull AnActionEvent event, @NotNull Project project, String tomcatPath, String modulePrefix) {
        final HotDeployer deployer = HotDeployer.getInstance(project);
        // Selected virtual files are mapped to file system paths and any that no longer exist on
        // disk are dropped. The rest are scheduled one by one in selection order inside a single
        // write action.
        WriteAction.run(() ->
            StreamEx.of(CubaActionUtil.getSelectedVirtualFiles(event, false))
                .map(virtualFile -> Paths.get(virtualFile.getPath()))
                .filter(Files::exists)
                .forEachOrdered(path -> {
                    deployer.scheduleProcessPath(path, HotDeployer.EventType.FILE_CONTENT_CHANGE);
                })
        );
    }

    @Override
    protected boolean shouldHideEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        return !CubaActionUtil.isSelectedFileFromOneOfModules(e, project, false, CubaModule.WEB, CubaModule.GUI, CubaModule.DESKTOP);
    }
}
