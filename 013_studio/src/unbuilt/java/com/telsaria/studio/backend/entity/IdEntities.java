/*
 * Maps entity classes to identifier kinds by checking fully qualified names against six fixed
 * base-entity class names. isBaseIdEntity tests a class itself, and resolveIdType walks up its
 * parent chain. findBaseEntity goes the other way, from an IdType to the matching base entity in a
 * project.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.Project;

import java.util.Objects;

import javax.annotation.Nullable;

public class IdEntities {

    public static final String ID_TYPE_KEY = "idType";

    public static final String BASE_STRING_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseStringIdEntity";
    public static final String BASE_INTEGER_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseIntegerIdEntity";
    public static final String BASE_LONG_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseLongIdEntity";
    public static final String BASE_GENERIC_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseGenericIdEntity";
    public static final String BASE_UUID_ENTITY = "com.telsaria.cuba.core.entity.BaseUuidEntity";
    public static final String BASE_IDENTITY_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseIdentityIdEntity";

    /**
     * Only an exact name match counts; a subclass of one of these bases returns false.
     */
    public static boolean isBaseIdEntity(ClassMetadata clazz) {
        String name = clazz.getFqn();
        return BASE_STRING_ID_ENTITY.equals(name)
                || BASE_INTEGER_ID_ENTITY.equals(name)
                || BASE_LONG_ID_ENTITY.equals(name)
                || BASE_GENERIC_ID_ENTITY.equals(name)
                || BASE_UUID_ENTITY.equals(name)
                || BASE_IDENTITY_ID_ENTITY.equals(name);
    }

    @Nullable
    public static IdType resolveIdType(ClassMetadata clazz) {
        ClassMetadata entity = clazz;
        // Walks from the class up through getParent until a known base is found; a null entity or
        // a null fqn ends the walk with null. For example, Foo extends BaseLongIdEntity gives LONG
        // on the second step.
        while (entity != null && entity.getFqn() != null) {
            switch (entity.getFqn()) {
                case BASE_UUID_ENTITY:
                    return IdType.UUID;
                case BASE_STRING_ID_ENTITY:
                    return IdType.STRING;
                case BASE_LONG_ID_ENTITY:
                    return IdType.LONG;
                case BASE_INTEGER_ID_ENTITY:
                    return IdType.INTEGER;
                case BASE_IDENTITY_ID_ENTITY:
                    return IdType.IDENTITY;
                default:
                    // The generic base is handled in default. It yields EMBEDDED only when the
                    // starting class, not the current ancestor, has a composite key type;
                    // otherwise the walk continues to the generic base's parent.
                    if (Objects.equals(BASE_GENERIC_ID_ENTITY, entity.getFqn()) &&
                            clazz.getCompKeyType() != null) {
                        return IdType.EMBEDDED;
                    }
                    entity = entity.getParent();
            }
        }
        return null;
    }

    @Nullable
    public static ClassMetadata findBaseEntity(IdType idType, Project metadata) {
        // idType must be non-null, because a switch on a null enum throws NullPointerException.
        switch (idType) {
            case UUID:
                // UUID is looked up as the project's standard entity rather than by
                // BASE_UUID_ENTITY's name.
                return EntityUtils2.findStandardEntity(metadata);
            case STRING:
                return EntityUtils2.findEntity(metadata, BASE_STRING_ID_ENTITY);
            case LONG:
                return EntityUtils2.findEntity(metadata, BASE_LONG_ID_ENTITY);
            case INTEGER:
                return EntityUtils2.findEntity(metadata, BASE_INTEGER_ID_ENTITY);
            case IDENTITY:
                return EntityUtils2.findEntity(metadata, BASE_IDENTITY_ID_ENTITY);
            case EMBEDDED:
                return EntityUtils2.findEntity(metadata, BASE_GENERIC_ID_ENTITY);
            default:
                return null;
        }
    }
}
