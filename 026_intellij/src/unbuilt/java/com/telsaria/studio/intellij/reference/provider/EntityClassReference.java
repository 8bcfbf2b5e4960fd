/*
 * Resolves an XML attribute value, given as a fully qualified class name, to a Java class that
 * MetadataUtil accepts as an entity. Both lookup and completion use the optimal search scope for
 * the element, and completion lists every entity from EntitySearch. Renaming keeps the current
 * package and replaces only the class name.
 */
package com.telsaria.studio.intellij.reference.provider;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.util.CubaScopeUtils;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.intellij.completion.ClassPropertyCompletionHelper;
import com.intellij.codeInsight.daemon.EmptyResolveMessageProvider;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.xml.XmlAttributeValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityClassReference extends PsiReferenceBase<XmlAttributeValue>
        implements EmptyResolveMessageProvider {

    /**
     * May be null or empty; either one leaves the reference unresolved.
     */
    private String entityClass;

    public EntityClassReference(@Nullable String entityClass, XmlAttributeValue xmlAttributeValue) {
        // Covers the whole attribute value without its quotes.
        super(xmlAttributeValue, ElementManipulators.getValueTextRange(xmlAttributeValue));
        this.entityClass = entityClass;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
        // A null class name is printed as "null".
        return String.format("Unknown entity class \"%s\"", entityClass);
    }

    @Override
    @Nullable
    public PsiElement resolve() {
        if (StringUtils.isEmpty(entityClass)) {
            return null;
        }

        PsiClass cls = JavaPsiFacade.getInstance(myElement.getProject())
                .findClass(entityClass, CubaScopeUtils.getOptimalSearchScope(myElement));

        // A class that is found but is not an entity counts as unresolved.
        return MetadataUtil.isEntity(cls) ? cls : null;
    }

    @NotNull
    @Override
    public Object[] getVariants() {
        EntitySearch es = EntitySearch.getInstance(myElement.getProject());
        List<LookupElementBuilder> entities = new ArrayList<>();
        es.getEntities(CubaScopeUtils.getOptimalSearchScope(myElement))
                .forEach(pc -> {
                    LookupElementBuilder element = ClassPropertyCompletionHelper.createLookupElement(pc);
                    // Entities that yield no lookup element are left out of completion.
                    if (element != null) {
                        entities.add(element);
                    }});

        return entities.toArray(new Object[0]);
    }

    @Override
    public PsiElement handleElementRename(@NotNull String newElementName) {
        // The package is taken from the attribute's current text, not from the resolved class.
        String packageName = NamingUtil.getPackageName(getElement().getValue());
        String qualifiedName = NamingUtil.concatPackageNames(packageName, newElementName);

        // Writes the qualified name over this reference's range of the attribute.
        return ElementManipulators.getManipulator(myElement).handleContentChange(myElement, getRangeInElement(), qualifiedName);
    }
}
