/*
 * Writes a datatype as a compact reference object holding its package, class name, fqn and label,
 * adding entityName when the datatype is an entity. It is a plain static helper rather than a
 * registered adapter, so it never goes through the Gson context.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.common.model.Entity;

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
        JsonObject json = new JsonObject();
        json.addProperty(PACKAGE_NAME, datatype.getPackageName());
        json.addProperty(CLASS_NAME, datatype.getClassName());
        json.addProperty(FQN, datatype.getFqn());
        json.addProperty(LABEL, datatype.getLabel());
        // An entity type yields only its name here, not its attributes, so attribute types stay
        // shallow.
        if (datatype instanceof Entity) {
            Entity entity = (Entity) datatype;
            json.addProperty(ENTITY_NAME, entity.getName());
        }
        return json;
    }
}
