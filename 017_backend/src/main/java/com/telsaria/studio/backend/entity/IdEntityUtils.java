/*
 * Maps an entity to the kind of identifier it uses by comparing fully qualified class names
 * against six fixed base-entity names, and maps an IdType back to the matching base entity of a
 * project. isBaseIdEntity checks only the entity's own name. findIdType climbs the parent chain
 * until a known base name matches. createBaseEntity passes the lookup to LegacyProjectUtil.
 */
package com.telsaria.studio.backend.entity;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;

import java.util.Objects;

import javax.annotation.Nullable;

public class IdEntityUtils {
    public static final String ID_TYPE_KEY = "idType";

    public static final String BASE_STRING_ID_ENTITY     = "com.telsaria.cuba.core.entity.BaseStringIdEntity";
    public static final String BASE_INTEGER_ID_ENTITY    = "com.telsaria.cuba.core.entity.BaseIntegerIdEntity";
    public static final String BASE_LONG_ID_ENTITY       = "com.telsaria.cuba.core.entity.BaseLongIdEntity";
    public static final String BASE_GENERIC_ID_ENTITY    = "com.telsaria.cuba.core.entity.BaseGenericIdEntity";
    public static final String BASE_UUID_ENTITY          = "com.telsaria.cuba.core.entity.BaseUuidEntity";
    public static final String BASE_IDENTITY_ID_ENTITY   = "com.telsaria.cuba.core.entity.BaseIdentityIdEntity";


    /**
     * True only when the entity's own fqn equals one of the six constants; ancestors are not
     * checked. A null fqn gives false, because equals is called on the constant, but the entity
     * itself must not be null.
     */
    public static boolean isBaseIdEntity(Entity entity) {
        String fqn = entity.getFqn();
        return BASE_STRING_ID_ENTITY.equals(fqn)
                || BASE_INTEGER_ID_ENTITY.equals(fqn)
                || BASE_LONG_ID_ENTITY.equals(fqn)
                || BASE_GENERIC_ID_ENTITY.equals(fqn)
                || BASE_UUID_ENTITY.equals(fqn)
                || BASE_IDENTITY_ID_ENTITY.equals(fqn);
    }

    @Nullable
    public static IdType findIdType(Entity entity) {
        // The walk starts with the entity itself and climbs getParent until a base name matches.
        // It stops and returns null when it reaches a null parent or a parent whose fqn is null.
        Entity parent = entity;
        while (parent != null && parent.getFqn() != null) {
            switch (parent.getFqn()) {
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
                    // The generic base counts as EMBEDDED only when the starting entity, not the
                    // ancestor being checked, has a composite key type. Otherwise the loop climbs
                    // past the generic base to its own parent; for example, an entity with no
                    // composite key type that extends BaseGenericIdEntity keeps searching above
                    // it.
                    if (Objects.equals(BASE_GENERIC_ID_ENTITY, parent.getFqn()) && entity.getCompKeyType() != null) {
                        return IdType.EMBEDDED;
                    } else {
                        parent = parent.getParent();
                    }
            }
        }

        return null;
    }

    /**
     * The UUID case uses the one-argument findBaseEntity, while every other case passes its base
     * class name. The default branch returns null, and a null idType throws when the enum switch
     * runs.
     */
    @Nullable
    public static Entity createBaseEntity(IdType idType, Project project) {
        switch (idType) {
            case UUID:
                return LegacyProjectUtil.findBaseEntity(project);
            case STRING:
                return LegacyProjectUtil.findBaseEntity(project, BASE_STRING_ID_ENTITY);
            case INTEGER:
                return LegacyProjectUtil.findBaseEntity(project, BASE_INTEGER_ID_ENTITY);
            case LONG:
                return LegacyProjectUtil.findBaseEntity(project, BASE_LONG_ID_ENTITY);
            case IDENTITY:
                return LegacyProjectUtil.findBaseEntity(project, BASE_IDENTITY_ID_ENTITY);
            case EMBEDDED:
                return LegacyProjectUtil.findBaseEntity(project, BASE_GENERIC_ID_ENTITY);
            default:
                return null;
        }
    }

}
