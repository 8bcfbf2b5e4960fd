/*
 * Maps an entity class to the kind of identifier it uses by walking up its superclass chain until
 * it reaches one of the base classes named in the constants. It also maps an id kind back to the
 * base class a new entity should extend. The lookup works both on IDE class elements (PsiClass)
 * and on the project model's Entity, and the identity checks are built on that lookup. The IdType
 * enum holds a type text and a caption for each id kind.
 */
package com.telsaria.studio.backend.ed;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiClass;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Helper for working with id type of entity
 *
 */
public class IdTypeHelper {
    public static final String ID_TYPE = "idType";
    public static final String DEFAULT_SUPERCLASS_FQN = "com.telsaria.cuba.core.entity.StandardEntity";
    public static final String DEFAULT_BASE_STRING_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseStringIdEntity";
    public static final String DEFAULT_BASE_INTEGER_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseIntegerIdEntity";
    public static final String DEFAULT_BASE_LONG_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseLongIdEntity";
    public static final String DEFAULT_BASE_GENERIC_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseGenericIdEntity";
    public static final String DEFAULT_BASE_UUID_ENTITY = "com.telsaria.cuba.core.entity.BaseUuidEntity";
    public static final String DEFAULT_BASE_IDENTITY_ENTITY = "com.telsaria.cuba.core.entity.BaseIdentityIdEntity";
    public static final String DEFAULT_BASE_INT_IDENTITY_ENTITY = "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity";

    /**
     * This is not one of the id base classes, but getIdType treats it as a UUID root, and
     * isBaseIdEntity does not list it.
     */
    public static final String ABSTRACT_NOT_PERSISTENT_ENTITY_FQN = "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity";

    /**
     * True only when the entity itself is one of the seven base id classes. Ancestors are not
     * checked, so a subclass of BaseUuidEntity gives false.
     */
    public static boolean isBaseIdEntity(Entity entity) {
        String fqn = entity.getFqn();
        return DEFAULT_BASE_STRING_ID_ENTITY.equals(fqn)
                || DEFAULT_BASE_INTEGER_ID_ENTITY.equals(fqn)
                || DEFAULT_BASE_LONG_ID_ENTITY.equals(fqn)
                || DEFAULT_BASE_GENERIC_ID_ENTITY.equals(fqn)
                || DEFAULT_BASE_UUID_ENTITY.equals(fqn)
                || DEFAULT_BASE_IDENTITY_ENTITY.equals(fqn)
                || DEFAULT_BASE_INT_IDENTITY_ENTITY.equals(fqn);
    }

    @Nullable
    public static IdType getIdType(PsiClass pc) {
        // Walks from pc towards the root, and the first class whose name matches a known base
        // decides the result. For a class extending a project entity that extends
        // BaseLongIdEntity, the loop passes through the project entity and returns LONG. Returns
        // null when the chain ends, or reaches a class with no qualified name such as an anonymous
        // class, without a match.
        PsiClass current = pc;
        while (current != null && current.getQualifiedName() != null) {
            switch (current.getQualifiedName()) {
                case DEFAULT_BASE_UUID_ENTITY:
                case ABSTRACT_NOT_PERSISTENT_ENTITY_FQN:
                    return IdType.UUID;
                case DEFAULT_BASE_STRING_ID_ENTITY:
                    return IdType.STRING;
                case DEFAULT_BASE_LONG_ID_ENTITY:
                    return IdType.LONG;
                case DEFAULT_BASE_INTEGER_ID_ENTITY:
                    return IdType.INTEGER;
                case DEFAULT_BASE_IDENTITY_ENTITY:
                    return IdType.LONG_IDENTITY;
                case DEFAULT_BASE_INT_IDENTITY_ENTITY:
                    return IdType.INTEGER_IDENTITY;
                default:
                    // The generic base alone does not fix the key type. The composite key type is
                    // read from the starting class pc, not from the ancestor matched, giving
                    // EMBEDDED if one is present and UNKNOWN otherwise.
                    if (Objects.equals(DEFAULT_BASE_GENERIC_ID_ENTITY, current.getQualifiedName())) {
                        if (MetadataUtil.getCompKeyType(pc) != null) {
                            return IdType.EMBEDDED;
                        } else {
                            return IdType.UNKNOWN;
                        }
                    }
                    // Steps to the superclass through MetadataUtil.ra; a null superclass ends the
                    // loop.
                    current = MetadataUtil.ra((Computable<PsiClass>) current::getSuperClass);
            }
        }
        return null;
    }

