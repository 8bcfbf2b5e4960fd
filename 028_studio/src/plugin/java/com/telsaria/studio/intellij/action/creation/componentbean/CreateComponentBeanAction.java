/*
 * Adds an action that asks for a bean name and package through CreateBeanDialog and generates a
 * Java class from the "ComponentBean.java" J2EE file template in the CORE module. Two enablement
 * checks decide where the action appears: in the editor when the open file is a managed bean, and
 * in the tree under the middleware and beans nodes or a CORE module settings node. createElements
 * shows the dialog, then runs createBean inside a write command. createBean finds or creates the
 * package directory, fills the template properties (package, name and project namespace) and
 * creates the file. Any failure ends in an empty result array.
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
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSettingsSection;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateComponentBeanAction extends CubaElementCreationAction {

    /**
     * Template property key under which the project namespace is passed to the bean template.
     */
    private static final String PROJECT_NAMESPACE = "PROJECT_NAMESPACE";

    public CreateComponentBeanAction() {
        super(CubaTreeBundle.message("Actions.new.bean.text"));
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // Enabled when the file open in the editor passes isManagedBean; otherwise the base class
        // rule decides.
        return CubaActionUtil.checkPsiFileInEditor(e, FilesFilterUtil::isManagedBean) || super.isEnabledInMainMenu(e, project);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Three alternatives: a middleware or beans section node is selected, any node lies under
        // a beans section, or an ancestor module settings section belongs to the CORE module.
        return CubaActionUtil.isOneOfNodesSelected(e, MiddlewareSection.class, BeansSubSection.class) ||
                CubaActionUtil.hasSpecifiedParent(e, BeansSubSection.class) ||
                CubaActionUtil.checkElementHierarchyUpBy(e, ModuleSettingsSection.class, ModuleSettingsSection::getCubaModule, CubaModule.CORE);
    }

    @Override
    protected CubaModule getCubaModule() {
        // Fixes where createBean places the package directory: beans always go into CORE.
        return CubaModule.CORE;
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory selectedDirectory) {
        CreateBeanDialog.ComponentBeanCreationInfo creationInfo = new CreateBeanDialog(project, selectedDirectory).showAndGetResult();
        // A null result means the dialog was cancelled, so nothing is created.
        if (creationInfo == null)
            return PsiElement.EMPTY_ARRAY;

        // PSI changes must run inside a write command; the computable returns null when createBean
        // gave up, which becomes an empty array below.
        PsiFile createdBeanFile = WriteCommandAction.runWriteCommandAction(project, (ThrowableComputable<PsiFile, RuntimeException>) () ->
                createBean(project, creationInfo)
        );

        return createdBeanFile != null ? new PsiElement[]{createdBeanFile} : PsiElement.EMPTY_ARRAY;
    }

    @Nullable
    private PsiFile createBean(@NotNull Project project, @NotNull CreateBeanDialog.ComponentBeanCreationInfo creationInfo) {
        PsiDirectory packageDirectory = DirectoryUtil.findOrCreatePackageDirectory(project, getCubaModule(), creationInfo.beanPackage);

        // No directory could be found or made for the package, so no file is created.
        if (packageDirectory == null)
            return null;

        FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
        Properties properties = createTemplateProperties(project, creationInfo);
        FileTemplate template = templateManager.getJ2eeTemplate("ComponentBean.java");
        try {
            PsiFile beanFile = FileTemplateUtil.createFromTemplate(template, creationInfo.beanName,
                    properties, packageDirectory).getContainingFile();
            // Asks the file-based index to reindex the new file so index-driven lookups see it
            // promptly.
            FileBasedIndex.getInstance().requestReindex(beanFile.getVirtualFile());
            return beanFile;
        } catch (Exception e) {
            // The error is posted as a project event instead of thrown, so the write command
            // completes and the caller receives null.
            new ExceptionEvent(this, e, true, false).post(project);
            return null;
        }
    }

    private Properties createTemplateProperties(@NotNull Project project, @NotNull CreateBeanDialog.ComponentBeanCreationInfo creationInfo) {
        FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
        // Starts from the template manager's default properties so standard template variables
        // stay available, then adds package, class name and namespace.
        Properties properties = templateManager.getDefaultProperties();
        properties.setProperty(FileTemplate.ATTRIBUTE_PACKAGE_NAME, creationInfo.beanPackage);
        properties.setProperty(FileTemplate.ATTRIBUTE_NAME, creationInfo.beanName);
        StudioProject studioProject = StudioProject.getInstance(project);
        properties.setProperty(PROJECT_NAMESPACE, studioProject.getNamespace());
        return properties;
    }
}
