/*
 * Adds a menu action that creates an enumeration in the GLOBAL module. The action is enabled in
 * the tree by a check on which nodes are selected. When it runs, createElements shows
 * EnumerationCreationDialog and hands its result to EnumCreator. If a file is created,
 * openEnumEditor opens it. A cancelled dialog or a failed creation returns an empty array, and no
 * editor is opened.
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
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSourcesSection;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class CreateEnumerationAction extends CubaElementCreationAction {
    public CreateEnumerationAction() {
        super(CubaTreeBundle.message("Actions.new.enum.text"), CubaIcons.Menu.Cuba);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Enabled when a DataModelSection node itself is selected. It is also enabled when the
        // selection lies under a DataModelSection, no CubaEntityViewTreeNode is selected, and
        // either an ancestor ModuleSourcesSection belongs to GLOBAL or the selected file comes
        // from GLOBAL.
        return CubaActionUtil.isOneOfNodesSelected(e, DataModelSection.class)
                || (CubaActionUtil.hasSpecifiedParent(e, DataModelSection.class) &&
                !CubaActionUtil.isOneOfNodesSelected(e, CubaEntityViewTreeNode.class)
                && (CubaActionUtil.checkElementHierarchyUpBy(e, ModuleSourcesSection.class, ModuleSourcesSection::getCubaModule, getCubaModule())
                || CubaActionUtil.isSelectedFileFromOneOfModules(e, project, getCubaModule())));
    }

    @Override
    protected CubaModule getCubaModule() {
        // GLOBAL is both the module tested by isEnabledInCubaTree and the module where EnumCreator
        // places the package.
        return CubaModule.GLOBAL;
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory targetSrcDirectory) {
        EnumerationCreationDialog.EnumerationCreationInfo enumInfo = new EnumerationCreationDialog(project, targetSrcDirectory).showAndGetResult();
        // A null result means the dialog was closed without confirming; nothing is created.
        if (enumInfo == null) return PsiElement.EMPTY_ARRAY;
        PsiFile enumFile = EnumCreator.getInstance(project).create(enumInfo);
        // EnumCreator returns null when the package directory cannot be found or created, or when
        // template creation throws.
        if (enumFile == null) return PsiElement.EMPTY_ARRAY;
        openEnumEditor(project, enumFile);
        return new PsiElement[]{enumFile};
    }

    private void openEnumEditor(Project project, PsiFile enumFile) {
        VirtualFile file = enumFile.getVirtualFile();
        // Opens the new file and requests focus.
        new OpenFileDescriptor(project, file).navigate(true);
        // The enum designer tab is selected only when AppStudioUtils.b() returns true; otherwise
        // the file stays in its default editor.
        if (AppStudioUtils.b()) {
            FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
            // Deferred with invokeLater so the editor switch runs in a later event turn, after the
            // open requested just above.
            ApplicationManager.getApplication().invokeLater(() ->
                    fileEditorManager.setSelectedEditor(file, EditorType.ENUM_DESIGNER.getId()));
        }
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
        // Update checks for this action run on a background thread rather than the UI thread.
        return ActionUpdateThread.BGT;
    }
}
