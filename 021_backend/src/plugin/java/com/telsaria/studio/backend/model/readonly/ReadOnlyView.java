/*
 * Exposes a view model read-only, wrapping its properties as ReadOnlyProperty objects for the same
 * project. The ordered root properties are built by walking the view's parent chain from the
 * topmost view down. A redefined property is merged with the inherited one, and the entity's id
 * property is added when it is missing. The result is then sorted by the entity's attribute order
 * with ViewPropertyComparator.
 */
package com.telsaria.studio.backend.model.readonly;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.View.Property;
import com.telsaria.studio.backend.model.ViewModel.PropertyModel;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class ReadOnlyView {
    private final View view;
    private Project project;


    public ReadOnlyView(Project project, View view) {
        this.project = project;
        this.view = view;
    }

    /**
     * Returns a new wrapper on each call, or null when the view has no entity.
     */
    public ReadOnlyEntity getEntity() {
        return view.getEntity() == null
                ? null
                : new ReadOnlyEntity(project, view.getEntity());
    }

    public String getName() {
        return view.getName();
    }

    public View getEditableObject() {
        return view;
    }

    @Nullable
    public ReadOnlyProperty getProperty(String name) {
        // Each call rebuilds the full wrapped list and scans it, so repeated lookups repeat that
        // work.
        return getAllProperties().stream()
                .filter(p -> Objects.equals(name, p.getName()))
                .findFirst()
                .orElse(null);
    }

    public List<ReadOnlyProperty> getAllProperties() {
        List<ReadOnlyProperty> list = new ArrayList<>();
        for (View.Property property : view.getAllProperties(project)) {
            list.add(new ReadOnlyProperty(project, property));
        }
        return list;
    }

    /**
     * Sorts by the entity's attribute order, inherited attributes first. A view without an
     * entity keeps its own order.
     */
    public List<ReadOnlyProperty> getOrderedRootProperties() {
        List<Property> properties = getRootProperties(view);
        List<String> attributeNames = view.getEntity() == null ? new ArrayList<>() : getAttributeNames(view.getEntity());
        properties.sort(
                new ViewPropertyComparator(attributeNames)
        );
        return properties.stream()
                .map(p -> new ReadOnlyProperty(project, p))
                .collect(Collectors.toList());
    }

    /**
     * The recursion places parent properties first. A property whose name is already present
     * replaces the earlier entry with a merged model that is appended at the end, so its position
     * comes from the final sort and not from this list.
     */
    protected List<Property> getRootProperties(View view) {
        List<Property> list = new ArrayList<>();
        if (view.getParent() != null) {
            list.addAll(getRootProperties(view.getParent()));
        }

        for (Property property : view.getProperties()) {
            String name = property.getName();
            Property cached = list.stream()
                    .filter(p -> name.equals(p.getName()))
                    .findFirst()
                    .orElse(null);
            if (cached == null) {
                list.add(property);
            } else {
                Entity entity = property.getEntity();
                // The redefining property's entity is used when set, otherwise the inherited one.
                // The path is taken from the redefining property.
                PropertyModel model = new PropertyModel(entity == null ? cached.getEntity() : entity, property.getName());
                model.setPath(property.getPath());
                // Sub-properties are concatenated with the inherited ones first. They are
                // re-sorted only when the redefining property has an entity whose attribute order
                // can be used.
                model.getSubProperties().addAll(cached.getSubProperties());
                model.getSubProperties().addAll(property.getSubProperties());
                if (entity != null) {
                    model.getSubProperties().sort(new ViewPropertyComparator(getAttributeNames(entity)));
                }
                // For fetch type and view the redefining value wins when it is non-null. The lazy
                // and class flags are true if either property has them set.
                model.setFetchType(property.getFetchType() != null ? property.getFetchType() : cached.getFetchType());
                model.setLazy(property.isLazy() || cached.isLazy());
                model.setView(property.getView() != null ? property.getView() : cached.getView());
                model.setClass(property.isClass() || cached.isClass());

                list.remove(cached);
                list.add(model);
            }
        }

        // This runs at each level of the recursion. The existing-name check keeps the id from
        // being added twice.
        addIdProperty(view, list);

        return list;
    }

    private void addIdProperty(View view, List<Property> list) {
        Entity entity = view.getEntity();
        if (entity == null) return;
        EntityAttribute idAttribute = EntityDesignHelper.getIdAttributeOrNull(entity);
        if (idAttribute == null) return;
        Property existedProperty = list.stream()
                .filter(p -> idAttribute.getName().equals(p.getName()))
                .findFirst().orElse(null);
        if (existedProperty != null) return;

        // Only a String id or an embeddable entity id is added. Any other id type leaves the list
        // unchanged.
        if (idAttribute.getType() == BasicDatatype.String) {
            list.add(new PropertyModel(null, idAttribute.getName()));
        } else if (idAttribute.getType() instanceof Entity && ((Entity) idAttribute.getType()).isEmbeddable()) {
            Entity embeddableEntity = (Entity) idAttribute.getType();
            Property property = new PropertyModel(embeddableEntity, idAttribute.getName());
            // An embeddable id is given the embeddable entity's "_local" view so that its fields
            // are loaded too.
            property.setViewName("_local");
            property.setView(embeddableEntity.getView("_local"));
            list.add(property);
        }
    }

    /**
     * Inherited names come first, then the entity's own. For example, an inherited [id, version]
     * and own [name] give [id, version, name].
     */
    private List<String> getAttributeNames(Entity entity) {
        List<String> names = entity.getInheritedAttributes().stream()
                .map(EntityAttribute::getName)
                .collect(Collectors.toList());
        names.addAll(entity.getAttributes().stream()
                .map(EntityAttribute::getName)
                .collect(Collectors.toList()));

        return names;
    }

}
