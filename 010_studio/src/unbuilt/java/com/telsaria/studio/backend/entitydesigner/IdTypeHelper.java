/*
 * Sorts entities by the primary-key kind of the framework base entity they descend from, and maps
 * such a kind back to a base entity in a project. getIdType walks an entity's parent chain until
 * it meets a known base class name. isIdentityType builds on that result, while isBaseIdEntity
 * checks only the entity's own name. findBaseEntity goes the other way and looks the base entity
 * up through EntitySchemaHelper.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;

import java.util.Objects;

import javax.annotation.Nullable;

public class IdTypeHelper {
    public static final String ID_TYPE_KEY = "idType";

    /**
     * True only when the entity itself is one of the seven listed base classes; ancestors are not
     * checked. AbstractNotPersistentEntity, which getIdType maps to UUID, is not among them.
     */
    public static boolean isBaseIdEntity(Entity entity) {
        String fqn = entity.getFqn();
        return ("com.telsaria.cuba.core.entity.BaseStringIdEntity".equals(fqn)
                || "com.telsaria.cuba.core.entity.BaseIntegerIdEntity".equals(fqn)
                || "com.telsaria.cuba.core.entity.BaseLongIdEntity".equals(fqn)
                || "com.telsaria.cuba.core.entity.BaseGenericIdEntity".equals(fqn)
                || "com.telsaria.cuba.core.entity.BaseUuidEntity".equals(fqn)
                || "com.telsaria.cuba.core.entity.BaseIdentityIdEntity".equals(fqn)
                || "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity".equals(fqn));
    }

    @Nullable
    public static IdType getIdType(Entity entity) {
        // walk up the parent chain until a known base entity is reached
        Entity processedEntity = entity;
        // Returns null once the chain reaches a null parent or an entity without a fully qualified
        // name, as for a class whose ancestors are all outside the known set.
        while (processedEntity != null && processedEntity.getFqn() != null) {
            switch (processedEntity.getFqn()) {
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
                    if (Objects.equals("com.telsaria.cuba.core.entity.BaseGenericIdEntity", processedEntity.getFqn())) {
                        // The composite key type is read from the entity passed in, not from the
                        // ancestor now being examined. So a subclass of BaseGenericIdEntity with a
                        // composite key type yields EMBEDDED, and one without yields UNKNOWN.
                        if (entity.getCompKeyType() != null) {
                            return IdType.EMBEDDED;
                        } else {
                            return IdType.UNKNOWN;
                        }
                    }
                    processedEntity = processedEntity.getParent();
            }
        }
        return null;
    }

    public static boolean isIdentityType(Entity entity) {
        IdType idType = IdTypeHelper.getIdType(entity);

        return idType == IdType.LONG_IDENTITY || idType == IdType.INTEGER_IDENTITY;
    }

    @Nullable
    public static Entity findBaseEntity(IdType idType, Project project) {
        // idType must not be null, since a switch on a null enum throws NullPointerException.
        // EMBEDDED and UNKNOWN both map to BaseGenericIdEntity, mirroring how getIdType produces
        // them.
        switch (idType) {
            case UUID:
                return EntitySchemaHelper.findStandardEntity(project);
            case STRING:
                return EntitySchemaHelper.findEntityByFqn(project, "com.telsaria.cuba.core.entity.BaseStringIdEntity");
            case LONG:
                return EntitySchemaHelper.findEntityByFqn(project, "com.telsaria.cuba.core.entity.BaseLongIdEntity");
            case INTEGER:
                return EntitySchemaHelper.findEntityByFqn(project, "com.telsaria.cuba.core.entity.BaseIntegerIdEntity");
            case LONG_IDENTITY:
                return EntitySchemaHelper.findEntityByFqn(project, "com.telsaria.cuba.core.entity.BaseIdentityIdEntity");
            case INTEGER_IDENTITY:
                return EntitySchemaHelper.findEntityByFqn(project, "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity");
            case EMBEDDED:
            case UNKNOWN:
                return EntitySchemaHelper.findEntityByFqn(project, "com.telsaria.cuba.core.entity.BaseGenericIdEntity");
        }

        return null;
    }

}
