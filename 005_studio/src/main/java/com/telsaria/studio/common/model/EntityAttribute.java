/*
 * Holds the complete mapping description of one entity attribute: its column, relationship
 * cardinality, fetch and delete policies, validation flags, join columns and join table, numeric
 * and temporal settings, and annotation data that was not recognised. Nested enums supply the
 * allowed values, and their id lookups return null for an unknown id. Static helpers remove
 * backslash-escaped, double-quoted or backtick quoting from column names so that columns can be
 * compared and rewritten. copyFrom copies nearly every setting into fresh collections. equals and
 * hashCode agree on a shared subset of fields, and they judge the datatype only by its class name,
 * package name and label.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.model.Datatype;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.common.model.annotation.JoinTable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Builds on Attribute, whose name, type, inherited and readOnly fields are used directly
 * throughout this class.
 */
public class EntityAttribute extends Attribute {

    /**
     * Property key strings. No code in this class reads them, so renaming one affects only code
     * that refers to the constant.
     */
    public static final String COLUMN = "column";
    public static final String FETCH_TYPE = "fetchType";
    public static final String ON_DELETE = "onDelete";
    public static final String ON_DELETE_INVERSE = "onDeleteInverse";
    public static final String CARDINALITY = "cardinality";
    public static final String MAPPING = "mappingType";
    public static final String COLLECTION_TYPE = "collectionType";
    public static final String MANDATORY = "mandatory";
    public static final String UNIQUE = "unique";
    public static final String LENGTH = "length";
    public static final String MAPPED_BY = "mappedBy";
    public static final String PRECISION = "precision";
    public static final String SCALE = "scale";
    public static final String ID = "id";
    public static final String OWNER = "owner";
    public static final String TRANSIENT = "transient";
    public static final String CREATE_FIELD = "createField";
    public static final String META_PROPERTY = "MetaProperty";
    public static final String JOIN_TABLE = "joinTable";
    public static final String JOIN_TABLE_NAME = "joinTable.name";
    public static final String JOIN_TABLE_JOIN_COLUMN_NAME = "joinTable.joinColumn.name";
    public static final String JOIN_TABLE_JOIN_COLUMN_REFERENCED_NAME = "joinTable.joinColumn.referencedColumnName";
    public static final String JOIN_TABLE_INVERSED_JOIN_COLUMN_NAME = "joinTable.inverseJoinColumn.name";
    public static final String JOIN_TABLE_INVERSED_JOIN_COLUMN_REFERENCED_NAME = "joinTable.inverseJoinColumn.referencedColumnName";
    public static final String ORDER_BY = "orderBy";
    public static final String LOOKUP_TYPE = "lookupType";
    public static final String CONVERSION_TYPE = "conversionType";
    public static final String LOOKUP_ACTIONS = "lookupActions";
    public static final String COLUMN_DEFINITION = "columnDefinition";
    public static final String META_PROPERTY_RELATED_PROPERTIES = "metaPropertyRelatedProperties";
    public static final String CURRENCY_VALUE = "currencyValue";
    public static final String NUMBER_FORMAT = "numberFormat";
    public static final String DECIMAL_SEP = "decimalSep";
    public static final String GROUP_SEP = "groupSep";

    /**
     * Default sizes for length, precision and scale. The constructors here do not apply them:
     * precision and scale start at BIG_DECIMAL_NO_VALUE, and length starts null.
     */
    public static final int DEFAULT_LENGTH = 255;
    public static final int DEFAULT_PRECISION = 19;
    public static final int DEFAULT_SCALE = 2;

    /**
     * Marker for an unset precision or scale. The default constructor stores it in both fields,
     * and equals and hashCode treat it as an ordinary value.
     */
    public static final int BIG_DECIMAL_NO_VALUE = -1;

    /**
     * Copied by copyFrom, but it takes no part in equals or hashCode.
     */
    private boolean isMapsId = false;

    public enum FetchType {
        LAZY,
        EAGER;

        /**
         * Collection-valued cardinalities get LAZY and single-valued ones get EAGER, so
         * ONE_TO_MANY gives LAZY and MANY_TO_ONE gives EAGER. A null cardinality throws
         * NullPointerException at isMany.
         */
        public static FetchType getDefault(Cardinality cardinality) {
            if (cardinality.isMany())
                return LAZY;
            else
                return EAGER;
        }
    }

    /**
     * Used by both onDelete and onDeleteInverse, but only onDelete is compared in equals.
     */
    public enum DeletePolicy {
        DENY,
        CASCADE,
        UNLINK
    }

