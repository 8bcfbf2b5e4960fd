package com.telsaria.studio.backend.autocompleate;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.util.Arrays;

import javax.annotation.Nullable;

public class EntitySuggestionHelper {
    /**
     * The last part is still being typed unless the path ends with ".". For example, "a.b" with
     * [a, b] gives [a], "a.b." with [a, b] gives [a, b], and "a" gives [].
     */
    public static String[] getTraversedFields(String attrPath, String[] parts) {
        if (parts.length == 1 && !attrPath.endsWith(".")) {
            return new String[0];
        }
        return attrPath.endsWith(".")
                ? parts
                : Arrays.copyOf(parts, parts.length - 1);
    }

    @Nullable
    public static Entity getTargetEntity(Entity owner, String[] traversedFields) {
        if (traversedFields.length == 0) {
            return owner;
        }

        Entity curEntity = owner;

        for (String traversedField : traversedFields) {
            EntityAttribute attribute = curEntity == null ? null : curEntity.getAttributeEx(traversedField);
            if (attribute != null && attribute.getType() instanceof Entity) {
                curEntity = (Entity) attribute.getType();
            } else {
                return null;
            }
        }
        return curEntity;
    }
}
