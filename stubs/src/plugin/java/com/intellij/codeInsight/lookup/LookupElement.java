// Stand-in for IntelliJ's com.intellij.codeInsight.lookup.LookupElement (not in kotlin-compiler): one completion variant: its lookup string(s), the object it stands for, and what runs on insert.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Set;

public abstract class LookupElement extends UserDataHolderBase {
    public static final LookupElement[] EMPTY_ARRAY = new LookupElement[0];

    @NotNull
    public abstract String getLookupString();

    public Set<String> getAllLookupStrings() {
        return Collections.singleton(getLookupString());
    }

    @NotNull
    public Object getObject() {
        return this;
    }

    @Nullable
    public PsiElement getPsiElement() {
        Object o = getObject();
        return o instanceof PsiElement ? (PsiElement) o : null;
    }

    public void handleInsert(@NotNull InsertionContext context) {
    }

    @Override
    public String toString() {
        return getLookupString();
    }
}
