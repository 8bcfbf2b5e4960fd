/*
 * Holds the mutable mapping description of one entity attribute: its kind, target type, column,
 * cardinality, fetch and delete settings, length and numeric limits, join columns, join table,
 * attribute overrides and free-form extra entries. Every constructor except the copy constructor
 * first runs the no-arg one. That one fills defaults the rest of the class relies on: an empty
 * name, UNSET precision and scale, empty ordered maps, the NULL_JOIN_TABLE placeholder and
 * createField true. copyFrom duplicates another instance field by field, and equals and hashCode
 * work over the same subset of fields. filterAttributeOverrides and isCompKeyType read the target
 * type only when it is a ClassMetadata.
 */
package com.telsaria.studio.common.model;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.entity.IdEntities;
import com.telsaria.studio.backend.entity.IdType;
import com.telsaria.studio.common.model.join.JoinTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class MetaPropertyInfo extends Property {

    /**
     * Setting keys; the join-table ones below are dotted paths built on JOIN_TABLE, so
     * JOIN_TABLE_NAME is "joinTable.name" and JOIN_COLUMN_NAME is "joinTable.joinColumn.name".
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
    public static final String JOIN_TABLE_NAME = JOIN_TABLE + ".name";

    public static final String JOIN_COLUMN_NAME = JOIN_TABLE + ".joinColumn.name";
    public static final String JOIN_COLUMN_REFERENCED_COLUMN_NAME = JOIN_TABLE + ".joinColumn.referencedColumnName";

    /**
     * The inverse side follows the same pattern, giving "joinTable.inverseJoinColumn.name" and
     * "joinTable.inverseJoinColumn.referencedColumnName".
     */
    public static final String INVERSE_JOIN_COLUMN_NAME = JOIN_TABLE + ".inverseJoinColumn.name";
    public static final String INVERSE_JOIN_COLUMN_REFERENCED_COLUMN_NAME = JOIN_TABLE + ".inverseJoinColumn.referencedColumnName";
    public static final String ORDER_BY = "orderBy";

    /**
     * Default column length, decimal precision and decimal scale.
     */
    public static final int DEFAULT_LENGTH = 255;
    public static final int DEFAULT_PRECISION = 19;
    public static final int DEFAULT_SCALE = 2;
    /**
     * Marks precision or scale as not given; the no-arg constructor starts both at -1, and equals
     * and hashCode treat it as an ordinary number.
     */
    public static final int UNSET = -1;

    /**
     * Flags; transientFlag backs isTransient and setTransient, and createField is the only flag
     * the no-arg constructor sets true.
     */
    private boolean mandatory;
    private boolean unique;
    private boolean system;
    private boolean transientFlag;
    private boolean createField;
    private boolean id;
    private boolean persistent;
    private boolean owner;
    private boolean metaProperty;
    private boolean systemLevel;
    /**
     * Length is kept as text, not a number, and compared with String.equals; it stays null unless
     * the seven-argument constructor or setLength assigns it.
     */
    private String length;
    private String orderBy;
    private int precision;
    private int scale;

    /**
     * All enum-valued settings start null; while mappingType is null, isClass, isEnum, isDatatype
     * and isEmbedded all return false.
     */
    private PropertyKind mappingType;
    private FetchType fetchType;
    private DeleteAction onDelete;
    private DeleteAction onDeleteInverse;
    private Cardinality cardinality;
    private DeletePolicy updateAction;
    private TemporalType temporalType;
    private CollectionType collectionType;

    private String columnName;
    private String mappedBy;
    private String nullIndicatorAttributeName;

    /**
     * Insertion-ordered maps whose order carries into getConcatJoinColumns output and
     * filterAttributeOverrides results; their setters store the caller's map itself, not a copy.
     */
    private LinkedHashMap<String, String> attributeOverrides;
    private LinkedHashMap<String, String> joinColumns;
    /**
     * Starts as JoinTable.NULL_JOIN_TABLE rather than null, but setJoinTable and copyFrom can
     * still leave it null, which equals and hashCode allow for.
     */
    private JoinTable joinTable;

    /**
     * additionalProperties starts as an unordered HashMap, while copyFrom always installs a
     * LinkedHashMap copy, so iteration order can differ between an original and its copy.
     */
    private Map<String, String> additionalProperties = new HashMap<>();
    private Map<String, String> unknownAnnotations = new LinkedHashMap<>();
    private String metaPropertyDatatype;
    private boolean sqlType;


    /**
     * Supplies the defaults that the argument-taking constructors build on; each of those then
     * overrides only the fields it names.
     */
    public MetaPropertyInfo() {
        super();
        this.name = "";
        this.scale = UNSET;
        this.precision = UNSET;
        this.attributeOverrides = new LinkedHashMap<>();
        this.joinColumns = new LinkedHashMap<>();
        this.joinTable = JoinTable.NULL_JOIN_TABLE;
        this.createField = true;
    }

    /**
     * Sets only name, type and kind; column, cardinality and the enum settings stay null.
     */
    public MetaPropertyInfo(String name, ClassIdentity type, PropertyKind mappingType) {
        this();
        this.name = name;
        this.mappingType = mappingType;
        this.type = type;
    }

    public MetaPropertyInfo(String name, ClassIdentity type, PropertyKind mappingType, String column) {
        this();
        this.name = name;
        this.mappingType = mappingType;
        this.type = type;
        this.columnName = column;
    }

    public MetaPropertyInfo(String name, ClassIdentity type, PropertyKind mappingType, String column, Cardinality cardinality) {
        this();
        this.name = name;
        this.type = type;
        this.columnName = column;
        this.cardinality = cardinality;
        this.mappingType = mappingType;
    }

    /**
     * The only constructor that sets length and inherited.
     */
    public MetaPropertyInfo(String name, ClassIdentity type, PropertyKind mappingType, String column, Cardinality cardinality,
                            String length, boolean inherited) {
        this();
        this.name = name;
        this.type = type;
        this.columnName = column;
        this.cardinality = cardinality;
        this.length = length;
        this.inherited = inherited;
        this.mappingType = mappingType;
    }

    /**
     * fetchType is taken as given, even null; it is not derived from cardinality here.
     */
    public MetaPropertyInfo(String name, ClassIdentity type, PropertyKind mappingType, String column, Cardinality cardinality,
                            FetchType fetchType, DeleteAction onDelete) {
        this();
        this.name = name;
        this.type = type;
        this.columnName = column;
        this.fetchType = fetchType;
        this.onDelete = onDelete;
        this.cardinality = cardinality;
        this.mappingType = mappingType;
    }

    public MetaPropertyInfo(String name, ClassIdentity type, PropertyKind mappingType, String column, Cardinality cardinality, TemporalType temporalType, CollectionType collectionType,
                            String mappedBy) {
        this();
        this.type = type;
        this.name = name;
        this.columnName = column;
        this.mappedBy = mappedBy;
        this.cardinality = cardinality;
        this.mappingType = mappingType;
        this.temporalType = temporalType;
        this.collectionType = collectionType;
    }

    /**
     * Skips this(), so every field comes from copyFrom; inherited keeps whatever Property's
     * constructor gives it, and a null join table in the source stays null.
     */
    public MetaPropertyInfo(MetaPropertyInfo metaPropertyInfo) {
        copyFrom(metaPropertyInfo);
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

    /**
     * True for ASSOCIATION and COMPOSITION kinds, false for any other kind or a null one.
     */
    public boolean isClass(){
        return  mappingType == PropertyKind.ASSOCIATION ||
                mappingType == PropertyKind.COMPOSITION;

    }

    public Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Stores the map itself; if null is stored, a later copyFrom that reads from this object
     * throws NullPointerException when it builds the new LinkedHashMap.
     */
    public void setAdditionalProperties(Map<String, String> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    public Map<String, String> getUnknownAnnotations() {
        return unknownAnnotations;
    }

    public void setUnknownAnnotations(Map<String, String> unknownAnnotations) {
        this.unknownAnnotations = unknownAnnotations;
    }

    public boolean isEnum(){
        return mappingType == PropertyKind.ENUM;
    }

    public boolean isDatatype(){
        return mappingType == PropertyKind.DATATYPE;
    }

    public boolean isEmbedded(){
        return mappingType == PropertyKind.EMBEDDED;
    }


    public TemporalType getTemporalType() {
        return temporalType;
    }

    public void setTemporalType(TemporalType temporalType) {
        this.temporalType = temporalType;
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

    public DeletePolicy getUpdateAction() {
        return updateAction;
    }

    public void setUpdateAction(DeletePolicy updateAction) {
        this.updateAction = updateAction;
    }


    public PropertyKind getMappingType() {
        return mappingType;
    }

    public void setMappingType(PropertyKind mappingType) {
        this.mappingType = mappingType;
    }

    public String getColumn() {
        return columnName;
    }

    public void setColumn(String column) {
        this.columnName = column;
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

    /**
     * Keeps only the attribute overrides whose own attribute has a cardinality (when isMapRelation)
     * or has none (otherwise).
     */
    public Map<String, String> filterAttributeOverrides(boolean isMapRelation) {
        // Empty overrides, or a type that is not a ClassMetadata (null included), skip the loop
        // and return the immutable empty map, so callers must not add to the result.
        if (type instanceof ClassMetadata && !this.attributeOverrides.isEmpty()) {
            LinkedHashMap<String, String> res = new LinkedHashMap<>();
            ClassMetadata classInfo = (ClassMetadata) type;
            // Example: overrides {address=ADDR, tags=TAGS}, where address has no cardinality and
            // tags has ONE_TO_MANY; isMapRelation false yields {address=ADDR}, and true yields
            // {tags=TAGS}.
            for (Map.Entry<String, String> attrOverride : this.attributeOverrides.entrySet()) {
                // A key that findOwnAttribute does not resolve comes back null, and its entry is
                // dropped in both modes.
                MetaPropertyInfo attr = classInfo.findOwnAttribute(attrOverride.getKey());
                if ((attr != null) && ((attr.getCardinality() != null && isMapRelation) || (attr.getCardinality() == null && !isMapRelation)))
                    res.put(attrOverride.getKey(), attrOverride.getValue());
            }
            // A fresh, modifiable LinkedHashMap in source order, possibly empty; editing it leaves
            // attributeOverrides untouched.
            return res;
        }
        return Collections.emptyMap();
    }

    public LinkedHashMap<String, String> getJoinColumns() {
        return joinColumns;
    }

    /**
     * Stores the given map itself, so the caller's later edits show up here; storing null makes
     * getConcatJoinColumns throw NullPointerException.
     */
    public void setJoinColumns(LinkedHashMap<String, String> joinColumns) {
        this.joinColumns = joinColumns;
    }

    /**
     * Join column names joined with ", "
     *
     * @return e.g. "col1, col2", or null if there are no join columns
     */
    public
    @Nullable
    String getConcatJoinColumns() {
        // An empty map gives null, not an empty string.
        if (joinColumns.isEmpty()) return null;
        // Joins keys only, in insertion order, so {A=x, B=y} gives "A, B"; values are ignored.
        return Joiner.on(", ").join(joinColumns.keySet());
    }

    /**
     * Checks if the property has a EmbeddedId type.
     */
    public boolean isCompKeyType() {
        // A null or non-ClassMetadata type short-circuits to false, so resolveIdType only ever
        // receives a ClassMetadata.
        return (type instanceof ClassMetadata) && IdEntities.resolveIdType(((ClassMetadata) type)) == IdType.EMBEDDED;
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
     * Makes this a copy of p and returns this. The four string maps are copied into new
     * LinkedHashMaps, so later edits do not reach p; p's maps must not be null. The join table is
     * copied with copy, and a null join table stays null. inherited is not copied.
     */
    public MetaPropertyInfo copyFrom(MetaPropertyInfo p) {
        // Flags come first; readOnly is read and written through Property's accessors.
        setMandatory(p.isMandatory());
        setUnique(p.isUnique());
        setMetaProperty(p.isMetaProperty());
        setSystem(p.isSystem());
        setSystemLevel(p.isSystemLevel());
        setTransient(p.isTransient());
        setCreateField(p.isCreateField());
        setId(p.isId());
        setPersistent(p.isPersistent());
        setReadOnly(p.isReadOnly());

        // Plain reference copies: enums, strings and the type object are shared with p, not
        // duplicated.
        setCardinality(p.getCardinality());
        setCollectionType(p.getCollectionType());
        setColumn(p.getColumn());
        setFetchType(p.getFetchType());
        setLength(p.getLength());
        setOrderBy(p.getOrderBy());
        setMappedBy(p.getMappedBy());
        setMappingType(p.getMappingType());
        setMetaPropertyDatatype(p.getMetaPropertyDatatype());
        setName(p.getName());
        setNullIndicatorAttributeName(p.getNullIndicatorAttributeName());
        setOnDelete(p.getOnDelete());
        setOnDeleteInverse(p.getOnDeleteInverse());
        setTemporalType(p.getTemporalType());
        setType(p.getType());
        setUpdateAction(p.getUpdateAction());
        setPrecision(p.getPrecision());
        setScale(p.getScale());
        // Fresh copies keep p's entry order, and their keys and values are immutable strings, so
        // the copy and p do not affect each other through these maps.
        setAttributeOverrides(new LinkedHashMap<String, String>(p.getAttributeOverrides()));
        setJoinColumns(new LinkedHashMap<String,String>(p.getJoinColumns()));
        setJoinTable(p.getJoinTable()!=null?p.getJoinTable().copy():null);
        setOwner(p.isOwner());
        setAdditionalProperties(new LinkedHashMap<String, String>(p.getAdditionalProperties()));
        setUnknownAnnotations(new LinkedHashMap<String, String>(p.getUnknownAnnotations()));
        setMetaPropertyDatatype(p.getMetaPropertyDatatype());
        setSqlType(p.isSqlType());

        // Returns this so calls can chain. Because equals compares inherited but this method does
        // not copy it, the copy equals p only when both already hold the same inherited value.
        return this;
    }

    /**
     * Copies the two raw ints, UNSET included: p with precision 10 and scale -1 leaves this with
     * 10 and -1. Returns this for chaining.
     */
    public MetaPropertyInfo copyPrecisionAndScale(MetaPropertyInfo p){
        this.precision = p.precision;
        this.scale = p.scale;

        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals a plain MetaPropertyInfo, and
        // the reverse also holds.
        if (o == null || getClass() != o.getClass()) return false;

        MetaPropertyInfo that = (MetaPropertyInfo) o;
        // Flags are compared first, then enums by identity, then strings with null-safe equals.
        if (inherited != that.inherited) return false;
        if (mandatory != that.mandatory) return false;
        if (unique != that.unique) return false;
        if (system != that.system) return false;
        if (transientFlag != that.transientFlag) return false;
        if (createField != that.createField) return false;
        if (id != that.id) return false;
        if (persistent != that.persistent) return false;
        if (readOnly != that.readOnly) return false;
        if (owner != that.owner) return false;
        if (metaProperty != that.metaProperty) return false;
        if (cardinality != that.cardinality) return false;
        if (collectionType != that.collectionType) return false;
        // Null-safe: two null columns count as equal, and a null against a non-null does not.
        if (columnName != null ? !columnName.equals(that.columnName) : that.columnName != null) return false;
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
        // A null type equals only a null type.
        if ((type == null && that.type != null) || (type != null && that.type == null)) return false;
        if (type != null && that.type != null){
            // Types are compared by class name, package name and label, not by their own equals,
            // so two distinct type objects with the same three values match.
            if (type.getClassName() != null ? !type.getClassName().equals(that.type.getClassName()) : that.type.getClassName() != null) return false;
            if (type.getPackageName() != null ? !type.getPackageName().equals(that.type.getPackageName()) : that.type.getPackageName() != null) return false;
            if (type.getLabel() != null ? !type.getLabel().equals(that.type.getLabel()) : that.type.getLabel() != null) return false;
        }

        if (attributeOverrides != null ? !attributeOverrides.equals(that.attributeOverrides) : that.attributeOverrides != null) return false;
        if (joinTable != null ? !joinTable.equals(that.joinTable) : that.joinTable != null) return false;

        // Reaching here means all compared fields match; systemLevel, sqlType,
        // metaPropertyDatatype, onDeleteInverse, joinColumns, additionalProperties and
        // unknownAnnotations are never compared, so objects differing only in those are equal.
        return true;
    }

    @Override
    public int hashCode() {
        // Folds in exactly the fields equals compares, using the 31-multiplier scheme, so equal
        // objects always get equal hashes.
        int result = 0;
        // A null type contributes nothing, and result stays 0 until the name is folded in.
        if (type != null) {
            result = type.getClassName() != null ? type.getClassName().hashCode() : 0;
            result = 31 * result + (type.getPackageName() != null ? type.getPackageName().hashCode() : 0);
            result = 31 * result + (type.getLabel() != null ? type.getLabel().hashCode() : 0);
        }
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (columnName != null ? columnName.hashCode() : 0);
        result = 31 * result + (readOnly ? 1 : 0);
        result = 31 * result + (id ? 1 : 0);
        result = 31 * result + (mandatory ? 1 : 0);
        result = 31 * result + (unique ? 1 : 0);
        result = 31 * result + (system ? 1 : 0);
        result = 31 * result + (transientFlag ? 1 : 0);
        result = 31 * result + (createField ? 1 : 0);
        result = 31 * result + (persistent  ? 1 : 0);
        result = 31 * result + (owner  ? 1 : 0);
        result = 31 * result + (metaProperty ? 1 : 0);
        result = 31 * result + (length != null ? length.hashCode() : 0);
        result = 31 * result + (orderBy != null ? orderBy.hashCode() : 0);
        result = 31 * result + (mappedBy != null ? mappedBy.hashCode() : 0);
        result = 31 * result + (nullIndicatorAttributeName != null ? nullIndicatorAttributeName.hashCode() : 0);
        // Enum hash codes are identity-based, so the result can change between JVM runs but stays
        // stable within one.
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
        // Mutable maps and the join table feed the hash, so changing them after adding this object
        // to a hash-based collection can make lookups miss it.
        result = 31 * result + (attributeOverrides != null ? attributeOverrides.hashCode() : 0);
        result = 31 * result + (joinTable != null ? joinTable.hashCode() : 0);

        return result;
    }
}
