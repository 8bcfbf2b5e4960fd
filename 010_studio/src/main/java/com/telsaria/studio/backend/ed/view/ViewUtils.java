/*
 * Finds each property in the project's non-system views that uses a given entity attribute by
 * walking every view's property tree. It also builds view names that the entity does not use yet.
 * Each reference records its view and its direct owner, so it can later be removed with
 * PropertyReference.remove.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils {
    public static List<PropertyReference> findReferences(EntityAttribute attribute, Entity attributeOwner, Project model) {
        List<PropertyReference> refs = new ArrayList<>();
        for (Entity entity : model.getEntities()) {
            for (View view : entity.getViews()) {
                if (view.isSystem())
                    continue;
                collectReferences(view, attribute, attributeOwner, refs);
            }
        }
        return refs;
    }

    /**
     * Top-level properties are matched against the view's own entity by attribute name. Nested
     * properties are searched first, so references to sub-properties come before their parent's
     * reference in the list.
     */
    private static void collectReferences(View view, EntityAttribute attribute, Entity attributeOwner, List<PropertyReference> refs) {
        for (View.Property property : view.getProperties()) {
            if (!property.getSubProperties().isEmpty()) {
                collectNestedReferences(view, property, attribute, attributeOwner, refs);
            }
            if (attributeOwner.equals(view.getEntity()) && attribute.getName().equals(property.getName()))
                refs.add(new PropertyReference(view, view, property));
        }
    }

    private static void collectNestedReferences(View view, View.Property property,
                                         EntityAttribute attribute, Entity attributeOwner, List<PropertyReference> refs) {
        for (View.Property subProperty : property.getSubProperties()) {
            if (!subProperty.getSubProperties().isEmpty()) {
                collectNestedReferences(view, subProperty, attribute, attributeOwner, refs);
            }
            // A sub-property is matched against its parent property's entity, not the view's
            // entity, and its reference records the parent property as owner.
            if (attributeOwner.equals(property.getEntity()) && attribute.getName().equals(subProperty.getName()))
                refs.add(new PropertyReference(view, property, subProperty));
        }
    }

    /**
     * Lower-cases the first letter of the entity class name and joins it to baseName with a
     * hyphen, then appends _1, _2 and so on until no view of the entity has that name. Example:
     * class Order with base browse gives order-browse, then order-browse_1.
     */
    public static String uniqueViewName(Entity entity, String baseName) {
        String startWith = entity.getClassName().substring(0, 1).toLowerCase() + entity.getClassName().substring(1);
        String name = startWith + "-" + baseName;
        int i = 1;
        while (viewNameExists(entity, name)) {
            name = startWith + "-" + baseName + "_" + i++;
        }
        return name;
    }

    private static boolean viewNameExists(Entity entity, String name) {
        for (View view : entity.getViews()) {
            if (name.equals(view.getName()))
                return true;
        }
        return false;
    }
}
