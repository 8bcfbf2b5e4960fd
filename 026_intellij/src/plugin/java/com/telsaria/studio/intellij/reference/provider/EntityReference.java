/*
 * Provides a reference from an element's value text to an entity by its entity name. It is
 * resolved through the project's EntitySearch index, within the scope CubaScopeUtils picks for
 * that element. Completion walks the same index in the same scope. It offers every entity class
 * that is not a metaclass and has an entity name, each shown with its package name.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.util.CubaScopeUtils;
import com.telsaria.studio.backend.util.EntityUtil;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityReference extends PsiReferenceBase<PsiElement>
        implements EmptyResolveMessageProvider {

    private String entityName;

    public EntityReference(@Nullable String entityName, PsiElement element) {
        super(element, ElementManipulators.getValueTextRange(element));
        this.entityName = entityName;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // Null or empty names resolve to nothing without querying the index.
        if (StringUtils.isEmpty(entityName)) {
            return null;
        }
        return EntitySearch.getInstance(myElement.getProject())
                .find(entityName, CubaScopeUtils.getOptimalSearchScope(myElement));
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        EntitySearch instance = EntitySearch.getInstance(myElement.getProject());
        List<LookupElement> options = new ArrayList<>();

        // The callback returns true in every branch, so the walk visits all classes; metaclasses
        // are simply skipped.
        instance.walkEntityClasses(CubaScopeUtils.getOptimalSearchScope(myElement), pc -> {
            if (MetadataUtil.isMetaclass(pc)) {
                return true;
            }

            // This local shadows the field, so the text already typed in the element plays no part
            // in which options are offered.
            String entityName = MetadataUtil.getEntityName(pc);
            if (entityName != null) {
                options.add(createOption(pc, entityName));
            }
            return true;
        });
        return options.toArray(new Object[0]);
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        return String.format("Unknown entity class \"%s\"", entityName);
    }

    /**
     * Both the entity name and the class's simple name are lookup strings, so typing either one
     * matches the option.
     */
    protected LookupElement createOption(PsiClass pc, String entityName) {
        return CubaLookupElements.element(entityName, EntityUtil.getPackageName(pc))
                .withLookupStrings(Arrays.asList(entityName, pc.getName()));
    }

    /**
     * Renaming the target leaves this element and its text unchanged.
     */
    @Override
    public PsiElement handleElementRename(@NotNull String newElementName) {
        return myElement;
    }
}
