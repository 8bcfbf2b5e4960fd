/*
 * Registers the view property inspection for CUBA projects and holds the set of property names
 * that the visitor never treats as covered by a local view.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 *  Inspection highlights view properties that are unnecessary because the view extends a local view.
 */
public class UnnecessaryViewPropertyInspection extends XmlSuppressableInspectionTool {

    /**
     * Names in this set are exempt: a property named createTs stays unflagged even under a _local
     * view. The static set is shared by every visitor.
     */
    static Set<String> primitiveFieldsOutsideLocalView =
            Sets.newHashSet("createTs", "createdBy", "updateTs", "updatedBy", "deletedBy");

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return CubaConstants.isCubaProject(holder.getProject()) ? new UnnecessaryViewPropertyInspectionVisitor(holder) : super.buildVisitor(holder, isOnTheFly);
    }
}
