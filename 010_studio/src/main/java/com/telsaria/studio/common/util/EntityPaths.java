package com.telsaria.studio.common.util;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;

import javax.annotation.Nullable;

public class EntityPaths {

    /**
     * Returns the segments that lead to the entity owning the last path element;
     * a path ending with a dot keeps all of its segments.
     */
    public static String[] parentSegments(String path, String[] segments) {
        // Examples: "a.b" with [a, b] gives [a]; "a.b." keeps [a, b]; "a" gives an empty array.
        if (segments.length == 1 && !path.endsWith(".")) {
            return new String[0];
        }

        return path.endsWith(".") ? segments : Arrays.copyOf(segments, segments.length - 1);
    }

    /**
     * Follows the reference attributes named by the segments, or returns null if one of them
     * is missing or is not an entity reference.
     */
    @Nullable
    public static Entity resolveEntity(Entity entity, String[] segments) {
        Entity current = entity;

        // With no segments the starting entity is returned as it is, even when it is null.
        if (segments.length == 0) {
            return current;
        }

        for (String segment : segments) {
            EntityAttribute attribute = current == null ? null : current.getAttribute(segment);

            // A scalar attribute anywhere on the path makes the result null.
            if (attribute == null || !(attribute.getType() instanceof Entity)) {
                return null;
            }

            current = (Entity) attribute.getType();
        }

        return current;
    }
}
