/*
 * Decides when the implicit-property field check applies and supplies two helpers to its XML
 * visitor. When PlatformVersion.platform_6_5_plus is true for the project, that visitor is built;
 * otherwise the base tool's visitor is returned. The helpers resolve the inherited ancestor screen
 * root and tell whether a field holds an inline component.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.inspection.SLocalInspectionTool;
import com.telsaria.studio.intellij.util.InheritanceHelper;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldGroupPropertyImplicitlyInspection extends SLocalInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor_(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        if (PlatformVersion.platform_6_5_plus(holder.getProject())) {
            return new FieldGroupPropertyImplicitlyInspectionXmlVisitor(this, holder);

        } else {
            PsiElementVisitor visitor = super.buildVisitor_(holder, isOnTheFly);

            return visitor;
        }
    }

    /**
     * Returns null when the tag is not in an XML file, the file has no document, the helper throws
     * or finds no ancestor, or the document has no root tag. Only the tag's file is used, so any
     * tag of a file gives the same result.
     */
    @Nullable
    final XmlTag getAncestorRootTag(XmlTag fieldGroupTag) {
        PsiFile containingFile = fieldGroupTag.getContainingFile();
        if (!(containingFile instanceof XmlFile)) {
            return null;
        }

        XmlDocument document = ((XmlFile) containingFile).getDocument();
        if (document == null)
            return null;

        XmlTag inheritanceTag = null;
        try {
            inheritanceTag = InheritanceHelper.getInheritanceAncestorRootTag(document);
        } catch (Exception ignore) {
            return null;
        }

        if (inheritanceTag == null || document.getRootTag() == null) {
            return null;
        }

        return inheritanceTag;
    }

    /**
     * True as soon as one child is something other than validator or formatter; for
     * <field><validator/></field> it is false, and for <field><lookupField/></field> it is true.
     */
    final boolean fieldHasInlineComponent(XmlTag fieldTag) {
        XmlTag[] subTags = fieldTag.getSubTags();
        if (subTags.length == 0) {
            return false;

        } else {
            for (XmlTag subTag : subTags) {
                String tagName = subTag.getLocalName();
                if ("validator".equals(tagName) || "formatter".equals(tagName)) {
                    continue;
                }

                return true;
            }
        }

        return false;
    }
}
