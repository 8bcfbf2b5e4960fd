/*
 * Wraps a View, together with the project and parser it needs, so that callers get read-only
 * wrappers for its entity and properties while getEditableObject still hands out the underlying
 * View. getOrderedRootProperties gathers root properties by walking the parent chain first.
 * Properties redefined by name in a child view are merged into one composite, and the entity's id
 * property is added when it is absent. The list is then sorted by the entity's attribute order,
 * inherited attributes first. The entity and property getters build new wrapper objects on every
 * call.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class ReadOnlyView {

    private Project project;
    private JavaParser javaParser;
    private final View view;

    public ReadOnlyView(Project project, JavaParser javaParser, View view) {
        this.project = project;
        this.javaParser = javaParser;
        this.view = view;
    }

    public ReadOnlyEntity getEntity() {
        // A view without an entity yields null instead of a wrapper around null.
        return view.getEntity() == null ? null : new ReadOnlyEntity(javaParser, view.getEntity());
    }

    public String getName() {
        return view.getName();
    }

    public View getEditableObject() {
        return view;
    }

    @Nullable
    public ReadOnlyProperty getProperty(String name) {
        // Rebuilds the full wrapped list and scans it linearly, so the first property with that
        // name wins. Objects.equals lets a null name match a property whose name is null; no match
        // returns null.
        return getAllProperties().stream()
                .filter(p -> Objects.equals(name, p.getName()))
                .findFirst()
                .orElse(null);
    }

    public List<ReadOnlyProperty> getAllProperties() {
        List<ReadOnlyProperty> result = new ArrayList<>();
        // The project is passed to the view's own getAllProperties, and each result gets one new
        // wrapper, kept in the order returned.
        for (View.Property property : view.getAllProperties(project)) {
            result.add(new ReadOnlyProperty(project, javaParser, property));
        }
        return result;
    }

    /**
     * Ordered by the entity's attribute order; a view without an entity keeps its own order.
     */
    public List<ReadOnlyProperty> getOrderedRootProperties() {
        List<View.Property> rootProperties = getRootProperties(view);
        // With an empty name list every index is -1, so the comparator returns -1 - (-1) = 0 for
        // every pair. List.sort is stable, so the merged order is kept unchanged.
        List<String> attributeNames = view.getEntity() == null ? new ArrayList<>() : getAttributeNames(view.getEntity());
        rootProperties.sort(new ViewPropertyComparator(attributeNames));
        return rootProperties.stream().map(property -> new ReadOnlyProperty(project, javaParser, property))
                .collect(Collectors.toList());
    }

    /**
     * Recurses to the root ancestor first, so inherited properties precede this view's own. Each
     * level also appends the id property for its own entity.
     */
    protected List<View.Property> getRootProperties(View view) {
        List<View.Property> result = new ArrayList<>();

        if (view.getParent() != null) {
            result.addAll(getRootProperties(view.getParent()));
        }
        for (View.Property property : view.getProperties()) {
            String propertyName = property.getName();
            View.Property sameProperty = result.stream()
                    .filter(resultProperty -> propertyName.equals(resultProperty.getName()))
                    .findFirst()
                    .orElse(null);
            if (sameProperty == null) {
                result.add(property);
            } else {
                // merge the inherited property with the one redefined in this view
                View.Property compositeProperty = new View.Property(property.getName(), property.getPath());
                compositeProperty.getSubProperties().addAll(sameProperty.getSubProperties());
                compositeProperty.getSubProperties().addAll(property.getSubProperties());
                Entity propertyEntity = property.getEntity();
                if (propertyEntity != null) {
                    // Sub-properties are re-sorted only when this view's property names an entity;
                    // otherwise they stay in concatenation order, even if the inherited one has an
                    // entity.
                    compositeProperty.getSubProperties().sort(
                            new ViewPropertyComparator(getAttributeNames(propertyEntity)));
                }
                compositeProperty.setEntity(propertyEntity != null ? propertyEntity : sameProperty.getEntity());
                compositeProperty.setFetchType(property.getFetchType() != null ?
                        property.getFetchType() : sameProperty.getFetchType()
                );
                compositeProperty.setLazy(property.isLazy() || sameProperty.isLazy());
                compositeProperty.setView(property.getView() != null ?
                        property.getView() :
                        sameProperty.getView()
                );
                compositeProperty.setClass(
                        property.isClass() || sameProperty.isClass()
                );
                // Removing and appending moves the merged property to the end of the list; its
                // final position comes only from the later sort.
                result.remove(sameProperty);
                result.add(compositeProperty);
            }
        }

        // Runs after merging, so an id property that is inherited or redefined is found and not
        // duplicated.
        addIdProperty(view, result);

        return result;
    }

    /**
     * Returns early when there is no entity, no id attribute, or a property already named like the
     * id. A String id becomes a plain property with an empty path. An embeddable entity id becomes
     * a class property bound to that entity's "_local" view. Any other id type adds nothing.
     */
    private void addIdProperty(View view, List<View.Property> result) {
        Entity entity = view.getEntity();
        if (entity == null) {
            return;
        }
        EntityAttribute idAttr = EntityDesignHelper.getIdAttributeOrNull(entity);
        if (idAttr == null) {
            return;
        }
        View.Property sameProperty = result.stream()
                .filter(property -> idAttr.getName().equals(property.getName()))
                .findFirst()
                .orElse(null);
        if (sameProperty != null) {
            return;
        }
        if (idAttr.getType() == Datatypes.BasicDatatype.String) {
            View.Property idProperty = new View.Property(idAttr.getName(), "");
            result.add(idProperty);
        } else if (idAttr.getType() instanceof Entity && ((Entity)idAttr.getType()).isEmbeddable()) {
            Entity compEntityType = (Entity)idAttr.getType();
            View.Property idProperty = new View.Property(idAttr.getName(), "");
            idProperty.setViewName("_local");
            idProperty.setView(compEntityType.getView("_local"));
            idProperty.setEntity(compEntityType);
            idProperty.setClass(true);
            result.add(idProperty);
        }
    }

    /**
     * Inherited names come before the entity's own; a repeated name keeps its first position
     * because indexOf finds the earliest match.
     */
    private List<String> getAttributeNames(Entity entity) {
        List<String> attributeNames = entity.getInheritedAttributes().stream()
                .map(Attribute::getName)
                .collect(Collectors.toList());
        attributeNames.addAll(
                entity.getAttributes().stream()
                .map(Attribute::getName)
                .collect(Collectors.toList())
        );
        return attributeNames;
    }

    // Orders properties by attribute declaration order; unknown names go last
    private class ViewPropertyComparator implements Comparator<View.Property> {

        private List<String> attributeNames;

        public ViewPropertyComparator(List<String> attributeNames) {
            this.attributeNames = attributeNames;
        }

        @Override
        public int compare(View.Property p1, View.Property p2) {
            // Example: with names [id, name, price], comparing "price" (2) with "id" (0) gives 2 -
            // 0 = 2, so id sorts first. "extra" (-1) against "id" (0) hits the first branch and
            // returns 1, and two unknown names return 0.
            int idx1 = attributeNames.indexOf(p1.getName());
            int idx2 = attributeNames.indexOf(p2.getName());
            if (idx1 == -1 && idx2 >= 0) {
                return  1;
            } else if (idx1 >= 0 && idx2 == -1) {
                return -1;
            } else {
                return idx1 - idx2;
            }
        }
    }
}
