/*
 * Registers the inspection whose visitor reports width or height attributes on a child that its
 * layout container expands.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.google.common.collect.Sets;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ConflictingSizesInspection extends XmlSuppressableInspectionTool {

    /**
     * Only tags with these names are treated as containers whose expand attribute is checked.
     */
    static final Set<String> LAYOUT_TAGS = Sets.newHashSet("layout", "hbox", "vbox", "scrollBox", "groupBox");

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new ConflictingSizesInspectionVisitor(this, holder);
    }
}
