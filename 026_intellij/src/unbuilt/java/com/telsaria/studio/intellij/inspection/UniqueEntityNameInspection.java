/*
 * Inspection that flags an entity class whose entity name is also used by another entity class in
 * the project. isApplyInspection reports a class only when MetadataUtil gives it a non-blank name
 * and at least one other entity with the same name is found by EntitySearch over the project
 * scope. getProblemPsiElement highlights the name attribute of the class's JPA @Entity annotation,
 * or of the MetaClass annotation when @Entity is absent.
 */
package com.telsaria.studio.intellij.inspection;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.ProjectScope;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.uast.UAnnotation;
import org.jetbrains.uast.UClass;

public class UniqueEntityNameInspection extends AbstractEntityAnnotationInspection {

    @Override
    protected String getProblemDescriptorMessage() {
        return CubaResourceBundle.messageWithCubaPrefix("cuba.inspection.uniqueEntityName.text");
    }

    @Override
    protected PsiElement getProblemPsiElement(@NotNull UClass uc) {
        // @Entity is checked first, so when both annotations are present the highlighted name
        // comes from @Entity.
        UAnnotation annotation = uc.findAnnotation("javax.persistence.Entity");
        if (annotation == null) {
            annotation = uc.findAnnotation("com.telsaria.chile.core.annotations.MetaClass");
        }

        assert annotation != null;
        // requireNonNull throws if the found annotation yields no name attribute value.
        return Objects.requireNonNull(annotation.findAttributeValue("name")).getSourcePsi();
    }

    @Override
    protected boolean isApplyInspection(@NotNull PsiClass pc) {
        // Blank names are never reported, and such classes skip the project-wide search.
        return StringUtils.isNotBlank(MetadataUtil.getEntityName(pc))
                && isEntityNameNotUnique(pc);
    }

    private boolean isEntityNameNotUnique(@NotNull PsiClass pc) {
        Project project = pc.getProject();

        String entityName = MetadataUtil.getEntityName(pc);

        // Classes are compared by qualified name so that the inspected class never matches itself.
        // For example, two classes in different packages that both carry the entity name
        // sample_Order each report the other.
        return EntitySearch.getInstance(project)
                .getEntities(ProjectScope.getProjectScope(project))
                .stream()
                .filter(pc2 -> !Objects.equals(pc2.getQualifiedName(), pc.getQualifiedName()))
                .anyMatch(pc1 -> Objects.equals(MetadataUtil.getEntityName(pc1), entityName));
    }
}
