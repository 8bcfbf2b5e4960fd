/*
 * Holds the mapping metadata of one entity property: its column, flags, relation settings, join
 * columns and tables, number formatting, and annotation data the model does not store elsewhere.
 * Every constructor except the copy constructor first runs the no-argument constructor for
 * defaults and then sets the values it is given. copyFrom duplicates another descriptor field by
 * field and puts its collections into new containers, while the column-name helpers turn quoted
 * names into plain or comparable forms. equals and hashCode use the same subset of fields and
 * compare the type by class name, package name and label rather than by identity.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.editor.IdType;
import com.telsaria.studio.backend.editor.IdTypes;
import com.telsaria.studio.backend.editor.datatype.CachedDataType;
import com.telsaria.studio.common.model.mapping.JoinTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class PropertyDescriptor extends AbstractMetaData {

    /**
     * String keys for the descriptor's settings, one per attribute; the join-table keys further
     * down are built from JOIN_TABLE as dotted paths.
     */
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

    public static final String JOIN_TABLE = "joinTable";

    /**
     * Concatenation gives "joinTable.name"; the next four keys follow the same pattern down to the
     * join and inverse join column names.
     */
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


    public static final int DEFAULT_LENGTH = 255;

    public static final int DEFAULT_PRECISION = 19;

    public static final int DEFAULT_SCALE = 2;

    /**
     * Marks precision or scale as not given; the no-argument constructor starts both at this
     * value, so 0 remains a real setting.
     */
    public static final int NOT_SET = -1;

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

    private boolean transientFlag;

    private boolean createField;

    /**
     * Length is kept as text rather than a number, and equals and hashCode compare it as text.
     */
    private String length;

    private String orderBy;

    private String mappedBy;

    private String nullIndicatorAttributeName;

    private int precision;

    private int scale;

    private FetchType fetchType;

    private DeleteAction onDelete;

    private DeleteAction onDeleteInverse;

    private Cardinality cardinality;

    private MappingType mappingType;

    private UpdateAction updateAction;

    private TemporalType temporalType;

    private LookupType lookupType;

    private ConversionType conversionType;

    /**
     * Insertion-ordered, so lookup actions come back in the order they were added.
     */
    private LinkedHashSet<String> lookupActions = new LinkedHashSet<>();


    private CollectionType collectionType;

    /**
     * Keys are property names of the target entity type; getAttributeOverridesByCardinality looks
     * each key up on that entity to sort overrides by cardinality.
     */
    private LinkedHashMap<String, String> attributeOverrides;

    /**
     * Insertion-ordered; getConcatJoinColumns joins only the keys, so the values never appear in
     * that string.
     */
    private LinkedHashMap<String, String> joinColumns;

    /**
     * Starts as JoinTable.EMPTY in the no-argument constructor, but copyFrom sets it to null when
     * the source has none, so readers cannot assume it is non-null.
     */
    private JoinTable joinTable;

    /**
     * Created as a HashMap here, but copyFrom replaces it with a LinkedHashMap copy, so iteration
     * order depends on how the descriptor was built.
     */
    private Map<String, String> additionalProperties = new HashMap<>();

    private Map<String, String> unknownAnnotations = new LinkedHashMap<>();

    /**
     * Keyed by annotation name; each value maps that annotation's parameter names to their values,
     * and getAnnotationParams reads one entry.
     */
    private Map<String, Map<String, String>> annotationUnknownParams = new LinkedHashMap<>();

    private String metaPropertyDatatype;

    private boolean sqlType;

    private Set<String> metaPropertyRelatedProperties = new LinkedHashSet<>();

    /**
     * Insertion-ordered; copyFrom copies the set but shares the constraint objects themselves.
     */
    private LinkedHashSet<BaseConstraint> constraints = new LinkedHashSet<>();


    private String columnDefinition;

    /**
     * Starts true, unlike the other boolean flags here, which default to false.
     */
    private boolean embeddedParamNullAllowed = true;

    private String currencyValue;

    private String numberFormat;

    private String decimalSep;

    private String groupSep;

    private String targetEntityFqn;

    /**
     * Sets the defaults the other constructors rely on: an empty name rather than null, precision
     * and scale at NOT_SET, empty ordered maps for overrides and join columns, the empty join
     * table, and createField true.
     */
    public PropertyDescriptor() {
        this.name = "";
        this.scale = NOT_SET;
        this.precision = NOT_SET;
        attributeOverrides = new LinkedHashMap<>();
        joinColumns = new LinkedHashMap<>();
        joinTable = JoinTable.EMPTY;
        this.createField = true;
    }

    public PropertyDescriptor(String name, AttributeType type, MappingType mappingType) {
        // Running the no-argument constructor first supplies the defaults; the assignments below
        // then replace name, mapping type and type.
        this();

        this.name = name;
        this.mappingType = mappingType;
        this.type = type;
    }

    public PropertyDescriptor(String name, AttributeType type, MappingType mappingType, String column) {
        this();

        this.name = name;
        this.mappingType = mappingType;
        this.type = type;
        this.column = column;
    }


    public PropertyDescriptor(String name,
                              AttributeType type, MappingType mappingType,
                              String column, Cardinality cardinality) {
        this();

        this.name = name;
        this.type = type;
        this.column = column;
        this.mappingType = mappingType;
        this.cardinality = cardinality;

    }

    public PropertyDescriptor(String name, AttributeType type, MappingType mappingType, String column, Cardinality cardinality,
                              String length, boolean readOnly) {
        this();

        this.name = name;
        this.type = type;
        this.column = column;
        this.mappingType = mappingType;
        this.cardinality = cardinality;
        this.length = length;
        // readOnly, like name and type, is a superclass field and is assigned directly rather than
        // through a setter.
        this.readOnly = readOnly;
    }


    public PropertyDescriptor(String name,
                              AttributeType type,
                              MappingType mappingType,
                              String column,
                              Cardinality cardinality,
                              FetchType fetchType,
                              DeleteAction onDelete) {
        this();
        this.name = name;
        this.type = type;
        this.column = column;
        this.fetchType = fetchType;
        this.onDelete = onDelete;
        this.cardinality = cardinality;
        this.mappingType = mappingType;

    }

    public PropertyDescriptor(String name,
                              AttributeType type,
                              MappingType mappingType,
                              String column,
                              Cardinality cardinality,
                              TemporalType temporalType,
                              CollectionType collectionType,
                              String mappedBy) {
        // As in the other constructors, this() runs first so the maps and join table exist before
        // these fields are set.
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

    public PropertyDescriptor(PropertyDescriptor other) {
        // The constructor skips this(), but field initializers still create the sets and maps;
        // copyFrom then replaces every field declared here, so the join table ends up null when
        // the source's is null.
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

    public CollectionType getCollectionType() {
        return collectionType;
    }

    public void setSqlType(boolean sqlType) {
        this.sqlType = sqlType;
    }

    public boolean isSqlType() {
        return sqlType;
    }

    public boolean isUnknownType() {
        // True only when the type object is an UnknownType instance; a null type gives false.
        return type instanceof UnknownType;
    }

    public boolean isCustomTypeSqlLess() {
        // True only for a CachedDataType that reports no SQL type; a null type or any other type
        // gives false because instanceof fails.
        return getType() instanceof CachedDataType && !((CachedDataType) getType()).hasSqlType();
    }

    public void setCollectionType(CollectionType collectionType) {
        this.collectionType = collectionType;
    }

    public boolean isTransient() {
        return transientFlag;
    }

    public void setTransient(boolean transientFlag) {
        this.transientFlag = transientFlag;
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

    public boolean isClass() {
        // Association and composition count as class-valued; every other mapping type, and a null
        // one, gives false.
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

    public Map<String, String> getAnnotationParams(String annotation) {
        // Falls back to a fresh empty HashMap that is not stored, so entries put into the returned
        // map for an absent annotation are lost.
        return annotationUnknownParams.getOrDefault(annotation, new HashMap<>());
    }

    public void setAnnotationUnknownParams(Map<String, Map<String, String>> annotationUnknownParams) {
        this.annotationUnknownParams = annotationUnknownParams;
    }

    public boolean isEnum() {
        // isEnum, isDatatype and isEmbedded each read only mappingType, so changing it through
        // setMappingType changes all of them at once.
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
        // Stores the given set itself, not a copy, so later changes by the caller show here;
        // copyFrom is the way to get a separate set.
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

    public String getClearValidColumnName() {
        // Strips quoting and then replaces each space with an underscore; a column stored in
        // double quotes as "order date" gives order_date. A blank or null column comes back as is.
        return toValidColumnName(column);
    }

    public String getClearDbColumn() {
        // Removes any quoting stripQuotes recognizes, so a backtick-quoted `code` gives code.
        return stripQuotes(column, true);
    }

    public String getDdlManipulationColumn() {
        // Keeps plain double quotes and backticks but turns escaped quotes into plain ones, so the
        // name stays quoted for DDL text.
        return stripQuotes(column, false);
    }

    public boolean isSameColumn(String columnName) {
        return isSameColumnName(this.column, columnName);
    }

    public static boolean isSameColumnName(String s1, String s2) {
        // A case-insensitive match on the raw values comes first, which also makes two nulls
        // equal.
        if (StringUtils.equalsIgnoreCase(s1, s2)) {
            return true;
        }
        // A blank side that did not match exactly cannot match after stripping, so the method
        // returns false here, before stripQuotes runs.
        if (StringUtils.isBlank(s1) || StringUtils.isBlank(s2)) {
            return false;
        }
        // Example: `Name` and name differ in their raw form, strip to Name and name, and then
        // match ignoring case.
        s1 = stripQuotes(s1, true);
        s2 = stripQuotes(s2, true);

        return StringUtils.equalsIgnoreCase(s1, s2);
    }

    public static String toValidColumnName(String name) {
        // Same steps as getClearValidColumnName for any name; a blank result, including null, is
        // returned unchanged so replace is never called on null.
        String result = stripQuotes(name, true);
        return StringUtils.isBlank(result) ? result : result.replace(' ', '_');
    }

    // Removes escaped quotes, plain double quotes or backticks around a column name;
    // without strip, escaped quotes are turned into plain ones and other quoting is kept
    public static String stripQuotes(String value, boolean strip) {
        // Blank input, including null, comes back unchanged.
        if (StringUtils.isBlank(value)) {
            return value;
        }
        // Escaped form, with a backslash and a quote at each end; length over 4 requires at least
        // one character inside. For \"id\" (six characters), strip gives id; without strip,
        // substring(1, length - 2) drops the leading backslash and the trailing backslash pair,
        // and the appended quote gives "id".
        if (value.startsWith("\\\"") && value.endsWith("\\\"") && value.length() > 4) {
            return strip ? value.substring(2, value.length() - 2) :
                    value.substring(1, value.length() - 2) + '\"';
        } else if (((value.startsWith("\"") && value.endsWith("\"")) || ((value.startsWith("`") && value.endsWith("`")))) && value.length() > 2) {
            return strip ? value.substring(1, value.length() - 1) : value;
        } else {
            return value;
        }
    }

    public void setColumn(String column) {
        // Every column helper above reads this field on each call, so a new value takes effect at
        // once with nothing cached.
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

    public DeleteAction getOnDelete() {
        return onDelete;
    }

    public void setOnDelete(DeleteAction onDelete) {
        this.onDelete = onDelete;
    }

    public DeleteAction getOnDeleteInverse() {
        return onDeleteInverse;
    }

    public void setOnDeleteInverse(DeleteAction onDeleteInverse) {
        this.onDeleteInverse = onDeleteInverse;
    }

    public Cardinality getCardinality() {
        return cardinality;
    }

    public void setCardinality(Cardinality cardinality) {
        this.cardinality = cardinality;
    }

    public void setMapsId(boolean mapsId) {
        this.mapsId = mapsId;
    }

    public boolean isMapsId() {
        return mapsId;
    }

    // Attribute overrides whose target property has (or has not) a cardinality
    public Map<String, String> getAttributeOverridesByCardinality(boolean withCardinality) {
        // Only an entity type has properties to look up, so any other type, or no overrides,
        // yields an immutable empty map, while the normal path returns a new mutable ordered map.
        if (!(type instanceof EntityModel) || attributeOverrides.isEmpty()) return Collections.emptyMap();
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        EntityModel entity = (EntityModel) type;
        for (Map.Entry<String, String> entry : attributeOverrides.entrySet()) {
            // An override whose key names no property of the entity is left out of both results.
            // Example: with overrides for street and city, where only city has a cardinality, true
            // returns city alone and false returns street alone.
            PropertyDescriptor property = entity.findProperty(entry.getKey());
            if (property != null && (((property.getCardinality() != null && withCardinality)) ||
                    ((property.getCardinality() == null && !withCardinality)))) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    public LinkedHashMap<String, String> getJoinColumns() {
        return joinColumns;
    }

    public void setJoinColumns(LinkedHashMap<String, String> joinColumns) {
        this.joinColumns = joinColumns;
    }

    /**
     * Null rather than an empty string when there are no join columns.
     */
    @Nullable
    public String getConcatJoinColumns() {
        // Joins the keys only, in insertion order; join columns A and B give "A, B".
        return joinColumns.isEmpty() ? null : Joiner.on(", ").join(joinColumns.keySet());
    }

    public boolean isCompKeyType() {
        // True only when the type is an entity whose id type, as IdTypes reports it, is EMBEDDED.
        return type instanceof  EntityModel && IdTypes.getIdType((EntityModel) type) == IdType.EMBEDDED;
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

    public PropertyDescriptor copyFrom(PropertyDescriptor other) {
        // Copies every field declared in this class, plus name, type, read-only and required from
        // the superclass, and returns this for chaining.
        setMandatory(other.isMandatory());
        setUnique(other.isUnique());
        setMetaProperty(other.isMetaProperty());
        setSystem(other.isSystem());
        setSystemLevel(other.isSystemLevel());
        setTransient(other.isTransient());
        setCreateField(other.isCreateField());

        setId(other.isId());
        setPersistent(other.isPersistent());
        setReadOnly(other.isReadOnly());
        // required has no setter call here and is read straight from the other instance.
        this.required = other.required;
        setCardinality(other.getCardinality());
        setCollectionType(other.getCollectionType());
        setColumn(other.getColumn());
        setColumnDefinition(other.getColumnDefinition());
        setFetchType(other.getFetchType());
        setLength(other.getLength());
        setOrderBy(other.getOrderBy());
        setMappedBy(other.getMappedBy());
        setMappingType(other.getMappingType());
        setName(other.getName());
        setNullIndicatorAttributeName(other.getNullIndicatorAttributeName());
        setOnDelete(other.getOnDelete());
        setOnDeleteInverse(other.getOnDeleteInverse());
        setTemporalType(other.getTemporalType());
        setLookupType(other.getLookupType());
        setConversionType(other.getConversionType());
        // Sets and maps go into new containers, so adding or removing entries on one descriptor
        // does not affect the other; their elements, and the type object, stay shared.
        setLookupActions(new LinkedHashSet<>(other.getLookupActions()));
        setType(other.getType());
        setUpdateAction(other.getUpdateAction());
        setPrecision(other.getPrecision());
        setScale(other.getScale());
        setAttributeOverrides(new LinkedHashMap<>(other.getAttributeOverrides()));
        setJoinColumns(new LinkedHashMap<>(other.getJoinColumns()));
        // A null join table on the source stays null, not JoinTable.EMPTY; otherwise the table's
        // own copy method makes a separate instance.
        setJoinTable(other.getJoinTable() != null ? other.getJoinTable().copy() : null);
        setOwner(other.isOwner());
        setAdditionalProperties(new LinkedHashMap<>(other.getAdditionalProperties()));
        setUnknownAnnotations(new LinkedHashMap<>(other.getUnknownAnnotations()));
        // Only the outer map is new; each annotation's parameter map is shared with the source.
        setAnnotationUnknownParams(new LinkedHashMap<>(other.getAnnotationUnknownParams()));
        setMetaPropertyDatatype(other.getMetaPropertyDatatype());
        setSqlType(other.isSqlType());
        setMapsId(other.isMapsId());
        setMetaPropertyRelatedProperties(new LinkedHashSet<>(other.getMetaPropertyRelatedProperties()));
        setConstraints(new LinkedHashSet<>(other.getConstraints()));

        setEmbeddedParamNullAllowed(other.isEmbeddedParamNullAllowed());

        setCurrencyValue(other.getCurrencyValue());

        setNumberFormat(other.getNumberFormat());
        setDecimalSep(other.getDecimalSep());
        setGroupSep(other.getGroupSep());

        setTargetEntityFqn(other.getTargetEntityFqn());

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

    public LinkedHashSet<BaseConstraint> getConstraints() {
        return constraints;
    }

    public void setConstraints(LinkedHashSet<BaseConstraint> constraints) {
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

    public PropertyDescriptor copyPrecisionAndScale(PropertyDescriptor other) {
        // Copies just the two numeric settings, including a NOT_SET value, and returns this so the
        // call can chain after a constructor or copyFrom.
        this.precision = other.precision;
        this.scale = other.scale;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a plain descriptor, even
        // with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        PropertyDescriptor that = (PropertyDescriptor) o;

        if (readOnly != that.readOnly) return false;
        if (mandatory != that.mandatory) return false;
        if (unique != that.unique) return false;
        if (system != that.system) return false;
        if (transientFlag != that.transientFlag) return false;
        if (createField != that.createField) return false;
        if (id != that.id) return false;
        if (persistent != that.persistent) return false;
        if (required != that.required) return false;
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
        if (precision != that.precision)
            return false;
        if (scale != that.scale)
            return false;
        // Two types match when both are null, or when class name, package name and label all
        // match; no other part of the type is compared.
        if ((type == null && that.type != null) || (type != null && that.type == null)) return false;
        if (type != null && that.type != null) {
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

        // Fields not checked above, such as join columns, lookup settings, onDeleteInverse,
        // systemLevel, mapsId and the number-format strings, take no part in equality.
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same fields that equals checks, in a different order, so equal
        // descriptors get equal hashes; the type adds its three parts only when non-null, matching
        // equals.
        int result = 0;
        if (type != null) {
            result = 31 * result + (type.getClassName() != null ? type.getClassName().hashCode() : 0);
            result = 31 * result + (type.getPackageName() != null ? type.getPackageName().hashCode() : 0);
            result = 31 * result + (type.getLabel() != null ? type.getLabel().hashCode() : 0);
        }
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (column != null ? column.hashCode() : 0);
        result = 31 * result + (columnDefinition != null ? columnDefinition.hashCode() : 0);
        result = 31 * result + (required ? 1 : 0);
        result = 31 * result + (id ? 1 : 0);
        result = 31 * result + (mandatory ? 1 : 0);
        result = 31 * result + (unique ? 1 : 0);
        result = 31 * result + (system ? 1 : 0);
        result = 31 * result + (transientFlag ? 1 : 0);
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
        // Precision and scale add their raw values, so NOT_SET contributes -1 to the hash.
        result = 31 * result + precision;
        result = 31 * result + scale;
        result = 31 * result + (readOnly ? 1 : 0);
        result = 31 * result + (attributeOverrides != null ? attributeOverrides.hashCode() : 0);

        result = 31 * result + (joinTable != null ? joinTable.hashCode() : 0);
        result = 31 * result + (embeddedParamNullAllowed ? 1 : 0);

        result = 31 * result + (currencyValue != null ? currencyValue.hashCode() : 0);
        return result;
    }
}
