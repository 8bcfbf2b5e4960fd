/*
 * Wraps one entity attribute model as a JGoodies bean whose properties follow getter/setter
 * naming. Nearly every accessor passes straight through to the wrapped model. The exceptions add
 * behavior: null precision and scale are replaced by defaults, setting a length also stores its
 * parsed integer form, and mapping-type and datatype checks are exposed as read-only flags.
 * Join-table column names are flattened into top-level properties, and three boolean properties
 * toggle named entries in the lookup action set. The wrapped model is the only state, so every
 * change lands on it directly.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.model.Constraint;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Datatypes.CollectionDatatype;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute.ConversionType;
import com.telsaria.studio.backend.model.EntityAttribute.DeletePolicy;
import com.telsaria.studio.backend.model.EntityAttribute.FetchType;
import com.telsaria.studio.backend.model.EntityAttribute.LookupType;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.EntityAttribute.TemporalType;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.common.model.UnknownDatatype;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.jgoodies.binding.beans.Model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class EntityAttributeBean extends Model {
    /**
     * The single piece of state: assigned once in the constructor and never replaced in this
     * class, so every accessor reads and writes this same model. A null model makes each accessor
     * throw NullPointerException.
     */
    private EntityAttributeModel item;

    /**
     * Keeps a reference to the given model rather than a copy, so edits made through this bean are
     * visible to anyone else holding the same model object.
     */
    public EntityAttributeBean(EntityAttributeModel item) {
        this.item = item;
    }

    public EntityAttributeModel getItem() {
        return item;
    }

    public Integer getPrecision() {
        return item.getPrecision();
    }

    /**
     * A null precision is stored as 19 rather than null. For example, setPrecision(null) followed
     * by getPrecision() yields 19 as long as the model keeps what it is given, while
     * setPrecision(10) stores 10 unchanged.
     */
    public void setPrecision(Integer precision) {
        if (precision == null) {
            item.setPrecision(19);
        }
        else {
            item.setPrecision(precision);
        }
    }

    public Integer getScale() {
        return item.getScale();
    }

    /**
     * Same substitution as precision, with a default of 2: setScale(null) stores 2, and any
     * non-null value, including 0 or a negative number, is passed on unchanged.
     */
    public void setScale(Integer scale) {
        if (scale == null) {
            item.setScale(2);
        }
        else {
            item.setScale(scale);
        }
    }

    public String getNullIndicatorAttributeName() {
        return item.getNullIndicatorAttributeName();
    }

    public void setNullIndicatorAttributeName(String nullIndicatorAttributeName) {
        item.setNullIndicatorAttributeName(nullIndicatorAttributeName);
    }

    public String getMappedBy() {
        return item.getMappedBy();
    }

    public void setMappedBy(String mappedBy) {
        item.setMappedBy(mappedBy);
    }

    public boolean isPersistent() {
        return item.isPersistent();
    }

    public void setPersistent(boolean persistent) {
        item.setPersistent(persistent);
    }

    public boolean isMandatory() {
        return item.isMandatory();
    }

    public void setMandatory(boolean mandatory) {
        item.setMandatory(mandatory);
    }

    public boolean isUnique() {
        return item.isUnique();
    }

    public void setUnique(boolean unique) {
        item.setUnique(unique);
    }

    public boolean isId() {
        return item.isId();
    }

    public void setId(boolean id) {
        item.setId(id);
    }

    public String getMetaPropertyDatatype() {
        return item.getMetaPropertyDatatype();
    }

    public void setMetaPropertyDatatype(String metaPropertyDatatype) {
        item.setMetaPropertyDatatype(metaPropertyDatatype);
    }

    public boolean isCreateField() {
        return item.isCreateField();
    }

    public void setCreateField(boolean createField) {
        item.setCreateField(createField);
    }

    public CollectionDatatype getCollectionType() {
        return item.getCollectionType();
    }

    public void setSqlType(boolean sqlType) {
        item.setSqlType(sqlType);
    }

    public boolean isSqlType() {
        return item.isSqlType();
    }

    /**
     * True only when the model's current type object is an UnknownDatatype instance; a null type
     * gives false because instanceof is false for null.
     */
    public boolean isUnknownType() {
        return item.getType() instanceof UnknownDatatype;
    }

    public void setCollectionType(CollectionDatatype collectionType) {
        item.setCollectionType(collectionType);
    }

    public boolean isTransient() {
        return item.isTransient();
    }

    public void setTransient(boolean transientAttribute) {
        item.setTransient(transientAttribute);
    }

    public void setSystem(boolean system) {
        item.setSystem(system);
    }

    //for 'system' attributes
    public boolean isSystem() {
        return item.isSystem();
    }

    //for system level attributes
    public boolean isSystemLevel() {
        // Reads a different model flag from isSystem above; the two are set independently through
        // setSystem and setSystemLevel.
        return item.isSystemLevel();
    }

    public void setSystemLevel(boolean systemLevel) {
        item.setSystemLevel(systemLevel);
    }

    public Map<String, String> getAdditionalProperties() {
        return item.getAdditionalProperties();
    }

    public void setAdditionalProperties(Map<String, String> additionalProperties) {
        item.setAdditionalProperties(additionalProperties);
    }

    public Map<String, String> getUnknownAnnotations() {
        return item.getUnknownAnnotations();
    }

    public void setUnknownAnnotations(Map<String, String> unknownAnnotations) {
        item.setUnknownAnnotations(unknownAnnotations);
    }

    public Map<String, Map<String, String>> getAnnotationUnknownParams() {
        return item.getAnnotationUnknownParams();
    }

    public void setAnnotationUnknownParams(Map<String, Map<String, String>> annotationUnknownParams) {
        item.setAnnotationUnknownParams(annotationUnknownParams);
    }

    /**
     * Derived, read-only flag with no setter: compares the model's mapping type by identity with
     * ENUM. At most one of isEnum, isDatatype and isEmbedded can be true at once, and all three
     * are false when the mapping type is null or any other constant. To change them, call
     * setMappingType.
     */
    public boolean isEnum() {
        return item.getMappingType() == MappingType.ENUM;
    }

    public boolean isDatatype() {
        return item.getMappingType() == MappingType.DATATYPE;
    }

    public boolean isEmbedded() {
        return item.getMappingType() == MappingType.EMBEDDED;
    }

    public TemporalType getTemporalType() {
        return item.getTemporalType();
    }

    public void setTemporalType(TemporalType temporalType) {
        item.setTemporalType(temporalType);
    }

    public LookupType getLookupType() {
        return item.getLookupType();
    }

    public void setLookupType(LookupType lookupType) {
        item.setLookupType(lookupType);
    }

    public ConversionType getConversionType() {
        return item.getConversionType();
    }

    public void setConversionType(ConversionType conversionType) {
        item.setConversionType(conversionType);
    }

    public LinkedHashSet<String> getLookupActions() {
        return item.getLookupActions();
    }

    public void setLookupActions(LinkedHashSet<String> lookupActions) {
        item.setLookupActions(lookupActions);
    }

    /**
     * May return null; see setLength, which stores null here when the length text is not a plain
     * integer.
     */
    @Nullable
    public Integer getProcessedLength() {
        return item.getProcessedLength();
    }

    public void setProcessedLength(Integer processedLength) {
        item.setProcessedLength(processedLength);
    }

    public String getLength() {
        return item.getLength();
    }

    /**
     * Stores the raw text first, then, for non-blank text only, also stores its integer form.
     * Ints.tryParse yields null instead of throwing for text it cannot parse: "255" gives 255,
     * while "abc", "2.5", " 40" (leading space) and the int-overflowing "3000000000" all give
     * null. A null or blank length skips the second step, so the processed length keeps its
     * previous value.
     */
    public void setLength(String length) {
        item.setLength(length);
        if (StringUtils.isNotBlank(length)) {
            setProcessedLength(Ints.tryParse(length));
        }

    }

    public String getOrderBy() {
        return item.getOrderBy();
    }

    public void setOrderBy(String orderBy) {
        item.setOrderBy(orderBy);
    }

    public MappingType getMappingType() {
        return item.getMappingType();
    }

    public void setMappingType(MappingType mappingType) {
        item.setMappingType(mappingType);
    }

    public String getColumn() {
        return item.getColumn();
    }

    public void setColumn(String column) {
        item.setColumn(column);
    }

    public String getColumnDefinition() {
        return item.getColumnDefinition();
    }

    public void setColumnDefinition(String columnDefinition) {
        item.setColumnDefinition(columnDefinition);
    }

    public FetchType getFetchType() {
        return item.getFetchType();
    }

    public void setFetchType(FetchType fetchType) {
        item.setFetchType(fetchType);
    }

    public DeletePolicy getOnDelete() {
        return item.getOnDelete();
    }

    public void setOnDelete(DeletePolicy onDelete) {
        item.setOnDelete(onDelete);
    }

    public DeletePolicy getOnDeleteInverse() {
        return item.getOnDeleteInverse();
    }

    public void setOnDeleteInverse(DeletePolicy onDeleteInverse) {
        item.setOnDeleteInverse(onDeleteInverse);
    }

    public Cardinality getCardinality() {
        return item.getCardinality();
    }

    public void setCardinality(Cardinality cardinality) {
        item.setCardinality(cardinality);
    }

    public void setMapsId(boolean mapsId) {
        item.setMapsId(mapsId);
    }

    public boolean isMapsId() {
        return item.isMapsId();
    }

    public LinkedHashMap<String, String> getJoinColumns() {
        return item.getJoinColumns();
    }

    public void setJoinColumns(LinkedHashMap<String, String> joinColumns) {
        item.setJoinColumns(joinColumns);
    }

    public LinkedHashMap<String, String> getAttributeOverrides() {
        return item.getAttributeOverrides();
    }

    public void setAttributeOverrides(LinkedHashMap<String, String> attributeOverrides) {
        item.setAttributeOverrides(attributeOverrides);
    }

    /**
     * Annotated as never null; the join-table shortcut properties further down dereference this
     * result, and its join columns, without checks.
     */
    public @NotNull JoinTable getJoinTable() {
        return item.getJoinTable();
    }

    public void setJoinTable(JoinTable joinTable) {
        item.setJoinTable(joinTable);
    }

    public boolean isOwner() {
        return item.isOwner();
    }

    public void setOwner(boolean owner) {
        item.setOwner(owner);
    }

    public boolean isMetaProperty() {
        return item.isMetaProperty();
    }

    public void setMetaProperty(boolean metaProperty) {
        item.setMetaProperty(metaProperty);
    }

    public boolean isReadOnly() {
        return item.isReadOnly();
    }

    public void setReadOnly(boolean readOnly) {
        item.setReadOnly(readOnly);
    }

    public String getName() {
        return item.getName();
    }

    public void setName(String name) {
        item.setName(name);
    }

    public Datatype getType() {
        return item.getType();
    }

    public void setType(Datatype type) {
        item.setType(type);
    }

    public String getTargetEntityFqn() {
        return item.getTargetEntityFqn();
    }

    public void setTargetEntityFqn(String targetEntityFqn) {
        item.setTargetEntityFqn(targetEntityFqn);
    }

    public String getNumberFormat() {
        return item.getNumberFormat();
    }

    public void setNumberFormat(String numberFormat) {
        item.setNumberFormat(numberFormat);
    }

    public String getDecimalSep() {
        return item.getDecimalSep();
    }

    public void setDecimalSep(String decimalSep) {
        item.setDecimalSep(decimalSep);
    }

    public String getGroupSep() {
        return item.getGroupSep();
    }

    public void setGroupSep(String groupSep) {
        item.setGroupSep(groupSep);
    }

    public Set<String> getMetaPropertyRelatedProperties() {
        return item.getMetaPropertyRelatedProperties();
    }

    public void setMetaPropertyRelatedProperties(Set<String> metaPropertyRelatedProperties) {
        item.setMetaPropertyRelatedProperties(metaPropertyRelatedProperties);
    }

    public LinkedHashSet<Constraint> getConstraints() {
        return item.getConstraints();
    }

    public void setConstraints(LinkedHashSet<Constraint> constraints) {
        item.setConstraints(constraints);
    }

    public boolean isEmbeddedParamNullAllowed() {
        return item.isEmbeddedParamNullAllowed();
    }

    public void setEmbeddedParamNullAllowed(boolean embeddedParamNullAllowed) {
        item.setEmbeddedParamNullAllowed(embeddedParamNullAllowed);
    }

    public String getCurrencyValue() {
        return item.getCurrencyValue();
    }

    public void setCurrencyValue(String currencyValue) {
        item.setCurrencyValue(currencyValue);
    }

    /**
     * Flattens the join table's name into a top-level property of this bean. Like the column
     * accessors that follow, it goes through getJoinTable() on every call instead of caching, so
     * replacing the join table via setJoinTable redirects these properties to the new object.
     */
    public String getJoinTableName() {
        return item.getJoinTable().getName();
    }

    public void setJoinTableName(String name) {
        item.getJoinTable().setName(name);
    }

    /**
     * Reaches two levels down, first the join table and then its join column; both this getter and
     * its setter require that join column to be non-null.
     */
    public String getJoinColumnName() {
        return item.getJoinTable().getJoinColumn().getName();
    }

    public void setJoinColumnName(String name) {
        item.getJoinTable().getJoinColumn().setName(name);
    }

    public String getJoinColumnReferencedColumnName() {
        return item.getJoinTable().getJoinColumn().getReferencedColumnName();
    }

    public void setJoinColumnReferencedColumnName(String referencedColumnName) {
        item.getJoinTable().getJoinColumn().setReferencedColumnName(referencedColumnName);
    }

    /**
     * Mirrors the join column pair above for the inverse side, addressing getInverseJoinColumn()
     * instead.
     */
    public String getInverseJoinColumnName() {
        return item.getJoinTable().getInverseJoinColumn().getName();
    }

    public void setInverseJoinColumnName(String name) {
        item.getJoinTable().getInverseJoinColumn().setName(name);
    }

    public String getInverseJoinColumnReferencedColumnName() {
        return item.getJoinTable().getInverseJoinColumn().getReferencedColumnName();
    }

    public void setInverseJoinColumnReferencedColumnName(String referencedColumnName) {
        item.getJoinTable().getInverseJoinColumn().setReferencedColumnName(referencedColumnName);
    }

    /**
     * Each of the three boolean lookup properties below is true exactly when the lookup action set
     * contains its fixed string (lookup, clear or open), so these and getLookupActions describe
     * the same data. The set must be non-null.
     */
    public boolean isLookupActionsLookup() {
        return item.getLookupActions().contains("lookup");
    }

    /**
     * Adds or removes the string on the set returned by getLookupActions(). Adding an entry
     * already present, or removing one that is absent, leaves the set unchanged. A LinkedHashSet
     * keeps first-insertion order: starting empty, setLookupActionsOpen(true) then
     * setLookupActionsLookup(true) gives [open, lookup].
     */
    public void setLookupActionsLookup(boolean lookup) {
        if (lookup) {
            item.getLookupActions().add("lookup");
        }
        else {
            item.getLookupActions().remove("lookup");
        }
    }

    public boolean isLookupActionsClear() {
        return item.getLookupActions().contains("clear");
    }

    /**
     * Same add/remove pattern as setLookupActionsLookup, keyed by the string clear.
     */
    public void setLookupActionsClear(boolean clear) {
        if (clear) {
            item.getLookupActions().add("clear");
        }
        else {
            item.getLookupActions().remove("clear");
        }
    }

    public boolean isLookupActionsOpen() {
        return item.getLookupActions().contains("open");
    }

    /**
     * Same add/remove pattern as setLookupActionsLookup, keyed by the string open.
     */
    public void setLookupActionsOpen(boolean open) {
        if (open) {
            item.getLookupActions().add("open");
        }
        else {
            item.getLookupActions().remove("open");
        }
    }
}
