/*
 * Links an XML attribute value that holds an entity name, rather than a class name, to its class
 * via EntitySearch.find, in the scope CubaScopeUtils picks for the element. Completion walks the
 * entity classes EntitySearch reports in the same scope. It skips metaclasses and classes with no
 * entity name, and turns the rest into lookup items through createOption. A null or empty name
 * never resolves.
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
import com.intellij.psi.xml.XmlAttributeValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityReference extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider {

    private String entityName;

    public EntityReference(@Nullable String entityName, XmlAttributeValue element) {
        super(element, ElementManipulators.getValueTextRange(element));
        this.entityName = entityName;
    }

    @Nullable
    @Override
    public PsiElement resolve() {
        // A null or empty name returns null without querying EntitySearch.
        if (StringUtils.isEmpty(entityName)) {
            return null;
        }
        return EntitySearch.getInstance(myElement.getProject())
                .find(entityName, CubaScopeUtils.getOptimalSearchScope(myElement));
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        EntitySearch search = EntitySearch.getInstance(myElement.getProject());

        List<LookupElement> options = new ArrayList<>();
        // The callback returns true in every branch, both for skipped classes and for added ones.
        search.walkEntityClasses(CubaScopeUtils.getOptimalSearchScope(myElement), psiClass -> {
            // Metaclasses are skipped and never offered as options.
            if (MetadataUtil.isMetaclass(psiClass)) {
                return true;
            }
            // Classes for which MetadataUtil finds no entity name are left out, because the entity
            // name is what gets inserted.
            String entityName = MetadataUtil.getEntityName(psiClass);
            if (entityName != null) {
                options.add(createOption(psiClass, entityName));
            }
            return true;
        });

        return options.toArray(new Object[0]);
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // A null name shows up as the text "null" in the message.
        return String.format("Unknown entity class \"%s\"", entityName);
    }

    /**
     * The item text is the entity name, with the class's package from EntityUtil as extra text;
     * typing either the entity name or the simple class name matches it. The method is protected
     * and non-final, so a subclass can override it to change the options.
     */
    protected LookupElement createOption(PsiClass entityClass, String entityName) {
        return CubaLookupElements.element(entityName, EntityUtil.getPackageName(entityClass))
                .withLookupStrings(Arrays.asList(entityName, entityClass.getName()));
    }
}
