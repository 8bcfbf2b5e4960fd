/*
 * Supplies a visitor that flags an id field in an embeddable entity; ID_FIELD_NAME is the name
 * that visitor compares field names with, ignoring case.
 */
package com.telsaria.studio.intellij.inspection;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

public class IdAttributeInEmbeddedEntity extends LocalInspectionTool {

    public static final String ID_FIELD_NAME = "id";

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean onTheFly) {
        return new IdAttributeVisitor(holder);
    }
}
