/*
 * Wraps a view descriptor and builds read-only property wrappers from it. getAllProperties takes
 * whatever the descriptor collects for the project. getOrderedRootProperties rebuilds the
 * top-level list itself: it walks the view hierarchy from the root down and merges same-named
 * properties so the child's settings win. It then adds the id attribute where it is missing and
 * orders the result by the entity's attribute order. All of this works on new lists, so the views'
 * own property lists are never modified.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.JavaDatatype;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ViewDescriptor;
import com.telsaria.studio.common.model.ViewProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class ReadOnlyView {

    private Project project;
    private JavaSourceEditor javaParser;
    private final ViewDescriptor view;

    public ReadOnlyView(Project project, JavaSourceEditor javaParser, ViewDescriptor view) {
        this.project = project;
        this.javaParser = javaParser;
        this.view = view;
    }

    public ReadOnlyEntity getEntity() {
        return view.getEntity() == null ? null : new ReadOnlyEntity(javaParser, view.getEntity());
    }

    public String getName() {
        return view.getName();
    }

    public ViewDescriptor getEditableObject() {
        return view;
    }

    @Nullable
    public ReadOnlyProperty getProperty(String name) {
        // Linear search over a freshly built list, returning the first property with the given
        // name or null.
        return getAllProperties().stream()
                .filter(property -> Objects.equals(name, property.getName()))
                .findFirst()
                .orElse(null);
    }

    public List<ReadOnlyProperty> getAllProperties() {
        List<ReadOnlyProperty> properties = new ArrayList<>();
        for (ViewProperty property : view.collectProperties(project)) {
            properties.add(new ReadOnlyProperty(project, javaParser, property));
        }

        return properties;
    }

    public List<ReadOnlyProperty> getOrderedRootProperties() {
        // After sorting, properties named after entity attributes come first in attribute order,
        // inherited attributes before declared ones. Names that are not attributes go last and
        // keep their relative order, since List.sort is stable.
        List<ViewProperty> properties = getRootProperties(view);

        List<String> attributeNames = getAttributeNames(view.getEntity());
        properties.sort(new ViewPropertyComparator(attributeNames));

        return properties.stream()
                .map(p -> new ReadOnlyProperty(project, javaParser, p))
                .collect(Collectors.toList());
    }

    protected List<ViewProperty> getRootProperties(ViewDescriptor view) {
        List<ViewProperty> properties = new ArrayList<>();

        // Recursing first puts ancestor properties ahead of this view's, so the root view's list
        // is the starting point and each descendant overrides it.
        if (view.getParent() != null) {
            properties.addAll(getRootProperties(view.getParent()));
        }

        for (ViewProperty newProperty : view.getProperties()) {
            String newPropertyName = newProperty.getName();
            ViewProperty property = properties.stream()
                    .filter(p -> newPropertyName.equals(p.getName()))
                    .findFirst().orElse(null);
            // For example, if the parent gives [b, a] and this view declares b and c, then b is
            // merged and moved to the end, giving [a, merged b, c] before the id step.
            if (property != null) {
                ViewProperty mergedProperty = new ViewProperty(
                        newProperty.getName(), newProperty.getPath());
                // Parent sub-properties are added before this view's sub-properties.
                mergedProperty.getSubProperties().addAll(property.getSubProperties());
                mergedProperty.getSubProperties().addAll(newProperty.getSubProperties());

                Entity entity = newProperty.getEntity();
                if (entity != null) {
                    // When this view's property names an entity, the merged sub-properties are
                    // reordered by that entity's attribute order.
                    mergedProperty.getSubProperties().sort(new ViewPropertyComparator(getAttributeNames(entity)));
                }

                // For entity, fetch type and view, the child's value wins unless it is null; lazy
                // and class are set when either side has them set.
                mergedProperty.setEntity(entity == null ? property.getEntity() : entity);
                mergedProperty.setFetchType(newProperty.getFetchType() == null ? property.getFetchType() : newProperty.getFetchType());
                mergedProperty.setLazy(newProperty.isLazy() || property.isLazy());
                mergedProperty.setView(newProperty.getView() == null ? property.getView() : newProperty.getView());
                mergedProperty.setClass(newProperty.isClass() || property.isClass());

                // Removing and re-adding moves the merged property to the end of the list, away
                // from the parent's position.
                properties.remove(property);
                properties.add(mergedProperty);

            } else {
                properties.add(newProperty);
            }

        }

        // Runs at every level of the recursion, so an ancestor may add the id first and a later
        // level then finds it and leaves it alone.
        addIdProperty(view, properties);

        return properties;
    }

    private void addIdProperty(ViewDescriptor view, List<ViewProperty> properties) {
        Entity entity = view.getEntity();
        if (entity == null) {
            return;
        }

        EntityAttribute idAttribute = EntityHelper.findIdAttribute(entity);

        if (idAttribute == null) {
            return;
        }

        ViewProperty idProperty = properties.stream()
                .filter(property -> idAttribute.getName().equals(property.getName())).findFirst().orElse(null);
        // An id property that is already in the list is left as it is.
        if (idProperty != null) {
            return;
        }

        // Only a String id or an embeddable entity id is added; ids of other types are not added
        // here.
        if (idAttribute.getType() == JavaDatatype.String) {
            idProperty = new ViewProperty(idAttribute.getName(), "");
            properties.add(idProperty);
        } else if (idAttribute.getType() instanceof Entity && ((Entity) idAttribute.getType()).isEmbeddable()) {
            Entity meta = (Entity) idAttribute.getType();

            idProperty = new ViewProperty(idAttribute.getName(), "");
            // An embeddable id is added as a class property whose view is the type's view named
            // _local.
            idProperty.setViewName("_local");
            idProperty.setView(meta.getViewByName("_local"));
            idProperty.setEntity(meta);
            idProperty.setClass(true);

            properties.add(idProperty);
        }
    }

    private List<String> getAttributeNames(Entity entity) {
        // Inherited attribute names come before the entity's own, and this order is the one used
        // to sort properties.
        List<String> attributeNames = entity.getInheritedAttributes().stream()
                .map(Attribute::getName).collect(Collectors.toList());
        attributeNames.addAll(
                entity.getAttributes().stream().map(Attribute::getName).collect(Collectors.toList())
        );

        return attributeNames;
    }
}
