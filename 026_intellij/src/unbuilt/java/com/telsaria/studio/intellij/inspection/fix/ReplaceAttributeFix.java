/*
 * Quick fix that renames one attribute of a tag from prevAttrName to newAttrName and keeps its
 * value: with foo and bar, <a foo="1"/> becomes <a bar="1"/>. It finds the tag from the reported
 * element, then checks that the old attribute exists and that the new name is free. It shows a
 * warning dialog and stops at the first check that fails.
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
    private final String newAttrName;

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
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
        PsiElement element = problemDescriptor.getPsiElement();
        // The reported element may be the tag itself or one of its attributes; any other element
        // leaves xmlTag null.
        XmlTag xmlTag = null;

        if (element instanceof XmlTag) {
            xmlTag = (XmlTag) element;
        } else if (element instanceof XmlAttribute) {
            xmlTag = ((XmlAttribute) element).getParent();
        }

        if (xmlTag == null) {
            Messages.showMessageDialog(project, "Not found XmlTag element for: " + element, "Generator", PlatformIcons.WARNING_INTRODUCTION_ICON);
            return;
        }

        XmlAttribute previousAttr = xmlTag.getAttribute(prevAttrName);
        if (previousAttr == null) {
            Messages.showMessageDialog(project, "Previous attr('" + prevAttrName + "') not found", "Generator", PlatformIcons.WARNING_INTRODUCTION_ICON);
            return;
        }

        // Renaming onto a name already present would give the tag two attributes with the same
        // name, so this case stops instead.
        if (xmlTag.getAttribute(newAttrName) != null) {
            Messages.showMessageDialog(project, "New attr('" + newAttrName + "') already exists", "Generator", PlatformIcons.WARNING_INTRODUCTION_ICON);
            return;
        }

        // The Runnable cast picks the Runnable overload of runWriteAction, since the expression
        // lambda also fits the value-returning overload.
        ApplicationManager.getApplication().runWriteAction((Runnable) () -> previousAttr.setName(newAttrName));
    }
}
