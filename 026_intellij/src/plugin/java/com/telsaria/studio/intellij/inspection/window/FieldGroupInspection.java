/*
 * Reports two kinds of problems inside a fieldGroup tag of a screen descriptor. One is field tags
 * that repeat a property or id already used in the same group. The other is field or fields tags
 * not placed directly in a column when the group has columns. The visitor built here calls both
 * checks for each fieldGroup tag it meets and passes its ProblemsHolder, and every problem offers
 * a RemoveTagFix.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.SLocalInspectionTool;
import com.telsaria.studio.intellij.inspection.fix.RemoveTagFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlTag;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 1. detect & warning duplicate fields
 * 2. should not define `field` out of `column`
 */
public class FieldGroupInspection extends SLocalInspectionTool {

    /**
     * Does no filtering itself; the returned visitor decides which tags are screen-descriptor
     * fieldGroups.
     */
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor_(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new FieldGroupInspectionVisitor(this, holder);
    }

    /**
     * Only a direct column child of the group turns this check on, so a group with no column
     * sub-tag is left alone and loose fields are allowed there.
     */
    final void inspectFieldOutColumn(XmlTag fieldGroupTag, ProblemsHolder holder) {
        XmlTag column = fieldGroupTag.findFirstSubTag("column");
        if (column == null) {
            return; // do not inspect fieldGroup which doesn't have a column
        }

        fieldGroupTag.acceptChildren(new XmlRecursiveElementVisitor() {
            @Override
            public void visitXmlTag(XmlTag subTag) {
                super.visitXmlTag(subTag);

                // The super call above walks descendants first, so field and fields tags are
                // checked at any depth, not just as direct children.
                if (!"field".equals(subTag.getName())
                        && !"fields".equals(subTag.getName())) {
                    return;
                }

                XmlTag parentTag = subTag.getParentTag();
                // A tag with no parent tag also counts as misplaced.
                if (parentTag == null || !"column".equals(parentTag.getName())) {
                    String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.fieldGroup.outColumn");
                    holder.registerProblem(
                            subTag,
                            message,
                            ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                            new RemoveTagFix()
                    );
                }
            }
        });
    }

    final void inspectDuplicateField(XmlTag fieldGroupTag, ProblemsHolder holder) {
        fieldGroupTag.acceptChildren(
                new XmlRecursiveElementVisitor() {

                    // Seen keys live in this visitor instance, so duplicates are counted per
                    // fieldGroup and never across groups.
                    private final Set<String> existsField = new HashSet<>();

                    @Override
                    public void visitXmlTag(XmlTag subTag) {
                        super.visitXmlTag(subTag);

                        if (!"field".equals(subTag.getName())) {
                            return;
                        }

                        String fieldIdOrPropertyAttribute = CubaWindows.getFieldPropertyOrIdValue(subTag);
                        // Blank keys are skipped and never stored, so several empty fields do not
                        // flag each other.
                        if (StringUtils.isBlank(fieldIdOrPropertyAttribute)) { // incorrect code `<field/>`
                            return;

                        } else if (existsField.contains(fieldIdOrPropertyAttribute)) {
                            String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.fieldGroup.wrongDuplicateField");
                            holder.registerProblem(subTag, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, new RemoveTagFix());
                        }

                        // The key is added after the check, so the first tag with a key stays
                        // clean and each later one is flagged; for two fields with the key name,
                        // only the one visited second gets the problem.
                        existsField.add(fieldIdOrPropertyAttribute);
                    }
                });
    }
}
