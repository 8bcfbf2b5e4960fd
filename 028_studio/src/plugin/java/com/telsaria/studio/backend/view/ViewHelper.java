/*
 * Builds a view name unique among an entity's views: it lowers the class name's first letter,
 * appends a hyphen and the suffix, then adds a numeric counter until no view of the entity has
 * that name.
 */
package com.telsaria.studio.backend.view;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.View;

import java.util.Iterator;

public class ViewHelper {

    public static final String VIEW_NAME_REGEX = "[\\w\\d_$\\.-]*";

    public static String generateNewViewName(Entity entity, String suffix) {
        String cls = entity.getClassName();
        cls = cls.substring(0, 1).toLowerCase() + cls.substring(1);
        String name = cls + "-" + suffix;
        String newName = name;

        int i;
        // For class Order and suffix browse the first try is order-browse; if that is taken,
        // order-browse_1, then order-browse_2, and so on.
        for (i = 1; nameIsUsedForView(entity, newName); ++i) {
            newName = name + "_" + i;
        }

        return newName;
    }

    private static boolean nameIsUsedForView(Entity entity, String name) {
        Iterator i$ = entity.getViews().iterator();

        View view;
        do {
            if (!i$.hasNext()) {
                return false;
            }

            view = (View) i$.next();
        } while (!name.equals(view.getName()));
        return true;
    }
}
