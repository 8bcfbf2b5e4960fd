/*
 * Reports id attributes in CUBA window descriptor tags whose value is not a valid Java identifier
 * according to the project's PsiNameHelper, and offers ConvertToJavaIdentifierFix. buildVisitor
 * supplies the Visitor only for CUBA projects. The Visitor limits itself to XML files recognised
 * as window descriptors and leaves the decision to the public static validate. validate treats
 * tags without a non-blank id, tags without a parent, and certain column, field and action tags as
 * valid.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaConstants;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.ConvertToJavaIdentifierFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameHelper;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class JavaIdentifierInspection extends XmlSuppressableInspectionTool {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        final PsiElementVisitor visitor = CubaConstants.isCubaProject(holder.getProject()) ?
                new Visitor(holder) : super.buildVisitor(holder, isOnTheFly);
        return visitor;
    }

    /**
     * Returns true when the tag is exempt or has no id, so false means a checked tag whose id
     * fails isIdentifier; for example, id "my-button" fails because of the hyphen, while
     * "firstName" passes.
     */
    public static boolean validate(@NotNull XmlTag tag) {

        if (!isSuitableTag(tag)) {
            return true;
        }

        final XmlAttribute attribute = tag.getAttribute("id");

        if (attribute == null) {
            return true;
        }

        return PsiNameHelper.getInstance(tag.getProject()).isIdentifier(attribute.getValue());
    }

    // Ids of table columns, group columns, field group fields and actions are not checked
    private static boolean isSuitableTag(XmlTag tag) {
        final XmlAttribute attribute = tag.getAttribute("id");
        if (attribute == null || StringUtils.isBlank(attribute.getValue())) {
            return false;
        }

        final XmlTag parentTag = tag.getParentTag();
        // A tag without a parent tag, such as the descriptor root, is never checked.
        if (parentTag == null) {
            return false;
        }

        String parentName = parentTag.getName();
        String currentTagName = tag.getName();
        // Example: a column tag under columns or group is exempt, as is a field under fieldGroup
        // or column and an action under actions, while a column tag under any other parent is
        // checked.
        return !("columns".equals(parentName) && "column".equals(currentTagName))
                && !("group".equals(parentName) && "column".equals(currentTagName))
                && !(("fieldGroup".equals(parentName) || "column".equals(parentName)) && "field".equals(currentTagName))
                && !("actions".equals(parentName) && "action".equals(currentTagName));
    }

    static class Visitor extends XmlElementVisitor {

        private ProblemsHolder holder;

        public Visitor(ProblemsHolder holder) {
            this.holder = holder;
        }

        @Override
        public void visitXmlTag(XmlTag tag) {
            final PsiFile containingFile = tag.getContainingFile();
            if (!(containingFile instanceof XmlFile)) {
                return;
            }

            if (!CubaWindows.isWindowDescriptor(tag)) {
                return;
            }

            final XmlAttribute attribute = tag.getAttribute("id");
            // validate already returns true for a missing id; the explicit null test keeps
            // attribute non-null for the message and the highlight below.
            if (attribute == null || JavaIdentifierInspection.validate(tag)) {
                return;
            }

            final String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.javaIdentifier.wrong",
                    attribute.getValue());
            // The problem sits on the id attribute itself, and the message carries the offending
            // value.
            holder.registerProblem(attribute, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, new ConvertToJavaIdentifierFix());
        }

    }
}
