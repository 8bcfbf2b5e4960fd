/*
 * Models one attribute of an entity in the designer: its column and mapping kind, the relation
 * settings (cardinality, fetch and delete policies, join columns, join table, attribute
 * overrides), flags such as mandatory, unique, id and transient, and lookup and number-format
 * settings. The string constants are keys for annotation parameters, and the nested enums give
 * each setting's allowed values, some with a default such as a fetch type derived from
 * cardinality. Every constructor except the copy constructor first runs the no-arg constructor for
 * defaults and then overwrites the fields it is given. The copy constructor and copyFrom duplicate
 * an attribute field by field, giving the copy its own collections. equals and hashCode work on
 * one shared subset of fields and compare the type by class name, package name and label.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper;
import com.telsaria.studio.backend.entitydesigner.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.common.model.Datatypes.CollectionDatatype;
import com.telsaria.studio.common.model.a.JoinTable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class EntityAttribute extends ModelProperty {

    // annotation params
    public static final String COLUMN = "column";
    public static final String FETCH_TYPE = "fetchType";
    public static final String ON_DELETE = "onDelete";
    public static final String ON_DELETE_INVERSE = "onDeleteInverse";
    public static final String CARDINALITY = "cardinality";
    public static final String MAPPING_TYPE = "mappingType";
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

    /**
     * Join-table keys are dotted paths under this prefix, so JOIN_TABLE_NAME is "joinTable.name"
     * and JOIN_TABLE_INVERSE_JOIN_COLUMN_NAME is "joinTable.inverseJoinColumn.name".
     */
    public static final String JOIN_TABLE = "joinTable";
    public static final String JOIN_TABLE_NAME = JOIN_TABLE + ".name";
    public static final String JOIN_TABLE_JOIN_COLUMN_NAME = JOIN_TABLE + ".joinColumn.name";
    public static final String JOIN_TABLE_JOIN_COLUMN_REFERENCED_COLUMN_NAME = JOIN_TABLE + ".joinColumn.referencedColumnName";
    public static final String JOIN_TABLE_INVERSE_JOIN_COLUMN_NAME = JOIN_TABLE + ".inverseJoinColumn.name";
    public static final String JOIN_TABLE_INVERSE_JOIN_COLUMN_REFERENCED_COLUMN_NAME = JOIN_TABLE + ".inverseJoinColumn.referencedColumnName";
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

    public static final int MAX_COLUMN_LENGTH = 255;
    /**
     * These defaults are not applied by any constructor here, which set precision and scale to
     * UNSET instead.
     */
    public static final int DEFAULT_PRECISION = 19;
    public static final int DEFAULT_SCALE = 2;
    /**
     * Sentinel that the no-arg constructor stores in precision and scale; a value of -1 there
     * means no value was given.
     */
    public static final int UNSET = -1;

    /**
     * isClass treats ASSOCIATION and COMPOSITION as references to another class, while isEnum,
     * isDatatype and isEmbedded each test for one value.
     */
    public enum MappingType {
        DATATYPE,
        ENUM,
        ASSOCIATION,
        COMPOSITION,
        EMBEDDED;

        /**
         * Returns a new array on each call, so a caller may change it freely; COMPOSITION and
         * EMBEDDED are left out of this choice.
         */
        public static MappingType[] valuesForTransient() {
            return new MappingType[] {DATATYPE, ENUM, ASSOCIATION};
        }

        /**
         * Like valuesForTransient but with EMBEDDED added, so COMPOSITION is the one value left
         * out.
         */
        public static MappingType[] valuesForMappedSuperClass() {
            return new MappingType[] {DATATYPE, ENUM, ASSOCIATION, EMBEDDED};
        }
    }

    /**
     * presentableName is the display form, for example "ManyToOne" for MANY_TO_ONE.
     */
    public enum Cardinality {
        ONE_TO_ONE("OneToOne"), ONE_TO_MANY("OneToMany"), MANY_TO_ONE("ManyToOne"), MANY_TO_MANY("ManyToMany");

        public final String presentableName;

        Cardinality(String presentableName) {
            this.presentableName = presentableName;
        }

        public String getPresentableName() {
            return presentableName;
        }

        /**
         * True for the two kinds whose target side is a collection; FetchType.getDefault uses it
         * to pick LAZY.
         */
        public boolean isMany() {
            return this.equals(ONE_TO_MANY) || this.equals(MANY_TO_MANY);
        }

        /**
         * Arrays.asList gives a fixed-size list, so callers can read it but cannot add or remove
         * entries.
         */
        public static List<Cardinality> toOneValues() {
            return Arrays.asList(ONE_TO_ONE, MANY_TO_ONE);
        }
    }

    public enum UpdateAction {
        IGNORE, RESTRICT;

        /**
         * RESTRICT is the default; no constructor here sets updateAction, so it stays null until a
         * setter assigns it.
         */
        public static UpdateAction getDefault() {
            return RESTRICT;
        }
    }

    public enum DeletePolicy {
        DENY, CASCADE, UNLINK
    }

    public enum FetchType {
        LAZY, EAGER;

        /**
         * Picks the fetch type from cardinality: ONE_TO_MANY and MANY_TO_MANY give LAZY,
         * ONE_TO_ONE and MANY_TO_ONE give EAGER. The cardinality must not be null, as isMany is
         * called on it.
         */
        public static FetchType getDefault(Cardinality cardinality) {
            if (cardinality.isMany())
                return LAZY;
            else
                return EAGER;
        }
    }

    /**
     * Each id equals the constant's name, and toString returns the id, so printing TIMESTAMP gives
     * "TIMESTAMP".
     */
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

        /**
         * Matches the id exactly and with case, by a linear scan over values(). "DATE" gives DATE,
         * while "date", an unknown string or null give null, because equals on the stored id is
         * false in each case.
         */
        @Nullable
        public static TemporalType findById(String id) {
            for (TemporalType temporalType : values()) {
                if (temporalType.getId().equals(id)) {
                    return temporalType;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return id;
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

        /**
         * Same exact, case-sensitive lookup as TemporalType.findById, returning null when no id
         * matches.
         */
        @Nullable
        public static ConversionType findById(String id) {
            for (ConversionType conversionType : values()) {
                if (conversionType.getId().equals(id)) {
                    return conversionType;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return id;
        }
    }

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

        /**
         * Same exact, case-sensitive lookup as the other findById methods, returning null when no
         * id matches.
         */
        @Nullable
        public static LookupType findById(String id) {
            for (LookupType lookupType : values()) {
                if (lookupType.getId().equals(id)) {
                    return lookupType;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /**
     * Set only through setMapsId; copyFrom carries it over, but equals and hashCode ignore it.
     */
    private boolean mapsId = false;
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
     * Held as text, not as a number, so equals compares it as a string: "255" and "0255" differ.
     */
    private String length;
    private String orderBy;
    private String mappedBy;
    private String nullIndicatorAttributeName;
    //precision for decimal datatype
    private int precision;
    //scale for decimal datatype
    private int scale;

    private FetchType fetchType;
    private DeletePolicy onDelete;
    private DeletePolicy onDeleteInverse;
    private Cardinality cardinality;
    private MappingType mappingType;
    private UpdateAction updateAction;
    private TemporalType temporalType;

    private LookupType lookupType;
    private ConversionType conversionType;
    /**
     * Insertion-ordered set, so actions keep the order in which they were added, and a duplicate
     * action is stored once.
     */
    private LinkedHashSet<String> lookupActions = new LinkedHashSet<>();

    private CollectionDatatype collectionType;

    /**
     * Keys are looked up as declared attribute names of the target entity in
     * getOverridesByCardinality; insertion order is kept.
     */
    private LinkedHashMap<String, String> attributeOverrides;
    /**
     * Only the keys are read by getConcatJoinColumns; equals and hashCode do not look at this map.
     */
    private LinkedHashMap<String, String> joinColumns;
    /**
     * Defaults to JoinTable.NULL_JOIN_TABLE, not null, but copyFrom sets null when the source's
     * join table is null.
     */
    private JoinTable joinTable;

    /**
     * Starts as a HashMap with no set order; copyFrom replaces it with a LinkedHashMap that keeps
     * the source's iteration order.
     */
    private Map<String, String> additionalProperties = new HashMap<>();

    //Unknown annotations
    private Map<String, String> unknownAnnotations = new LinkedHashMap<>();
    /**
     * Outer key is the string passed as annotationFqn to getAnnotationUnknownParams; each inner
     * map holds that annotation's parameter entries.
     */
    private Map<String, Map<String, String>> annotationUnknownParams = new LinkedHashMap<>();

    private String metaPropertyDatatype;
    private boolean sqlType;
    private Set<String> metaPropertyRelatedProperties = new LinkedHashSet<>();

    private LinkedHashSet<Constraint> constraints = new LinkedHashSet<>();
    private String columnDefinition;

    /**
     * Defaults to true; copyFrom copies it, and it takes part in equals and hashCode.
     */
    private boolean embeddedParamNullAllowed = true;
    private String currencyValue;
    private String numberFormat;
    private String decimalSep;
    private String groupSep;

    private String targetEntityFqn;

    /**
     * Sets the defaults that the other constructors build on: an empty name, UNSET precision and
     * scale, empty insertion-ordered override and join-column maps, the NULL_JOIN_TABLE sentinel,
     * and createField set to true.
     */
    public EntityAttribute() {
        name = "";
        scale = UNSET;
        precision = UNSET;

        attributeOverrides = new LinkedHashMap<>();
        joinColumns = new LinkedHashMap<>();
        joinTable = JoinTable.NULL_JOIN_TABLE;
        createField = true;
    }

    /**
     * Calls this() first so the defaults are in place; the given name, type and mapping type then
     * overwrite them. The longer constructors below follow the same pattern.
     */
    public EntityAttribute(String name, ClassInfo type, MappingType mappingType) {
        this();
        this.name = name;
        this.mappingType = mappingType;
        this.type = type;
    }

    public EntityAttribute(String name, ClassInfo type, MappingType mappingType, String column) {
        this();
        this.name = name;
        this.mappingType = mappingType;
        this.type = type;
        this.column = column;
    }

    public EntityAttribute(String name, ClassInfo type, MappingType mappingType, String column, Cardinality cardinality) {
        this();
        this.name = name;
        this.type = type;
        this.column = column;
        this.mappingType = mappingType;
        this.cardinality = cardinality;
    }

    /**
     * Also sets length and the inherited flag of the parent class, which the shorter constructors
     * leave at their defaults.
     */
    public EntityAttribute(String name, ClassInfo type, MappingType mappingType, String column, Cardinality cardinality, String length, boolean inherited) {
        this();
        this.name = name;
        this.type = type;
        this.column = column;
        this.mappingType = mappingType;
        this.cardinality = cardinality;
        this.length = length;
        this.inherited = inherited;
    }

    public EntityAttribute(String name, ClassInfo type, MappingType mappingType, String column, Cardinality cardinality, FetchType fetchType, DeletePolicy onDelete) {
        this();
        this.name = name;
        this.type = type;
        this.column = column;
        this.fetchType = fetchType;
        this.onDelete = onDelete;
        this.cardinality = cardinality;
        this.mappingType = mappingType;
    }

    public EntityAttribute(String name, ClassInfo type, MappingType mappingType, String column, Cardinality cardinality, TemporalType temporalType, CollectionDatatype collectionType, String mappedBy) {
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
     * Does not call this(); copyFrom assigns every field the no-arg constructor would set, taking
     * each value from the source instead.
     */
    public EntityAttribute(EntityAttribute copyFrom) {
        copyFrom(copyFrom);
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

    public CollectionDatatype getCollectionType() {
        return collectionType;
    }

    public void setSqlType(boolean sqlType) {
        this.sqlType = sqlType;
    }

    public boolean isSqlType() {
        return sqlType;
    }

    /**
     * True when the type is only a PackagedClassLabel rather than a resolved class.
     */
    public boolean isUnknownType() {
        return type instanceof PackagedClassLabel;
    }

    /**
     * True only for a CustomDatatype that reports no SQL type; any other type, including null,
     * gives false.
     */
    public boolean isCustomTypeSqlLess() {
        return getType() instanceof CustomDatatype && !((CustomDatatype) getType()).hasSqlType();
    }

    public void setCollectionType(CollectionDatatype collectionType) {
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
     * True for ASSOCIATION and COMPOSITION and false for the other kinds and for a null mapping
     * type.
     */
    public boolean isClass() {
        return mappingType == MappingType.ASSOCIATION || mappingType == MappingType.COMPOSITION;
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
     * When no params are stored for the given key, a new empty HashMap is returned but not stored,
     * so entries put into it do not reach annotationUnknownParams.
     */
    public Map<String, String> getAnnotationUnknownParams(String annotationFqn) {
        return annotationUnknownParams.getOrDefault(annotationFqn, new HashMap<>());
    }

    public void setAnnotationUnknownParams(Map<String, Map<String, String>> annotationUnknownParams) {
        this.annotationUnknownParams = annotationUnknownParams;
    }

    public boolean isEnum() {
        return mappingType == MappingType.ENUM;
    }

    public boolean isDatatype() {
        return mappingType == MappingType.DATATYPE;
    }

    public boolean isEmbedded() {
        return mappingType == MappingType.EMBEDDED;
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
     * Passes the raw column to ColumnNames and returns its result; the stored column is left as it
     * is.
     */
    public String getClearValidColumnName() {
        return ColumnNames.toValidName(column);
    }

    /**
     * getClearDbColumn and getDdlManipulationColumn both pass the column to ColumnNames.toDbColumn
     * and differ only in the flag, true here and false in the DDL variant.
     */
    public String getClearDbColumn() {
        return ColumnNames.toDbColumn(column, true);
    }

    public String getDdlManipulationColumn() {
        return ColumnNames.toDbColumn(column, false);
    }

    /**
     * Delegates the comparison of this attribute's column and the given name to
     * ColumnNames.isSameColumn.
     */
    public boolean isSameColumn(String columnName) {
        return ColumnNames.isSameColumn(column, columnName);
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

    public void setMapsId(boolean mapsId) { this.mapsId = mapsId; }

    public boolean isMapsId() { return mapsId; }

    /**
     * Splits the attribute overrides by whether the overridden attribute in the target entity has
     * a cardinality. Example: overrides {"address": "ADDR_ID", "street": "STREET"}, where the
     * entity declares address as MANY_TO_ONE and street with no cardinality; toplevelOnly true
     * gives {"address": "ADDR_ID"}, and false gives {"street": "STREET"}.
     */
    public Map<String, String> getOverridesByCardinality(boolean toplevelOnly) {
        // Only an Entity type has declared attributes to look up; any other type, or no overrides
        // at all, skips straight to the empty result.
        if (type instanceof Entity && !attributeOverrides.isEmpty()) {
            LinkedHashMap<String, String> result = new LinkedHashMap<>();
            Entity entity = (Entity) type;
            for (Map.Entry<String, String> entry : attributeOverrides.entrySet()) {
                // An override whose key names no declared attribute of the entity is dropped from
                // both results.
                EntityAttribute attribute = entity.findDeclaredAttribute(entry.getKey());
                // Keeps relation overrides when toplevelOnly is true and plain-value overrides
                // when it is false; each key lands in at most one of the two results.
                if (attribute != null && ((attribute.getCardinality() != null && toplevelOnly)
                        || (attribute.getCardinality() == null && !toplevelOnly))) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            // The filled result is a new LinkedHashMap in override order, so changes to it do not
            // affect attributeOverrides.
            return result;
        }
        // Collections.emptyMap is immutable, unlike the filled result above, so callers must not
        // add to the map returned here.
        return Collections.emptyMap();
    }

    public LinkedHashMap<String, String> getJoinColumns() {
        return joinColumns;
    }

    public void setJoinColumns(LinkedHashMap<String, String> joinColumns) {
        this.joinColumns = joinColumns;
    }

    /**
     * Joins the join-column names in insertion order with ", ": keys "ORDER_ID" then "LINE_NO"
     * give "ORDER_ID, LINE_NO". An empty map gives null, not an empty string.
     */
    @Nullable
    public String getConcatJoinColumns() {
        return joinColumns.isEmpty() ? null : Joiner.on(", ").join(joinColumns.keySet());
    }

    /**
     * True only when the type is an Entity and IdTypeHelper reports its id type as EMBEDDED.
     */
    public boolean isCompKeyType() {
        return type instanceof Entity && IdTypeHelper.getIdType((Entity) type) == IdType.EMBEDDED;
    }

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
     * Overwrites this attribute with the source's values and returns this for chaining. Maps and
     * sets are copied into new containers, so later adds or removes on either side stay separate,
     * while the elements themselves, and the type, are shared references.
     */
    public EntityAttribute copyFrom(EntityAttribute entityAttribute){
        setMandatory(entityAttribute.isMandatory());
        setUnique(entityAttribute.isUnique());
        setMetaProperty(entityAttribute.isMetaProperty());
        setSystem(entityAttribute.isSystem());
        setSystemLevel(entityAttribute.isSystemLevel());
        setTransient(entityAttribute.isTransient());
        setCreateField(entityAttribute.isCreateField());
        setId(entityAttribute.isId());
        setPersistent(entityAttribute.isPersistent());
        setReadOnly(entityAttribute.isReadOnly());
        setCardinality(entityAttribute.getCardinality());
        setCollectionType(entityAttribute.getCollectionType());
        setColumn(entityAttribute.getColumn());
        setColumnDefinition(entityAttribute.getColumnDefinition());
        setFetchType(entityAttribute.getFetchType());
        setLength(entityAttribute.getLength());
        setOrderBy(entityAttribute.getOrderBy());
        setMappedBy(entityAttribute.getMappedBy());
        setMappingType(entityAttribute.getMappingType());
        setName(entityAttribute.getName());
        setNullIndicatorAttributeName(entityAttribute.getNullIndicatorAttributeName());
        setOnDelete(entityAttribute.getOnDelete());
        setOnDeleteInverse(entityAttribute.getOnDeleteInverse());
        setTemporalType(entityAttribute.getTemporalType());
        setLookupType(entityAttribute.getLookupType());
        setConversionType(entityAttribute.getConversionType());
        // A new set, so adding a lookup action to the copy does not change the source's set.
        setLookupActions(new LinkedHashSet<>(entityAttribute.getLookupActions()));
        setType(entityAttribute.getType());
        setUpdateAction(entityAttribute.getUpdateAction());
        setPrecision(entityAttribute.getPrecision());
        setScale(entityAttribute.getScale());
        setAttributeOverrides(new LinkedHashMap<>(entityAttribute.getAttributeOverrides()));
        setJoinColumns(new LinkedHashMap<>(entityAttribute.getJoinColumns()));
        // The join table gets a deep copy, unlike the type, which is shared; a null join table in
        // the source stays null here.
        setJoinTable(entityAttribute.getJoinTable() != null ? entityAttribute.getJoinTable().deepCopy() : null);
        setOwner(entityAttribute.isOwner());
        setAdditionalProperties(new LinkedHashMap<>(entityAttribute.getAdditionalProperties()));
        setUnknownAnnotations(new LinkedHashMap<>(entityAttribute.getUnknownAnnotations()));
        // Only the outer map is new; the inner per-annotation maps are still shared with the
        // source, so editing one changes both attributes.
        setAnnotationUnknownParams(new LinkedHashMap<>(entityAttribute.getAnnotationUnknownParams()));
        setMetaPropertyDatatype(entityAttribute.getMetaPropertyDatatype());
        setSqlType(entityAttribute.isSqlType());
        setMapsId(entityAttribute.isMapsId());
        setMetaPropertyRelatedProperties(new LinkedHashSet<>(entityAttribute.getMetaPropertyRelatedProperties()));
        // The set is new, but the Constraint objects in it are the same instances as in the
        // source.
        setConstraints(new LinkedHashSet<>(entityAttribute.getConstraints()));
        setEmbeddedParamNullAllowed(entityAttribute.isEmbeddedParamNullAllowed());
        setCurrencyValue(entityAttribute.getCurrencyValue());
        setNumberFormat(entityAttribute.getNumberFormat());
        setDecimalSep(entityAttribute.getDecimalSep());
        setGroupSep(entityAttribute.getGroupSep());
        setTargetEntityFqn(entityAttribute.getTargetEntityFqn());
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

    public LinkedHashSet<Constraint> getConstraints() {
        return constraints;
    }

    public void setConstraints(LinkedHashSet<Constraint> constraints) {
        this.constraints = constraints;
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
     * Copies both values as they are, including UNSET (-1), and returns this for chaining. No
     * other field changes.
     */
    public EntityAttribute copyPrecisionAndScale(EntityAttribute oldAttribute) {
        this.precision = oldAttribute.precision;
        this.scale = oldAttribute.scale;
        return this;
    }

    /**
     * Compares the fields one by one and returns at the first difference. collectionType is
     * compared by reference, and the type by class name, package name and label rather than by its
     * own equals. Fields such as joinColumns, lookupType, lookupActions, onDeleteInverse,
     * constraints and targetEntityFqn take no part, so two attributes that differ only in those
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals an EntityAttribute,
        // even with the same values.
        if (o == null || getClass() != o.getClass()) return false;

        EntityAttribute that = (EntityAttribute) o;

        if (inherited != that.inherited) return false;
        if (mandatory != that.mandatory) return false;
        if (unique != that.unique) return false;
        if (system != that.system) return false;
        if (transientField != that.transientField) return false;
        if (createField != that.createField) return false;
        if (id != that.id) return false;
        if (persistent != that.persistent) return false;
        if (readOnly != that.readOnly) return false;
        if (owner != that.owner) return false;
        if (metaProperty != that.metaProperty) return false;
        if (cardinality != that.cardinality) return false;
        if (collectionType != that.collectionType) return false;
        if (column != null ? !column.equals(that.column) : that.column != null) return false;
        if (columnDefinition != null ? !columnDefinition.equals(that.columnDefinition) : that.columnDefinition != null)
            return false;
        if (fetchType != that.fetchType) return false;
        if (length != null ? !length.equals(that.length) : that.length != null) return false;
        if (orderBy != null ? !orderBy.equals(that.orderBy) : that.orderBy != null) return false;
        if (mappedBy != null ? !mappedBy.equals(that.mappedBy) : that.mappedBy != null) return false;
        if (mappingType != that.mappingType) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (nullIndicatorAttributeName != null ? !nullIndicatorAttributeName.equals(that.nullIndicatorAttributeName) : that.nullIndicatorAttributeName != null)
            return false;
        if (onDelete != that.onDelete) return false;
        if (temporalType != that.temporalType) return false;
        if (updateAction != that.updateAction) return false;
        if (precision != that.precision) return false;
        if (scale != that.scale) return false;

        // One null type and one non-null type make the attributes unequal, while two null types
        // pass this check without comparing any names.
        if (type == null && that.type != null || type != null && that.type == null) {
            return false;
        } else if (type != null && that.type != null) {
            // Two distinct type objects count as equal here when their class name, package name
            // and label all match, each either null on both sides or equal by string.
            if (type.getClassName() != null ? !type.getClassName().equals(that.type.getClassName()) : that.type.getClassName() != null)
                return false;
            if (type.getPackageName() != null ? !type.getPackageName().equals(that.type.getPackageName()) : that.type.getPackageName() != null)
                return false;
            if (type.getLabel() != null ? !type.getLabel().equals(that.type.getLabel()) : that.type.getLabel() != null)
                return false;
        }
        if (attributeOverrides != null ? !attributeOverrides.equals(that.attributeOverrides) : that.attributeOverrides != null)
            return false;
        if (joinTable != null ? !joinTable.equals(that.joinTable) : that.joinTable != null) return false;
        if (embeddedParamNullAllowed != that.embeddedParamNullAllowed) return false;
        if (currencyValue != null ? !currencyValue.equals(that.currencyValue) : that.currencyValue != null) return false;

        return true;
    }

    /**
     * Folds in the same fields that equals compares, each as 31 * result + part, so equal
     * attributes give equal hashes. A null field or false flag adds 0 and true adds 1; for a type
     * with null names the first three steps each add 0.
     */
    @Override
    public int hashCode() {
        // Starting at 0 means a null type adds nothing: the name's hash becomes the first nonzero
        // term, 31 * 0 + name.hashCode().
        int result = 0;
        if (type != null) {
            result = 31 * result + (type.getClassName() != null ? type.getClassName().hashCode() : 0);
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
        // precision and scale are added as plain ints, so UNSET adds -1 to the sum before the next
        // multiplication.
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
