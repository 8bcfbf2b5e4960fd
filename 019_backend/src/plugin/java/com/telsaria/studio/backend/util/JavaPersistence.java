/*
 * Holds fully qualified annotation and type names, annotation attribute names and standard entity
 * attribute names as plain strings for annotation lookups, as EntityUtil does with TABLE. It also
 * offers two checks that classify an XML file by its root namespace. Because the names are plain
 * text, a lookup matches only names written exactly this way; nested types are written with a dot,
 * as in the fetch type and delete policy constants. The groups are JPA mapping annotations,
 * framework entity annotations, validation constraints, attribute names and DDL-related types.
 */
package com.telsaria.studio.backend.util;

import com.intellij.psi.xml.XmlFile;

public class JavaPersistence {

    /**
     * Marks a class as a JPA entity; MAPPED_SUPERCLASS and EMBEDDABLE below name the other two
     * persistent class kinds.
     */
    public static final String ENTITY = "javax.persistence.Entity";
    public static final String DESIGN_SUPPORT = "com.telsaria.cuba.core.global.DesignSupport";

    public static final String MAPPED_SUPERCLASS = "javax.persistence.MappedSuperclass";
    public static final String TABLE = "javax.persistence.Table";
    public static final String EMBEDDABLE = "javax.persistence.Embeddable";
    /**
     * EXTENDS and the other names under the framework's entity annotation package are framework
     * annotations rather than JPA ones, matched the same way.
     */
    public static final String EXTENDS = "com.telsaria.cuba.core.entity.annotation.Extends";
    /**
     * ID and EMBEDDED_ID are the two JPA ways to mark an identifier.
     */
    public static final String ID = "javax.persistence.Id";
    public static final String TEMPORAL = "javax.persistence.Temporal";
    public static final String PRIMARY_KEY_JOIN_COLUMN = "javax.persistence.PrimaryKeyJoinColumn";
    public static final String COLUMN = "javax.persistence.Column";
    public static final String JOIN_COLUMN = "javax.persistence.JoinColumn";
    public static final String EMBEDDED = "javax.persistence.Embedded";
    public static final String MANY_TO_ONE = "javax.persistence.ManyToOne";
    public static final String ONE_TO_ONE = "javax.persistence.OneToOne";
    public static final String ONE_TO_MANY = "javax.persistence.OneToMany";
    public static final String MANY_TO_MANY = "javax.persistence.ManyToMany";
    public static final String TRANSIENT = "javax.persistence.Transient";
    public static final String FETCH_TYPE = "javax.persistence.FetchType";
    /**
     * An enum constant rather than a type, written with its full type prefix; FETCH_ATTR below is
     * the attribute that carries such a value.
     */
    public static final String FETCH_TYPE_LAZY = "javax.persistence.FetchType.LAZY";
    public static final String ORDER_BY = "javax.persistence.OrderBy";
    public static final String BASIC = "javax.persistence.Basic";
    public static final String ATTRIBUTE_OVERRIDE = "javax.persistence.AttributeOverride";
    public static final String ATTRIBUTE_OVERRIDES = "javax.persistence.AttributeOverrides";
    public static final String ASSOCIATION_OVERRIDE = "javax.persistence.AssociationOverride";
    public static final String ASSOCIATION_OVERRIDES = "javax.persistence.AssociationOverrides";
    public static final String INHERITANCE = "javax.persistence.Inheritance";
    public static final String DISCRIMINATOR_TYPE = "javax.persistence.DiscriminatorType";
    public static final String DISCRIMINATOR_VALUE = "javax.persistence.DiscriminatorValue";
    public static final String DISCRIMINATOR_COLUMN = "javax.persistence.DiscriminatorColumn";
    /**
     * A bare enum constant name with no type prefix, unlike FETCH_TYPE_LAZY, so it must be
     * compared with the constant's simple name.
     */
    public static final String INHERITANCE_TYPE_JOINED = "JOINED";
    public static final String FETCH_ATTR = "fetch";

    public static final String SYSTEM_LEVEL = "com.telsaria.cuba.core.entity.annotation.SystemLevel";
    public static final String LOB = "javax.persistence.Lob";
    public static final String MAPS_ID = "javax.persistence.MapsId";
    public static final String ON_DELETE = "com.telsaria.cuba.core.entity.annotation.OnDelete";
    public static final String ON_DELETE_INVERSE = "com.telsaria.cuba.core.entity.annotation.OnDeleteInverse";
    /**
     * Qualified enum constant for the cascade delete policy, the value form used with the
     * ON_DELETE annotations above.
     */
    public static final String ON_DELETE_POLICY_CASCADE = "com.telsaria.cuba.core.global.DeletePolicy.CASCADE";
    public static final String LOOKUP = "com.telsaria.cuba.core.entity.annotation.Lookup";
    public static final String LISTENERS = "com.telsaria.cuba.core.entity.annotation.Listeners";
    public static final String CASE_CONVERSION = "com.telsaria.cuba.core.entity.annotation.CaseConversion";
    public static final String EMBEDDED_ID = "javax.persistence.EmbeddedId";
    public static final String COMPOSITION = "com.telsaria.chile.core.annotations.Composition";
    public static final String VERSION = "javax.persistence.Version";
    public static final String EMBEDDED_PARAMETERS = "com.telsaria.cuba.core.entity.annotation.EmbeddedParameters";
    public static final String JOIN_COLUMNS = "javax.persistence.JoinColumns";
    public static final String JOIN_TABLE = "javax.persistence.JoinTable";

