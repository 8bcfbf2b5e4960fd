/*
 * Adds a creation action for config interfaces that is enabled only under the config-interfaces
 * section of the Cuba tree, never in the plain project tree. When run, it opens
 * ConfigCreationDialog with a module filter, passes the dialog's model to ConfigCreator, and
 * returns the created element. An empty array is returned both when the dialog is cancelled and
 * when the creator yields nothing.
 */
package com.telsaria.studio.intellij.action.creation.config;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.ModuleType;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.ui.cubatree.project.ConfigInterfacesSection;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CreateConfigAction extends CubaElementCreationAction {
    /**
     * Module kinds in which a config may be created; isPermittedModule checks membership here
     * together with the MAIN module type.
     */
    private static final List<CubaModule> PERMITTED_MODULES =
        Arrays.asList(CubaModule.CORE, CubaModule.DESKTOP, CubaModule.CORE,
           CubaModule.GUI, CubaModule.WEB, CubaModule.GLOBAL);

    public CreateConfigAction() {
        super(CubaTreeBundle.message("Actions.new.config.text"));
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull final AnActionEvent e, @NotNull Project project) {
        // Always false, so the action is disabled in the standard project view whatever is
        // selected.
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Enabled only when a ConfigInterfacesSection appears among the selected node's parents.
        return CubaActionUtil.hasSpecifiedParent(e, ConfigInterfacesSection.class);
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project,
                                          @NotNull AnActionEvent e,
                                          @NotNull PsiDirectory parentDir) {
        // The method reference lets the dialog filter which modules it offers; a null model means
        // the user cancelled.
        ConfigModel model = new ConfigCreationDialog(project, parentDir, this::isPermittedModule).showAndGetResult();

        if (model == null) {
            return PsiElement.EMPTY_ARRAY;
        }

        ConfigCreator configCreator = new ConfigCreator(project, model);

        PsiElement createdConfig = configCreator.execute();
        if (createdConfig != null) {
            return new PsiElement[]{createdConfig};
        }

        return PsiElement.EMPTY_ARRAY;
    }

    /**
     * Both conditions must hold: a WEB module that MAIN does not accept is still rejected.
     */
    private boolean isPermittedModule(Module module) {
        return PERMITTED_MODULES.contains(CubaModule.fromModule(module))
                && ModuleType.MAIN.accepts(module);
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.GLOBAL;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // BGT runs this action's update checks on a background thread.
        return ActionUpdateThread.BGT;
    }
}
