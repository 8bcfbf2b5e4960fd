/*
 * Finds the PsiClass that an XML "property" or "view" tag points to by walking up the tag
 * hierarchy. A view tag is looked up directly through EntitySearch using its class and entity
 * attributes. A property tag first resolves its parent tag the same way, then checks that the
 * named field exists and asks EntitySearch for the class that property references, so nested
 * properties chain up to their enclosing view.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ViewPropertyHiearchyWalker {

    private Project project;

    public ViewPropertyHiearchyWalker(Project project) {
        this.project = project;
    }

    @Nullable
    public PsiClass findEntityClass(XmlTag tag) {
        String name = tag.getName();
        if ("property".equals(name)) {
            return findPropertyClass(tag);
        } else if ("view".equals(name)) {
            return findViewClass(tag, project);
        } else
            return null;
    }

    @Nullable
    private PsiClass findPropertyClass(XmlTag tag) {
        XmlTag parentTag = tag.getParentTag();
        String attributeValue = tag.getAttributeValue("name");
        if (StringUtils.isEmpty(attributeValue)) {
            return null;
        }
        if (parentTag == null) {
            return null;
        }
        // Recursion stops at a view tag or at any tag that is neither property nor view, which
        // yields null.
        PsiClass entityClass = findEntityClass(parentTag);
        if (entityClass == null) {
            return null;
        }
        // The true argument also searches superclasses, so inherited fields count.
        if (entityClass.findFieldByName(attributeValue, true) == null) {
            return null;
        } else {
            return EntitySearch.getInstance(project).getPropertyReferenceClass(entityClass, attributeValue);
        }

    }

    @Nullable
    private PsiClass findViewClass(XmlTag tag, Project project) {

        String packagePrefix = tag.getAttributeValue("class");
        String entityName = tag.getAttributeValue("entity");

        return EntitySearch.getInstance(project).find(packagePrefix, entityName);
    }
}
