// Stand-in for IntelliJ's com.intellij.codeInsight.intention.AddAnnotationFix (IDE platform, not in
// kotlin-compiler): adds an annotation with the given attribute values to an element's modifier
// list through the real core's PSI, then shortens its class references.
package com.intellij.codeInsight.intention;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiNameValuePair;
import com.intellij.psi.codeStyle.JavaCodeStyleManager;

import org.jetbrains.annotations.NotNull;

public class AddAnnotationFix {
    private final String annotation;
    private final PsiModifierListOwner modifierListOwner;
    private final PsiNameValuePair[] values;

    public AddAnnotationFix(@NotNull String fqn, @NotNull PsiModifierListOwner modifierListOwner,
                            @NotNull PsiNameValuePair[] values) {
        this.annotation = fqn;
        this.modifierListOwner = modifierListOwner;
        this.values = values;
    }

    public void applyFix() {
        PsiModifierList modifierList = modifierListOwner.getModifierList();
        if (modifierList == null) {
            return;
        }
        PsiAnnotation added = modifierList.addAnnotation(annotation);
        for (PsiNameValuePair pair : values) {
            PsiAnnotationMemberValue value = pair.getValue();
            if (value != null) {
                added.setDeclaredAttributeValue(pair.getName(), value);
            }
        }
        JavaCodeStyleManager.getInstance(modifierListOwner.getProject()).shortenClassReferences(added);
    }
}
