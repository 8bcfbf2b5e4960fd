/*
 * Turns a Datatype into a small JSON reference object holding its package, class name, FQN and
 * label. When the datatype is an Entity, the entity name is added. A null input gives JSON null,
 * not an empty object.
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

    public static JsonElement serialize(Datatype src) {
        if (src == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject result = new JsonObject();
        result.addProperty(PACKAGE_NAME, src.getPackageName());
        result.addProperty(CLASS_NAME, src.getClassName());
        result.addProperty(FQN, src.getFqn());
        result.addProperty(LABEL, src.getLabel());

        // Datatypes that are not entities get no entityName key at all.
        if (src instanceof Entity) {
            result.addProperty(ENTITY_NAME, ((Entity) src).getName());
        }
        return result;
    }
}
