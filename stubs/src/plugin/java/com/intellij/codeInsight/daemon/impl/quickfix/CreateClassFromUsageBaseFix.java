// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.impl.quickfix.CreateClassFromUsageBaseFix (Java plug-in, not in kotlin-compiler): a fix for an unresolved class reference; its text names the reference.
package com.intellij.codeInsight.daemon.impl.quickfix;

import com.intellij.codeInsight.intention.impl.BaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CreateClassFromUsageBaseFix extends BaseIntentionAction {
    protected final CreateClassKind myKind;
    private final SmartPsiElementPointer<PsiJavaCodeReferenceElement> myRefElement;

    public CreateClassFromUsageBaseFix(CreateClassKind kind, final PsiJavaCodeReferenceElement refElement) {
        myKind = kind;
        myRefElement = SmartPointerManager.getInstance(refElement.getProject()).createSmartPsiElementPointer(refElement);
    }

    protected abstract String getText(String varName);

    @Nullable
    protected PsiJavaCodeReferenceElement getRefElement() {
        return myRefElement.getElement();
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        PsiJavaCodeReferenceElement element = getRefElement();
        if (element == null || !element.isValid() || element.resolve() != null) {
            return false;
        }
        String name = element.getReferenceName();
        if (name == null) {
            return false;
        }
        setText(getText(name));
        return true;
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return "Create class from usage";
    }

    @Override
    public boolean startInWriteAction() {
        return false;
    }
}
