/*
 * Finds the entity class that a view tag or a property tag of a view descriptor stands for. A view
 * tag is resolved from its entity class or entity name attributes. A property tag is resolved by
 * first getting its parent's class, then taking the class referenced by the named field. Both
 * results are cached on the tag.
 */
package com.telsaria.studio.intellij.util;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.intellij.ide.ActivityTracker;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang3.StringUtils;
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
    public PsiClass findEntityClass(XmlTag tag) {
        String tagName = tag.getName();
        // Any other tag name gives null, which also ends a property's upward recursion.
        if ("property".equals(tagName)) {
            return findPropertyClass(tag);
        } else if ("view".equals(tagName)) {
            return findViewClass(tag, project);
        } else {
            return null;
        }
    }

    /**
     * Handle both pure property and property nested in view
     */
    @Nullable
    private PsiClass findPropertyClass(XmlTag tag) {
        return CachedValuesManager.getCachedValue(tag, () -> {
            PsiClass pc = doFindPropertyClass(tag);
            if (pc == null) {
                // A null result also depends on the activity tracker, so a failed lookup is
                // recomputed after later IDE activity instead of staying cached until the tag
                // changes.
                return CachedValueProvider.Result.create(null, tag, ActivityTracker.getInstance());
            }
            return CachedValueProvider.Result.create(pc, tag, pc);
        });
    }

    @Nullable
    private PsiClass doFindPropertyClass(XmlTag tag) {
        XmlTag parentTag = tag.getParentTag();
        String propertyFieldName = tag.getAttributeValue("name");
        if (StringUtils.isEmpty(propertyFieldName)) {
            return null;
        }

        if (parentTag == null) {
            return null;
        }
        // Recursion: for view > property name=customer > property name=address, the inner tag
        // first resolves its parent property's class, which in turn resolves the view's class.
        PsiClass pc = findEntityClass(parentTag);
        if (pc == null) {
            return null;
        }

        // The field is looked up including superclasses; if it is missing, resolution stops before
        // the entity search is asked.
        PsiField field = pc.findFieldByName(propertyFieldName, true);
        if (field == null) {
            return null;
        }
        return EntitySearch.getInstance(project)
                .getPropertyReferenceClass(pc, propertyFieldName);
    }

    @Nullable
    private PsiClass findViewClass(XmlTag tag, Project project) {
        return CachedValuesManager.getCachedValue(tag, () -> {
            String entityClassValue = CubaViews.getEntityClassValue(tag);
            String entityNameValue = tag.getAttributeValue("entity");
            PsiClass pc = EntitySearch.getInstance(project).find(entityClassValue, entityNameValue);
            if (pc == null) {
                return CachedValueProvider.Result.create(null, tag, ActivityTracker.getInstance());
            }
            return CachedValueProvider.Result.create(pc, tag, pc);
        });
    }
}
