/*
 * Turns a ClassInfo into a short JSON reference made of its package, class name, fqn and label,
 * and adds the entity name when the value is an Entity. It is a static helper that other
 * serializers call directly, and it is not registered with Gson.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.ClassInfo;

public class DatatypeStaticSerializer {
    private static final String PACKAGE_NAME = "packageName";
    private static final String CLASS_NAME = "className";
    private static final String FQN = "fqn";
    private static final String LABEL = "label";
    private static final String ENTITY_NAME = "entityName";

    public static JsonElement serialize(ClassInfo classInfo) {
        if (classInfo == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty(PACKAGE_NAME, classInfo.getPackageName());
        object.addProperty(CLASS_NAME, classInfo.getClassName());
        object.addProperty(FQN, classInfo.getFqn());
        object.addProperty(LABEL, classInfo.getLabel());
        // Only entities get entityName; any other ClassInfo gets just the four common fields.
        if (classInfo instanceof Entity) {
            object.addProperty(ENTITY_NAME, ((Entity) classInfo).getName());
        }

        return object;
    }
}
