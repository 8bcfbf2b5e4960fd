/*
 * Project-tree and main-menu action that asks for a new service's names and creates its interface
 * and bean files. The two isEnabled overrides decide when the action is offered. createElements
 * then picks a target directory and shows CreateServiceDialog. It hands the dialog's
 * ServiceCreationInfo to ServiceCreator and returns the created files, or an empty array when the
 * dialog is cancelled or the creator returns nothing.
 */
package com.telsaria.studio.intellij.action.creation.service;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.telsaria.studio.intellij.ui.cubatree.middleware.MiddlewareSection;
import com.telsaria.studio.intellij.ui.cubatree.middleware.ServicesSubSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSettingsSection;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class CreateServiceAction extends CubaElementCreationAction {

    public CreateServiceAction() {
        super(CubaTreeBundle.message("Actions.new.service.text"), CubaIcons.Cuba);
    }

    /**
     * Enabled from the main menu when the file open in the editor passes
     * FilesFilterUtil::isService; otherwise the inherited check decides.
     */
    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.checkPsiFileInEditor(e, FilesFilterUtil::isService)
                || super.isEnabledInMainMenu(e, project);
    }

    /**
     * In the project tree, enabled on the middleware or services node, on anything beneath a
     * services sub-section, or under a module settings section whose module is CORE.
     */
    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        return CubaActionUtil.isOneOfNodesSelected(e, MiddlewareSection.class, ServicesSubSection.class)
                || CubaActionUtil.hasSpecifiedParent(e, ServicesSubSection.class)
                || CubaActionUtil.checkElementHierarchyUpBy(e, ModuleSettingsSection.class, ModuleSettingsSection::getCubaModule, CubaModule.CORE);
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.CORE;
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory directory) {

        // Keeps the invoked directory only if it lies in the main GLOBAL or CORE module scope;
        // otherwise foundPackageForCreation supplies one, and the dialog derives its default
        // package from whichever directory is chosen here.
        PsiDirectory dir = CubaModuleManager.getInstance(project)
                .getMainModulesScope(CubaModule.GLOBAL, CubaModule.CORE)
                .accept(directory.getVirtualFile()) ? directory : foundPackageForCreation(project, e);

        ServiceCreationInfo creationInfo = new CreateServiceDialog(project, dir).showAndGetResult();
        // A null result means the dialog produced nothing, so no files are created.
        if (creationInfo == null) {
            return PsiElement.EMPTY_ARRAY;
        }

        ServiceCreator.ServiceCreationResult result = new ServiceCreator(project, creationInfo).execute();
        // The bean file comes first, then the interface file.
        return result != null ? new PsiElement[]{result.beanFile, result.interfaceFile} : PsiElement.EMPTY_ARRAY;
    }

}