    public static final String CURRENCY_VALUE = "com.telsaria.cuba.core.entity.annotation.CurrencyValue";
    public static final String PUBLISH_EVENTS = "com.telsaria.cuba.core.entity.annotation.PublishEntityChangedEvents";
    /**
     * A type name, not an annotation, unlike its neighbours.
     */
    public static final String ENTITY_CHANGED_EVENT = "com.telsaria.cuba.core.app.events.EntityChangedEvent";

    /**
     * Validation constraints follow; LENGTH, HIBERNATE_EMAIL and HIBERNATE_URL come from Hibernate
     * Validator, and NUMBER_FORMAT from the framework's own annotations.
     */
    public static final String PAST = "javax.validation.constraints.Past";
    public static final String FUTURE = "javax.validation.constraints.Future";
    public static final String NOT_NULL = "javax.validation.constraints.NotNull";
    public static final String MIN = "javax.validation.constraints.Min";
    public static final String MAX = "javax.validation.constraints.Max";
    public static final String SIZE = "javax.validation.constraints.Size";
    public static final String LENGTH = "org.hibernate.validator.constraints.Length";
    public static final String DECIMAL_MIN = "javax.validation.constraints.DecimalMin";
    public static final String DECIMAL_MAX = "javax.validation.constraints.DecimalMax";
    public static final String PATTERN = "javax.validation.constraints.Pattern";
    /**
     * Both the Hibernate and the standard Email annotation are listed, so a check through
     * VALIDATION_ANNOTATIONS accepts either.
     */
    public static final String HIBERNATE_EMAIL = "org.hibernate.validator.constraints.Email";
    public static final String EMAIL = "javax.validation.constraints.Email";
    public static final String DIGITS = "javax.validation.constraints.Digits";
    public static final String NUMBER_FORMAT = "com.telsaria.chile.core.annotations.NumberFormat";
    public static final String FUTURE_OR_PRESENT = "javax.validation.constraints.FutureOrPresent";
    public static final String NEGATIVE = "javax.validation.constraints.Negative";
    public static final String NEGATIVE_OR_ZERO = "javax.validation.constraints.NegativeOrZero";
    public static final String NOT_BLANK = "javax.validation.constraints.NotBlank";
    public static final String NOT_EMPTY = "javax.validation.constraints.NotEmpty";
    public static final String PAST_OR_PRESENT = "javax.validation.constraints.PastOrPresent";
    public static final String POSITIVE = "javax.validation.constraints.Positive";
    public static final String POSITIVE_OR_ZERO = "javax.validation.constraints.PositiveOrZero";
    public static final String HIBERNATE_URL = "org.hibernate.validator.constraints.URL";

    /**
     * Attribute names on column annotations, not annotation types.
     */
    public static final String UPDATABLE = "updatable";
    public static final String INSERTABLE = "insertable";

    public static final String ELEMENT_COLLECTION = "javax.persistence.ElementCollection";

    /**
     * Lists 22 of the constraint names above, including NUMBER_FORMAT; HIBERNATE_URL is declared
     * but is not among them, so a scan of this array does not see it.
     */
    public static final String[] VALIDATION_ANNOTATIONS = new String[] { PAST, FUTURE, NOT_NULL,
            MIN, MAX, SIZE, LENGTH, DECIMAL_MIN, DECIMAL_MAX, PATTERN, HIBERNATE_EMAIL, EMAIL,
            DIGITS, NUMBER_FORMAT, FUTURE_OR_PRESENT, NEGATIVE, NEGATIVE_OR_ZERO, NOT_BLANK,
            NOT_EMPTY, PAST_OR_PRESENT, POSITIVE, POSITIVE_OR_ZERO
    };

// fields
    public static final String ID_ATTR = "id";
    /**
     * Property names in camel case; NamingUtil.propertyToColumnName would turn createTs into
     * CREATE_TS.
     */
    public static final String UUID_ATTR = "uuid";
    public static final String VERSION_ATTR = "version";
    public static final String CREATE_TS_ATTR = "createTs";
    public static final String CREATED_BY_ATTR = "createdBy";
    public static final String UPDATE_TS_ATTR = "updateTs";
    public static final String UPDATED_BY_ATTR = "updatedBy";
    public static final String DELETE_TS_ATTR = "deleteTs";
    public static final String DELETED_BY_ATTR = "deletedBy";

// ddl
    public static final String DB_VIEW_FQN = "com.telsaria.cuba.core.global.DbView";
    /**
     * DDL-related framework types; the generation mode is a nested type written with a dot.
     */
    public static final String DDL_GENERATION_FQN = "com.telsaria.cuba.core.global.DdlGeneration";
    public static final String DB_SCRIPT_GENERATION_MODE_FQN ="com.telsaria.cuba.core.global.DdlGeneration.DbScriptGenerationMode";

    public static boolean isPersistence(XmlFile xmlFile) {
        String namespace = XmlHelper.getNamespace(xmlFile);
        // equals is called on the constant, so a null namespace gives false rather than an
        // exception, and any other namespace string is rejected.
        return "http://java.sun.com/xml/ns/persistence".equals(namespace);
    }

    public static boolean isMetadata(XmlFile xmlFile) {
        String namespace = XmlHelper.getNamespace(xmlFile);
        // Same exact comparison, against the framework metadata schema namespace.
        return "http://schemas.telsaria.com/cuba/metadata.xsd".equals(namespace);
    }
}
