/*
 * Maps entity classes to the kind of primary key they use, and maps each key kind back to the
 * framework base class that provides it. The two getIdType overloads walk the inheritance chain,
 * one over IntelliJ PSI classes and one over the Studio Entity model, and return at the first
 * known base class. The isIdentityIdType checks build on them. getDefaultParentFqn and
 * getDefaultParent go the other way, from IdType to a parent class name or a resolved project
 * Entity. All lookups compare against the string constants at the end of the class.
 */
package com.telsaria.studio.backend.ed;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiClass;

import java.util.Objects;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public class IdTypeHelper {

    /**
     * Matches only the seven base-id class names. StandardEntity and AbstractNotPersistentEntity
     * are not among them, so subclasses and those two return false.
     */
    public static boolean isBaseIdEntity(Entity entity) {
        String fqn = entity.getFqn();
        return Objects.equals(DEFAULT_BASE_STRING_ID_ENTITY, fqn)
        || Objects.equals(DEFAULT_BASE_INTEGER_ID_ENTITY, fqn)
        || Objects.equals(DEFAULT_BASE_LONG_ID_ENTITY, fqn)
        || Objects.equals(DEFAULT_BASE_GENERIC_ID_ENTITY, fqn)
        || Objects.equals(DEFAULT_BASE_UUID_ENTITY, fqn)
        || Objects.equals(DEFAULT_BASE_IDENTITY_ENTITY, fqn)
        || Objects.equals(DEFAULT_BASE_INT_IDENTITY_ENTITY, fqn);
    }

    @Nullable
    public static IdType getIdType(PsiClass entity) {
        // The walk starts at the entity itself, so a class that is one of the base classes maps
        // directly. For Foo extends BaseLongIdEntity, Foo falls to default, the walk climbs one
        // level, and the result is LONG.
        PsiClass superClazz = entity;
        // Returns null when the chain runs out or reaches a class without a qualified name before
        // any known base class.
        while (superClazz != null && superClazz.getQualifiedName() != null) {
            switch (superClazz.getQualifiedName()) {
                case DEFAULT_BASE_UUID_ENTITY:
                case ABSTRACT_NOT_PERSISTENT_ENTITY_FQN:
                    return IdType.UUID;
                case DEFAULT_BASE_STRING_ID_ENTITY:
                    return IdType.STRING;
                case DEFAULT_BASE_IDENTITY_ENTITY:
                    return IdType.LONG_IDENTITY;
                case DEFAULT_BASE_INT_IDENTITY_ENTITY:
                    return IdType.INTEGER_IDENTITY;
                case DEFAULT_BASE_LONG_ID_ENTITY:
                    return IdType.LONG;
                case DEFAULT_BASE_INTEGER_ID_ENTITY:
                    return IdType.INTEGER;
                default:
                    if (Objects.equals(DEFAULT_BASE_GENERIC_ID_ENTITY, superClazz.getQualifiedName())) {
                        // The composite key is looked up on the original entity, not on the
                        // generic base class where the walk stopped; without one the result is
                        // UNKNOWN.
                        return MetadataUtil.getCompKeyType(entity) != null ? IdType.EMBEDDED : IdType.UNKNOWN;
                    }
                    PsiClass finalSuperClass = superClazz;
                    // The superclass is read through MetadataUtil.ra as a Computable rather than
                    // by calling getSuperClass directly.
                    superClazz = MetadataUtil.ra((Computable<PsiClass>) finalSuperClass::getSuperClass);
                    break;
            }
        }
        return null;
    }

    @Nullable
    public static IdType getIdType(Entity entity) {
        Entity superClazz = entity;
        // Same walk as the PSI overload, but it climbs via getParent on the model and returns null
        // when the parent chain ends.
        while (superClazz != null && superClazz.getFqn() != null) {
            switch (superClazz.getFqn()) {
                case DEFAULT_BASE_UUID_ENTITY:
                case ABSTRACT_NOT_PERSISTENT_ENTITY_FQN:
                    return IdType.UUID;
                case DEFAULT_BASE_STRING_ID_ENTITY:
                    return IdType.STRING;
                case DEFAULT_BASE_IDENTITY_ENTITY:
                    return IdType.LONG_IDENTITY;
                case DEFAULT_BASE_INT_IDENTITY_ENTITY:
                    return IdType.INTEGER_IDENTITY;
                case DEFAULT_BASE_LONG_ID_ENTITY:
                    return IdType.LONG;
                case DEFAULT_BASE_INTEGER_ID_ENTITY:
                    return IdType.INTEGER;
                default:
                    if (Objects.equals(DEFAULT_BASE_GENERIC_ID_ENTITY, superClazz.getFqn())) {
                        // As in the PSI overload, getCompKeyType is read from the starting entity.
                        return entity.getCompKeyType() != null ? IdType.EMBEDDED : IdType.UNKNOWN;
                    }
                    superClazz = superClazz.getParent();
                    break;
            }
        }
        return null;
    }

    public static boolean isIdentityIdType(PsiClass entity) {
        IdType idType = getIdType(entity);
        // A null result, meaning no known base class, counts as not identity.
        return idType == IdType.INTEGER_IDENTITY || idType == IdType.LONG_IDENTITY;
    }

    public static boolean isIdentityIdType(Entity entity) {
        IdType idType = getIdType(entity);
        return idType == IdType.INTEGER_IDENTITY || idType == IdType.LONG_IDENTITY;
    }

    @Nullable
    public static String getDefaultParentFqn(IdType idType) {
        // A null idType makes this switch throw NullPointerException; null is returned for any
        // constant not listed below.
        switch (idType) {
            case UUID:
                // UUID maps to StandardEntity rather than BaseUuidEntity, so passing the result
                // back through getIdType need not return UUID directly.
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
            case EMBEDDED:
            // EMBEDDED and UNKNOWN share the generic base class; the two are told apart later only
            // by whether a composite key type exists.
            case UNKNOWN:
                return DEFAULT_BASE_GENERIC_ID_ENTITY;
        }
        return null;
    }

    @NotNull
    public static Entity getDefaultParent(@NotNull IdType idType, StudioProject project) {
        switch (idType) {
            case UUID:
                // UUID resolves through the project's default superclass lookup; every other kind
                // resolves a project entity by the base-class name below.
                return EntityDesignHelper.getDefaultSuperclassEntity(project);
            case STRING:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, DEFAULT_BASE_STRING_ID_ENTITY);
            case LONG:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, DEFAULT_BASE_LONG_ID_ENTITY);
            case INTEGER:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, DEFAULT_BASE_INTEGER_ID_ENTITY);
            case LONG_IDENTITY:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, DEFAULT_BASE_IDENTITY_ENTITY);
            case INTEGER_IDENTITY:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, DEFAULT_BASE_INT_IDENTITY_ENTITY);
            case EMBEDDED:
            case UNKNOWN:
                return EntityDesignHelper.getDefaultBaseProjectEntity(project, DEFAULT_BASE_GENERIC_ID_ENTITY);
        }
        // Reached only for a constant not handled above, despite the NotNull annotation on the
        // method.
        return null;
    }

    public static final String ID_TYPE = "idType";
    public static final String DEFAULT_SUPERCLASS_FQN = "com.telsaria.cuba.core.entity.StandardEntity";

    public static final String DEFAULT_BASE_STRING_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseStringIdEntity";
    public static final String DEFAULT_BASE_INTEGER_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseIntegerIdEntity";
    public static final String DEFAULT_BASE_LONG_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseLongIdEntity";
    public static final String DEFAULT_BASE_GENERIC_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseGenericIdEntity";
    public static final String DEFAULT_BASE_UUID_ENTITY = "com.telsaria.cuba.core.entity.BaseUuidEntity";
    public static final String DEFAULT_BASE_IDENTITY_ENTITY = "com.telsaria.cuba.core.entity.BaseIdentityIdEntity";
    public static final String DEFAULT_BASE_INT_IDENTITY_ENTITY = "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity";

    public static final String ABSTRACT_NOT_PERSISTENT_ENTITY_FQN = "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity";

}
