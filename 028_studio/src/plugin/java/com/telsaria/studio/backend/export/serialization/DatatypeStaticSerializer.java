/*
 * Turns a datatype into a short JSON reference holding its package, class name, fqn and label, and
 * adds the entity name when the datatype is an entity. It is a plain static helper that is not
 * registered with Gson. EntityAttributeSerializer calls it directly for an attribute's type.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;

public class DatatypeStaticSerializer {
    private static final String PACKAGE_NAME = "packageName";
    private static final String CLASS_NAME = "className";
    private static final String FQN = "fqn";
    private static final String LABEL = "label";
    private static final String ENTITY_NAME = "entityName";

    public static JsonElement serialize(Datatype datatype) {
        if (datatype == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty(PACKAGE_NAME, datatype.getPackageName());
        object.addProperty(CLASS_NAME, datatype.getClassName());
        object.addProperty(FQN, datatype.getFqn());
        object.addProperty(LABEL, datatype.getLabel());

        // Only entities get entityName. An entity type stays a reference here instead of the full
        // object with attributes that EntitySerializer would write.
        if (datatype instanceof Entity) {
            object.addProperty(ENTITY_NAME, ((Entity) datatype).getName());
        }

        return object;
    }
}
