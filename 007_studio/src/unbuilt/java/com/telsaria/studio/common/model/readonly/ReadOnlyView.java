/*
 * Wraps a view for read-only use and builds its property lists. getAllProperties defers to the
 * view's own collection of properties for the project, while getOrderedRootProperties merges the
 * parent view chain itself: ancestor properties come first, a child property with the same name is
 * merged into them, an id property is added when missing, and the result is sorted by the entity's
 * attribute order. Wrappers are created anew on every call.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.parser.java.JavaSourceParser;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;
import com.telsaria.studio.common.model.BaseAttribute;
import com.telsaria.studio.common.model.AttributeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class ReadOnlyView {

    private Project project;
    private JavaSourceParser javaParser;
    private final View view;

    public ReadOnlyView(Project project, JavaSourceParser javaParser, View view) {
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

    public View getEditableObject() {
        return view;
    }

    @SuppressWarnings("unused")
    @Nullable
    public ReadOnlyProperty getProperty(String propertyName) {
        // Builds the whole wrapped list on each call and scans it for the first matching name,
        // null if none.
        List<ReadOnlyProperty> properties = getAllProperties();
        return properties.stream()
                .filter(property -> Objects.equals(propertyName, property.getName()))
                .findFirst()
                .orElse(null);
    }

    public List<ReadOnlyProperty> getAllProperties() {
        List<ReadOnlyProperty> properties = new ArrayList<>();

        for (ViewProperty viewProperty : view.collectProperties(project)) {
            properties.add(new ReadOnlyProperty(project, javaParser, viewProperty));
        }

        return properties;
    }

    public List<ReadOnlyProperty> getOrderedRootProperties() {
        List<ViewProperty> rootProperties = getRootProperties(view);
        // With no entity the name list is empty, so the comparator ties every pair at 0 and the
        // stable List.sort keeps the merged order.
        List<String> attributeNames = view.getEntity() == null ? new ArrayList<>() : getAttributeNames(view.getEntity());
        rootProperties.sort(new ViewPropertyComparator(this, attributeNames));
        return rootProperties.stream()
                .map(viewProperty -> new ReadOnlyProperty(project, javaParser, viewProperty))
                .collect(Collectors.toList());
    }

    protected List<ViewProperty> getRootProperties(View view) {
        List<ViewProperty> properties = new ArrayList<>();

        // Recurses into the parent first, so inherited properties lead the list and the child's
        // own ones merge into or follow them; an id property may be added at each level.
        if (view.getParent() != null) {
            properties.addAll(getRootProperties(view.getParent()));
        }
        for (ViewProperty property : view.getProperties()) {
            String propName = property.getName();
            ViewProperty existing = properties.stream().filter(p -> propName.equals(p.getName())).findFirst().orElse(null);
            if (existing == null) {
                properties.add(property);
            } else {
                // Same name: a new property replaces the inherited one, carrying the existing
                // sub-properties followed by the child's, appended as they are.
                ViewProperty toReplace = new ViewProperty(property.getName(), property.getPath());
                toReplace.getSubProperties().addAll(existing.getSubProperties());
                toReplace.getSubProperties().addAll(property.getSubProperties());

                Entity entity = property.getEntity();
                // resort the properties when filling again view props
                if (entity != null) {
                    // Sub-properties are reordered by the attribute order of the child's entity
                    // only when it has one.
                    toReplace.getSubProperties().sort(new ViewPropertyComparator(this, getAttributeNames(entity)));
                }

                // Child values win when set, and flags are ORed; e.g. an inherited lazy property
                // merged with a non-lazy child stays lazy.
                toReplace.setEntity(entity != null ? entity : existing.getEntity());
                toReplace.setFetchType(property.getFetchType() != null ? property.getFetchType() : existing.getFetchType());
                toReplace.setLazy(property.isLazy() || existing.isLazy());
                toReplace.setView(property.getView() != null ? property.getView() : existing.getView());
                toReplace.setClass(property.isClass() || existing.isClass());

                // The merged property moves to the end of the list.
                properties.remove(existing);
                properties.add(toReplace);
            }
        }

        addIdProperty(view, properties);

        return properties;
    }


    /**
     * Adds the entity's id attribute when no property has its name: a String id becomes a plain
     * property with an empty path, an embeddable entity id gets the '_local' view of its type and
     * is marked as a class, and other id types add nothing.
     */
    private void addIdProperty(View view, List<ViewProperty> properties) {
        Entity entity = view.getEntity();
        if (entity == null) {
            return;
        }
        Attribute idAttribute = EntityUtils.getIdAttribute(entity);
        if (idAttribute == null) {
            return;
        }

        ViewProperty idProperty = properties.stream().filter(p -> idAttribute.getName().equals(p.getName())).findFirst().orElse(null);
        if (idProperty != null) {
            return;
        }

        if (idAttribute.getType() == AttributeType.String) {
            properties.add(new ViewProperty(idAttribute.getName(), ""));
        } else if (idAttribute.getType() instanceof Entity && ((Entity) idAttribute.getType()).isEmbeddable()){
            Entity attrType = (Entity) idAttribute.getType();
            ViewProperty property = new ViewProperty(idAttribute.getName(), "");
            property.setViewName("_local");
            property.setView(attrType.getView("_local"));
            property.setEntity(attrType);
            property.setClass(true);
            properties.add(property);
        }

    }

    /**
     * Inherited attribute names come before the entity's own, e.g. [id, createdBy] from the parent
     * then [name], so parent attributes sort first.
     */
    private List<String> getAttributeNames(Entity entity) {
        List<String> list = entity.getInheritedAttributes().stream()
                .map(BaseAttribute::getName)
                .collect(Collectors.toList());
        list.addAll(entity.getAttributes().stream()
                .map(BaseAttribute::getName)
                .collect(Collectors.toList()));
        return list;
    }
}
