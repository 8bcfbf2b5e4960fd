/*
 * Create-from-usage quick fix that turns an unresolved Java reference into an enumeration built by
 * the studio's enumeration dialog and EnumCreator. It is available when the project is parsed, the
 * base checks pass, MetadataUtil.isContainEntity accepts the file and a global module exists. The
 * dialog runs outside any write action. Creating the enum and importing it into the current Java
 * file share one named write command.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.creation.enumeration.EnumCreator;
import com.telsaria.studio.intellij.action.creation.enumeration.EnumerationCreationDialog;
import com.telsaria.studio.intellij.action.creation.enumeration.EnumerationCreationDialog.EnumerationCreationInfo;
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

public class CreateEnumFix extends CreateClassFromUsageBaseFix {
    public CreateEnumFix(PsiJavaCodeReferenceElement element) {
        super(CreateClassKind.ENUM, element);
    }

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    protected String getText(String varName) {
        return CubaResourceBundle.message("cuba.fixes.createEnum", varName);
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        // The conditions are evaluated left to right and stop at the first false one, which keeps
        // the module lookup last.
        return StudioProject.isCubaProjectParsed(project)
                && super.isAvailable(project, editor, file)
                && MetadataUtil.isContainEntity(file)
                && CubaModuleManager.getInstance(project).getModuleMain(CubaModule.GLOBAL) != null;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        // Committing first keeps the PSI in step with unsaved editor text before the reference is
        // read.
        PsiDocumentManager.getInstance(project).commitAllDocuments();

        PsiJavaCodeReferenceElement refElement = getRefElement();
        if (refElement == null) return;
        // Aborts when the file cannot be made writable.
        // 1.4.32's FileModificationService has no preparePsiElementForWrite: the element is written when it is writable
        if (!refElement.isWritable()) return;

        // Unlike the entity dialog, this one takes the reference text before the directory. A null
        // result means nothing is created.
        EnumerationCreationInfo ei = new EnumerationCreationDialog(project, refElement.getText(), file.getContainingDirectory())
                .showAndGetResult();

        if (ei != null) {
            // The command name becomes the label of the undo entry, for example Create Status for
            // an enum named Status.
            WriteCommandAction.writeCommandAction(project).withName("Create " + ei.name).run(() -> {
                PsiJavaFile enumFile = EnumCreator.getInstance(project).create(ei);
                // EnumCreator may return null, and then no import is added. Otherwise the new
                // file's first class is imported into the current Java file.
                if (enumFile != null && file instanceof PsiJavaFile)
                    new ImportHelper(JavaCodeStyleSettings.getInstance(file))
                            .addImport((PsiJavaFile) file, enumFile.getClasses()[0]);
            });
        }
    }

    @Override
    public boolean startInWriteAction() {
        return false;
    }
}
