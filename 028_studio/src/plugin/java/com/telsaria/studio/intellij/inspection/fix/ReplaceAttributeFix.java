/*
 * Quick fix that renames an XML attribute from one fixed name to another, on the tag flagged by an
 * inspection problem. applyFix first finds the tag: either the problem element itself or the
 * parent of a problem attribute. It then checks that the old attribute exists and that the new
 * name is not yet taken. Only after both checks pass does it rename, inside a write action. Each
 * failed check shows a warning dialog and leaves the file unchanged. getFamilyName reuses the
 * localized name, so fixes built with different name pairs also get different family names.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.PlatformIcons;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class ReplaceAttributeFix implements LocalQuickFix {
    private final String prevAttrName;
    final String newAttrName;

    public ReplaceAttributeFix(String prevAttrName, String newAttrName) {
        this.prevAttrName = prevAttrName;
        this.newAttrName = newAttrName;
    }

    @Nls
    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.fixes.replaceAttribute", prevAttrName, newAttrName);
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(final @NotNull Project project, final @NotNull ProblemDescriptor descriptor) {
        PsiElement problemElement = descriptor.getPsiElement();
        XmlTag problemTag = null;
        // A problem element that is neither a tag nor an attribute leaves problemTag null and ends
        // in the warning dialog below.
        if (problemElement instanceof XmlTag) {
            problemTag = (XmlTag) problemElement;
        } else if (problemElement instanceof XmlAttribute) {
            problemTag = ((XmlAttribute) problemElement).getParent();
        }

        if (problemTag == null) {
            Messages.showMessageDialog(project, "Not found XmlTag element for: " + problemElement,
                    "Generator", PlatformIcons.WARNING_INTRODUCTION_ICON);
            return;
        }

        final XmlAttribute previousAttr = problemTag.getAttribute(prevAttrName);
        if (previousAttr == null) {
            Messages.showMessageDialog(project, "Previous attr('"+prevAttrName+"') not found",
                    "Generator", PlatformIcons.WARNING_INTRODUCTION_ICON);
            return;
        }
        // Renaming onto a name the tag already has would give it two attributes with the same
        // name, so the fix stops instead.
        final XmlAttribute newAttr = problemTag.getAttribute(newAttrName);
        if (newAttr != null) {
            Messages.showMessageDialog(project, "New attr('"+newAttrName+"') already exists",
                    "Generator", PlatformIcons.WARNING_INTRODUCTION_ICON);
            return;
        }

        // PSI may only be changed inside a write action. Only the attribute's name is changed
        // here, and this code does not touch its value.
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            public void run() {
                previousAttr.setName(newAttrName);
            }
        });
    }
}
