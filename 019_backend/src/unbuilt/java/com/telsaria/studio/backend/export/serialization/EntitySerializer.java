/*
 * Gson serializer that writes an Entity as a flat JSON object. The object holds its names, storage
 * settings and flags, a reference to its parent, the name of its id attribute and its attribute
 * list. The id name and the attributes go through the serialization context, so adapters
 * registered on the Gson instance apply to them.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;

import java.lang.reflect.Type;

public class EntitySerializer implements JsonSerializer<Entity> {

    @Override
    public JsonElement serialize(Entity src, Type typeOfSrc, JsonSerializationContext context) {
        if (src == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject result = new JsonObject();

        result.addProperty("name", src.getName());
        result.addProperty("className", src.getClassName());
        result.addProperty("packageName", src.getPackageName());
        result.addProperty("dataStore", src.getDataStoreName());

        // table and discriminator can be null. addProperty stores a null string as JSON null, so
        // these keys are always present.
        result.addProperty("table", src.getTable());
        result.addProperty("discriminator", src.getDiscriminator());

        result.addProperty("updatable", src.isUpdatableEx());
        result.addProperty("creatable", src.isCreatable());
        result.addProperty("hasUuid", src.isHasUuid());
        result.addProperty("softDelete", src.isSoftDelete());
        result.addProperty("versioned", src.isVersioned());
        result.addProperty("embeddable", src.isEmbeddable());
        result.addProperty("persistentEntity", src.isPersistentEntity());
        result.addProperty("replaceParent", src.isReplaceParent());
        result.addProperty("systemLevel", src.isSystemLevel());

        result.addProperty("namePattern", src.getNamePattern());
        result.addProperty("mappedSuperclass", src.isMappedSuperclass());
        result.addProperty("fqn", src.getFqn());
        // inheritanceType, the parent keys and idAttributeName are left out entirely when absent,
        // so readers must treat a missing key as none.
        if (src.getInheritanceType() != null) {
            result.addProperty("inheritanceType", src.getInheritanceType().toString());
        }
        // Only the parent's package and class name are written, which keeps nesting at one level
        // and avoids walking the parent chain.
        if (src.getParent() != null) {
            result.addProperty("parentPackage", src.getParent().getPackageName());
            result.addProperty("parentClassName", src.getParent().getClassName());
        }

        EntityAttribute idAttributeName = EntityDesignHelper.getIdAttributeOrNull(src);
        if (idAttributeName != null) {
            result.add("idAttributeName", context.serialize(idAttributeName.getName()));
        }

        // The whole attribute list is handed to the context, which serializes each element with
        // the adapter Gson has for its type.
        result.add("attributes", context.serialize(src.getAttributes()));

        return result;
    }
}
