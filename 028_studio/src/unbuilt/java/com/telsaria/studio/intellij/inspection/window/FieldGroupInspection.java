/*
 * Runs two checks on each `fieldGroup` of a window descriptor, always in this order: duplicate
 * field properties, then fields left outside columns. The duplicate check walks every nested tag
 * and flags each repeat of a non-blank property with `RemoveTagFix`. The column check only applies
 * when the group has a `column` child. It then flags every `field` that is a direct child of the
 * group with `MoveToColumnFix`.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.MoveToColumnFix;
import com.telsaria.studio.intellij.inspection.fix.RemoveTagFix;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class FieldGroupInspection extends LocalInspectionTool {
    @Override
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
        public void visitXmlTag(XmlTag tag) {
            PsiFile file = tag.getContainingFile();
            if (file == null || !(file instanceof XmlFile)) {
                return;
            }

            if (!CubaWindows.isWindowDescriptor(tag)) {
                return;
            }

            if (!"fieldGroup".equals(tag.getName())) {
                return;
            }

            inspectDuplicateField(tag, holder);
            inspectFieldOutColumn(tag, holder);
        }
    }

    /**
     * A plain `XmlElementVisitor` passed to `acceptChildren` sees only direct children. So fields
     * already inside a `column` are not flagged, and a group with no `column` is skipped entirely.
     */
    final void inspectFieldOutColumn(XmlTag tag, ProblemsHolder holder) {
        XmlTag column = tag.findFirstSubTag("column");
        if (column == null) {
            return;
        }

        tag.acceptChildren(new XmlElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag xmlTag) {
                if (!"field".equals(xmlTag.getName())) {
                    return;
                }

                String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.fieldGroup.wrongOutColumn");
                holder.registerProblem(xmlTag, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, new MoveToColumnFix());
            }
        });
    }

    /**
     * A new set is created for each call, so duplicates are tracked within one fieldGroup only.
     */
    final void inspectDuplicateField(XmlTag xmlTag, ProblemsHolder holder) {
        xmlTag.acceptChildren(new XmlRecursiveElementVisitor() {
            private final Set<String> existsField = new HashSet<>();

            @Override
            public void visitXmlTag(XmlTag tag) {
                // Calling super first makes a tag's descendants get recorded before the tag
                // itself.
                super.visitXmlTag(tag);
                if (!"field".equals(tag.getName())) {
                    return;
                }

                // Fields whose property resolves to blank are neither reported nor remembered.
                String property = CubaWindows.getFieldPropertyValue(tag);
                if (StringUtils.isBlank(property)) {
                    return;
                }

                // The first field with a given property is kept. For example, three fields with
                // property "name" produce problems on the second and third.
                if (existsField.contains(property)) {
                    String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.fieldGroup.wrongDuplicateField");
                    holder.registerProblem(tag, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, new RemoveTagFix());
                }
                // Adding a property that is already present leaves the set unchanged.
                existsField.add(property);
            }
        });
    }
}
