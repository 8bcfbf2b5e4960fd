/*
 * Quick fix for an unresolved class reference that creates a new entity instead of a plain class.
 * isAvailable requires a parsed project, the base fix's own checks, a file that passes
 * MetadataUtil.isContainEntity and a main module for GLOBAL. invoke commits documents, shows an
 * entity dialog prefilled with the reference text, and then in one write command generates the
 * entity and, in Java files, imports it.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.creation.entity.EntityCreationDialog;
import com.telsaria.studio.intellij.action.creation.entity.EntityCreator;
import com.telsaria.studio.intellij.action.creation.entity.EntityCreator.EntityCreateResult;
import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.daemon.impl.quickfix.CreateClassFromUsageBaseFix;
import com.intellij.codeInsight.daemon.impl.quickfix.CreateClassKind;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.codeStyle.JavaCodeStyleSettings;
import com.intellij.psi.impl.source.codeStyle.ImportHelper;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class CreateEntityFix extends CreateClassFromUsageBaseFix {

  public CreateEntityFix(PsiJavaCodeReferenceElement refElement) {
    // CLASS tells the base fix which kind of declaration to create from the reference.
    super(CreateClassKind.CLASS, refElement);
  }

  @Nls
  @Override
  protected String getText(String elementText) {
    return CubaResourceBundle.message("cuba.fixes.createEntity", elementText);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    // Conditions are checked left to right and evaluation stops at the first false one, so the
    // base class checks run only in a parsed project.
    return StudioProject.isCubaProjectParsed(project)
            && super.isAvailable(project, editor, file)
            && MetadataUtil.isContainEntity(file)
            && CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL) != null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
    // Committing first keeps PSI in step with any unsaved editor text before the reference is
    // read.
    PsiDocumentManager.getInstance(project).commitAllDocuments();
    PsiJavaCodeReferenceElement refElement = getRefElement();
    if (refElement == null) return;
    // Stops when the file holding the reference cannot be made writable, before any dialog
    // appears.
    if (!FileModificationService.getInstance().preparePsiElementForWrite(refElement)) {
      return;
    }

    EntityCreationDialog creationDialog = new EntityCreationDialog(project, file.getContainingDirectory(), refElement.getText());
    EntityModel entityModel = creationDialog.showAndGetResult();
    // Null means the dialog was cancelled.
    if (entityModel == null)
      return;

    WriteCommandAction.writeCommandAction(project)
            .withName("Create " + entityModel.getName())
            .run(() -> {
              // The entity is generated in the language chosen in the dialog; a null result leaves
              // the current file untouched.
              EntityCreateResult entityCreateResult = EntityCreator.getInstance(project)
                      .create(null, entityModel, creationDialog.getGenerationLanguage());
              if (entityCreateResult != null) {
                // Only Java files get an import of the first class of the generated entity file;
                // any other file type is left as it is.
                boolean import_ = file instanceof PsiJavaFile;
                if (import_) {
                  JavaCodeStyleSettings javaCodeStyleSettings = JavaCodeStyleSettings.getInstance(file);
                  ImportHelper importHelper = new ImportHelper(javaCodeStyleSettings);
                  importHelper.addImport((PsiJavaFile) file, entityCreateResult.entity.getClasses()[0]);
                }
              }
            });
  }

  @Override
  public boolean startInWriteAction() {
    // False so that the dialog in invoke runs outside a write action; writing happens in the
    // WriteCommandAction there.
    return false;
  }
}