    @Nullable
    public static IdType getIdType(Entity entity) {
        // Same walk as the PsiClass overload, but over the model's parent links. Returns null when
        // no entity with a known name is reached or an fqn is null.
        Entity current = entity;
        while (current != null && current.getFqn() != null) {
            switch (current.getFqn()) {
                case DEFAULT_BASE_UUID_ENTITY:
                case ABSTRACT_NOT_PERSISTENT_ENTITY_FQN:
                    return IdType.UUID;
                case DEFAULT_BASE_STRING_ID_ENTITY:
                    return IdType.STRING;
                case DEFAULT_BASE_LONG_ID_ENTITY:
                    return IdType.LONG;
                case DEFAULT_BASE_INTEGER_ID_ENTITY:
                    return IdType.INTEGER;
                case DEFAULT_BASE_IDENTITY_ENTITY:
                    return IdType.LONG_IDENTITY;
                case DEFAULT_BASE_INT_IDENTITY_ENTITY:
                    return IdType.INTEGER_IDENTITY;
                default:
                    if (Objects.equals(DEFAULT_BASE_GENERIC_ID_ENTITY, current.getFqn())) {
                        // The composite key is read from the entity passed in, not from current.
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

    /**
     * Also false when getIdType returns null, for example for a class outside every known
     * hierarchy.
     */
    public static boolean isIdentityIdType(PsiClass pc) {
        IdType idType = getIdType(pc);
        return idType == IdType.LONG_IDENTITY || idType == IdType.INTEGER_IDENTITY;
    }

    public static boolean isIdentityIdType(Entity entity) {
        IdType idType = getIdType(entity);
        return idType == IdType.LONG_IDENTITY || idType == IdType.INTEGER_IDENTITY;
    }

    @Nullable
    public static String getDefaultParentFqn(IdType idType) {
        // A null idType throws NullPointerException at this switch. UUID maps to the default
        // superclass StandardEntity rather than to BaseUuidEntity, and UNKNOWN and EMBEDDED both
        // map to the generic base.
        switch (idType) {
            case UUID:
                return DEFAULT_SUPERCLASS_FQN;
            case STRING:
                return DEFAULT_BASE_STRING_ID_ENTITY;
            case LONG:
                return DEFAULT_BASE_LONG_ID_ENTITY;
            case INTEGER:
                return DEFAULT_BASE_INTEGER_ID_ENTITY;
            case LONG_IDENTITY:
                return DEFAULT_BASE_IDENTITY_ENTITY;
            case INTEGER_IDENTITY:
                return DEFAULT_BASE_INT_IDENTITY_ENTITY;
            case UNKNOWN:
            case EMBEDDED:
                return DEFAULT_BASE_GENERIC_ID_ENTITY;
            default:
                return null;
        }
    }

    @Nullable
    public static Entity getDefaultParent(IdType idType, StudioProject studioProject) {
        // Uses the same mapping as getDefaultParentFqn but resolves each class to a project Entity
        // through EntityDesignHelper. A null idType throws NullPointerException here too.
        switch (idType) {
            case UUID:
                return EntityDesignHelper.getDefaultSuperclassEntity(studioProject);
            case STRING:
                return EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, DEFAULT_BASE_STRING_ID_ENTITY);
            case LONG:
                return EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, DEFAULT_BASE_LONG_ID_ENTITY);
            case INTEGER:
                return EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, DEFAULT_BASE_INTEGER_ID_ENTITY);
            case LONG_IDENTITY:
                return EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, DEFAULT_BASE_IDENTITY_ENTITY);
            case INTEGER_IDENTITY:
                return EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, DEFAULT_BASE_INT_IDENTITY_ENTITY);
            case UNKNOWN:
            case EMBEDDED:
                return EntityDesignHelper.getDefaultBaseProjectEntity(studioProject, DEFAULT_BASE_GENERIC_ID_ENTITY);
            default:
                return null;
        }
    }

    /**
     * toString returns the caption rather than the constant name, so LONG_IDENTITY prints "Long
     * Identity" while getGenericType gives "IdProxy<Long>".
     */
    public enum IdType {
        UUID("UUID"),
        STRING("String"),
        INTEGER("Integer"),
        LONG("Long"),
        LONG_IDENTITY("IdProxy<Long>", "Long Identity"),
        INTEGER_IDENTITY("IdProxy<Integer>", "Integer Identity"),
        EMBEDDED("Embedded"),
        UNKNOWN("Unknown");
        private String genericType;
        private String caption;

        /**
         * Constants with one text use it for both fields, so STRING has genericType and caption
         * both "String".
         */
        IdType(String text) {
            this(text, text);
        }

        IdType(String genericType, String caption) {
            this.genericType = genericType;
            this.caption = caption;
        }

        /**
         * UUID is the default, and getDefaultParentFqn maps it to the default superclass.
         */
        public static IdType getDefault() {
            return UUID;
        }

        public String getGenericType() {
            return genericType;
        }

        @Override
        public String toString() {
            return caption;
        }
    }
}
