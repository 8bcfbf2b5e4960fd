/*
 * Hands XML elements to the visitor that checks entity class names in full-text-search files; the
 * XML-suppressable base allows its findings to be suppressed in XML.
 */
package com.telsaria.studio.intellij.inspection;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class FtsEntityClassInspection extends XmlSuppressableInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean onTheFly) {
        return new FtsEntityClassVisitor(this, holder);
    }
}
