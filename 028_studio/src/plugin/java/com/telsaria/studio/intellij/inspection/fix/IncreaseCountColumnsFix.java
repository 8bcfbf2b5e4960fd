/*
 * Quick fix that makes a grid's column declarations match the number of child tags of the tag
 * holding the problem element. It walks up from that tag to the nearest ancestor named "grid" and
 * takes that grid's first "columns" child. Explicit "column" children are padded with new empty
 * ones; when there are none, the "count" attribute is set instead, but only if it exists. All
 * edits run in one write action.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.util.XmlHelper;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;
import com.jgoodies.common.base.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IncreaseCountColumnsFix implements LocalQuickFix {

    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.fixes.increaseCountColumns");
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
        // The problem element must be an XmlElement, or this cast throws.
        XmlTag tag = XmlHelper.getContainingTag((XmlElement) descriptor.getPsiElement());
        if (tag == null) {
            return;
        }

        ApplicationManager.getApplication().runWriteAction(() -> {
            XmlTag columnsTag = getColumnsTag(tag);
            // The target column count is the number of direct child tags of the problem's
            // containing tag.
            int size = tag.getSubTags().length;

            // Also checked for validity because the tag may have been removed from the tree since
            // the problem was reported.
            if (columnsTag == null || !columnsTag.isValid()) {
                return;
            }
            XmlTag[] columns = columnsTag.findSubTags("column");
            if (columns.length > 0) {
                // For example, 4 child tags and 3 column tags give delta 1, so one empty column is
                // added. A zero or negative delta skips the loop, so surplus columns are never
                // removed.
                int delta = size - columns.length;

                for (int i = 0; i < delta; i++) {
                    XmlTag xmlTagChild = columnsTag.createChildTag("column",
                            columnsTag.getNamespace(), null, false);
                    columnsTag.addSubTag(xmlTagChild, false);
                }
            } else {
                XmlAttribute countAttribute = columnsTag.getAttribute("count");
                if (countAttribute != null) {
                    countAttribute.setValue(String.valueOf(size));
                }
            }
        });

    }

    @Nullable
    final XmlTag getColumnsTag(XmlTag tag) {
        XmlTag parentTag = tag.getParentTag();
        while (parentTag != null && !Objects.equals(parentTag.getName(), "grid")) {
            parentTag = parentTag.getParentTag();
        }

        return parentTag == null ? null : parentTag.findFirstSubTag("columns");
    }
}
