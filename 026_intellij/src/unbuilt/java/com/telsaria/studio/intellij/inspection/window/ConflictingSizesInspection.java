/*
 * Registers the conflicting-size check for window layouts. In a project that CubaConstants reports
 * as a CUBA project it returns the visitor that inspects expanded components; otherwise it falls
 * back to the base tool's visitor.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.google.common.collect.Sets;
import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ConflictingSizesInspection extends XmlSuppressableInspectionTool {

    /**
     * Tags treated as layouts; only these are examined for an expand attribute.
     */
    static final Set<String> LAYOUT_TAGS = Sets.newHashSet("layout", "hbox", "vbox", "scrollBox", "groupBox");

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        PsiElementVisitor visitor =
                CubaConstants.isCubaProject(holder.getProject())
                ? new ConflictingSizesInspectionVisitor(holder)
                : super.buildVisitor(holder, isOnTheFly);

        return visitor;
    }
}
