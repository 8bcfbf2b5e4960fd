// Stand-in for IntelliJ's com.intellij.codeInsight.completion.JavaLookupElementBuilder (Java plug-in, not in kotlin-compiler): a lookup element for a method of the core's Java PSI.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;

import org.jetbrains.annotations.NotNull;

public final class JavaLookupElementBuilder {
    private JavaLookupElementBuilder() {
    }

    @NotNull
    public static LookupElementBuilder forMethod(@NotNull PsiMethod method, @NotNull PsiSubstitutor substitutor) {
        return LookupElementBuilder.create(method);
    }
}
