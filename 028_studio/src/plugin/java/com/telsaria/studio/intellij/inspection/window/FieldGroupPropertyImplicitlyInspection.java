/*
 * Reports `field` elements anywhere inside a `fieldGroup` of a window descriptor that carry an id
 * but leave the property to be inferred from it. A field is skipped if it has a non-blank
 * `property`, `custom` set to true, a non-blank `generator`, or an inline child component, or if
 * it has a match in an inherited ancestor descriptor. `buildVisitor` only enables the check when
 * `platform_6_5_plus` holds for the project. The fieldGroup visitor resolves the ancestor root tag
 * once, then walks every nested tag. Each remaining field gets a problem on its `id` attribute
 * with two fixes: add a matching `property`, or rename `id` to `property`.
 */
package com.telsaria.studio.intellij.inspection.window;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.AddAttributeFix;
import com.telsaria.studio.intellij.inspection.fix.ReplaceAttributeFix;
import com.telsaria.studio.intellij.util.InheritanceHelper;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.XmlElementVisitor;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldGroupPropertyImplicitlyInspection extends LocalInspectionTool {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        // support explicit inspection only if platform version >= 6.5
        if (PlatformVersion.platform_6_5_plus(holder.getProject())) {
            return new XmlVisitor(holder);
        }
        return super.buildVisitor(holder, isOnTheFly);
    }

    class XmlVisitor extends XmlElementVisitor {
        ProblemsHolder holder;

        public XmlVisitor(ProblemsHolder holder) {
            this.holder = holder;
        }

        @Override
        public void visitXmlTag(XmlTag tag) {
            PsiFile file = tag.getContainingFile();
            if (!(file instanceof XmlFile)) {
                return;
            }

            if (!CubaWindows.isWindowDescriptor(tag)) {
                return;
            }

            if (!"fieldGroup".equals(tag.getName())) {
                return;
            }

            // Resolved once per fieldGroup rather than once per field. A null result skips the
            // ancestor lookup further down.
            final XmlTag ancestorRootTag = getAncestorRootTag(tag);
            tag.acceptChildren(new XmlRecursiveElementVisitor() {
                @Override
                public void visitXmlTag(XmlTag xmlTag) {
                    // Calling super first keeps the recursion going into nested tags, so fields at
                    // any depth are reached even when this tag returns early.
                    super.visitXmlTag(xmlTag);
                    if (!"field".equals(xmlTag.getName())) {
                        return;
                    }

                    XmlAttribute attrId = xmlTag.getAttribute("id");
                    // Without a non-blank id there is no value to offer as a property, so the
                    // field is not reported.
                    if (attrId == null || StringUtils.isBlank(attrId.getValue())) {
                        return;
                    }

                    if (StringUtils.isNotBlank(xmlTag.getAttributeValue("property"))) {
                        return;
                    }

                    // `parseBoolean` is true only for "true" in any case; a missing attribute
                    // yields null and therefore false.
                    if (Boolean.parseBoolean(xmlTag.getAttributeValue("custom"))) {
                        return;
                    }

                    if (StringUtils.isNotBlank(xmlTag.getAttributeValue("generator"))) {
                        return;
                    }

                    // A field that defines its own component is not reported.
                    if (fieldHasInlineComponent(xmlTag)) {
                        return;
                    }

                    // If `InheritanceHelper` finds a counterpart element in the ancestor
                    // descriptor, this field is not reported.
                    if (ancestorRootTag != null) {
                        XmlTag ancestorFieldTag = InheritanceHelper.findAncestorElement(ancestorRootTag, xmlTag);
                        if (ancestorFieldTag != null) {
                            return;
                        }
                    }

                    String message = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.fieldGroup.propertyImplicitly");
                    // For example, `<field id="name"/>` gets the fix `property="name"`, inserted
                    // right after the `id` attribute.
                    AddAttributeFix addAttributeFix = new AddAttributeFix("property", attrId.getValue());
                    addAttributeFix.setInsertAfterAttrName("id");
                    // The second fix renames the `id` attribute to `property` instead of adding a
                    // new attribute.
                    holder.registerProblem(attrId, message, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, addAttributeFix, new ReplaceAttributeFix("id", "property"));
                }
            });
        }
    }

    /**
     * Returns null if the file is not XML, has no document, or has no ancestor root. It also
     * returns null if the ancestor lookup throws any exception or the current document has no root
     * tag.
     */
    @Nullable
    final XmlTag getAncestorRootTag(XmlTag xmlTag) {
        PsiFile file = xmlTag.getContainingFile();
        if (!(file instanceof XmlFile)) {
            return null;
        }
        XmlDocument doc = ((XmlFile) file).getDocument();
        if (doc == null) {
            return null;
        }

        XmlTag ancestorRootTag;
        try {
            ancestorRootTag = InheritanceHelper.getInheritanceAncestorRootTag(doc);
        } catch (Exception e) {
            return null;
        }

        if (ancestorRootTag == null || doc.getRootTag() == null) {
            return null;
        }
        return ancestorRootTag;
    }

    /**
     * Returns true at the first child whose local name is neither `validator` nor `formatter`, so
     * namespace prefixes are ignored. For example, `<field><validator/></field>` gives false, and
     * `<field><validator/><textField/></field>` gives true.
     */
    final boolean fieldHasInlineComponent(XmlTag fieldTag) {
        XmlTag[] innerTags = fieldTag.getSubTags();
        if (innerTags.length == 0) {
            return false;
        }
        for (XmlTag inner : innerTags) {
            String name = inner.getLocalName();
            if ("validator".equals(name) || "formatter".equals(name)) {
                continue;
            }
            return true;
        }
        return false;
    }
}
