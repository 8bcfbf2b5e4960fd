/*
 * String constants for settings keys, fully qualified names of platform types, and the standard
 * entity attribute and column names. Holding these types as plain strings means nothing here loads
 * the classes they name. Attribute names are paired one-to-one with database column names.
 */
package com.telsaria.studio.common;

import java.util.Arrays;
import java.util.List;

public class CubaConstants {

    /**
     * Application property keys, not class names.
     */
    public static final String AVAILABLE_LOCALES = "cuba.availableLocales";
    public static final String LOCALE_SELECT_VISIBLE = "cuba.localeSelectVisible";

    public static final String DISPATCHER_SPRING_CONTEXT_CONFIG = "cuba.dispatcherSpringContextConfig";

    public static final String NEW_REST_API_FQN = "com.telsaria.cuba.restapi";

    /**
     * Despite its suffix, this holds an XML schema namespace URI rather than a class name.
     */
    public static final String SPRING_CONTEXT_FQN = "http://www.springframework.org/schema/context";

    public static final String METADATA_CONFIG = "cuba.metadataConfig";

    /**
     * Fully qualified names of base platform interfaces used to recognise entity, component and
     * datasource types.
     */
    public static final String ENTITY_FQN = "com.telsaria.cuba.core.entity.Entity";
    public static final String COMPONENT_FQN = "com.telsaria.cuba.gui.components.Component";
    public static final String DATASOURCE_FQN = "com.telsaria.cuba.gui.data.Datasource";

    public static final String CUBA_ROOT_PACKAGE = "com.telsaria.cuba";

    public static final String ID_ATTR = "id";
    public static final String UUID_ATTR = "uuid";
    public static final String VERSION_ATTR = "version";
    public static final String CREATE_TS_ATTR = "createTs";
    public static final String CREATED_BY_ATTR = "createdBy";
    public static final String UPDATE_TS_ATTR = "updateTs";
    public static final String UPDATED_BY_ATTR = "updatedBy";
    public static final String DELETE_TS_ATTR = "deleteTs";
    public static final String DELETED_BY_ATTR = "deletedBy";

    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove throws
     * UnsupportedOperationException. Its order is the order of the attribute constants above.
     */
    public static final List<String> SYSTEM_ATTR_NAMES = Arrays.asList(
            ID_ATTR,
            UUID_ATTR,
            VERSION_ATTR,
            CREATE_TS_ATTR,
            CREATED_BY_ATTR,
            UPDATE_TS_ATTR,
            UPDATED_BY_ATTR,
            DELETE_TS_ATTR,
            DELETED_BY_ATTR
    );

    /**
     * Column names in upper snake case, one per system attribute: createTs maps to CREATE_TS.
     */
    public static final String ID_COLUMN = "ID";
    public static final String UUID_COLUMN = "UUID";
    public static final String VERSION_COLUMN = "VERSION";
    public static final String CREATE_TS_COLUMN = "CREATE_TS";
    public static final String CREATED_BY_COLUMN = "CREATED_BY";
    public static final String UPDATE_TS_COLUMN = "UPDATE_TS";
    public static final String UPDATED_BY_COLUMN = "UPDATED_BY";
    public static final String DELETE_TS_COLUMN = "DELETE_TS";
    public static final String DELETED_BY_COLUMN = "DELETED_BY";

    /**
     * Interface names whose presence on an entity implies the matching system attributes.
     */
    public static final String VERSIONED_FQN = "com.telsaria.cuba.core.entity.Versioned";
    public static final String SOFT_DELETE_FQN = "com.telsaria.cuba.core.entity.SoftDelete";
    public static final String UPDATABLE_FQN = "com.telsaria.cuba.core.entity.Updatable";
    public static final String CREATABLE_FQN = "com.telsaria.cuba.core.entity.Creatable";
    public static final String HAS_UUID_FQN = "com.telsaria.cuba.core.entity.HasUuid";

    /**
     * Default superclasses, chosen by the kind of identifier an entity uses: string, integer,
     * long, generic, UUID or identity.
     */
    public static final String DEFAULT_SUPERCLASS_FQN = "com.telsaria.cuba.core.entity.StandardEntity";
    public static final String DEFAULT_EMBEDDABLE_FQN = "com.telsaria.cuba.core.entity.EmbeddableEntity";
    public static final String DEFAULT_BASE_STRING_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseStringIdEntity";
    public static final String DEFAULT_BASE_INTEGER_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseIntegerIdEntity";
    public static final String DEFAULT_BASE_LONG_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseLongIdEntity";
    public static final String DEFAULT_BASE_GENERIC_ID_ENTITY = "com.telsaria.cuba.core.entity.BaseGenericIdEntity";
    public static final String DEFAULT_BASE_UUID_ENTITY = "com.telsaria.cuba.core.entity.BaseUuidEntity";
    public static final String DEFAULT_BASE_IDENTITY_ENTITY = "com.telsaria.cuba.core.entity.BaseIdentityIdEntity";
    public static final String DEFAULT_BASE_INT_IDENTITY_ENTITY = "com.telsaria.cuba.core.entity.BaseIntIdentityIdEntity";

    public static final String ABSTRACT_NOT_PERSISTENT_ENTITY_FQN = "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity";
}
