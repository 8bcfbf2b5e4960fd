/*
 * Turns a non-empty string literal into a reference to a named view of an entity. Each registered
 * case is asked in turn for the entity type that the literal's surrounding call implies. The first
 * non-null answer is resolved to a class, checked to be an entity, and wrapped in an
 * EntityViewReference. suitableLiteral runs the same loop over the cases without building a
 * reference.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.reference.EntityViewReference;
import com.intellij.openapi.project.DumbService;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiUtil;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ViewNameLiteralReferenceProvider extends PsiReferenceProvider {

    /**
     * Order matters because the first matching case wins, so earlier cases take priority when more
     * than one could match.
     */
    private List<ViewNameCase> cases = new ArrayList<>();

    public ViewNameLiteralReferenceProvider() {
        cases.add(new ViewRepositoryGetViewCase(this));
        cases.add(new LoadContextSetViewCase(this));
        cases.add(new EntityManagerReloadCase(this));
        cases.add(new EntityManagerFindCase(this));
        cases.add(new DataManagerReloadCase(this));
        cases.add(new TypedQuerySetViewAddViewCase(this));
        cases.add(new QuerySetViewCase(this));
    }

    @NotNull
    @Override
    public PsiReference[] getReferencesByElement(@NotNull PsiElement element, @NotNull ProcessingContext context) {

        PsiReference[] references = PsiReference.EMPTY_ARRAY;

        // Indexes are unavailable in dumb mode, so no references are produced then.
        if (DumbService.isDumb(element.getProject())) {
            return references;
        }

        if (!(element instanceof PsiLiteralExpression)) {
            return references;
        }

        PsiLiteralExpression expression = (PsiLiteralExpression) element;

        // Non-string literals are turned into their text by String.valueOf, so only an empty
        // string stops processing here.
        String viewName = String.valueOf(expression.getValue());
        if (StringUtils.isEmpty(viewName)) {
            return references;
        }

        PsiType entityPsiType = null;

        // the first case that recognizes the call determines the entity type
        for (ViewNameCase vnc : cases) {
            entityPsiType = vnc.checkCase(expression);

            if (entityPsiType != null) {
                break;
            }
        }

        if(entityPsiType == null) {
            return references;
        }

        // resolveClassInClassTypeOnly gives null for types that are not class types, such as
        // primitives or arrays. These, and classes not recognized as entities, produce no
        // reference.
        PsiClass entityClass = PsiUtil.resolveClassInClassTypeOnly(entityPsiType);
        if (entityClass == null || !MetadataUtil.isEntity(entityClass)) {
            return PsiReference.EMPTY_ARRAY;
        }

        EntityViewReference reference = new EntityViewReference(entityClass, viewName, element, false);
        references = new PsiReference[]{reference};

        return references;
    }

    /**
     * Returns true as soon as any case reports a type. Unlike getReferencesByElement it skips the
     * dumb-mode, empty-text and entity checks.
     */
    public boolean suitableLiteral(PsiLiteralExpression expression) {
        boolean suitable = false;
        for (ViewNameCase vnc : cases) {
            suitable =  vnc.checkCase(expression) != null;
            if (suitable)
                break;
        }
        return suitable;
    }
}
