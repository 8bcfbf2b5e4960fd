/*
 * Builds an entity's standard views from its attribute metadata and expands class properties into
 * the views they reference. createProperty turns each attribute into a ViewProperty and points a
 * reference attribute at the _minimal view of its entity in the project model. The base view joins
 * the minimal and local views. Expansion walks the property tree recursively, copying the
 * referenced view's properties in as sub-properties, and tracks visited keys to stop cycles.
 */
package com.telsaria.studio.backend.ed.view;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.common.exceptions.InternalRuntimeException;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ViewBuilder {
    private Project model;

    public ViewBuilder(Project model) {
        this.model = model;
    }

    public View createBaseView(Entity entity) {
        View view = new View();
        view.setName("_base");
        view.setEntity(entity);

        View minimalView = createMinimalView(entity);
        View localView = createLocalView(entity);
        // The LinkedHashSet puts minimal properties first and adds a local property equal to a
        // minimal one only once.
        Set<ViewProperty> set = new LinkedHashSet<>(minimalView.getProperties());
        set.addAll(localView.getProperties());
        set.forEach(p -> view.getProperties().add(p));
        return view;
    }

    public View createLocalView(Entity entity) {
        View view = new View();
        view.setName("_local");
        view.setEntity(entity);
        for (EntityAttribute attr : entity.getAttributes()) {
            // Own attributes must be persistent and must not be references, embedded, inherited,
            // system, id or of unknown type. The next loop adds inherited persistent attributes
            // with a looser filter that keeps embedded ones.
            if (!(attr.isPersistent()) || attr.isClass() || attr.isInherited() || attr.isSystem() || attr.isId() || attr.isEmbedded() || attr.isUnknownType())
                continue;
            ViewProperty property = createProperty(attr);
            view.getProperties().add(property);
        }
        for (EntityAttribute attr : EntitySchemaHelper.getPersistentInheritedAttributes(entity)) {
            if (attr.isClass() || attr.isSystem() || attr.isId() || attr.isUnknownType())
                continue;
            ViewProperty property = createProperty(attr);
            view.getProperties().add(property);
        }
        return view;
    }

    public View createMinimalView(Entity e) {
        View view = new View();
        view.setName("_minimal");
        view.setEntity(e);
        for (EntityAttribute attr : EntitySchemaHelper.getInstanceNameAttributes(e, true)) {
            ViewProperty property = createProperty(attr);
            view.getProperties().add(property);
        }
        return view;
    }

    /**
     * The full view gets no name.
     */
    public View createFullView(Entity entity) {
        View view = new View();
        view.setEntity(entity);
        for (EntityAttribute attr : entity.getAttributes()) {
            // Drops attributes that are neither persistent nor transient when their cardinality is
            // set and not many; a null or to-many cardinality keeps them.
            if ((!(attr.isPersistent())) && (!(attr.isTransient())) && (attr.getCardinality() != null && (!(attr.getCardinality().isMany()))))
                continue;
            // Transient attributes stay only if they are meta properties; inherited ones are added
            // by the loop below.
            if (attr.isInherited() || (attr.isTransient() && !attr.isMetaProperty()) || attr.isUnknownType())
                continue;
            view.getProperties().add(createProperty(attr));
        }
        for (EntityAttribute attr : EntitySchemaHelper.getPersistentInheritedAttributes(entity)) {
            if (attr.isUnknownType())
                continue;
            view.getProperties().add(createProperty(attr));
        }
        return view;
    }

    /**
     * Gives the view's own properties first, then each ancestor's, nearest parent first;
     * properties with the same name are all kept.
     */
    public List<ViewProperty> getAllProperties(View view) {
        List<ViewProperty> list = new ArrayList<>(view.getProperties());
        View ancestor = view.getParent();
        while (ancestor != null) {
            list.addAll(ancestor.getProperties());
            ancestor = ancestor.getParent();
        }
        return list;
    }

    public List<ViewProperty> getExpandedProperties(ViewProperty property) {
        List<ViewProperty> list = new ArrayList<>();
        list.addAll(property.getSubProperties());

        View expandedView = property.getView();
        // With no View object set, it uses the referenced entity's last view with the stored view
        // name; sub-properties already present by name hide that view's properties.
        if (expandedView == null && StringUtils.isNotBlank(property.getViewName()) && property.getEntity() != null)
            expandedView = property.getEntity().getLastView(property.getViewName());

        if (expandedView != null) {
            for (ViewProperty subProperty : getAllProperties(expandedView)) {
                if (property.findSubProperty(subProperty.getName()) == null)
                    list.add(subProperty);
            }
        }
        return list;
    }

    public void expandProperties(ViewProperty property, boolean expand) {
        expandPropertiesRecursive(property, expand, new HashSet<>());
    }

    /**
     * Non-class properties end the walk. The sub-properties of class properties are still visited
     * when expand is false, so views are still bound by name throughout the tree.
     */
    private void expandPropertiesRecursive(ViewProperty property, boolean expand, Set<ViewPropertyKey> visited) {
        if (!property.isClass())
            return;
        ViewPropertyKey propertyKey = new ViewPropertyKey(
            property.getName(), property.getViewName(),
            property.getEntity(), property.getPath());
        // Throws when visited already holds more than 32 keys that match this one, prefix paths
        // included.
        if (propertyKey.hasTooManyDuplicates(visited))
            //to prevent stack overflow, when recursion is an infinite loop
            throw new InternalRuntimeException();

        String propertyViewName = property.getViewName();
        // Binds the first view of the referenced entity whose name equals the view name, replacing
        // any view set earlier; with no match the current view stays.
        if (!Strings.isNullOrEmpty(propertyViewName) && property.getEntity() != null) {
            for (View view : property.getEntity().getViews()) {
                if (propertyViewName.equals(view.getName())) {
                    property.setView(view);
                    break;
                }
            }
        }

        visited.add(propertyKey);

        if (expand && property.getView() != null) {
            // Example: path customer with name address gives customer.address; a null or empty
            // path gives just the name.
            String expandedPropertyPath = !Strings.isNullOrEmpty(property.getPath())
                    ? property.getPath() + "." + property.getName()
                    : property.getName();
            for (ViewProperty parentProperty : property.getView().getProperties()) {
                // An existing sub-property with the same name wins. Others are copied only from
                // the view's own properties, not from its ancestors, and get the new path.
                if (property.findSubProperty(parentProperty.getName()) == null) {
                    ViewProperty childProperty = new ViewProperty(parentProperty);
                    childProperty.setPath(expandedPropertyPath);
                    property.getSubProperties().add(childProperty);
                }
            }
        }
        // Recurses into existing and newly copied sub-properties, and the whole tree shares one
        // visited set.
        for (ViewProperty subProperty : property.getSubProperties()) {
            expandPropertiesRecursive(subProperty, expand, visited);
        }
    }

    public ViewProperty createProperty(EntityAttribute attribute) {
        ViewProperty property = new ViewProperty();
        property.setName(attribute.getName());
        property.setPath("");
        if (attribute.isClass() || attribute.isEmbedded()) {
            property.setClass(true);
            String classname = attribute.getType().getFqn();
            Entity ref = model.findEntityByFqn(classname);
            property.setEntity(ref);
            // If the type's entity is not in the model, the property has no entity and no view
            // name, so expansion never binds a view for it.
            if (ref != null) {
                property.setViewName("_minimal");
                property.setView(ref.getLastView("_minimal"));
            }
        }
        return property;
    }
}