    public enum Cardinality {
        ONE_TO_ONE("OneToOne"),
        ONE_TO_MANY("OneToMany"),
        MANY_TO_ONE("ManyToOne"),
        MANY_TO_MANY("ManyToMany");

        /**
         * Camel-case label, so MANY_TO_ONE shows as ManyToOne. The field is public and final, so
         * getPresentableName is only a second way to read it.
         */
        public final String presentableName;

        Cardinality(String presentableName) {
            this.presentableName = presentableName;
        }

        public String getPresentableName() {
            return presentableName;
        }

        /**
         * True only for ONE_TO_MANY and MANY_TO_MANY. FetchType.getDefault relies on this split.
         */
        public boolean isMany() {
            return this.equals(Cardinality.ONE_TO_MANY) || this.equals(Cardinality.MANY_TO_MANY);
        }

        /**
         * Builds a new fixed-size list on each call. Adding or removing elements throws, and
         * changes never reach other callers.
         */
        public static List<Cardinality> toOneValues() {
            return Arrays.asList(Cardinality.ONE_TO_ONE, Cardinality.MANY_TO_ONE);
        }
    }

    public enum UpdateAction {
        IGNORE,
        RESTRICT;

        /**
         * RESTRICT is the default, but nothing in this class applies it, so updateAction stays
         * null until it is set.
         */
        public static UpdateAction getDefault() {
            return RESTRICT;
        }
    }

    public enum MappingType {
        DATATYPE,
        ENUM,
        ASSOCIATION,
        COMPOSITION,
        EMBEDDED;

        /**
         * Leaves out COMPOSITION and EMBEDDED. A new array is returned each time, so a caller may
         * modify it freely.
         */
        public static MappingType[] valuesForTransient() {
            return new MappingType[]{DATATYPE, ENUM, ASSOCIATION};
        }

        /**
         * Same as valuesForTransient, except that EMBEDDED is allowed; COMPOSITION is still left
         * out.
         */
        public static MappingType[] valuesForMappedSuperClass() {
            return new MappingType[]{DATATYPE, ENUM, ASSOCIATION, EMBEDDED};
        }
    }

    /**
     * Each id equals its constant's name, so toString prints the same text as name().
     */
    public enum LookupType {
        DROPDOWN("DROPDOWN"),
        SCREEN("SCREEN");

        private String id;

        LookupType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }

