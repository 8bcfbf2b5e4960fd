// Stand-in for IntelliJ's com.intellij.psi.search.UseScopeEnlarger (IDE platform, not in
// kotlin-compiler): an extension (com.intellij.useScopeEnlarger) that widens where an element may be
// used; ReferencesSearch adds its scope to the element's use scope.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

public abstract class UseScopeEnlarger {

    public static final String EP_NAME = "com.intellij.useScopeEnlarger";

    /** The scope to add to the element's use scope, or null for none. */
    public abstract SearchScope getAdditionalUseScope(PsiElement element);
}
