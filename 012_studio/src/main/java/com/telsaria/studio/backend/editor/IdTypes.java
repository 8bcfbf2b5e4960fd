/*
 * Maps entities to primary key types by the fixed base entity classes they extend, and maps key
 * types back to base entities. getIdType walks an entity's parent chain until it finds a known
 * base class name, and isIdentity builds on that result. isBaseEntity tests only the entity's own
 * name. createBaseEntity goes from a key type to the project's default base entity for it.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Keys and utilities for entity PK types.
 */
public class IdTypes {

    public static final String ID_TYPE = "idType"; // NOSONAR

    /**
     * True only when the entity's own fully qualified name equals one of the seven base class
     * names; parents are not checked and a null name gives false. Unlike getIdType, this list does
     * not include AbstractNotPersistentEntity.
     */
    public static boolean isBaseEntity(Entity entity) {
        String fqn = entity.getFqn();
        return "com.telsaria.cuba.core.entity.BaseStringIdEntity".equals(fqn)
                || "com.telsaria.cuba.core.entity.BaseIntegerIdEntity".equals(fqn)
                || "com.telsaria.cuba.core.entity.BaseLongIdEntity".equals(fqn)
                || "com.telsaria.cuba.core.entity.BaseGenericIdEntity".equals(fqn)
                || "com.telsaria.cuba.core.entity.BaseUuidEntity".equals(fqn)
                || "com.telsaria.cuba.core.entity.BaseIdentityIdEntity".equals(fqn)
                || "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity".equals(fqn);
    }
    
    /**
     * Returns null when the chain ends, or reaches an entity with a null name, before any known
     * base class. Example: an entity whose parent is BaseLongIdEntity misses every case on the
     * first pass, moves to its parent, and returns LONG on the second pass.
     */
    @Nullable
    public static IdType getIdType(Entity entity) {
        Entity current = entity;
        while (current != null && current.getFqn() != null) {
            switch (current.getFqn()) {
                case "com.telsaria.cuba.core.entity.BaseUuidEntity":
                case "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity":
                    return IdType.UUID;
                case "com.telsaria.cuba.core.entity.BaseStringIdEntity":
                    return IdType.STRING;
                case "com.telsaria.cuba.core.entity.BaseLongIdEntity":
                    return IdType.LONG;
                case "com.telsaria.cuba.core.entity.BaseIntegerIdEntity":
                    return IdType.INTEGER;
                case "com.telsaria.cuba.core.entity.BaseIdentityIdEntity":
                    return IdType.LONG_IDENTITY;
                case "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity":
                    return IdType.INTEGER_IDENTITY;
                default:
                    // For the generic base the key type is read from the starting entity, not from
                    // the base class: a composite key type gives EMBEDDED, otherwise UNKNOWN.
                    if (Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", current.getFqn())) {
                        if (entity.getCompKeyType() != null) {
                            return IdType.EMBEDDED;
                        } else {
                            return IdType.UNKNOWN;
                        }
                    }

                    current = current.getParent();
            }
        }
        return null;
    }

    public static boolean isIdentity(Entity entity){
        // A null result from getIdType gives false.
        IdType idType = getIdType(entity);
        return idType == IdType.LONG_IDENTITY || idType == IdType.INTEGER_IDENTITY;
    }

    @Nullable
    public static Entity createBaseEntity(IdType idType, Project project){
        // Every constant has a case, so default is reached only by constants added later; a null
        // idType throws NullPointerException at the switch. EMBEDDED and UNKNOWN share the generic
        // base, and only UUID uses the project's default superclass instead of a named base class.
        switch (idType){
            case EMBEDDED:
            case UNKNOWN:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseGenericIdEntity");
            case INTEGER:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseIntegerIdEntity");
            case LONG:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseLongIdEntity");
            case LONG_IDENTITY:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
            case INTEGER_IDENTITY:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity");
            case STRING:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseStringIdEntity");
            case UUID:
                return EntityDesignHelper.getDefaultSuperclassEntity(project);
            default:
                return null;
        }
    }
}
