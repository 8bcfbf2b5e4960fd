/*
 * Builds the standard views of an entity and resolves how view properties nest. The three named
 * views come straight from the entity's attributes: "_local" from plain persistent ones,
 * "_minimal" from the name-pattern ones, and "_base" as their union. attributeToViewProperty is
 * the shared step that turns an attribute into a property, pointing reference and embedded types
 * at their entity's "_minimal" view. populate then walks a property tree. It binds each reference
 * to its named view, optionally copies in the view's implicit properties, and recurses with one
 * shared ViewInfo set so it can stop on cyclic references.
 */
package com.telsaria.studio.backend.ed.view;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.exceptions.CyclicViewReferenceException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ViewController {
    private Project project;

    public ViewController(Project project) {
        this.project = project;
    }

    /**
     * Minimal properties go in first, so they lead the order. The LinkedHashSet drops any local
     * property that View.Property equality treats as a duplicate.
     */
    public View getBase(Entity entity) {
        View baseView = new View();
        baseView.setName("_base");
        baseView.setEntity(entity);
        View minimalView = getMinimal(entity);
        View localView = getLocal(entity);
        Set<View.Property> allProperties = new LinkedHashSet<>(minimalView.getProperties());
        allProperties.addAll(localView.getProperties());
        allProperties.forEach(p -> baseView.getProperties().add(p));
        return baseView;
    }

    public View getLocal(Entity entity) {
        View view = new View();
        view.setName("_local");
        view.setEntity(entity);
        for (EntityAttribute attr : entity.getAttributes()) {
            // Only the entity's own scalar persistent fields pass this test; inherited ones are
            // added by the next loop instead.
            if (attr.isPersistent() &&
                    !attr.isClass() &&
                    !attr.isInherited() &&
                    !attr.isSystem() &&
                    !attr.isId() &&
                    !attr.isEmbedded() &&
                    !attr.isUnknownType()) {
                View.Property property = attributeToViewProperty(attr);
                view.getProperties().add(property);
            }
        }

        // Inherited attributes come only from this list. Embedded ones are filtered out here too,
        // as in the loop above.
        for (EntityAttribute attr : EntityDesignHelper.getInheritedPersistentAttributes(entity)) {
            if (!attr.isClass() &&
                    !attr.isSystem() &&
                    !attr.isId() &&
                    !attr.isEmbedded() &&
                    !attr.isUnknownType()) {
                View.Property property = attributeToViewProperty(attr);
                view.getProperties().add(property);
            }
        }
        return view;
    }

    /**
     * The true flag passed to getNamePatternAttributes is forwarded as is, and each attribute is
     * converted unfiltered.
     */
    public View getMinimal(Entity entity) {
        View view = new View();
        view.setName("_minimal");
        view.setEntity(entity);
        for (EntityAttribute attr : EntityDesignHelper.getNamePatternAttributes(entity, true)) {
            View.Property property = attributeToViewProperty(attr);
            view.getProperties().add(property);
        }
        return view;
    }

    /**
     * The result has no name set, unlike the other generated views.
     */
    public View getLocalEx(Entity entity) {
        View view = new View();
        view.setEntity(entity);
        for (EntityAttribute attr : entity.getAttributes()) {
            // Because && binds tighter than ||, the first clause skips only attributes that are
            // neither persistent nor transient and have a to-one cardinality. To-many and meta
            // transient attributes are kept.
            if (!attr.isPersistent() && !attr.isTransient() && attr.getCardinality() != null && !attr.getCardinality().isMany() ||
                    attr.isInherited() ||
                    (attr.isTransient() && !attr.isMetaProperty()) ||
                    attr.isUnknownType()) {
                continue;
            }
            view.getProperties().add(attributeToViewProperty(attr));
        }
        // Unlike getLocal, inherited references and embedded attributes are kept here; only
        // unknown types are dropped.
        for (EntityAttribute attr : EntityDesignHelper.getInheritedPersistentAttributes(entity)) {
            if (attr.isUnknownType()) continue;
            view.getProperties().add(attributeToViewProperty(attr));
        }
        return view;
    }

    /**
     * The order is the view's own properties, then its parent's, then the grandparent's, and so on
     * up the chain; duplicates across levels are not removed.
     */
    public List<View.Property> getAllProperties(View view) {
        ArrayList<View.Property> properties = new ArrayList<>(view.getProperties());
        View parent = view.getParent();
        while (parent != null) {
            properties.addAll(parent.getProperties());
            parent = parent.getParent();
        }
        return properties;
    }

    /**
     * Explicit subproperties come first. Properties from the referenced view are appended only
     * when no explicit subproperty has the same name, so an explicit one overrides a view one by
     * name.
     */
    public List<View.Property> getAllSubproperties(View.Property property) {
        List<View.Property> result = new ArrayList<>();
        result.addAll(property.getSubProperties());
        View propertyView = property.getView();
        // If no View object is attached, it falls back to looking the view up by name on the
        // property's entity.
        if (propertyView == null && StringUtils.isNotBlank(property.getViewName()) && property.getEntity() != null)
            propertyView = property.getEntity().getView(property.getViewName());
        if (propertyView != null) {
            List<View.Property> viewProperties = getAllProperties(propertyView);
            for (View.Property viewProperty : viewProperties) {
                if (property.getSubProperty(viewProperty.getName()) == null) {
                    result.add(viewProperty);
                }
            }
        }
        return result;
    }

    /**
     * A fresh set is used for each top-level call, so cycle detection covers only this one
     * property tree.
     */
    public void populate(View.Property property, boolean includeImplicit) {
        populate(property, includeImplicit, new HashSet<>());
    }

    private void populate(View.Property property, boolean includeImplicit, Set<ViewInfo> populated) {
        // Scalar properties have no view or subproperties to resolve, so they end the recursion.
        if (!property.isClass())
            return;

        ViewInfo viewInfo = new ViewInfo(property.getName(), property.getViewName(), property.getEntity(), property.getPath());
        // The check runs before this node is added, against every node already visited anywhere in
        // the tree, not only its ancestors.
        if (viewInfo.hasCyclicReference(populated)) {
            throw new CyclicViewReferenceException();
        }

        String viewName = property.getViewName();
        // If no view of the entity matches the name, any view already attached is left as it was.
        if (!Strings.isNullOrEmpty(viewName) && property.getEntity() != null) {
            for (View view : property.getEntity().getViews()) {
                if (viewName.equals(view.getName())) {
                    property.setView(view);
                    break;
                }
            }
        }
        populated.add(viewInfo);

        if (includeImplicit && property.getView() != null) {
            // The path given to copies is the parent path plus this property's name. For example,
            // path "order" and name "customer" give "order.customer", and an empty path with name
            // "customer" gives "customer".
            String path = property.getPath();
            if (!Strings.isNullOrEmpty(path)) {
                path += ".";
            } else {
                path = "";
            }
            path += property.getName();

            for (View.Property viewProperty : property.getView().getProperties()) {
                // Copies are added only for names with no explicit subproperty, so explicit
                // definitions win. Copying keeps the shared view's own property objects untouched
                // when paths are set.
                if (property.getSubProperty(viewProperty.getName()) == null) {
                    View.Property copy = new View.Property(viewProperty);
                    copy.setPath(path);
                    property.getSubProperties().add(copy);
                }
            }
        }

        // The loop also covers the copies just added, so implicit properties are expanded
        // recursively too.
        for (View.Property subProperty : property.getSubProperties()) {
            populate(subProperty, includeImplicit, populated);
        }
    }

    /**
     * Every property starts with an empty path; populate later sets paths on the copies it makes.
     */
    public View.Property attributeToViewProperty(EntityAttribute attr) {
        View.Property property = new View.Property();
        property.setName(attr.getName());
        property.setPath("");
        if (attr.isClass() || attr.isEmbedded()) {
            property.setClass(true);
            String fqn = attr.getType().getFqn();
            // If the type's fully qualified name is not a project entity, the property is still
            // marked as a class but gets no entity, view name or view.
            Entity entity = project.getEntity(fqn);
            property.setEntity(entity);
            if (entity != null) {
                property.setViewName("_minimal");
                property.setView(entity.getView("_minimal"));
            }
        }
        return property;
    }
}
