// Stand-in for IntelliJ's com.intellij.refactoring.rename.RenameXmlAttributeProcessor (XML plug-in, not in kotlin-compiler): renames XML attributes.
package com.intellij.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;

import org.jetbrains.annotations.NotNull;

public class RenameXmlAttributeProcessor extends RenamePsiElementProcessor {
    @Override
    public boolean canProcessElement(@NotNull PsiElement element) {
        return element instanceof XmlAttribute;
    }
}
