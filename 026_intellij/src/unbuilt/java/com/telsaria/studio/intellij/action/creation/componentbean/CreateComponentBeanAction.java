/*
 * Adds a menu and tree action that creates a component bean class in a chosen module and package.
 * The three isEnabled overrides decide where it is offered: an open managed-bean file, middleware
 * or beans nodes of the studio tree, or a file in one of five modules of the project tree.
 * createElements shows CreateBeanDialog, writes the file from a Java or Kotlin template inside a
 * write command, requests its reindexing and opens it in the editor.
 */
package com.telsaria.studio.intellij.action.creation.componentbean;

import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.DirectoryUtil;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.telsaria.studio.intellij.ui.cubatree.middleware.BeansSubSection;
import com.telsaria.studio.intellij.ui.cubatree.middleware.MiddlewareSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSourcesSection;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateComponentBeanAction extends CubaElementCreationAction {

    private static final String PROJECT_NAMESPACE = "PROJECT_NAMESPACE";

    public CreateComponentBeanAction() {
        super(CubaTreeBundle.message("Actions.new.bean.text"));
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // Offered from the main menu when the editor's file passes isManagedBean, or whenever the
        // base class allows it.
        return CubaActionUtil.checkPsiFileInEditor(e, FilesFilterUtil::isManagedBean) || super.isEnabledInMainMenu(e, project);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent event, @NotNull Project project) {
        // True when a middleware section or beans subsection node is selected, when the selection
        // lies under a beans subsection, or when walking up the selection reaches a module sources
        // section whose module is CORE.
        return CubaActionUtil.isOneOfNodesSelected(event, MiddlewareSection.class, BeansSubSection.class) ||
                CubaActionUtil.hasSpecifiedParent(event, BeansSubSection.class) ||
                CubaActionUtil.checkElementHierarchyUpBy(event, ModuleSourcesSection.class, ModuleSourcesSection::getCubaModule, CubaModule.CORE);
    }

    @Override
    protected boolean isEnabledInProjectTree(@NotNull AnActionEvent event, @NotNull Project project) {
        return CubaActionUtil.isSelectedFileFromOneOfModules(event, project, CubaModule.CORE, CubaModule.WEB, CubaModule.PORTAL,
                CubaModule.GLOBAL, CubaModule.FRONT);
    }

    @Override
    protected CubaModule getCubaModule() {
        // CORE is reported to the base class as this action's module.
        return CubaModule.CORE;
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent event, @NotNull PsiDirectory directory) {
        CreateBeanDialog.ComponentBeanCreationInfo creationInfo =
                new CreateBeanDialog(project, directory).showAndGetResult();
        // Without a result from the dialog nothing is created and an empty array is returned.
        if (creationInfo == null) {
            return PsiElement.EMPTY_ARRAY;
        }

        // Creation runs inside a write command because it changes PSI; the cast picks the
        // Computable overload so the new file comes back as the result.
        PsiFile bean = WriteCommandAction.runWriteCommandAction(project,
                (Computable<PsiFile>) () -> createBean(project, creationInfo));
        if (bean != null) {
            VirtualFile newFile = bean.getVirtualFile();
            // The new file is opened and focused in an editor before it is returned as the single
            // created element.
            new OpenFileDescriptor(project, newFile).navigate(true);
            return new PsiElement[]{bean};
        } else {
            return PsiElement.EMPTY_ARRAY;
        }
    }

    @Nullable
    private PsiFile createBean(@NotNull Project project,
                               @NotNull CreateBeanDialog.ComponentBeanCreationInfo creationInfo) {
        PsiDirectory packageDir =
                DirectoryUtil.findOrCreatePackageDirectory(project, creationInfo.module, creationInfo.beanPackage);
        if (packageDir == null) {
            return null;
        }
        FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);
        Properties properties = createTemplateProperties(project, creationInfo);
        FileTemplate template = fileTemplateManager.getJ2eeTemplate(
                creationInfo.selectTemplate("ComponentBean.java", "KtComponentBean.kt")
        );

        try {
            PsiElement newBean = FileTemplateUtil.createFromTemplate(template, creationInfo.beanName, properties, packageDir);
            PsiFile beanFile = newBean.getContainingFile();
            // Reindexing is requested right away so index-based lookups see the new bean file.
            FileBasedIndex.getInstance().requestReindex(beanFile.getVirtualFile());

            return beanFile;
        } catch (Exception e) {
            // Failures are posted as an ExceptionEvent and yield null, which createElements turns
            // into an empty array.
            ExceptionEvent exceptionEvent = new ExceptionEvent(this, e, true, false);
            exceptionEvent.post(project);
            return null;
        }
    }

    private Properties createTemplateProperties(@NotNull Project project, @NotNull CreateBeanDialog.ComponentBeanCreationInfo creationInfo) {
        FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
        // The template gets the standard package and name attributes plus PROJECT_NAMESPACE, read
        // from the project's StudioProject namespace.
        Properties defaultProperties = templateManager.getDefaultProperties();
        defaultProperties.setProperty(FileTemplate.ATTRIBUTE_PACKAGE_NAME, creationInfo.beanPackage);
        defaultProperties.setProperty(FileTemplate.ATTRIBUTE_NAME, creationInfo.beanName);
        defaultProperties.setProperty(PROJECT_NAMESPACE,
                StudioProject.getInstance(project)
                        .getNamespace());

        return defaultProperties;
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // BGT makes the platform run this action's update checks on a background thread instead of
        // the UI thread.
        return ActionUpdateThread.BGT;
    }
}
