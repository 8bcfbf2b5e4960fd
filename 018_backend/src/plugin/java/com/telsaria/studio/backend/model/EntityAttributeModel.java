/*
 * Holds the editable description of one entity attribute. That covers its datatype and mapping
 * kind, column, length and numeric settings, relationship options such as cardinality, fetch and
 * delete policy, and annotation data that has no dedicated field. Instances come from
 * constructors, which first run the no-argument constructor for defaults and then store the given
 * values, or from any EntityAttribute through copyFrom, which transfers every field through the
 * setters. Most values are stored as given, but isEnum, isDatatype and isEmbedded derive from
 * mappingType, isUnknownType from the type's class, and processedLength from the length text.
 * Equality and hashing share one subset of fields and match the datatype by class name, package
 * name and label.
 */
package com.telsaria.studio.backend.model;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.model.Datatypes.CollectionDatatype;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.common.model.UnknownDatatype;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class EntityAttributeModel extends EntityAttribute {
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
     * Raw length text exactly as supplied; setLength also derives processedLength from it, while
     * the constructors and field access store it without parsing.
     */
    private String length;
    private Integer processedLength;
    private String orderBy;
    private String mappedBy;
    private String nullIndicatorAttributeName;
    /**
     * Precision and scale start at -1 through the no-argument constructor; the setters and
     * copyFrom store any int without range checks.
     */
    private int precision;
    private int scale;
    private FetchType fetchType;
    private DeletePolicy onDelete;
    private DeletePolicy onDeleteInverse;
    private Cardinality cardinality;
    private MappingType mappingType;
    private TemporalType temporalType;
    private LookupType lookupType;
    private ConversionType conversionType;
    /**
     * Starts as an empty set rather than null, like the other initialised collections below, so
     * getters on a fresh instance can be iterated at once. The getters return these live objects,
     * so changes made through them alter this attribute.
     */
    private LinkedHashSet<String> lookupActions = new LinkedHashSet<>();
    private CollectionDatatype collectionType;
    private LinkedHashMap<String, String> attributeOverrides;
    private LinkedHashMap<String, String> joinColumns;
    private JoinTable joinTable;
    /**
     * A plain HashMap here, so iteration order is unspecified until copyFrom or the setter
     * replaces it; copyFrom always installs an insertion-ordered LinkedHashMap.
     */
    private Map<String, String> additionalProperties = new HashMap<>();
    private Map<String, String> unknownAnnotations = new LinkedHashMap<>();
    /**
     * Nested map of annotation name to parameter map; copyFrom copies only the outer level, so the
     * inner maps remain shared with the source attribute.
     */
    private Map<String, Map<String, String>> annotationUnknownParams = new LinkedHashMap<>();
    private String metaPropertyDatatype;
    private boolean isSqlType;
    private Set<String> metaPropertyRelatedProperties = new LinkedHashSet<>();
    private LinkedHashSet<Constraint> constraints = new LinkedHashSet<>();
    private String columnDefinition;
    /**
     * Defaults to true, unlike the other booleans here, which start false except createField, set
     * true by the no-argument constructor.
     */
    private boolean embeddedParamNullAllowed = true;
    private String currencyValue;
    private String numberFormat;
    private String decimalSep;
    private String groupSep;
    private String targetEntityFqn;
    private boolean isMapsId = false;

    /**
     * Protected rather than private, so subclasses can read and assign type, name and readOnly
     * directly without going through the setters.
     */
    protected Datatype type;
    protected String name;
    protected boolean readOnly;

    /**
     * Sets the defaults that every other constructor except the copy constructor picks up through
     * this(). These are an empty name, -1 precision and scale, empty override and join-column
     * maps, the null-object join table, and createField true.
     */
    public EntityAttributeModel() {
        name = "";
        scale = -1;
        precision = -1;
        attributeOverrides = new LinkedHashMap<>();
        joinColumns = new LinkedHashMap<>();
        // The null-object value keeps getJoinTable, marked @NotNull, non-null until setJoinTable
        // stores something else.
        joinTable = JoinTable.NULL_ANNOTATION;

        createField = true;
    }

    /**
     * Runs this() first so the defaults are in place, then overwrites only name, datatype and
     * mapping kind; every other reference field not initialised above stays null.
     */
    public EntityAttributeModel(String name, Datatype type, MappingType mappingType) {
        this();
        this.name = name;
        this.mappingType = mappingType;
        this.type = type;
    }

    /**
     * Same as the previous constructor plus the column name; cardinality, fetch type and the
     * remaining references stay null.
     */
    public EntityAttributeModel(String name, Datatype type, MappingType mappingType, String column) {
        this();
        this.name = name;
        this.mappingType = mappingType;
        this.type = type;
        this.column = column;
    }

    public EntityAttributeModel(String name, Datatype type, MappingType mappingType, String column,
                                Cardinality cardinality){
        this();
        this.name = name;
        this.type = type;
        this.column = column;
        this.mappingType = mappingType;
        this.cardinality = cardinality;
    }

    /**
     * Owner is the only boolean a constructor parameter sets. Length is assigned directly rather
     * than through setLength, so processedLength stays null here even for a numeric length such as
     * "255".
     */
    public EntityAttributeModel(String name, Datatype type, MappingType mappingType, String column,
                                Cardinality cardinality, String length, boolean owner){
        this();
        this.name = name;
        this.type = type;
        this.column = column;
        this.mappingType = mappingType;
        this.cardinality = cardinality;
        this.length = length;
        this.owner = owner;
    }

    /**
     * Also records fetch strategy and delete policy; onDeleteInverse is not a parameter and stays
     * null.
     */
    public EntityAttributeModel(String name, Datatype type, MappingType mappingType, String column,
                                Cardinality cardinality, FetchType fetchType, DeletePolicy onDelete){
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
     * Adds temporal type, collection type and the mappedBy name; fetch type and delete policy stay
     * null.
     */
    public EntityAttributeModel(String name, Datatype type, MappingType mappingType, String column,
                                Cardinality cardinality, TemporalType temporalType,
                                CollectionDatatype collectionType, String mappedBy){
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
     * Skips this(), but copyFrom overwrites every field the no-argument constructor sets, so the
     * result matches the source field by field. A null attribute throws NullPointerException on
     * its first getter call.
     */
    public EntityAttributeModel(EntityAttribute attribute) {
        copyFrom(attribute);
    }

    @Override
    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    @Override
    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public String getNullIndicatorAttributeName() {
        return nullIndicatorAttributeName;
    }

    public void setNullIndicatorAttributeName(String nullIndicatorAttributeName) {
        this.nullIndicatorAttributeName = nullIndicatorAttributeName;
    }

    @Override
    public String getMappedBy() {
        return mappedBy;
    }

    public void setMappedBy(String mappedBy) {
        this.mappedBy = mappedBy;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    @Override
    public boolean isId() {
        return id;
    }

    public void setId(boolean id) {
        this.id = id;
    }

    public void setMetaPropertyDatatype(String metaPropertyDatatype) {
        this.metaPropertyDatatype = metaPropertyDatatype;
    }

    @Override
    public String getMetaPropertyDatatype() {
        return metaPropertyDatatype;
    }

    @Override
    public boolean isCreateField() {
        return createField;
    }

    public void setCreateField(boolean createField) {
        this.createField = createField;
    }

    @Override
    public CollectionDatatype getCollectionType() {
        return collectionType;
    }

    public void setSqlType(boolean isSqlType) {
        this.isSqlType = isSqlType;
    }

    @Override
    public boolean isSqlType() {
        return isSqlType;
    }

    /**
     * instanceof is false for a null type, so an attribute with no datatype is not reported as
     * unknown.
     */
    @Override
    public boolean isUnknownType() {
        return type instanceof UnknownDatatype;
    }

    public void setCollectionType(CollectionDatatype collectionType) {
        this.collectionType = collectionType;
    }

    @Override
    public boolean isTransient() {
        return transientField;
    }

    public void setTransient(boolean aTransient) {
        transientField = aTransient;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    @Override
    public boolean isSystem() {
        return system;
    }

    @Override
    public boolean isSystemLevel() {
        return systemLevel;
    }

    public void setSystemLevel(boolean systemLevel) {
        this.systemLevel = systemLevel;
    }

    @Override
    public Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Stores the caller's map itself, not a copy, so caller and model share it; null is accepted
     * and later returned as is, as with the other collection setters here.
     */
    public void setAdditionalProperties(Map<String, String> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    @Override
    public Map<String, String> getUnknownAnnotations() {
        return unknownAnnotations;
    }

    public void setUnknownAnnotations(Map<String, String> unknownAnnotations) {
        this.unknownAnnotations = unknownAnnotations;
    }

    @Override
    public Map<String, Map<String, String>> getAnnotationUnknownParams() {
        return annotationUnknownParams;
    }

    public void setAnnotationUnknownParams(Map<String, Map<String, String>> annotationUnknownParams) {
        this.annotationUnknownParams = annotationUnknownParams;
    }

    /**
     * Derived from mappingType, not stored. With a null mappingType this check and isDatatype and
     * isEmbedded below all return false.
     */
    @Override
    public boolean isEnum() {
        return mappingType == MappingType.ENUM;
    }

    @Override
    public boolean isDatatype() {
        return mappingType == MappingType.DATATYPE;
    }

    @Override
    public boolean isEmbedded() {
        return mappingType == MappingType.EMBEDDED;
    }

    @Override
    public TemporalType getTemporalType() {
        return temporalType;
    }

    public void setTemporalType(TemporalType temporalType) {
        this.temporalType = temporalType;
    }

    @Override
    public LookupType getLookupType() {
        return lookupType;
    }

    public void setLookupType(LookupType lookupType) {
        this.lookupType = lookupType;
    }

    @Override
    public ConversionType getConversionType() {
        return conversionType;
    }

    public void setConversionType(ConversionType conversionType) {
        this.conversionType = conversionType;
    }

    @Override
    public LinkedHashSet<String> getLookupActions() {
        return lookupActions;
    }

    public void setLookupActions(LinkedHashSet<String> lookupActions) {
        this.lookupActions = lookupActions;
    }

    @Override
    @Nullable
    public Integer getProcessedLength() {
        return processedLength;
    }

    public void setProcessedLength(Integer processedLength) {
        this.processedLength = processedLength;
    }

    @Override
    public String getLength() {
        return length;
    }

    /**
     * Keeps the text exactly as given and refreshes processedLength only when the text has
     * content.
     */
    public void setLength(String length) {
        this.length = length;

        // Guava's Ints.tryParse returns null instead of throwing. So "255" gives 255, "abc" gives
        // null, and "2147483648", beyond int range, gives null. A null, empty or whitespace-only
        // length skips this step and leaves processedLength untouched.
        if (StringUtils.isNotBlank(length))
            setProcessedLength(Ints.tryParse(length));
    }

    @Override
    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    @Override
    public MappingType getMappingType() {
        return mappingType;
    }

    public void setMappingType(MappingType mappingType) {
        this.mappingType = mappingType;
    }

    @Override
    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    @Override
    public String getColumnDefinition() {
        return columnDefinition;
    }

    public void setColumnDefinition(String columnDefinition) {
        this.columnDefinition = columnDefinition;
    }

    @Override
    public FetchType getFetchType() {
        return fetchType;
    }

    public void setFetchType(FetchType fetchType) {
        this.fetchType = fetchType;
    }

    @Override
    public DeletePolicy getOnDelete() {
        return onDelete;
    }

    public void setOnDelete(DeletePolicy onDelete) {
        this.onDelete = onDelete;
    }

    @Override
    public DeletePolicy getOnDeleteInverse() {
        return onDeleteInverse;
    }

    public void setOnDeleteInverse(DeletePolicy onDeleteInverse) {
        this.onDeleteInverse = onDeleteInverse;
    }

    @Override
    public Cardinality getCardinality() {
        return cardinality;
    }

    public void setCardinality(Cardinality cardinality) {
        this.cardinality = cardinality;
    }

    public void setMapsId(boolean isMapsId) {
        this.isMapsId = isMapsId;
    }

    @Override
    public boolean isMapsId() {
        return isMapsId;
    }

    @Override
    public LinkedHashMap<String, String> getJoinColumns() {
        return joinColumns;
    }

    public void setJoinColumns(LinkedHashMap<String, String> joinColumns) {
        this.joinColumns = joinColumns;
    }

    @Override
    public LinkedHashMap<String, String> getAttributeOverrides() {
        return attributeOverrides;
    }

    public void setAttributeOverrides(LinkedHashMap<String, String> attributeOverrides) {
        this.attributeOverrides = attributeOverrides;
    }

    @Override
    @NotNull
    public JoinTable getJoinTable() {
        return joinTable;
    }

    public void setJoinTable(JoinTable joinTable) {
        this.joinTable = joinTable;
    }

    @Override
    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    @Override
    public boolean isMetaProperty() {
        return metaProperty;
    }

    public void setMetaProperty(boolean metaProperty) {
        this.metaProperty = metaProperty;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Empty after the no-argument constructor; the other constructors store whatever name they
     * receive, including null.
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Datatype getType() {
        return type;
    }

    public void setType(Datatype type) {
        this.type = type;
    }

    /**
     * Copies every field of attribute onto this instance through the setters and returns this, so
     * it can be chained and also serves as the copy constructor's body. Collections go into new
     * containers, so later additions on either side stay separate, while type, joinTable,
     * collection elements and other objects are shared by reference. The source's collection
     * getters must not return null, since the copying constructors throw NullPointerException on a
     * null argument.
     */
    public EntityAttribute copyFrom(EntityAttribute attribute) {
        setMandatory(attribute.isMandatory());
        setUnique(attribute.isUnique());
        setMetaProperty(attribute.isMetaProperty());
        setSystem(attribute.isSystem());
        setSystemLevel(attribute.isSystemLevel());
        setTransient(attribute.isTransient());
        setCreateField(attribute.isCreateField());

        setId(attribute.isId());
        setPersistent(attribute.isPersistent());
        setReadOnly(attribute.isReadOnly());
        setCardinality(attribute.getCardinality());
        setCollectionType(attribute.getCollectionType());
        setColumn(attribute.getColumn());
        setColumnDefinition(attribute.getColumnDefinition());
        setFetchType(attribute.getFetchType());
        // setLength parses the copied text, but the next line then overwrites processedLength with
        // the source's value. The copy therefore keeps the source's processed length even where it
        // differs from what the text would parse to.
        setLength(attribute.getLength());
        setProcessedLength(attribute.getProcessedLength());
        setOrderBy(attribute.getOrderBy());
        setMappedBy(attribute.getMappedBy());
        setMappingType(attribute.getMappingType());
        setName(attribute.getName());
        setNullIndicatorAttributeName(attribute.getNullIndicatorAttributeName());
        setOnDelete(attribute.getOnDelete());
        setOnDeleteInverse(attribute.getOnDeleteInverse());
        setTemporalType(attribute.getTemporalType());
        setLookupType(attribute.getLookupType());
        setConversionType(attribute.getConversionType());
        // A fresh LinkedHashSet keeps the source's iteration order while detaching this set from
        // the source's.
        setLookupActions(new LinkedHashSet<>(attribute.getLookupActions()));
        setType(attribute.getType());
        setPrecision(attribute.getPrecision());
        setScale(attribute.getScale());
        setAttributeOverrides(new LinkedHashMap<>(attribute.getAttributeOverrides()));
        setJoinColumns(new LinkedHashMap<>(attribute.getJoinColumns()));
        setJoinTable(attribute.getJoinTable());
        setOwner(attribute.isOwner());
        // Copied into a LinkedHashMap whatever map type the source uses, so this model's iteration
        // order is fixed to the source's order at copy time.
        setAdditionalProperties(new LinkedHashMap<>(attribute.getAdditionalProperties()));
        setUnknownAnnotations(new LinkedHashMap<>(attribute.getUnknownAnnotations()));
        // Only the outer map is new; each inner parameter map is the same object as in the source,
        // so editing one changes both attributes.
        setAnnotationUnknownParams(new LinkedHashMap<>(attribute.getAnnotationUnknownParams()));
        setMetaPropertyDatatype(attribute.getMetaPropertyDatatype());
        setSqlType(attribute.isSqlType());
        setMapsId(attribute.isMapsId());
        setMetaPropertyRelatedProperties(new LinkedHashSet<>(attribute.getMetaPropertyRelatedProperties()));
        // The set is new but its Constraint objects are the source's own instances.
        setConstraints(new LinkedHashSet<>(attribute.getConstraints()));
        setEmbeddedParamNullAllowed(attribute.isEmbeddedParamNullAllowed());
        setCurrencyValue(attribute.getCurrencyValue());
        setNumberFormat(attribute.getNumberFormat());
        setDecimalSep(attribute.getDecimalSep());
        setGroupSep(attribute.getGroupSep());
        setTargetEntityFqn(attribute.getTargetEntityFqn());

        return this;
    }

    @Override
    public String getTargetEntityFqn() {
        return targetEntityFqn;
    }

    public void setTargetEntityFqn(String targetEntityFqn) {
        this.targetEntityFqn = targetEntityFqn;
    }

    @Override
    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }

    @Override
    public String getDecimalSep() {
        return decimalSep;
    }

    public void setDecimalSep(final String decimalSep) {
        this.decimalSep = decimalSep;
    }

    @Override
    public String getGroupSep() {
        return groupSep;
    }

    public void setGroupSep(String groupSep) {
        this.groupSep = groupSep;
    }

    @Override
    public Set<String> getMetaPropertyRelatedProperties() {
        return metaPropertyRelatedProperties;
    }

    public void setMetaPropertyRelatedProperties(Set<String> metaPropertyRelatedProperties) {
        this.metaPropertyRelatedProperties = metaPropertyRelatedProperties;
    }

    @Override
    public LinkedHashSet<Constraint> getConstraints() {
        return constraints;
    }

    public void setConstraints(LinkedHashSet<Constraint> constraints) {
        this.constraints = constraints;
    }

    @Override
    public boolean isEmbeddedParamNullAllowed() {
        return embeddedParamNullAllowed;
    }

    public void setEmbeddedParamNullAllowed(boolean embeddedParamNullAllowed) {
        this.embeddedParamNullAllowed = embeddedParamNullAllowed;
    }

    @Override
    public String getCurrencyValue() {
        return currencyValue;
    }

    public void setCurrencyValue(String currencyValue) {
        this.currencyValue = currencyValue;
    }

    /**
     * Compares a fixed subset of fields: the flags, column, length and mapping settings, type
     * identity, attribute overrides, join table, embeddedParamNullAllowed and currencyValue.
     * Fields outside it never affect equality, such as joinColumns, lookupType, conversionType,
     * onDeleteInverse, constraints, systemLevel, processedLength and the number-format strings.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // EntityAttributeModel, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        EntityAttributeModel model = (EntityAttributeModel) o;

        if (mandatory != model.mandatory) return false;
        if (unique != model.unique) return false;
        if (system != model.system) return false;
        if (transientField != model.transientField) return false;
        if (createField != model.createField) return false;
        if (id != model.id) return false;
        if (persistent != model.persistent) return false;
        if (readOnly != model.readOnly) return false;
        if (owner != model.owner) return false;
        if (metaProperty != model.metaProperty) return false;
        // cardinality, collectionType, fetchType, mappingType, onDelete and temporalType are
        // compared by reference with !=; the String fields use a null-safe equals, where two nulls
        // match.
        if (cardinality != model.cardinality) return false;
        if (collectionType != model.collectionType) return false;
        if (column != null ? !column.equals(model.column) : model.column != null) return false;
        if (columnDefinition != null ? !columnDefinition.equals(model.columnDefinition) : model.columnDefinition != null)
            return false;
        if (fetchType != model.fetchType) return false;
        if (length != null ? !length.equals(model.length) : model.length != null) return false;
        if (orderBy != null ? !orderBy.equals(model.orderBy) : model.orderBy != null) return false;
        if (mappedBy != null ? !mappedBy.equals(model.mappedBy) : model.mappedBy != null) return false;
        if (mappingType != model.mappingType) return false;
        if (name != null ? !name.equals(model.name) : model.name != null) return false;
        if (nullIndicatorAttributeName != null ? !nullIndicatorAttributeName.equals(model.nullIndicatorAttributeName) : model.nullIndicatorAttributeName != null)
            return false;
        if (onDelete != model.onDelete) return false;
        if (temporalType != model.temporalType) return false;
        if (precision != model.precision) return false;
        if (scale != model.scale) return false;

        // Exactly one side without a type means unequal; both null passes on to the remaining
        // checks.
        if (type == null && model.type != null || type != null && model.type == null)
            return false;
        // Datatypes are matched by class name, package name and label, each null-safe, instead of
        // Datatype.equals. Two distinct Datatype objects that agree on those three strings
        // therefore count as the same type.
        if (type != null && model.type != null) {
            if (type.getClassName() != null ? !type.getClassName().equals(model.type.getClassName()) : model.type.getClassName() != null) {
                return false;
            }
            if (type.getPackageName() != null ? !type.getPackageName().equals(model.type.getPackageName()) : model.type.getPackageName() != null) {
                return false;
            }
            if (type.getLabel() != null ? !type.getLabel().equals(model.type.getLabel()) : model.type.getLabel() != null) {
                return false;
            }
        }

        // Map equality here is by entries, not order, so two override maps with the same pairs
        // inserted in different orders are equal.
        if (attributeOverrides != null ? !attributeOverrides.equals(model.attributeOverrides) : model.attributeOverrides != null)
            return false;
        if (joinTable != null ? !joinTable.equals(model.joinTable) : model.joinTable != null) return false;
        if (embeddedParamNullAllowed != model.embeddedParamNullAllowed) return false;
        if (currencyValue != null ? !currencyValue.equals(model.currencyValue) : model.currencyValue != null)
            return false;

        return true;
    }

    /**
     * Mixes in exactly the fields equals compares, with the type reduced to the same three
     * strings, so equal models get equal hashes. Each step multiplies by 31 and adds the next
     * field's hash, using 0 for null and 1 or 0 for booleans.
     */
    @Override
    public int hashCode() {
        int result = 0;

        // With a null type these three steps are skipped and result is still 0 when name is mixed
        // in. For example, a name of "a" then makes result 31 * 0 + 97 = 97 before column is
        // added.
        if (type != null) {
            result = result * 31 + (type.getClassName() != null ? type.getClassName().hashCode() : 0);
            result = result * 31 + ( type.getPackageName() != null ? type.getPackageName().hashCode() : 0);
            result = result * 31 + ( type.getLabel() != null ? type.getLabel().hashCode() : 0);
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
        result = 31 * result + (temporalType != null ? temporalType.hashCode() : 0);
        result = 31 * result + (collectionType != null ? collectionType.hashCode() : 0);
        // Precision and scale enter as raw ints, so the -1 defaults each add -1. Int overflow
        // during the repeated multiplications wraps around as Java defines, which is harmless for
        // a hash.
        result = 31 * result + precision;
        result = 31 * result + scale;
        result = 31 * result + (attributeOverrides != null ? attributeOverrides.hashCode() : 0);
        result = 31 * result + (joinTable != null ? joinTable.hashCode() : 0);
        result = 31 * result + (embeddedParamNullAllowed ? 1 : 0);
        result = 31 * result + (currencyValue != null ? currencyValue.hashCode() : 0);
        return result;
    }
}
