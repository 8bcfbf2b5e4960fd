/*
 * Wraps a view for read-only use and builds the property lists that callers read. getAllProperties
 * wraps the properties the view collects from the project. getOrderedRootProperties walks the
 * view's parent chain, merges properties that share a name, adds the entity id when no property
 * has its name, and sorts the result by the entity's attribute order. The comparator ranks a
 * property by where its name sits in that order and puts names it does not find after the ones it
 * does.
 */
package com.telsaria.studio.common.model.readonly;

import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.ModelProperty;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.ViewProperty;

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
        return view.getEntity() == null ? null : new ReadOnlyEntity(javaParser, view.getEntity());
    }

    public String getName() {
        return view.getName();
    }

    public View getEditableObject() {
        return view;
    }

    @Nullable
    public ReadOnlyProperty getProperty(String viewPropName) {
        // Searches the list built by getAllProperties, so each call wraps every property before
        // taking the first one whose name matches.
        return getAllProperties().stream()
                .filter(it -> Objects.equals(viewPropName, it.getName()))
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
        // Root properties run from the top ancestor down and are then sorted by inherited
        // attribute names followed by the entity's own.
        List<ViewProperty> rootProperties = getRootProperties(view);
        List<String> orderedAttributes = getAttributeNames(view.getEntity());
        rootProperties.sort(new ViewPropertyComparator(orderedAttributes));
        return rootProperties.stream().map(it -> new ReadOnlyProperty(project, javaParser, it)).collect(Collectors.toList());
    }

    protected List<ViewProperty> getRootProperties(View view) {
        List<ViewProperty> properties = new ArrayList<>();
        // Recurses up the parent chain first, so ancestor properties come first and a child
        // property with the same name is merged into them.
        if (view.getParent() != null) {
            properties.addAll(getRootProperties(view.getParent()));
        }

        for (ViewProperty property : view.getProperties()) {
            String name = property.getName();
            ViewProperty currProperty = properties.stream()
                    .filter(it -> name.equals(it.getName()))
                    .findFirst()
                    .orElse(null);
            if (currProperty == null) {
                properties.add(property);
            } else {
                // merge view properties with the same name
                ViewProperty mergedProperty = new ViewProperty(property.getName(), property.getPath());
                // A new property replaces the earlier one rather than changing it, so the parent
                // view's property object stays as it was; the sub-properties of both are kept, the
                // earlier ones first.
                mergedProperty.getSubProperties().addAll(currProperty.getSubProperties());
                mergedProperty.getSubProperties().addAll(property.getSubProperties());
                Entity propertyEntity = property.getEntity();
                if (propertyEntity != null) {
                    // When the newer property has an entity, the combined sub-properties are
                    // sorted by that entity's attribute order.
                    mergedProperty.getSubProperties().sort(new ViewPropertyComparator(getAttributeNames(propertyEntity)));
                }
                // For entity, fetch type and view, the newer property wins when it sets a value;
                // the lazy and class flags are true if either side sets them.
                mergedProperty.setEntity(propertyEntity != null ? propertyEntity : currProperty.getEntity());
                mergedProperty.setFetchType(property.getFetchType() != null ? property.getFetchType() : currProperty.getFetchType());
                mergedProperty.setLazy(property.isLazy() || currProperty.isLazy());
                mergedProperty.setView(property.getView() != null ? property.getView() : currProperty.getView());
                mergedProperty.setClass(property.isClass() || currProperty.isClass());
                // Removing and re-adding moves the merged property to the end of the list; the
                // sort in getOrderedRootProperties restores attribute order afterwards.
                properties.remove(currProperty);
                properties.add(mergedProperty);
            }
        }

        // Runs once for each view in the recursion and uses that view's own entity.
        addIdProperty(view, properties);
        return properties;
    }

    private void addIdProperty(View view, List<ViewProperty> properties) {
        Entity viewEntity = view.getEntity();
        if (viewEntity == null) {
            return;
        }

        EntityAttribute idAttr = EntitySchemaHelper.findIdAttribute(viewEntity);
        if (idAttr == null) {
            return;
        }

        // No id property is added when some property already carries the id attribute's name.
        ViewProperty property = properties.stream()
                .filter(it -> idAttr.getName().equals(it.getName()))
                .findFirst()
                .orElse(null);

        if (property != null) {
            return;
        }

        // Only a String id or an embeddable entity id is added; ids of other types leave the list
        // unchanged.
        if (idAttr.getType() == BasicDatatype.String) {
            // string id: add it as a property with an empty path
            properties.add(new ViewProperty(idAttr.getName(), ""));
        } else if (idAttr.getType() instanceof Entity && ((Entity) idAttr.getType()).isEmbeddable()) {
            // embedded composite key: add it with its _local view
            Entity embeddable = (Entity) idAttr.getType();
            ViewProperty idProperty = new ViewProperty(idAttr.getName(), "");
            idProperty.setViewName("_local");
            idProperty.setView(embeddable.getLastView("_local"));
            idProperty.setEntity(embeddable);
            idProperty.setClass(true);
            properties.add(idProperty);
        }
    }

    private List<String> getAttributeNames(Entity viewEntity) {
        // Inherited attribute names come first, then the entity's own, which gives the positions
        // the comparator uses.
        List<String> orderedAttributes = viewEntity.getInheritedAttributes().stream()
                .map(ModelProperty::getName)
                .collect(Collectors.toList());
        orderedAttributes.addAll(viewEntity.getAttributes().stream()
                .map(ModelProperty::getName)
                .collect(Collectors.toList()));
        return orderedAttributes;
    }

    // orders properties by attribute position; unknown attributes go last
    class ViewPropertyComparator implements Comparator<ViewProperty> {

        private List<String> attributeNames;

        public ViewPropertyComparator(List<String> attributeNames) {
            this.attributeNames = attributeNames;
        }

        @Override
        public int compare(ViewProperty o1, ViewProperty o2) {
            // indexOf gives -1 for a name that is not in the list, and the first position for a
            // repeated name.
            int idx1 = attributeNames.indexOf(o1.getName());
            int idx2 = attributeNames.indexOf(o2.getName());
            if (idx1 == -1 && idx2 >= 0) {
                return 1;
            } else if (idx1 >= 0 && idx2 == -1) {
                return -1;
            } else {
                // With both names known, the earlier attribute comes first, so positions 2 and 5
                // give -3; with both unknown, -1 minus -1 is 0, so their order stays as it was
                // because List.sort is stable.
                return idx1 - idx2;
            }
        }
    }
}
