/*
 * Links an XML attribute value that holds a fully qualified class name to the Java class it names,
 * and accepts that class only when MetadataUtil.isEntity approves it. The reference covers the
 * attribute's value text, as given by ElementManipulators.getValueTextRange. resolve looks the
 * name up through JavaPsiFacade in the scope that CubaScopeUtils picks for the element.
 * getVariants uses that same scope to build completion items from the classes
 * EntitySearch.getEntities returns.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.util.CubaScopeUtils;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.JavaPsiFacade;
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

public class EntityClassReference extends PsiReferenceBase<XmlAttributeValue> implements EmptyResolveMessageProvider {

    /**
     * Class name as written in the attribute; it may be null, and then resolve returns null and
     * the message shows the text "null".
     */
    private String entityClass;

    public EntityClassReference(@Nullable String entityClass, XmlAttributeValue element) {
        super(element, ElementManipulators.getValueTextRange(element));
        this.entityClass = entityClass;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        return String.format("Unknown entity class \"%s\"", entityClass);
    }

    @Override
    @Nullable
    public PsiElement resolve() {
        // A null or empty name is treated as unresolved without any class lookup.
        if (StringUtils.isEmpty(entityClass)) {
            return null;
        }
        PsiClass pc = JavaPsiFacade.getInstance(myElement.getProject()).findClass(entityClass, CubaScopeUtils.getOptimalSearchScope(myElement));
        // A class that exists but fails isEntity still counts as unresolved, so a plain non-entity
        // class named here gets the unknown-entity message.
        return MetadataUtil.isEntity(pc) ? pc : null;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        EntitySearch search = EntitySearch.getInstance(myElement.getProject());

        List<LookupElement> result = new ArrayList<>();
        // Builders that come back null are dropped, so completion never offers an item without a
        // qualified name.
        search.getEntities(CubaScopeUtils.getOptimalSearchScope(myElement)).forEach( aClass -> {
            LookupElementBuilder lookupElementBuilder = createLookupElement(aClass);
            if (lookupElementBuilder != null) {
                result.add(lookupElementBuilder);
            }
        });

        return result.toArray(new Object[0]);
    }

    @Nullable
    private LookupElementBuilder createLookupElement(PsiClass aClass) {
        // Classes with no qualified name, such as anonymous or local classes, get no lookup item.
        String entityName = aClass.getQualifiedName();
        if (entityName == null) {
            return null;
        }
        String entityPackage = NamingUtil.getPackageName(entityName);
        // Only a non-empty package is wrapped, giving type text "(p)" for package p; an empty or
        // null package leaves the type text blank instead of "()".
        if (!StringUtils.isEmpty(entityPackage)) {
            entityPackage = "(" + entityPackage + ")";
        }
        // The qualified name is the inserted text, and both it and the simple name are lookup
        // strings, so typing either one matches; the true flag on withTypeText shows the package
        // greyed.
        return LookupElementBuilder.create(aClass.getQualifiedName())
                .withLookupStrings(Arrays.asList(aClass.getQualifiedName(), aClass.getName()))
                .withPresentableText(aClass.getName())
                .withIcon(AllIcons.Nodes.Class)
                .withTypeText(entityPackage, true);
    }
}