        /**
         * Linear, case-sensitive match on id. A null or unknown id returns null instead of
         * throwing, so callers must check the result.
         */
        @Nullable
        public static LookupType findById(String id) {
            for (LookupType lookupType : LookupType.values()) {
                if (lookupType.getId().equals(id)) {
                    return lookupType;
                }
            }
            return null;
        }
    }

    public enum TemporalType {
        DATE("DATE"),
        TIME("TIME"),
        TIMESTAMP("TIMESTAMP");

        private String id;

        TemporalType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }

        /**
         * Same contract as LookupType.findById: lower-case "date" yields null, while "DATE" finds
         * DATE.
         */
        @Nullable
        public static TemporalType findById(String id) {
            for (TemporalType temporalType : TemporalType.values()) {
                if (temporalType.getId().equals(id)) {
                    return temporalType;
                }
            }
            return null;
        }
    }

    public enum ConversionType {
        LOWER("LOWER"),
        UPPER("UPPER");

        private String id;

        ConversionType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id;
        }

        /**
         * Exact match against LOWER or UPPER; any other string, including null, returns null.
         */
        @Nullable
        public static ConversionType findById(String id) {
            for (ConversionType temporalType : ConversionType.values()) {
                if (temporalType.getId().equals(id)) {
                    return temporalType;
                }
            }
            return null;
        }
    }


    /**
     * Stored as written, possibly wrapped in quotes or backticks. The cleaned forms below are
     * derived from it on every call and never stored.
     */
    private String column;
    private boolean id;
    private boolean mandatory;
    private boolean unique;
    private boolean persistent;
    private boolean owner;
    private boolean metaProperty;
    private boolean system;
    private boolean systemLevel;
    private boolean transientField;
    private boolean createField;
    /**
     * Kept as a string and null until set; equals compares it textually, so "255" and "0255"
     * differ.
     */
    private String length;
    private String orderBy;
    private String mappedBy;
    private String nullIndicatorAttributeName;
    /**
     * Precision and scale both start at -1 in the default constructor. copyNonSourceFrom copies
     * only these two fields.
     */
    private int precision;
    private int scale;
    private FetchType fetchType;
    private DeletePolicy onDelete;
    private DeletePolicy onDeleteInverse;
    private Cardinality cardinality;
    private MappingType mappingType;
    private UpdateAction updateAction;
    /**
     * Insertion-ordered. copyFrom gives the copy its own set, but the setter stores the caller's
     * set itself.
     */
    private LinkedHashSet<String> lookupActions = new LinkedHashSet<>();
    private Datatypes.CollectionDatatype collectionType;
    /**
     * Keys are looked up as attribute names of the embedded Entity type by
     * getAttributeOverrides(boolean).
     */
    private LinkedHashMap<String, String> attributeOverrides;
    /**
     * getConcatJoinColumns joins the keys of this map. It must be non-null for that method and for
     * copyFrom.
     */
    private LinkedHashMap<String, String> joinColumns;
    /**
     * Starts as JoinTable.NULL_ANNOTATION rather than null. copyFrom still accepts null and copies
     * a non-null value with copy().
     */
    private JoinTable joinTable;
    /**
     * Starts as a HashMap. copyFrom replaces it with a LinkedHashMap holding the same entries.
     */
    private Map<String, String> additionalProperties = new HashMap<>();
    private Map<String, String> unknownAnnotations = new LinkedHashMap<>();
    /**
     * Keyed by the same string that getAnnotationUnknownParams(String) receives. copyFrom copies
     * only this outer map, so the inner maps stay shared with the source.
     */
    private Map<String, Map<String, String>> annotationUnknownParams = new LinkedHashMap<>();
    private String metaPropertyDatatype;
    private boolean isSqlType;
    private Set<String> metaPropertyRelatedProperties = new LinkedHashSet<>();

    /**
     * Returns the live set, so caller changes alter this attribute. The field is declared further
     * down, but Java still initialises it before any constructor body runs.
     */
    public LinkedHashSet<Constraint> getConstraints() {
        return constraints;
    }

    public void setConstraints(LinkedHashSet<Constraint> constraints) {
        this.constraints = constraints;
    }

    private LinkedHashSet<Constraint> constraints = new LinkedHashSet<>();

    private TemporalType temporalType;
    private LookupType lookupType;
    private ConversionType conversionType;
    private String columnDefinition;
    /**
     * Defaults to true. createField also becomes true in the default constructor, and every other
     * flag starts false.
     */
    private boolean embeddedParamNullAllowed = true;
    private String currencyValue;
    private String numberFormat;
    private String decimalSep;
    private String groupSep;
    private String targetEntityFqn;

    /**
     * Sets the baseline that the other constructors, except the copy constructor, chain to. That
     * baseline is an empty name, -1 precision and scale, empty ordered override and join-column
     * maps, the null-object join table, and createField on.
     */
    public EntityAttribute() {
        this.name = "";
        this.scale = BIG_DECIMAL_NO_VALUE;
        this.precision = BIG_DECIMAL_NO_VALUE;
        this.attributeOverrides = new LinkedHashMap<>();
        this.joinColumns = new LinkedHashMap<>();
        this.joinTable = JoinTable.NULL_ANNOTATION;
        this.createField = true;
    }

    /**
     * Chains to the default constructor first so the baseline is in place; column and cardinality
     * remain null.
     */
    public EntityAttribute(String name, Datatype type, MappingType mappingType) {
        this();
        this.name = name;
        this.mappingType = mappingType;
        this.type = type;
    }

    /**
     * Same as the three-argument form, plus the column as given, quoting included.
     */
    public EntityAttribute(String name, Datatype type, MappingType mappingType, String column) {
        this();
        this.name = name;
        this.mappingType = mappingType;
        this.type = type;
        this.column = column;
    }

    public EntityAttribute(String name, Datatype type, MappingType mappingType, String column, Cardinality cardinality) {
        this();
        this.name = name;
        this.type = type;
        this.column = column;
        this.mappingType = mappingType;
        this.cardinality = cardinality;
    }

    /**
     * The only constructor here that sets length and the inherited flag.
     */
    public EntityAttribute(String name, Datatype type, MappingType mappingType, String column, Cardinality cardinality, String length, boolean inherited) {
        this();
        this.name = name;
        this.type = type;
        this.column = column;
        this.mappingType = mappingType;
        this.cardinality = cardinality;
        this.length = length;
        this.inherited = inherited;
    }

    /**
     * Stores fetch and delete policies as given. No default is derived from cardinality here, so a
     * null fetchType stays null.
     */
    public EntityAttribute(String name, Datatype type, MappingType mappingType, String column, Cardinality cardinality,
                           FetchType fetchType, DeletePolicy onDelete) {
        this();
        this.name = name;
        this.type = type;
        this.column = column;
        this.fetchType = fetchType;
        this.onDelete = onDelete;
        this.cardinality = cardinality;
        this.mappingType = mappingType;
    }

    /**
     * Sets temporal type, collection type and mappedBy, and leaves the fetch and delete policies
     * null.
     */
    public EntityAttribute(String name, Datatype type, MappingType mappingType, String column, Cardinality cardinality,
                           TemporalType temporalType, Datatypes.CollectionDatatype collectionType, String mappedBy) {
        this();
        this.type = type;
        this.name = name;
        this.column = column;
        this.mappedBy = mappedBy;
        this.cardinality = cardinality;
        this.mappingType = mappingType;
        this.temporalType = temporalType;
        this.collectionType = collectionType;
    }

    /**
     * Does not chain to the default constructor. Field initialisers still run, then copyFrom
     * overwrites nearly everything, while inherited is not copied. other and its collections must
     * be non-null, or copyFrom throws NullPointerException.
     */
    public EntityAttribute(EntityAttribute other) {
        copyFrom(other);
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getNullIndicatorAttributeName() {
        return nullIndicatorAttributeName;
    }

    public void setNullIndicatorAttributeName(String nullIndicatorAttributeName) {
        this.nullIndicatorAttributeName = nullIndicatorAttributeName;
    }

    public String getMappedBy() {
        return mappedBy;
    }

    public void setMappedBy(String mappedBy) {
        this.mappedBy = mappedBy;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isId() {
        return id;
    }

    public void setId(boolean id) {
        this.id = id;
    }

    public void setMetaPropertyDatatype(String metaPropertyDatatype) {
        this.metaPropertyDatatype = metaPropertyDatatype;
    }

    public String getMetaPropertyDatatype() {
        return metaPropertyDatatype;
    }

    public boolean isCreateField() {
        return createField;
    }

    public void setCreateField(boolean createField) {
        this.createField = createField;
    }

    public Datatypes.CollectionDatatype getCollectionType() {
        return collectionType;
    }

    public void setSqlType(boolean sqlType) {
        isSqlType = sqlType;
    }

    public boolean isSqlType() {
        return isSqlType;
    }

    /**
     * A null type gives false, because instanceof is false for null.
     */
    public boolean isUnknownType() {
        return type instanceof UnknownDatatype;
    }

    /**
     * True only for a CustomDatatype whose isGenerateDdl is false. Any other type, or null, gives
     * false through short-circuiting.
     */
    public boolean isCustomTypeSqlLess() {
        return getType() instanceof CustomDatatype && !((CustomDatatype) getType()).isGenerateDdl();
    }

    public void setCollectionType(Datatypes.CollectionDatatype collectionType) {
        this.collectionType = collectionType;
    }

    public boolean isTransient() {
        return transientField;
    }

    public void setTransient(boolean transientField) {
        this.transientField = transientField;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isSystemLevel() {
        return systemLevel;
    }

    public void setSystemLevel(boolean systemLevel) {
        this.systemLevel = systemLevel;
    }

    /**
     * True for ASSOCIATION and COMPOSITION only. A null mappingType gives false here, as it does
     * in isEnum, isDatatype and isEmbedded.
     */
    public boolean isClass() {
        return mappingType == MappingType.ASSOCIATION
                || mappingType == MappingType.COMPOSITION;
    }

    public Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(Map<String, String> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    public Map<String, String> getUnknownAnnotations() {
        return unknownAnnotations;
    }

    public void setUnknownAnnotations(Map<String, String> unknownAnnotations) {
        this.unknownAnnotations = unknownAnnotations;
    }

    public Map<String, Map<String, String>> getAnnotationUnknownParams() {
        return annotationUnknownParams;
    }

    /**
     * For a missing annotation, returns a new empty HashMap that is never stored, so entries put
     * into it are lost. An existing entry is returned live.
     */
    public Map<String, String> getAnnotationUnknownParams(String annotation) {
        return annotationUnknownParams.getOrDefault(annotation, new HashMap<>());
    }

    public void setAnnotationUnknownParams(Map<String, Map<String, String>> annotationUnknownParams) {
        this.annotationUnknownParams = annotationUnknownParams;
    }

    public boolean isEnum() {
        return this.mappingType == MappingType.ENUM;
    }

    public boolean isDatatype() {
        return this.mappingType == MappingType.DATATYPE;
    }

    public boolean isEmbedded() {
        return this.mappingType == MappingType.EMBEDDED;
    }

    public TemporalType getTemporalType() {
        return temporalType;
    }

    public void setTemporalType(TemporalType temporalType) {
        this.temporalType = temporalType;
    }

    public LookupType getLookupType() {
        return lookupType;
    }

    public void setLookupType(LookupType lookupType) {
        this.lookupType = lookupType;
    }

    public ConversionType getConversionType() {
        return conversionType;
    }

    public void setConversionType(ConversionType conversionType) {
        this.conversionType = conversionType;
    }

    public LinkedHashSet<String> getLookupActions() {
        return lookupActions;
    }

    public void setLookupActions(LinkedHashSet<String> lookupActions) {
        this.lookupActions = lookupActions;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public UpdateAction getUpdateAction() {
        return updateAction;
    }

    public void setUpdateAction(UpdateAction updateAction) {
        this.updateAction = updateAction;
    }

    public MappingType getMappingType() {
        return mappingType;
    }

    public void setMappingType(MappingType mappingType) {
        this.mappingType = mappingType;
    }

    public String getColumn() {
        return column;
    }

    /**
     * Removes the quoting, then turns spaces into underscores, so `my col` in backticks becomes
     * my_col.
     */
    public String getClearValidColumnName() {
        return convertColumnToClearValidColumn(this.column);
    }

    /**
     * Quoting removed: a double-quoted "Order" becomes Order, and a backslash-escaped pair loses
     * both the backslashes and the quotes.
     */
    public String getClearDbColumn() {
        return trimEscapeQuotes(column, true);
    }

    /**
     * Plain double quotes and backticks are kept, while backslash-escaped quotes become plain
     * double quotes.
     */
    public String getDdlManipulationColumn() {
        return trimEscapeQuotes(column, false);
    }

    public boolean compareColumn(String b) {
        return compareColumn(this.column, b);
    }

    /**
     * The first, case-insensitive test also treats two nulls as equal. The unquoted forms are
     * compared only when both sides are non-blank. For example, double-quoted "Name" matches name
     * in the second step, while null and "" do not match.
     */
    public static boolean compareColumn(String a, String b) {
        if (StringUtils.equalsIgnoreCase(a, b)) {
            return true;
        }
        if (!StringUtils.isBlank(a) && !StringUtils.isBlank(b)) {
            return StringUtils.equalsIgnoreCase(trimEscapeQuotes(a, true), trimEscapeQuotes(b, true));
        }
        return false;
    }

    /**
     * A null or blank value is returned before replace is called, so it passes through unchanged.
     */
    public static String convertColumnToClearValidColumn(String value) {
        String clearColumn = trimEscapeQuotes(value, true);
        return StringUtils.isBlank(clearColumn) ? clearColumn : clearColumn.replace(' ', '_');
    }

    /**
     * Blank or null input comes back as is. A backslash-escaped value such as \"ab\" (six
     * characters) gives ab when isClear is true and "ab" otherwise. A value in plain double quotes
     * or backticks is unwrapped only when isClear is true and is otherwise returned unchanged.
     */
    public static String trimEscapeQuotes(String value, boolean isClear) {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        // Requiring more than four characters leaves \"\" alone: it falls through to the next
        // test, does not start with a quote, and is returned unchanged.
        if (value.startsWith("\\\"") && value.endsWith("\\\"") && value.length() > 4) {
            return isClear ? value.substring(2, value.length() - 2)
                    : value.substring(1, value.length() - 2) + "\"";
        } else if ((value.startsWith("\"") && value.endsWith("\"") || value.startsWith("`") && value.endsWith("`")) && value.length() > 2) {
            return isClear ? value.substring(1, value.length() - 1) : value;
        }
        return value;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getColumnDefinition() {
        return columnDefinition;
    }

    public void setColumnDefinition(String columnDefinition) {
        this.columnDefinition = columnDefinition;
    }

    public FetchType getFetchType() {
        return fetchType;
    }

    public void setFetchType(FetchType fetchType) {
        this.fetchType = fetchType;
    }

    public DeletePolicy getOnDelete() {
        return onDelete;
    }

    public void setOnDelete(DeletePolicy onDelete) {
        this.onDelete = onDelete;
    }

    public DeletePolicy getOnDeleteInverse() {
        return onDeleteInverse;
    }

    public void setOnDeleteInverse(DeletePolicy onDeleteInverse) {
        this.onDeleteInverse = onDeleteInverse;
    }

    public Cardinality getCardinality() {
        return cardinality;
    }

    public void setCardinality(Cardinality cardinality) {
        this.cardinality = cardinality;
    }

    public void setMapsId(boolean mapsId) {
        isMapsId = mapsId;
    }

    public boolean isMapsId() {
        return isMapsId;
    }

    /**
     * Works only for an Entity type that has overrides. Each key is looked up as an attribute of
     * that entity, keys without such an attribute are dropped, and the rest are filtered by
     * cardinality. Example: overrides street and owner, where owner is MANY_TO_ONE and street has
     * none; true keeps owner, false keeps street. For any other case the result is an immutable
     * empty map.
     */
    public Map<String, String> getAttributeOverrides(boolean isAssociation) {
        if (this.type instanceof Entity && !attributeOverrides.isEmpty()) {
            LinkedHashMap<String, String> attrs = new LinkedHashMap<>();
            Entity embEntity = (Entity) this.type;
            for (Map.Entry<String, String> entry : attributeOverrides.entrySet()) {
                EntityAttribute attribute = embEntity.getAttribute(entry.getKey());
                if (attribute != null) {
                    // Attributes with a cardinality pass when isAssociation is true, and
                    // attributes without one pass when it is false.
                    if ((attribute.getCardinality() != null && isAssociation) || (attribute.getCardinality() == null && !isAssociation)) {
                        attrs.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return attrs;
        }
        return Collections.emptyMap();
    }

    public LinkedHashMap<String, String> getJoinColumns() {
        return joinColumns;
    }

    public void setJoinColumns(LinkedHashMap<String, String> joinColumns) {
        this.joinColumns = joinColumns;
    }

    /**
     * Joins only the keys, in insertion order, so {a=x, b=y} gives "a, b". An empty map gives
     * null, never an empty string.
     */
    @Nullable
    public String getConcatJoinColumns() {
        return joinColumns.isEmpty() ? null : Joiner.on(", ").join(joinColumns.keySet());
    }

    /**
     * A non-Entity or null type gives false without calling IdTypeHelper.
     */
    public boolean isCompKeyType() {
        return type instanceof Entity && IdTypeHelper.getIdType((Entity) type) == IdTypeHelper.IdType.EMBEDDED;
    }

    /**
     * Returns the live, unfiltered map, unlike the boolean overload, which builds a filtered copy.
     */
    public LinkedHashMap<String, String> getAttributeOverrides() {
        return attributeOverrides;
    }

    public void setAttributeOverrides(LinkedHashMap<String, String> attributeOverrides) {
        this.attributeOverrides = attributeOverrides;
    }

    public JoinTable getJoinTable() {
        return joinTable;
    }

    public void setJoinTable(JoinTable joinTable) {
        this.joinTable = joinTable;
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public boolean isMetaProperty() {
        return metaProperty;
    }

    public void setMetaProperty(boolean metaProperty) {
        this.metaProperty = metaProperty;
    }

    /**
     * Overwrites this attribute with other's settings and returns this for chaining. Collections
     * are copied one level deep: the new maps and sets hold the same element objects, and the
     * datatype is shared. inherited is not copied. Only joinTable may be null in other; any other
     * null collection makes its copy constructor throw NullPointerException.
     */
    public EntityAttribute copyFrom(EntityAttribute other) {
        this.setMandatory(other.isMandatory());
        this.setUnique(other.isUnique());
        this.setMetaProperty(other.isMetaProperty());
        this.setSystem(other.isSystem());
        this.setSystemLevel(other.isSystemLevel());
        this.setTransient(other.isTransient());
        this.setCreateField(other.isCreateField());
        this.setId(other.isId());
        this.setPersistent(other.isPersistent());
        this.setReadOnly(other.isReadOnly());

        this.setCardinality(other.getCardinality());
        this.setCollectionType(other.getCollectionType());
        this.setColumn(other.getColumn());
        this.setColumnDefinition(other.getColumnDefinition());
        this.setFetchType(other.getFetchType());
        this.setLength(other.getLength());
        this.setOrderBy(other.getOrderBy());
        this.setMappedBy(other.getMappedBy());
        this.setMappingType(other.getMappingType());
        this.setName(other.getName());
        this.setNullIndicatorAttributeName(other.getNullIndicatorAttributeName());
        this.setOnDelete(other.getOnDelete());
        this.setOnDeleteInverse(other.getOnDeleteInverse());
        this.setTemporalType(other.getTemporalType());
        this.setLookupType(other.getLookupType());
        this.setConversionType(other.getConversionType());
        // A fresh set, so later edits to either attribute's lookup actions stay separate.
        this.setLookupActions(new LinkedHashSet<>(other.getLookupActions()));
        this.setType(other.getType());
        this.setUpdateAction(other.getUpdateAction());
        this.setPrecision(other.getPrecision());
        this.setScale(other.getScale());
        this.setAttributeOverrides(new LinkedHashMap<>(other.getAttributeOverrides()));
        this.setJoinColumns(new LinkedHashMap<>(other.getJoinColumns()));
        // copy() keeps the two join tables independent, and a null join table stays null.
        this.setJoinTable(other.getJoinTable() != null ? other.getJoinTable().copy() : null);
        this.setOwner(other.isOwner());
        this.setAdditionalProperties(new LinkedHashMap<>(other.getAdditionalProperties()));
        this.setUnknownAnnotations(new LinkedHashMap<>(other.getUnknownAnnotations()));
        // Copies the outer map only, so each per-annotation parameter map remains shared with
        // other.
        this.setAnnotationUnknownParams(new LinkedHashMap<>(other.getAnnotationUnknownParams()));
        this.setMetaPropertyDatatype(other.getMetaPropertyDatatype());
        this.setSqlType(other.isSqlType());
        this.setMapsId(other.isMapsId());
        this.setMetaPropertyRelatedProperties(new LinkedHashSet<>(other.getMetaPropertyRelatedProperties()));
        this.setConstraints(new LinkedHashSet<>(other.getConstraints()));
        this.setEmbeddedParamNullAllowed(other.isEmbeddedParamNullAllowed());
        this.setCurrencyValue(other.getCurrencyValue());
        this.setNumberFormat(other.getNumberFormat());
        this.setDecimalSep(other.getDecimalSep());
        this.setGroupSep(other.getGroupSep());
        this.setTargetEntityFqn(other.getTargetEntityFqn());
        return this;
    }

    public String getTargetEntityFqn() {
        return targetEntityFqn;
    }

    public void setTargetEntityFqn(String targetEntityFqn) {
        this.targetEntityFqn = targetEntityFqn;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }

    public String getDecimalSep() {
        return decimalSep;
    }

    public void setDecimalSep(String decimalSep) {
        this.decimalSep = decimalSep;
    }

    public String getGroupSep() {
        return groupSep;
    }

    public void setGroupSep(String groupSep) {
        this.groupSep = groupSep;
    }

    public Set<String> getMetaPropertyRelatedProperties() {
        return metaPropertyRelatedProperties;
    }

    public void setMetaPropertyRelatedProperties(Set<String> metaPropertyRelatedProperties) {
        this.metaPropertyRelatedProperties = metaPropertyRelatedProperties;
    }

    public boolean isEmbeddedParamNullAllowed() {
        return embeddedParamNullAllowed;
    }

    public void setEmbeddedParamNullAllowed(boolean embeddedParamNullAllowed) {
        this.embeddedParamNullAllowed = embeddedParamNullAllowed;
    }

    public String getCurrencyValue() {
        return currencyValue;
    }

    public void setCurrencyValue(String currencyValue) {
        this.currencyValue = currencyValue;
    }

    /**
     * Copies only precision and scale, leaves every other field as it is, and returns this.
     */
    public EntityAttribute copyNonSourceFrom(EntityAttribute other) {
        this.precision = other.precision;
        this.scale = other.scale;
        return this;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a plain
     * EntityAttribute. systemLevel, onDeleteInverse, lookup and conversion settings, join columns,
     * constraints, annotation leftovers, additional and meta-property data, sqlType, mapsId,
     * number formatting and targetEntityFqn are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityAttribute attribute = (EntityAttribute) o;

        if (inherited != attribute.inherited) return false;
        if (mandatory != attribute.mandatory) return false;
        if (unique != attribute.unique) return false;
        if (system != attribute.system) return false;
        if (transientField != attribute.transientField) return false;
        if (createField != attribute.createField) return false;
        if (id != attribute.id) return false;
        if (persistent != attribute.persistent) return false;
        if (readOnly != attribute.readOnly) return false;
        if (owner != attribute.owner) return false;
        if (metaProperty != attribute.metaProperty) return false;
        if (cardinality != attribute.cardinality) return false;
        // Compared by reference with !=, like the enum-typed fields.
        if (collectionType != attribute.collectionType) return false;
        if (column != null ? !column.equals(attribute.column) : attribute.column != null) return false;
        if (columnDefinition != null ? !columnDefinition.equals(attribute.columnDefinition) : attribute.columnDefinition != null)
            return false;
        if (fetchType != attribute.fetchType) return false;
        if (length != null ? !length.equals(attribute.length) : attribute.length != null) return false;
        if (orderBy != null ? !orderBy.equals(attribute.orderBy) : attribute.orderBy != null) return false;
        if (mappedBy != null ? !mappedBy.equals(attribute.mappedBy) : attribute.mappedBy != null) return false;
        if (mappingType != attribute.mappingType) return false;
        if (name != null ? !name.equals(attribute.name) : attribute.name != null) return false;
        if (nullIndicatorAttributeName != null ? !nullIndicatorAttributeName.equals(attribute.nullIndicatorAttributeName) : attribute.nullIndicatorAttributeName != null)
            return false;
        if (onDelete != attribute.onDelete) return false;
        if (temporalType != attribute.temporalType) return false;
        if (updateAction != attribute.updateAction) return false;
        if (precision != attribute.precision) return false;
        if (scale != attribute.scale) return false;
        // If only one side has a type, the attributes differ. If both types are null, the three
        // name checks below are skipped.
        if (type == null && attribute.type != null || type != null && attribute.type == null) return false;
        // Different datatype objects count as equal when class name, package name and label all
        // match.
        if (type != null && attribute.type != null) {
            if (type.getClassName() != null ? !type.getClassName().equals(attribute.type.getClassName()) : attribute.type.getClassName() != null)
                return false;
            if (type.getPackageName() != null ? !type.getPackageName().equals(attribute.type.getPackageName()) : attribute.type.getPackageName() != null)
                return false;
            if (type.getLabel() != null ? !type.getLabel().equals(attribute.type.getLabel()) : attribute.type.getLabel() != null)
                return false;
        }
        if (attributeOverrides != null ? !attributeOverrides.equals(attribute.attributeOverrides) : attribute.attributeOverrides != null)
            return false;
        if (joinTable != null ? !joinTable.equals(attribute.joinTable) : attribute.joinTable != null) return false;
        if (embeddedParamNullAllowed != attribute.embeddedParamNullAllowed) return false;
        return !(currencyValue != null ? !currencyValue.equals(attribute.currencyValue) : attribute.currencyValue != null);

    }

    /**
     * Combines exactly the fields that equals compares, using the usual multiplier 31, so equal
     * attributes hash alike. A null type leaves the seed at 0. Changing a compared field while the
     * attribute sits in a hash set changes its hash.
     */
    @Override
    public int hashCode() {
        int result = 0;
        if (type != null) {
            result = type.getClassName() != null ? type.getClassName().hashCode() : 0;
            result = 31 * result + (type.getPackageName() != null ? type.getPackageName().hashCode() : 0);
            result = 31 * result + (type.getLabel() != null ? type.getLabel().hashCode() : 0);
        }
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (column != null ? column.hashCode() : 0);
        result = 31 * result + (columnDefinition != null ? columnDefinition.hashCode() : 0);
        result = 31 * result + (readOnly ? 1 : 0);
        result = 31 * result + (id ? 1 : 0);
        result = 31 * result + (mandatory ? 1 : 0);
        result = 31 * result + (unique ? 1 : 0);
        result = 31 * result + (system ? 1 : 0);
        result = 31 * result + (transientField ? 1 : 0);
        result = 31 * result + (createField ? 1 : 0);
        result = 31 * result + (persistent ? 1 : 0);
        result = 31 * result + (owner ? 1 : 0);
        result = 31 * result + (metaProperty ? 1 : 0);
        result = 31 * result + (length != null ? length.hashCode() : 0);
        result = 31 * result + (orderBy != null ? orderBy.hashCode() : 0);
        result = 31 * result + (mappedBy != null ? mappedBy.hashCode() : 0);
        result = 31 * result + (nullIndicatorAttributeName != null ? nullIndicatorAttributeName.hashCode() : 0);
        result = 31 * result + (fetchType != null ? fetchType.hashCode() : 0);
        result = 31 * result + (onDelete != null ? onDelete.hashCode() : 0);
        result = 31 * result + (cardinality != null ? cardinality.hashCode() : 0);
        result = 31 * result + (mappingType != null ? mappingType.hashCode() : 0);
        result = 31 * result + (updateAction != null ? updateAction.hashCode() : 0);
        result = 31 * result + (temporalType != null ? temporalType.hashCode() : 0);
        result = 31 * result + (collectionType != null ? collectionType.hashCode() : 0);
        result = 31 * result + precision;
        result = 31 * result + scale;
        result = 31 * result + (inherited ? 1 : 0);
        result = 31 * result + (attributeOverrides != null ? attributeOverrides.hashCode() : 0);
        result = 31 * result + (joinTable != null ? joinTable.hashCode() : 0);
        result = 31 * result + (embeddedParamNullAllowed ? 1 : 0);
        result = 31 * result + (currencyValue != null ? currencyValue.hashCode() : 0);
        return result;
    }
}
