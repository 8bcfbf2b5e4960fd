/*
 * Registers an inspection whose visitor checks the properties named in screen XML components
 * against the view of their data container. The set holds standard field names that are not
 * reported even when the view lacks them.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.google.common.collect.Sets;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AttributeNotExistsInView extends LocalInspectionTool {
    /**
     * Skipped when missing from the view: a top-level property with one of these names, or the
     * last segment of a nested path whose parent path is in the view.
     */
    static final Set<String> PRIMITIVE_FIELDS_OUTSIDE_LOCAL_VIEW = Sets.newHashSet(
            "id",
            "version",
            "createdBy",
            "createTs",
            "updatedBy",
            "updateTs",
            "deletedBy",
            "deleteTs");

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new AttributeNotExistsInViewVisitor(holder);
    }
}
