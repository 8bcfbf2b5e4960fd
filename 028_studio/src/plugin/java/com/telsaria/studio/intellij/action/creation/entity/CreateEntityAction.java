/*
 * Adds a "new entity" action offered from the editor menu and from the project tree. Running it
 * shows an entity dialog, writes the entity through EntityCreator inside a write command, opens
 * the created file, and returns every file the creation touched.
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
import com.telsaria.studio.intellij.ui.cubatree.project.ModuleSettingsSection;
import com.intellij.openapi.actionSystem.AnActionEvent;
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
    super(CubaTreeBundle.message("Actions.new.entity.text"), CubaIcons.Cuba);
  }

  @Override
  protected boolean isEnabledInMainMenu(@NotNull AnActionEvent e, @NotNull Project project) {
    return CubaActionUtil.checkPsiFileInEditor(e, FilesFilterUtil::isEntity) ||
        super.isEnabledInMainMenu(e, project);
  }

  @Override
  protected boolean isEnabledInCubaTree(@NotNull AnActionEvent e, @NotNull Project project) {
    // In the tree, the action is enabled under the data model section unless an entity view node
    // is selected, or under module settings whose module is GLOBAL.
    return (CubaActionUtil.hasSpecifiedParent(e, DataModelSection.class) && !CubaActionUtil.isOneOfNodesSelected(e, CubaEntityViewTreeNode.class)) ||
        CubaActionUtil.checkElementHierarchyUpBy(e, ModuleSettingsSection.class, ModuleSettingsSection::getCubaModule, CubaModule.GLOBAL);
  }

  @Override
  protected CubaModule getCubaModule() {
    return CubaModule.GLOBAL;
  }

  @NotNull
  @Override
  protected PsiElement[] createElements(@NotNull Project project, @NotNull AnActionEvent e, @NotNull PsiDirectory directory) {
    // A null model means the dialog was cancelled, and nothing is created.
    EntityModel model = new EntityCreationDialog(project, directory).showAndGetResult();
    if (model == null) {
      return PsiElement.EMPTY_ARRAY;
    }
    // A null result means creation produced nothing, so no editor is opened and an empty array is
    // returned.
    EntityCreator.EntityCreateResult result = EntityCreator.getInstance(project).createInWriteCommandAction(null, model);
    if (result == null) {
      return PsiElement.EMPTY_ARRAY;
    }
    openEntityPropertiesEditor(project, result.entity);
    // Returns every file touched, not only the entity file.
    return result.affectedFiles;
  }

  private void openEntityPropertiesEditor(Project project, PsiFile jsonFile) {
    VirtualFile file = jsonFile.getVirtualFile();
    // Opens the file and moves focus to it.
    new OpenFileDescriptor(project, file).navigate(true);
    // Only when AppStudioUtils.b() is true is the entity properties editor tab selected; otherwise
    // the default editor stays selected.
    if (AppStudioUtils.b()) {
      FileEditorManager.getInstance(project).setSelectedEditor(file, EditorType.ENTITY_PROPERTIES.getId());
    }
  }

}
