/*
 * Turns an entity into a JSON object of its naming, storage and behaviour flags plus its attribute
 * list. It is registered as a hierarchy adapter, so subclasses of Entity are written the same way.
 * The attribute list is handed back to the Gson context, so each element goes through
 * EntityAttributeSerializer.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.common.model.Entity;

import java.lang.reflect.Type;

public class EntitySerializer implements JsonSerializer<Entity> {

    @Override
    public JsonElement serialize(Entity entity, Type typeOfSrc, JsonSerializationContext context) {
        if (entity == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject json = new JsonObject();

        json.addProperty("name", entity.getName());
        json.addProperty("className", entity.getClassName());
        json.addProperty("packageName", entity.getPackageName());
        // Only the data store's name is written, not a nested object.
        json.addProperty("dataStore", entity.getDataStoreName());
        json.addProperty("table", entity.getTable());
        json.addProperty("parentClassName", entity.getParentClassName());
        json.addProperty("discriminator", entity.getDiscriminator());
        json.addProperty("updatable", entity.isUpdatable());
        json.addProperty("creatable", entity.isCreatable());
        json.addProperty("hasUuid", entity.isHasUuid());
        json.addProperty("softDelete", entity.isSoftDelete());
        json.addProperty("versioned", entity.isVersioned());
        json.addProperty("reference", entity.getReference());
        json.addProperty("parentPackage", entity.getParentPackage());
        json.addProperty("embeddable", entity.isEmbeddable());
        json.addProperty("persistentEntity", entity.isPersistentEntity());
        json.addProperty("replaceParent", entity.isReplaceParent());
        json.addProperty("systemLevel", entity.isSystemLevel());
        json.addProperty("namePattern", entity.getNamePattern());
        json.addProperty("mappedSuperclass", entity.isMappedSuperclass());
        json.addProperty("fqn", entity.getFqn());
        json.addProperty("imported", entity.isImported());

        // When no inheritance type is set, the key is absent rather than null.
        if (entity.getInheritanceType() != null) {
            json.addProperty("inheritanceType", entity.getInheritanceType().toString());
        }

        // Serializing through the context keeps attribute output in one place. An attribute whose
        // type is an entity does not recurse back here, because its type is written by
        // DatatypeStaticSerializer.
        json.add("attributes", context.serialize(entity.getAttributes()));

        return json;
    }
}
