/*
 * Offers entity creation from the main menu when the file in the editor is an entity, from the
 * data model section, or from the sources of a GLOBAL module in the Cuba tree. Running it shows
 * EntityCreationDialog, hands the model and the dialog's chosen generation language to the
 * project's EntityCreator, and returns every file the creator reports as affected. Only the new
 * entity file is then opened, and under one condition its entity properties editor tab is selected
 * afterwards.
 */
package com.telsaria.studio.intellij.action.creation.entity;

import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.msg.CubaTreeBundle;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaElementCreationAction;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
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

public class CreateEntityAction extends CubaElementCreationAction {
    public CreateEntityAction() {
        super(CubaTreeBundle.message("Actions.new.entity.text"), CubaIcons.Menu.Cuba);
    }

    @Override
    protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
        // An entity file open in the editor enables the action directly; otherwise the inherited
        // main-menu check decides.
        return CubaActionUtil.checkPsiFileInEditor(e, FilesFilterUtil::isEntity)
                || super.isEnabledInMainMenu(e, project);
    }

    @Override
    protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
        // Two routes enable it: a DataModelSection ancestor with no entity view node selected, or
        // a ModuleSourcesSection up the hierarchy whose module is GLOBAL. Selecting an entity view
        // node inside the data model therefore fails the first route.
        return (CubaActionUtil.hasSpecifiedParent(e, DataModelSection.class) &&
                !CubaActionUtil.isOneOfNodesSelected(e, CubaEntityViewTreeNode.class)) ||
                CubaActionUtil.checkElementHierarchyUpBy(e, ModuleSourcesSection.class,
                        ModuleSourcesSection::getCubaModule,
                        CubaModule.GLOBAL);
    }

    @Override
    protected CubaModule getCubaModule() {
        return CubaModule.GLOBAL;
    }

    @NotNull
    @Override
    protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory parentDir) {
        // Kept in a variable because its generation language is read after the dialog closes.
        EntityCreationDialog creationDialog = new EntityCreationDialog(project, parentDir);
        EntityModel model = creationDialog.showAndGetResult();
        if (model == null)
            return PsiElement.EMPTY_ARRAY;

        EntityCreator.EntityCreateResult result =
                EntityCreator.getInstance(project).create(null, model, creationDialog.getGenerationLanguage());
        if (result == null) {
            return PsiElement.EMPTY_ARRAY;
        }
        // Only the entity file is opened, while the caller receives all affected files.
        openEntityPropertiesEditor(project, result.entity);
        return result.affectedFiles;
    }

    private void openEntityPropertiesEditor(Project project, PsiFile file) {
        VirtualFile entityFile = file.getVirtualFile();
        OpenFileDescriptor fileDescriptor = new OpenFileDescriptor(project, entityFile);
        // Passing true asks the opened editor to take focus.
        fileDescriptor.navigate(true);

        if(AppStudioUtils.b()) {
            FileEditorManager editorManager = FileEditorManager.getInstance(project);
            // Queued with invokeLater so the ENTITY_PROPERTIES editor is selected after the
            // navigation above has opened the file.
            ApplicationManager.getApplication()
                    .invokeLater(() -> editorManager.setSelectedEditor(entityFile, EditorType.ENTITY_PROPERTIES.getId()));
        }
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        // Update checks run on a background thread.
        return ActionUpdateThread.BGT;
    }
}
