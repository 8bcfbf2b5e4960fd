/*
 * Base for checks that compare a tag of an extending screen with its origin tag, which subclasses
 * do in inspectElement. buildVisitor passes this tool to a Visitor only in projects
 * CubaConstants.isCubaProject accepts, and otherwise returns the base visitor.
 */
package com.telsaria.studio.intellij.inspection.window.ext;

import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public abstract class ExtendedScreensInspection extends XmlSuppressableInspectionTool {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        if (CubaConstants.isCubaProject(holder.getProject())) {
            return new Visitor(this, holder);
        }
        return super.buildVisitor(holder, isOnTheFly);
    }

    protected abstract void inspectElement(XmlTag tag, XmlTag originTag, ProblemsHolder holder);
}
