/*
 * Finds the view properties that refer to a given attribute of a given entity, and builds view
 * names not yet used by an entity. The search covers the non-system views of every project entity
 * and walks each view's property tree depth first. Each match is recorded with the holder that
 * owns it, so RemovePropertyTask can later take it out of the right list.
 */
package com.telsaria.studio.backend.db.views;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.View.Property;

import java.util.ArrayList;
import java.util.List;

public class ViewReferenceFinder {

    /**
     * Views of all entities are scanned, not just the given entity's, because a nested property in
     * another entity's view can point into this entity.
     */
    public static List<ViewPropertyRef> findReferencingViews(Attribute attribute, Entity entity, Project project) {
        List<ViewPropertyRef> result = new ArrayList<>();

        for (Entity e : project.getEntities()) {
            for (View view : e.getViews()) {
                if (view.isSystem())
                    continue;

                collectViewReferences(view, attribute, entity, result);
            }
        }
        return result;
    }

    private static void collectViewReferences(View view, Attribute attribute, Entity entity,
                                              List<ViewPropertyRef> result) {
        for (Property property : view.getProperties()) {
            // Children are searched before the property itself is tested, so nested matches come
            // before their parent's own match in the result.
            if (!property.getSubProperties().isEmpty()) {
                collectNestedReferences(view, property, attribute, entity, result);
            }
            // A top-level property matches only when the view's own entity is the given entity and
            // the property name equals the attribute name.
            if (entity.equals(view.getEntity()) && attribute.getName().equals(property.getName())) {
                result.add(new ViewPropertyRef(view, view, property));
            }
        }
    }

    private static void collectNestedReferences(View view, Property parent, Attribute attribute,
                                                Entity entity, List<ViewPropertyRef> result) {
        for (Property property : parent.getSubProperties()) {
            if (!property.getSubProperties().isEmpty()) {
                collectNestedReferences(view, property, attribute, entity, result);
            }
            // Nested properties are tested against the parent property's entity rather than the
            // view's, since the parent is the property that points at that entity.
            if (entity.equals(parent.getEntity()) && attribute.getName().equals(property.getName())) {
                result.add(new ViewPropertyRef(view, parent, property));
            }
        }
    }

    /**
     * Lowercases the first letter of the class name and appends a dash and the initial text; e.g.
     * class Order with initial "edit" gives "order-edit", then "order-edit_1", "order-edit_2"
     * until no view of the entity uses it.
     */
    public static String uniqueViewName(Entity entity, String initial) {
        String entityName = entity.getClassName().substring(0, 1).toLowerCase() +
                entity.getClassName().substring(1);
        String nameWithBase = entityName + "-" + initial;
        String name = nameWithBase;

        int index = 1;
        while (viewNameExists(entity, name)) {
            name = nameWithBase + "_" + index++;
        }

        return name;
    }

    private static boolean viewNameExists(Entity entity, String name) {
        for (View view : entity.getViews()) {
            if (name.equals(view.getName())) {
                return true;
            }
        }
        return false;
    }
}
