/*
 * Writes an entity as a JSON object holding its naming, table and flag settings, a flat reference
 * to its parent, and its attributes. Because it is a hierarchy adapter, every Entity subclass goes
 * through it. The attribute list is handed back to the Gson context, so each attribute is written
 * by EntityAttributeSerializer.
 */
package com.telsaria.studio.backend.export.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.telsaria.studio.backend.model.Entity;

import java.lang.reflect.Type;

public class EntitySerializer implements JsonSerializer<Entity> {

    @Override
    public JsonElement serialize(Entity entity, Type type, JsonSerializationContext context) {
        if (entity == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject object = new JsonObject();
        object.addProperty("name", entity.getName());
        object.addProperty("className", entity.getClassName());
        object.addProperty("packageName", entity.getPackageName());
        // The key is dataStore, but the value is only the data store's name, not a nested object.
        object.addProperty("dataStore", entity.getDataStoreName());
        object.addProperty("table", entity.getTable());
        object.addProperty("discriminator", entity.getDiscriminator());
        object.addProperty("updatable", entity.isUpdatable());
        object.addProperty("creatable", entity.isCreatable());
        object.addProperty("hasUuid", entity.isHasUuid());
        object.addProperty("softDelete", entity.isSoftDelete());
        object.addProperty("versioned", entity.isVersioned());
        object.addProperty("embeddable", entity.isEmbeddable());
        object.addProperty("persistentEntity", entity.isPersistentEntity());
        object.addProperty("replaceParent", entity.isReplaceParent());
        object.addProperty("systemLevel", entity.isSystemLevel());
        object.addProperty("namePattern", entity.getNamePattern());
        object.addProperty("mappedSuperclass", entity.isMappedSuperclass());
        object.addProperty("fqn", entity.getFqn());
        object.addProperty("imported", entity.isImported());
        // Inheritance type is added only when set, and is written with toString().
        if (entity.getInheritanceType() != null) {
            object.addProperty("inheritanceType", entity.getInheritanceType().toString());
        }
        // The parent is written as two flat strings, package and class name, and not as a nested
        // entity, so the parent's own attributes are not repeated here.
        if (entity.getParent() != null) {
            object.addProperty("parentPackage", entity.getParent().getPackageName());
            object.addProperty("parentClassName", entity.getParent().getClassName());
        }
        // context.serialize picks an adapter by each element's runtime class, so attributes reach
        // the EntityAttribute hierarchy adapter. A null list yields JSON null.
        object.add("attributes", context.serialize(entity.getAttributes()));

        return object;
    }
}
