/*
 * Reports each `row` of a window descriptor's `grid` that holds more child tags than the grid's
 * column count, and offers `IncreaseCountColumnsFix`. The visitor passes `grid` tags to
 * `inspectGrid`. That method needs both a `columns` and a `rows` child, derives the count through
 * `countColumns`, and hands it to `inspectRows`.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.IncreaseCountColumnsFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class GridLayoutInspection extends XmlSuppressableInspectionTool {
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new Visitor(holder);
    }

    class Visitor extends XmlElementVisitor {
        private ProblemsHolder holder;

        public Visitor(ProblemsHolder holder) {
            this.holder = holder;
        }

        @Override
        public void visitXmlTag(XmlTag xmlTag) {
            PsiFile file = xmlTag.getContainingFile();
            if (file == null || !(file instanceof XmlFile)) {
                return;
            }

            if (!CubaWindows.isWindowDescriptor(xmlTag)) {
                return;
            }

            if ("grid".equals(xmlTag.getName())) {
                inspectGrid(xmlTag, holder);
            }
        }
    }

    /**
     * If either `columns` or `rows` is missing, nothing is reported for this grid.
     */
    final void inspectGrid(XmlTag xmlTag, ProblemsHolder holder) {
        XmlTag columnsTag = xmlTag.findFirstSubTag("columns");
        if (columnsTag == null) {
            return;
        }

        int countColumns = countColumns(columnsTag);
        // This covers -1 from `countColumns` as well as a `count` attribute of zero or below.
        if (countColumns <= 0) { // can't count columns
            return;
        }

        XmlTag rowsTag = xmlTag.findFirstSubTag("rows");
        if (rowsTag == null) {
            return;
        }

        inspectRows(rowsTag, countColumns, columnsTag, holder);
    }

    private void inspectRows(XmlTag rowsTag, int countColumns, XmlTag columnsTag, ProblemsHolder holder) {
        // Only direct `row` children of `rows` are checked, and each row counts only its direct
        // child tags.
        XmlTag[] rows = rowsTag.findSubTags("row");
        for (XmlTag row : rows) {
            int countChildren = row.getSubTags().length;
            // For example, with `count="2"` a row with 3 children is reported with the values 3
            // and 2. Rows with 2 or fewer children are accepted.
            if (countChildren > countColumns) {
                String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.gridlayout.wrongCount", countChildren, countColumns);
                holder.registerProblem(row, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                        new IncreaseCountColumnsFix());
            }
        }
    }

    // return -1 if columns tag can't be calculate
    private int countColumns(XmlTag columnsTag) {
        // Explicit `column` tags take precedence over the attribute: two `column` tags with
        // `count="5"` give 2.
        XmlTag[] tags = columnsTag.findSubTags("column");
        try {
            if (tags.length > 0) {
                return tags.length;
            }
            String countAttr = columnsTag.getAttributeValue("count");
            // A missing or blank `count` attribute gives -1.
            if (!StringUtils.isNotBlank(countAttr)) {
                return -1;
            }
            // A non-numeric value such as "two" throws `NumberFormatException` and yields -1. A
            // negative number parses and is left for the caller to reject.
            return Integer.parseInt(countAttr);
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }
}
