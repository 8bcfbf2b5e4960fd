/*
 * Maps an entity to its id kind by walking its parent chain to one of a fixed set of base id
 * entity classes, and maps an id kind back to the base entity a new entity should extend. IdType
 * pairs each kind with its generic type text and with a caption that toString returns.
 */
package com.telsaria.studio.backend.ed;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;

import java.util.Objects;

import javax.annotation.Nullable;

public class IdTypeHelper {
    public static final String ID_TYPE = "idType";

    /**
     * Kinds built with one argument use the type text as caption; the identity kinds differ, e.g.
     * LONG_IDENTITY has type "IdProxy<Long>" and caption "Long Identity".
     */
    public static enum IdType {
        UUID("UUID"),
        STRING("String"),
        INTEGER("Integer"),
        LONG("Long"),
        LONG_IDENTITY("IdProxy<Long>", "Long Identity"),
        INTEGER_IDENTITY("IdProxy<Integer>", "Integer Identity"),
        EMBEDDED("Embedded"),
        UNKNOWN("Unknown");

        public static IdType getDefault() {
            return UUID;
        }

        private String genericType;
        private String caption;

        IdType(String genericType) {
            this(genericType, genericType);
        }

        IdType(String genericType, String caption) {
            this.genericType = genericType;
            this.caption = caption;
        }

        public String getGenericType() {
            return genericType;
        }

        /**
         * Returns the caption, not the constant name, so STRING prints as "String".
         */
        @Override
        public String toString() {
            return caption;
        }
    }

    /**
     * True only for the seven listed classes by exact name; subclasses of them give false, and
     * AbstractNotPersistentEntity is not included although getIdType treats it as UUID.
     */
    public static boolean isBaseIdEntity(Entity entity) {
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
     * The entity itself is checked first, then each parent, and the first known class wins.
     * Example: an entity whose parent is BaseLongIdEntity gives LONG on the second step. Null is
     * returned when the chain ends or reaches a null name without a match.
     */
    @Nullable
    public static IdType getIdType(Entity entity) {
        // walks up the parent chain until a known base id entity is found
        Entity parent = entity;
        while (parent != null && parent.getFqn() != null) {
            switch (parent.getFqn()) {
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
                    // For BaseGenericIdEntity the answer depends on the starting entity, not the
                    // ancestor: EMBEDDED if it has a composite key type, otherwise UNKNOWN.
                    if (Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", parent.getFqn())) {
                        if (entity.getCompKeyType() != null) {
                            return IdType.EMBEDDED;
                        } else {
                            return IdType.UNKNOWN;
                        }
                    }
                    parent = parent.getParent();
            }
        }
        return null;
    }

    /**
     * A null id type gives false.
     */
    public static boolean isIdentityIdType(Entity entity) {
        IdType idType = IdTypeHelper.getIdType(entity);
        return idType == IdType.LONG_IDENTITY || idType == IdType.INTEGER_IDENTITY;
    }

    /**
     * idType must be non-null, since switching on null throws NullPointerException. UUID uses the
     * project's default superclass; the other kinds look up their named base class, with EMBEDDED
     * and UNKNOWN both mapping to BaseGenericIdEntity.
     */
    @Nullable
    public static Entity getDefaultParent(IdType idType, Project project) {
        switch (idType) {
            case UUID:
                return EntityDesignHelper.getDefaultSuperclassEntity(project);
            case STRING:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseStringIdEntity");
            case LONG:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseLongIdEntity");
            case INTEGER:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseIntegerIdEntity");
            case LONG_IDENTITY:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
            case INTEGER_IDENTITY:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity");
            case EMBEDDED:
            case UNKNOWN:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, "com.telsaria.cuba.core.entity.BaseGenericIdEntity");
            default:
                return null;
        }
    }
}
