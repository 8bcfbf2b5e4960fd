/*
 * Finds where an entity attribute is used across the project's views, and generates unused view
 * names. getUsedProperties walks every non-system view of every entity, recursing through nested
 * subproperties. A match is recorded as a PropertyInfo holding the owner it sits in, either the
 * View itself or a parent View.Property. PropertyInfo.remove later deletes the match from that
 * owner's list under the application lock.
 */
package com.telsaria.studio.backend.ed.view;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ViewHelper {
    public static List<PropertyInfo> getUsedProperties(EntityAttribute attribute, Entity attrEntity, Project project) {
        List<PropertyInfo> usedProperties = new ArrayList<>();
        for (Entity entity : project.getEntities()) {
            for (View view : entity.getViews()) {
                if (view.isSystem()) continue;
                fillUsedProperties(view, attribute, attrEntity, usedProperties);
            }
        }
        return usedProperties;
    }

    /**
     * Top-level properties match only when the view belongs to attrEntity, and they match by
     * attribute name alone. Within each property, nested matches are collected before the property
     * itself.
     */
    private static void fillUsedProperties(View view, EntityAttribute attribute, Entity attrEntity, List<PropertyInfo> usedProperties) {
        for (View.Property property : view.getProperties()) {
            if (!property.getSubProperties().isEmpty()) {
                fillUsedSubProperties(view, property, attribute, attrEntity, usedProperties);
            }
            if (attrEntity.equals(view.getEntity())) {
                if (attribute.getName().equals(property.getName())) {
                    usedProperties.add(new PropertyInfo(view, view, property));
                }
            }
        }
    }

    /**
     * At nested levels, ownership is judged by the parent property's entity, not the view's, so a
     * reference chain can reach attrEntity at any depth.
     */
    private static void fillUsedSubProperties(View view, View.Property property, EntityAttribute attribute, Entity attrEntity, List<PropertyInfo> usedProperties) {
        for (View.Property subProperty : property.getSubProperties()) {
            if (!subProperty.getSubProperties().isEmpty()) {
                fillUsedSubProperties(view, subProperty, attribute, attrEntity, usedProperties);
            }
            if (attrEntity.equals(property.getEntity())) {
                if (attribute.getName().equals(subProperty.getName())) {
                    usedProperties.add(new PropertyInfo(view, property, subProperty));
                }
            }
        }
    }

    /**
     * The first letter of the class name is lowercased and the postfix appended. For example,
     * "Customer" with "edit" gives "customer-edit"; if that is taken it tries "customer-edit_1",
     * then "customer-edit_2", until a name is free among the entity's views.
     */
    public static String generateNewViewName(Entity entity, String postfix) {
        String entityName = entity.getClassName().substring(0, 1).toLowerCase() + entity.getClassName().substring(1);
        String viewNameTemplate = entityName + "-" + postfix;
        String viewName = viewNameTemplate;
        int i = 1;
        while (nameIsUsedForView(entity, viewName)) {
            viewName = viewNameTemplate + "_" + i++;
        }
        return viewName;
    }

    private static boolean nameIsUsedForView(Entity entity, String name) {
        for (View view : entity.getViews()) {
            if (name.equals(view.getName())) return true;
        }
        return false;
    }


    public static class PropertyInfo {
        private final View view;
        /**
         * The owner is either a View, for a top-level property, or a View.Property, for a
         * subproperty; remove dispatches on its runtime type.
         */
        private final Object ownerProperty;
        private final View.Property property;

        public PropertyInfo(View view, Object ownerProperty, View.Property property) {
            this.view = view;
            this.ownerProperty = ownerProperty;
            this.property = property;
        }

        public Object getOwnerProperty() {
            return ownerProperty;
        }

        public View.Property getProperty() {
            return property;
        }

        public View getView() {
            return view;
        }

        /**
         * The removal runs inside appLock.execute and returns whether the owner's list held the
         * property; an owner of any other type yields false.
         */
        public boolean remove(AppLock appLock) {
            return appLock.execute(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    if (ownerProperty instanceof View) {
                        return ((View) ownerProperty).getProperties().remove(property);
                    } else if (ownerProperty instanceof View.Property) {
                        return ((View.Property) ownerProperty).getSubProperties().remove(property);
                    }
                    return false;
                }
            });
        }
    }
}
