/*
 * Writes an entity as a flat JSON object for Gson. Scalar settings become named properties, while
 * the id attribute name and the attribute list go through the serialization context, so any
 * adapters registered on that Gson apply to them.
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
    public JsonElement serialize(Entity entity, Type type, JsonSerializationContext jsonSerializationContext) {
        // Null input yields JSON null rather than an empty object.
        if (entity == null) {
            return JsonNull.INSTANCE;
        }

        JsonObject jsonObject = new JsonObject();
        // String getters that return null still produce the key, with a JSON null value, because
        // Gson's addProperty maps a null value to JsonNull.
        jsonObject.addProperty("name", entity.getName());
        jsonObject.addProperty("className", entity.getClassName());
        jsonObject.addProperty("packageName", entity.getPackageName());
        jsonObject.addProperty("dataStore", entity.getDataStoreName());
        jsonObject.addProperty("table", entity.getTable());
        jsonObject.addProperty("discriminator", entity.getDiscriminator());
        jsonObject.addProperty("updatable", entity.isUpdatableEx());
        jsonObject.addProperty("creatable", entity.isCreatable());
        jsonObject.addProperty("hasUuid", entity.isHasUuid());
        jsonObject.addProperty("softDelete", entity.isSoftDelete());
        jsonObject.addProperty("versioned", entity.isVersioned());
        jsonObject.addProperty("embeddable", entity.isEmbeddable());
        jsonObject.addProperty("persistentEntity", entity.isPersistentEntity());
        jsonObject.addProperty("replaceParent", entity.isReplaceParent());
        jsonObject.addProperty("systemLevel", entity.isSystemLevel());
        jsonObject.addProperty("namePattern", entity.getNamePattern());
        jsonObject.addProperty("mappedSuperclass", entity.isMappedSuperclass());
        jsonObject.addProperty("fqn", entity.getFqn());
        jsonObject.addProperty("imported", entity.isImported());
        // Unlike the string properties, inheritanceType and the parent fields are omitted entirely
        // when absent, so consumers must treat a missing key as none.
        if (entity.getInheritanceType() != null) {
            jsonObject.addProperty("inheritanceType", entity.getInheritanceType().toString());
        }
        // The parent is referenced only by package and class name, not serialized in full, so the
        // output holds no nested copy of the parent entity.
        if (entity.getParent() != null) {
            jsonObject.addProperty("parentPackage", entity.getParent().getPackageName());
            jsonObject.addProperty("parentClassName", entity.getParent().getClassName());
        }
        // When no id attribute is found, the key is left out rather than set to null.
        EntityAttribute idAttribute = EntityDesignHelper.getIdAttributeOrNull(entity);
        if (idAttribute != null) {
            jsonObject.add("idAttributeName", jsonSerializationContext.serialize(idAttribute.getName()));
        }
        // The context serializes the attributes, so their format depends on whatever adapter the
        // Gson instance has for that list type.
        jsonObject.add("attributes", jsonSerializationContext.serialize(entity.getAttributes()));

        return jsonObject;
    }
}
