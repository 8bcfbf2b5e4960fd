/*
 * An IDE action that creates a service as an interface plus a bean class. It decides when it is
 * enabled in the main menu, in the custom tree and in the project tree. When run, it picks a
 * starting directory and shows CreateServiceDialog to collect names. It then passes the dialog's
 * result to ServiceCreator, opens the new interface in the editor, and returns both created files.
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
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSourcesSection;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class CreateServiceAction extends CubaElementCreationAction {

    public CreateServiceAction() {
        super(CubaTreeBundle.message("Actions.new.service.text"), CubaIcons.Menu.Cuba);
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // Enabled when the file open in the editor passes FilesFilterUtil::isService; otherwise
        // the parent class's main-menu rule decides.
        return CubaActionUtil.checkPsiFileInEditor(e, FilesFilterUtil::isService) || super.isEnabledInMainMenu(e, project);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Any one of three cases enables the action: the selected node is a middleware section or
        // services subsection, some ancestor is a services subsection, or walking up the hierarchy
        // reaches a ModuleSourcesSection whose module is CORE.
        return CubaActionUtil.isOneOfNodesSelected(e, MiddlewareSection.class, ServicesSubSection.class) ||
                CubaActionUtil.hasSpecifiedParent(e, ServicesSubSection.class) ||
                CubaActionUtil.checkElementHierarchyUpBy(e, ModuleSourcesSection.class, ModuleSourcesSection::getCubaModule, CubaModule.CORE);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // In the project tree the selected file must belong to the CORE or GLOBAL module.
        return CubaActionUtil.isSelectedFileFromOneOfModules(e, project, CubaModule.CORE, CubaModule.GLOBAL);
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.CORE;
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory callDirectory) {
        // The directory the action was invoked from is kept only if it lies in the main scope of
        // GLOBAL or CORE. Otherwise foundPackageForCreation supplies one, so the dialog's default
        // package comes from a module that holds service classes.
        PsiDirectory callDir = CubaModuleManager.getInstance(project).getMainModulesScope(CubaModule.GLOBAL, CubaModule.CORE)
                .accept(callDirectory.getVirtualFile()) ? callDirectory : foundPackageForCreation(project, e);

        ServiceCreationInfo creationInfo = new CreateServiceDialog(project, callDir).showAndGetResult();
        // A null result from the dialog means it was cancelled, so nothing is created.
        if (creationInfo == null) {
            return PsiElement.EMPTY_ARRAY;
        }

        ServiceCreator.ServiceCreationResult result = new ServiceCreator(project, creationInfo).execute();
        // A null result from ServiceCreator is treated like a cancel: nothing is opened and an
        // empty array is returned.
        if (result != null) {
            VirtualFile openFile = result.interfaceFile.getVirtualFile();
            // navigate(true) opens the interface file and requests focus for it. The bean is
            // returned but not opened.
            OpenFileDescriptor descriptor = new OpenFileDescriptor(project, openFile);
            descriptor.navigate(true);
            return new PsiElement[]{result.beanFile, result.interfaceFile};
        }
        return PsiElement.EMPTY_ARRAY;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // BGT runs this action's update checks on a background thread instead of the UI thread.
        return ActionUpdateThread.BGT;
    }
}
