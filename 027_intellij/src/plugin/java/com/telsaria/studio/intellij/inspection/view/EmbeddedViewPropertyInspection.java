/*
 * Checks view property tags against entity classes and warns when a property that maps to an
 * embedded field is marked lazy. buildVisitor hands this inspection and the problems holder to a
 * separate visitor. checkEmbeddedProperty walks the property tags, and for tags with nested
 * property children it resolves the referenced entity and recurses into it. Unlike the other
 * inspections here, buildVisitor does not check for a CUBA project.
 */
package com.telsaria.studio.intellij.inspection.view;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.inspection.fix.RemoveAttributeFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.XmlSuppressableInspectionTool;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiField;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class EmbeddedViewPropertyInspection extends XmlSuppressableInspectionTool {

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new EmbeddedViewPropertyInspectionVisitor(this, holder);
    }

    final void checkEmbeddedProperty(ProblemsHolder holder, PsiClass entity,
                               XmlTag[] propertyTags) {

        for (XmlTag propertyTag : propertyTags) {
            String propertyName = propertyTag.getAttributeValue("name");
            // A tag whose name is blank or absent is skipped entirely, and so are its nested
            // properties.
            if (StringUtils.isNotBlank(propertyName)) {
                // Boolean.valueOf yields true only for the text true in any letter case, so a
                // missing lazy attribute reads as false.
                boolean lazyLoaded = Boolean.valueOf(propertyTag.getAttributeValue("lazy"));
                if (lazyLoaded && isEmbedded(entity, propertyName)) {
                    String warnMessage = CubaResourceBundle.messageWithCubaPrefix("cuba.inspections.embeddedViewProperty.lazy", propertyName);
                    XmlAttribute lazyAttribute = propertyTag.getAttribute("lazy");
                    if (lazyAttribute != null) {
                        holder.registerProblem(lazyAttribute, warnMessage, ProblemHighlightType.GENERIC_ERROR_OR_WARNING, new RemoveAttributeFix(RemoveAttributeFix.Mode.CONFLICT));
                    }
                }

                XmlTag[] subPropertyTags = propertyTag.findSubTags("property");

                if (subPropertyTags.length > 0) {
                    // Check sub properties
                    EntitySearch entitySearch = EntitySearch.getInstance(holder.getProject());
                    // Nested tags are checked against the class this property references. If that
                    // class cannot be resolved, the branch is dropped.
                    PsiClass subEntity = entitySearch.getPropertyReferenceClass(entity, propertyName);
                    if (subEntity != null) {
                        checkEmbeddedProperty(holder, subEntity, subPropertyTags);
                    }
                }
            }
        }
    }

    private boolean isEmbedded(PsiClass entity, String propertyName) {
        // The lookup includes superclass fields, and a field counts as embedded only if it carries
        // javax.persistence.Embedded.
        PsiField field = entity.findFieldByName(propertyName, true);

        return field != null && MetadataUtil.hasOneOfAnnotations(field, new String[]{"javax.persistence.Embedded"});
    }
}
