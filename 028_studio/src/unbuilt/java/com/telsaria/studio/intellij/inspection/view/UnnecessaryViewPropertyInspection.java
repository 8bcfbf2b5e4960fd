/*
 * Registers the inspection that flags view properties already covered when a view extends _local
 * or _base.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.google.common.collect.Sets;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class UnnecessaryViewPropertyInspection extends XmlSuppressableInspectionTool {

    /**
     * Property names in this set are never reported by the visitor, even when they map to columns.
     */
    static Set<String> primitiveFieldsOutsideLocalView = Sets.newHashSet(
            "createTs",
            "createdBy",
            "updateTs",
            "updatedBy",
            "deletedBy"
    );

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new UnnecessaryViewPropertyInspectionVisitor(this, holder);
    }
}
