// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.LangDataKeys (not in kotlin-compiler):
// the keys of the project view and of several selected PSI elements, beside the common ones.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.IdeView;
import com.intellij.psi.PsiElement;

public class LangDataKeys extends PlatformDataKeys {
    public static final DataKey<IdeView> IDE_VIEW = DataKey.create("IDEView");
    public static final DataKey<PsiElement[]> PSI_ELEMENT_ARRAY = DataKey.create("psi.Element.array");
}
