/*
 * Helpers for dotted type paths: they trim a split segment list and walk entity attributes segment
 * by segment.
 */
package com.telsaria.studio.common.util;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

import java.util.Arrays;

import javax.annotation.Nullable;

public class TypePathUtils {

    /**
     * Drops the last segment unless the text ends with a dot, so "a.b.c" with [a,b,c] gives [a,b],
     * while "a.b." keeps [a,b]. An empty array with undotted text makes copyOf throw.
     */
    public static String[] trimPathParts(String typePathText, String[] result) {
        if (result.length == 1 && !typePathText.endsWith(".")) {
            return new String[0];
        }
        return typePathText.endsWith(".") ? result : Arrays.copyOf(result, result.length - 1);
    }

    @Nullable
    public static Entity resolveType(Entity rootEntity, String[] classPath) {
        // An empty path names the root itself, even when the root is null.
        if (classPath.length == 0) {
            return rootEntity;
        }

        Entity entity = rootEntity;
        // The walk goes through every segment, so [a,b,a] resolves through all three segments.
        // A missing or non-entity attribute yields null.
        for (String segment : classPath) {
            EntityAttribute attribute = entity == null ? null : entity.getAttribute(segment);
            if (attribute == null || !(attribute.getType() instanceof Entity)) {
                return null;
            }
            entity = (Entity) attribute.getType();
        }

        return entity;
    }
}
