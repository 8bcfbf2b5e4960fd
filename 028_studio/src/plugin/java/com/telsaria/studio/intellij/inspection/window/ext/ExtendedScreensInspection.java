/*
 * Base for inspections that compare each element of an extended window descriptor with its
 * matching element in the inherited screen. buildVisitor supplies the shared traversal, which
 * calls inspectElement with each matched pair and the problem holder.
 */
package com.telsaria.studio.intellij.inspection.window.ext;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

/**
 * Inspection handle inheritance and show error if extended screen is incorrect.
 */
public abstract class ExtendedScreensInspection extends XmlSuppressableInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new ExtendedScreensInspectionVisitor(this, holder);
    }
    protected abstract void inspectElement(XmlTag currentElement, XmlTag ancestorElement, ProblemsHolder holder);
}
