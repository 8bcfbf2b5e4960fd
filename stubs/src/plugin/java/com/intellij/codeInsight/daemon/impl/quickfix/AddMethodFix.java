// Stand-in for IntelliJ's com.intellij.codeInsight.daemon.impl.quickfix.AddMethodFix (Java plug-in, not in kotlin-compiler): adds a copy of the given method prototype to a class that lacks it.
package com.intellij.codeInsight.daemon.impl.quickfix;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;

import org.jetbrains.annotations.NotNull;

public class AddMethodFix implements IntentionAction, LocalQuickFix {
    private final PsiMethod myMethodPrototype;
    private final SmartPsiElementPointer<PsiClass> myClass;

    public AddMethodFix(@NotNull PsiMethod methodPrototype, @NotNull PsiClass implClass) {
        myMethodPrototype = methodPrototype;
        myClass = SmartPointerManager.getInstance(implClass.getProject()).createSmartPsiElementPointer(implClass);
    }

    @NotNull
    @Override
    public String getText() {
        PsiClass aClass = myClass.getElement();
        return "Add method '" + myMethodPrototype.getName() + "' to class '"
                + (aClass == null ? "" : aClass.getName()) + "'";
    }

    @NotNull
    @Override
    public String getName() {
        return getText();
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return "Add method";
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
        PsiClass aClass = myClass.getElement();
        return aClass != null && aClass.isValid() && myMethodPrototype.isValid()
                && aClass.findMethodBySignature(myMethodPrototype, false) == null;
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        if (!isAvailable(project, editor, file)) {
            return;
        }
        PsiClass aClass = myClass.getElement();
        PsiMethod added = (PsiMethod) aClass.add(myMethodPrototype);
        JavaCodeStyleManager.getInstance(project).shortenClassReferences(added);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        PsiClass aClass = myClass.getElement();
        invoke(project, null, aClass == null ? null : aClass.getContainingFile());
    }
}
