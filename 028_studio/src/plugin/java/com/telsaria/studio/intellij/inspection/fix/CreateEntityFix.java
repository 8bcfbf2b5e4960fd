/*
 * Create-class-from-usage quick fix that builds an entity through the studio's entity dialog for
 * an unresolved Java reference, instead of creating a plain class. It is offered in parsed
 * projects that have a global module, where MetadataUtil.isContainEntity accepts the file. invoke
 * commits the documents, checks the reference and shows the dialog outside any write action. It
 * then creates the entity and imports it into the current file inside one named write command.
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
        super(CreateClassKind.CLASS, refElement);
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    protected String getText(String varName) {
        return CubaResourceBundle.message("cuba.fixes.createEntity", varName);
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        // The conditions short-circuit left to right, so the module lookup runs only when the
        // earlier checks pass.
        return StudioProject.isCubaProjectParsed(project)
                && super.isAvailable(project, editor, file)
                && MetadataUtil.isContainEntity(file)
                && CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL) != null;
    }

    @Override
    public void invoke( @NotNull Project project, Editor editor, PsiFile file) {
        // Commits pending editor changes so the reference's PSI and text match what the user sees.
        PsiDocumentManager.getInstance(project).commitAllDocuments();

        PsiJavaCodeReferenceElement refElement = getRefElement();
        if (refElement == null) return;
        // Stops if the file cannot be made writable.
        // 1.4.32's FileModificationService has no preparePsiElementForWrite: the element is written when it is writable
        if (!refElement.isWritable()) return;

        // The dialog is prefilled with the reference text and the file's directory. A null result
        // ends the fix with nothing created.
        EntityModel entity = new EntityCreationDialog(project, file.getContainingDirectory(), refElement.getText())
                .showAndGetResult();

        if (entity != null) {
            WriteCommandAction.writeCommandAction(project).withName("Create " + entity.getName()).run(() -> {
                // When create returns null, no import is added. Otherwise the first class of the
                // created file is imported, and only when the current file is a Java file.
                EntityCreateResult result = EntityCreator.getInstance(project).create(null, entity);
                if (result != null && file instanceof PsiJavaFile)
                    new ImportHelper(JavaCodeStyleSettings.getInstance(file))
                            .addImport((PsiJavaFile) file, result.entity.getClasses()[0]);
            });
        }
    }

    @Override
    public boolean startInWriteAction() {
        return false;
    }
}
