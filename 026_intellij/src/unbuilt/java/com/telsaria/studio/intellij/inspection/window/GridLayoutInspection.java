/*
 * Checks CUBA grid layouts in XML descriptors. inspectGrid takes the column count from the columns
 * sub-tag and reports every row under rows that holds more child tags than that count, offering
 * IncreaseCountColumnsFix. buildVisitor creates GridLayoutInspection$Visitor with this tool and
 * the holder, but only for CUBA projects. inspectGrid returns without reporting when columns or
 * rows is absent or when the column count is not positive.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.IncreaseCountColumnsFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class GridLayoutInspection extends XmlSuppressableInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        final PsiElementVisitor visitor = CubaConstants.isCubaProject(holder.getProject()) ?
             new GridLayoutInspection$Visitor(this, holder) : super.buildVisitor(holder, isOnTheFly);
        return visitor;
    }

    final void inspectGrid(XmlTag tag, ProblemsHolder holder) {
        XmlTag columnsTag = tag.findFirstSubTag("columns");
        if (columnsTag == null) {
            return;
        }
        int columnCount = countColumns(columnsTag);
        // A zero, negative or unknown count (countColumns returns -1) disables the check rather
        // than flagging every row.
        if (columnCount <= 0) {
            return;
        }
        XmlTag rowsTag = tag.findFirstSubTag("rows");
        if (rowsTag == null) {
            return;
        }
        inspectRows(rowsTag, columnCount, columnsTag, holder);
    }

    private void inspectRows(XmlTag rowsTag, int columnCount, XmlTag columnsTag, ProblemsHolder holder) {
        for (XmlTag row : rowsTag.findSubTags("row")) {
            // Every direct child tag counts as one cell, whatever its name; with 3 columns, a row
            // with 4 children is reported with arguments 4 and 3, and a row with 3 or fewer is
            // not.
            int cellCount = row.getSubTags().length;
            if (cellCount > columnCount) {
                holder.registerProblem(row,
                        CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.gridlayout.wrongCount",
                                cellCount, columnCount),
                        ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                        new IncreaseCountColumnsFix()
                );
            }
        }
    }

    // Column count comes from nested <column> tags, otherwise from the "count" attribute; -1 if unknown
    private int countColumns(XmlTag tag) {
        final XmlTag[] columns = tag.findSubTags("column");
        try {
            // Nested column tags take precedence over the count attribute: two column tags
            // together with count="5" give 2.
            if (columns.length > 0) {
                return columns.length;
            } else {
                String attributeValue = tag.getAttributeValue("count");
                if (!StringUtils.isNotBlank(attributeValue)) {
                    return -1;
                }
                return Integer.parseInt(attributeValue);
            }
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
