/*
 * Adds a creation action that is offered in the project tree when the selection relates to the
 * data model or to the global module. It asks for the enum's details in EnumerationCreationDialog,
 * hands the result to EnumCreator and opens the generated file. The dialog and creator run in
 * sequence inside createElements. An empty array is returned whenever either step yields nothing,
 * so no created element is reported.
 */
package com.telsaria.studio.intellij.action.creation.enumeration;

import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.CubaEntityViewTreeNode;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.DataModelSection;
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSettingsSection;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;

import org.jetbrains.annotations.NotNull;

public class CreateEnumerationAction extends CubaElementCreationAction {

    public CreateEnumerationAction() {
        super(CubaTreeBundle.message("Actions.new.enum.text"), CubaIcons.Cuba);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Since && binds tighter than ||, the action is enabled in three cases: under a
        // DataModelSection with no CubaEntityViewTreeNode selected; inside a ModuleSettingsSection
        // whose module matches getCubaModule(); or when the selected file belongs to that module.
        return CubaActionUtil.hasSpecifiedParent(e, DataModelSection.class) && !CubaActionUtil.isOneOfNodesSelected(e, CubaEntityViewTreeNode.class) ||
                CubaActionUtil.checkElementHierarchyUpBy(e, ModuleSettingsSection.class, ModuleSettingsSection::getCubaModule, getCubaModule()) ||
                CubaActionUtil.isSelectedFileFromOneOfModules(e, project, getCubaModule());
    }

    @Override
    protected CubaModule getCubaModule() {
        // The enablement checks above compare against this module, so the action is tied to
        // GLOBAL.
        return CubaModule.GLOBAL;
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory targetDir) {
        EnumerationCreationDialog.EnumerationCreationInfo creationInfo = new EnumerationCreationDialog(project, targetDir).showAndGetResult();

        if (creationInfo == null) {
            // A null result from the dialog ends the action before anything is written.
            return PsiElement.EMPTY_ARRAY;
        }

        PsiJavaFile createdEnum = EnumCreator.getInstance(project)
                .createInWriteCommandAction(creationInfo);

        // The creator returns null when the package directory can't be found or created, or when
        // template creation fails, so that case also reports no element.
        if (createdEnum == null) {
            return PsiElement.EMPTY_ARRAY;
        }

        // The editor is opened only for a non-null file, so getVirtualFile is called on a file the
        // creator actually returned.
        openEnumEditor(project, createdEnum);

        return new PsiElement[]{createdEnum};
    }

    private void openEnumEditor(Project project, PsiFile file) {
        VirtualFile vFile = file.getVirtualFile();
        OpenFileDescriptor openFileDescriptor = new OpenFileDescriptor(project, vFile);
        openFileDescriptor.navigate(true);

        // The enum designer tab is selected only when AppStudioUtils.b() returns true; otherwise
        // the file stays in whatever editor navigate opened.
        if (AppStudioUtils.b()) {
            FileEditorManager.getInstance(project)
                    .setSelectedEditor(vFile, EditorType.ENUM_DESIGNER.getId());
        }
    }
}
