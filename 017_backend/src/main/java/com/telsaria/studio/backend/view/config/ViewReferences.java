/*
 * Finds view properties that name a given attribute of a given entity across every non-system view
 * in the project, and builds view names that do not clash with an entity's existing views. The
 * search walks each view's property tree depth-first, recursing into sub-properties before
 * checking the property itself, and records each match with the holder it sits in.
 */
package com.telsaria.studio.backend.view.config;

import com.telsaria.studio.common.model.Attribute;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.View.Property;

import java.util.ArrayList;
import java.util.List;

public class ViewReferences {
    /**
     * Views of every entity are scanned, because nested properties in other entities' views can
     * point at the given entity.
     */
    public static List<ViewPropertyRef> findReferencingProperties(Attribute attribute, Entity entity, Project model) {
        final List<ViewPropertyRef> refs = new ArrayList<>();
        for (Entity e : model.getEntities()) {
            for (View view : e.getViews()) {
                if (view.isSystem()) {
                    continue;
                }
                collectReferences(view, attribute, entity, refs);
            }
        }
        return refs;
    }

    private static void collectReferences(View view, Attribute attribute, Entity entity, List<ViewPropertyRef> refs) {
        for (Property property : view.getProperties()) {
            if (!property.getSubProperties().isEmpty()) {
                collectNestedReferences(view, property, attribute, entity, refs);
            }
            // A top-level property matches when the view itself is built on the entity and the
            // names agree; the view is recorded as holder.
            if (entity.equals(view.getEntity())
                    && attribute.getName().equals(property.getName())) {
                refs.add(new ViewPropertyRef(view, view, property));
            }
        }
    }

    private static void collectNestedReferences(View view, Property root,
                                                Attribute attribute, Entity entity, List<ViewPropertyRef> refs) {
        for (Property property : root.getSubProperties()) {
            if (!property.getSubProperties().isEmpty()) {
                collectNestedReferences(view, property, attribute, entity, refs);
            }
            // Here the entity checked is that of the parent property, which is also recorded as
            // the holder.
            if (entity.equals(root.getEntity())
                    && attribute.getName().equals(property.getName())) {
                refs.add(new ViewPropertyRef(view, root, property));
            }
        }
    }

    public static String uniqueViewName(Entity entity, String name) {
        // Lower-cases the first letter of the class name, so class Order and name edit give
        // order-edit, then order-edit_1, order-edit_2 and so on until unused.
        String prefix = entity.getClassName().substring(0, 1).toLowerCase() + entity.getClassName().substring(1);
        String viewName = prefix + "-" + name;
        int idx = 1;
        while (hasViewNamed(entity, viewName)) {
            viewName = prefix + "-" + name + "_" + idx++;
        }
        return viewName;
    }

    private static boolean hasViewNamed(Entity entity, String name) {
        for (View view : entity.getViews()) {
            if (name.equals(view.getName()))
                return true;
        }
        return false;
    }
}
