/*
 * Resolves the entity class that a tag in a view definition refers to. A view tag is resolved from
 * its class and entity attributes through EntitySearch. A property tag is resolved by first
 * resolving its parent tag, view or property, then asking EntitySearch for the class the named
 * property references, so nested properties walk up to the enclosing view. Both results are cached
 * per tag, and the walker is a per-project service obtained through getInstance.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.intellij.ide.ActivityTracker;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ViewPropertyHierarchyWalker {

    private Project project;

    public ViewPropertyHierarchyWalker(Project project) {
        this.project = project;
    }

    public static ViewPropertyHierarchyWalker getInstance(Project project) {
        return ServiceManager.getService(project, ViewPropertyHierarchyWalker.class);
    }


    @Nullable
    public PsiClass findEntityClass(XmlTag xmlTag) {
        String tagName = xmlTag.getName();
        // Tags other than property and view yield null, which also ends the upward walk when a
        // property sits under some other tag.
        if ("property".equals(tagName)) {
            return findPropertyClass(xmlTag);
        } else if ("view".equals(tagName)) {
            return findViewClass(xmlTag, project);
        }
        return null;
    }

    @Nullable
    private PsiClass findPropertyClass(XmlTag propertyTag) {
        return CachedValuesManager.getCachedValue(propertyTag, () -> {
            PsiClass clazz = doFindPropertyClass(propertyTag);
            if (clazz == null) {
                // A miss is cached against the tag and ActivityTracker, so it is recomputed after
                // later IDE activity; a hit depends on the tag and the found class.
                return CachedValueProvider.Result.create(null, propertyTag, ActivityTracker.getInstance());
            } else {
                return CachedValueProvider.Result.create(clazz, propertyTag, clazz);
            }
        });
    }

    @Nullable
    private PsiClass doFindPropertyClass(XmlTag propertyTag) {
        XmlTag parentViewTag = propertyTag.getParentTag();
        String propertyName = propertyTag.getAttributeValue("name");

        if (StringUtils.isEmpty(propertyName))
            return null;

        if (parentViewTag == null)
            return null;

        // The search recurses up the tree. In a view of class Order holding property customer,
        // which holds property address, address resolves from the class EntitySearch gives for
        // Order.customer, which in turn comes from the Order view.
        PsiClass viewEntityClass = findEntityClass(parentViewTag);
        if (viewEntityClass == null)
            return null;
        //Make sure that viewEntityClass does have a field with propertyName
        PsiField field = viewEntityClass.findFieldByName(propertyName, true);
        // The field lookup includes inherited fields; if no field has that name, no class is
        // returned.
        if (field == null)
            return null;

        return EntitySearch.getInstance(project).getPropertyReferenceClass(viewEntityClass, propertyName);
    }

    @Nullable
    private PsiClass findViewClass(XmlTag propertyTag, Project project) {
        return CachedValuesManager.getCachedValue(propertyTag, () -> {
            String entityClassName = propertyTag.getAttributeValue("class");
            String entityName = propertyTag.getAttributeValue("entity");
            PsiClass clazz = EntitySearch.getInstance(project).find(entityClassName, entityName);
            if (clazz == null) {
                // As with properties, a miss depends on ActivityTracker and a hit on the tag and
                // the found class.
                return CachedValueProvider.Result.create(null, propertyTag, ActivityTracker.getInstance());
            } else {
                return CachedValueProvider.Result.create(clazz, propertyTag, clazz);
            }
        });
    }
}
