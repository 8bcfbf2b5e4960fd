/*
 * Adds an action that creates a config class from a dialog; it shows only in the tree under a
 * config interfaces section and never in the project tree. The dialog offers only modules passing
 * isPermittedModule and returns a ConfigModel, or null when cancelled. ConfigCreator then writes
 * the file, and its result becomes the returned elements.
 */
package com.telsaria.studio.intellij.action.creation.config;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.ModuleType;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.ui.cubatree.project.ConfigInterfacesSection;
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
     * Module kinds whose main modules may host a new config; checked with contains, so order has
     * no effect.
     */
    private static final List<CubaModule> PERMITTED_MODULES = Arrays.asList(
            CubaModule.CORE,
            CubaModule.DESKTOP,
            CubaModule.CORE,
            CubaModule.GUI,
            CubaModule.WEB,
            CubaModule.GLOBAL
    );

    public CreateConfigAction() {
        super(CubaTreeBundle.message("Actions.new.config.text"));
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Always false, so the action is hidden in the project tree whatever is selected.
        return false;
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.hasSpecifiedParent(e, ConfigInterfacesSection.class);
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent event, @NotNull PsiDirectory directory) {
        ConfigCreationDialog dialog = new ConfigCreationDialog(project, directory, this::isPermittedModule);
        ConfigModel configModel = dialog.showAndGetResult();
        if (configModel == null) {
            return PsiElement.EMPTY_ARRAY;
        }
        PsiElement createdConfig = new ConfigCreator(project, configModel).execute();

        return createdConfig != null ? new PsiElement[]{createdConfig} : PsiElement.EMPTY_ARRAY;
    }

    private boolean isPermittedModule(Module module) {
        // A module qualifies only if it maps to a listed CubaModule and ModuleType.MAIN accepts
        // it; this predicate also gates the dialog's preselection.
        return PERMITTED_MODULES.contains(CubaModule.fromModule(module)) && ModuleType.MAIN.accepts(module);
    }

    @Override
    protected CubaModule getCubaModule() {
        // Module reported to the base action; the file itself goes to the module picked in the
        // dialog, carried in ConfigModel.
        return CubaModule.GLOBAL;
    }
}
