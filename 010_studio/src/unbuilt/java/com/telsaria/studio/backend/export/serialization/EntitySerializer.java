/*
 * Writes an entity as a JSON object of its naming, table and persistence flags, followed by its
 * attributes. It is registered as a hierarchy adapter, so it also handles subclasses of Entity.
 * The attribute list is handed back to the Gson context, so each element is written by the adapter
 * that matches its type, which is EntityAttributeSerializer for EntityAttribute.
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
    public JsonElement serialize(Entity entity, Type type, JsonSerializationContext context) {
        if (entity == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject object = new JsonObject();
        // A string getter that returns null puts a JSON null here, and the default Gson setup
        // drops it from the output, so the set of keys can differ from one entity to the next.
        object.addProperty("name", entity.getName());
        object.addProperty("className", entity.getClassName());
        object.addProperty("packageName", entity.getPackageName());
        object.addProperty("dataStore", entity.getDataStoreName());
        object.addProperty("table", entity.getTable());
        object.addProperty("parentClassName", entity.getParentClassName());
        object.addProperty("discriminator", entity.getDiscriminator());
        object.addProperty("updatable", entity.isUpdatable());
        object.addProperty("creatable", entity.isCreatable());
        object.addProperty("hasUuid", entity.isHasUuid());
        object.addProperty("softDelete", entity.isSoftDelete());
        object.addProperty("versioned", entity.isVersioned());
        object.addProperty("reference", entity.getReference());
        object.addProperty("parentPackage", entity.getParentPackage());
        object.addProperty("embeddable", entity.isEmbeddable());
        object.addProperty("persistentEntity", entity.isPersistentEntity());
        object.addProperty("replaceParent", entity.isReplaceParent());
        object.addProperty("systemLevel", entity.isSystemLevel());
        object.addProperty("namePattern", entity.getNamePattern());
        object.addProperty("mappedSuperclass", entity.isMappedSuperclass());
        object.addProperty("fqn", entity.getFqn());
        object.addProperty("imported", entity.isImported());

        // Unlike the string fields, inheritanceType needs an explicit null check, because calling
        // toString on null would throw.
        if (entity.getInheritanceType() != null) {
            object.addProperty("inheritanceType", entity.getInheritanceType().toString());
        }

        object.add("attributes", context.serialize(entity.getAttributes()));
        return object;
    }
}
