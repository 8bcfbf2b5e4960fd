/*
 * Abstract model of one entity attribute. Subclasses expose the declared properties through
 * abstract getters, and the concrete methods derive column names, type checks and filtered
 * override maps from them. Column handling centres on trimEscapeQuotes, which either strips escape
 * quotes completely or turns backslash-escaped quotes into plain ones. compareColumn and the
 * clear, valid and DDL column getters all build on it. Ordering and toString go by attribute name.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper.IdType;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.model.annotation.JoinTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public abstract class EntityAttribute implements Model, Comparable<EntityAttribute> {

    /**
     * Property keys. The JOIN_TABLE_* entries are written as dotted names under joinTable.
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
    public static final int DEFAULT_LENGTH = 255;
    public static final int DEFAULT_PRECISION = 19;
    public static final int DEFAULT_SCALE = 2;
    public static final int BIG_DECIMAL_NO_VALUE = -1;
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String READ_ONLY = "readOnly";

    public abstract int getPrecision();

    public abstract int getScale();

    public abstract String getNullIndicatorAttributeName();

    public abstract String getMappedBy();

    public abstract boolean isPersistent();

    public abstract boolean isMandatory();

    public abstract boolean isUnique();

    public abstract boolean isId();

    public abstract String getMetaPropertyDatatype();

    public abstract boolean isCreateField();

    public abstract Datatypes.CollectionDatatype getCollectionType();

    public abstract boolean isSqlType();

    public abstract boolean isUnknownType();

    public abstract boolean isTransient();

    public abstract boolean isSystem();

    public abstract boolean isSystemLevel();

    public abstract Map<String, String> getAdditionalProperties();

    public abstract Map<String, String> getUnknownAnnotations();

    public abstract Map<String, Map<String, String>> getAnnotationUnknownParams();

    public abstract boolean isEnum();

    public abstract boolean isDatatype();

    public abstract boolean isEmbedded();

    public abstract TemporalType getTemporalType();

    public abstract LookupType getLookupType();

    public abstract ConversionType getConversionType();

    public abstract LinkedHashSet<String> getLookupActions();

    @Nullable
    public abstract Integer getProcessedLength();

    public abstract String getLength();

    public abstract String getOrderBy();

    @Nullable
    public abstract MappingType getMappingType();

    public abstract String getColumn();

    public abstract String getColumnDefinition();

    public abstract FetchType getFetchType();

    public abstract DeletePolicy getOnDelete();

    public abstract DeletePolicy getOnDeleteInverse();

    @Nullable
    public abstract Cardinality getCardinality();

    public abstract boolean isReadOnly();

    public abstract String getName();

    @Nullable
    public abstract Datatype getType();

    /**
     * Only the keys of this map are used by getConcatJoinColumns.
     */
    public abstract LinkedHashMap<String, String> getJoinColumns();

    public abstract boolean isMapsId();

    public abstract LinkedHashMap<String, String> getAttributeOverrides();

    @NotNull
    public abstract JoinTable getJoinTable();

    public abstract boolean isOwner();

    public abstract boolean isMetaProperty();

    public abstract String getTargetEntityFqn();

    public abstract String getNumberFormat();

    public abstract String getDecimalSep();

    public abstract String getGroupSep();

    public abstract Set<String> getMetaPropertyRelatedProperties();

    public abstract LinkedHashSet<Constraint> getConstraints();

    public abstract boolean isEmbeddedParamNullAllowed();

    public abstract String getCurrencyValue();

    public boolean isCustomTypeSqlLess(StudioProject project) {
        Datatype type = getType();

        // True only for a custom datatype whose isGenerateDdl is false for the project. A null
        // type or any other type gives false.
        return (type instanceof CustomDatatype) && !((CustomDatatype) type).isGenerateDdl(project);
    }

    public boolean isClass() {
        MappingType mappingType = getMappingType();

        // A null mapping type gives false.
        return (mappingType == MappingType.ASSOCIATION || mappingType == MappingType.COMPOSITION);
    }

    public Map<String, String> getAnnotationUnknownParams(String annotationFqn) {
        // For an annotation with no recorded parameters, a new empty map is returned and not
        // stored, so writing to it does not change the attribute.
        return getAnnotationUnknownParams().getOrDefault(annotationFqn, new HashMap<>());
    }

    public String getClearValidColumnName() {
        // Strips all escape quotes, then turns spaces into underscores: "my col" in double quotes
        // becomes my_col. A blank result is returned as it is.
        return EntityAttribute.convertColumnToClearValidColumn(getColumn());
    }

    public String getClearDbColumn() {
        // Strips every kind of escape quote, leaving the bare name.
        return trimEscapeQuotes(getColumn(), true);
    }

    public String getDdlManipulationColumn() {
        // Keeps plain double quotes and backticks, but converts a backslash-escaped pair into
        // plain double quotes.
        return trimEscapeQuotes(getColumn(), false);
    }

    public boolean compareColumn(String anotherColumn) {
        return EntityAttribute.compareColumn(getColumn(), anotherColumn);
    }

    public static boolean compareColumn(String column1, String column2) {
        // The first check also treats two nulls as equal.
        if (StringUtils.equalsIgnoreCase(column1, column2)) {

            return true;
        }

        // After the direct comparison fails, a blank on either side means no match. For example,
        // "" against " " gives false.
        if (StringUtils.isBlank(column1) || StringUtils.isBlank(column2)) {
            return false;
        }

        /*escaping has no importance*/
        String clearColumn1 = EntityAttribute.trimEscapeQuotes(column1, true);
        String clearColumn2 = EntityAttribute.trimEscapeQuotes(column2, true);
        // A double-quoted "ID" against id strips to ID and id, which match ignoring case.
        return StringUtils.equalsIgnoreCase(clearColumn1, clearColumn2);
    }

    public static String convertColumnToClearValidColumn(String column) {
        String clearColumn = EntityAttribute.trimEscapeQuotes(column, true);

        return StringUtils.isBlank(clearColumn) ? clearColumn : clearColumn.replace(' ', '_');
    }

    public static String trimEscapeQuotes(String column, boolean trimAll) {
        // Blank input is returned unchanged.
        if (StringUtils.isBlank(column)) {
            return column;
        }

        // The backslash-escaped form needs more than four characters, so an empty escaped pair
        // falls through. For the ten characters \"t_name\", trimAll gives t_name. Otherwise,
        // characters 1 through 7 are kept and a quote is appended, giving "t_name" in plain double
        // quotes.
        if (column.startsWith("\\\"") && column.endsWith("\\\"") && column.length() > 4) {

            return trimAll ? column.substring(2, column.length() - 2) : column.substring(1, column.length() - 2) + "\"";
        }

        // Plain double quotes or backticks need more than two characters. They are stripped only
        // with trimAll; otherwise the column is returned as is.
        if (((column.startsWith("\"") && column.endsWith("\"")) || (column.startsWith("`") && column.endsWith("`")))
                && column.length() > 2) {

            return trimAll ? column.substring(1, column.length() - 1) : column;
        }

        return column;
    }

    /**
     * @param cardinality set or not corresponding {{@link Cardinality}} attribute in map
     *
     * @return filtered {{@link #getAttributeOverrides()}} by presence or absence of {{@link Cardinality}}
     * of corresponding attribute
     */
    public Map<String, String> getAttributeOverrides(boolean cardinality) {
        LinkedHashMap<String, String> attributeOverrides = getAttributeOverrides();
        Datatype type = getType();
        // Returns an empty map when the type is not an entity or there are no overrides.
        if (!(type instanceof Entity) || attributeOverrides.isEmpty())
            return Collections.emptyMap();

        LinkedHashMap<String, String> filtered = new LinkedHashMap<>();
        Entity entity = (Entity) type;

        for (Map.Entry<String, String> e : attributeOverrides.entrySet()) {
            // Keeps an entry only when its key names an attribute declared directly on the target
            // entity. That attribute must have a cardinality if the argument is true, or lack one
            // if it is false. Keys with no such attribute are dropped either way.
            EntityAttribute ea = entity.getAttribute(e.getKey());
            if (ea != null && ((ea.getCardinality() != null && cardinality)
                    || (ea.getCardinality() == null && !cardinality))) {

                filtered.put(e.getKey(), e.getValue());
            }
        }

        return filtered;
    }

    @Nullable
    public String getConcatJoinColumns() {
        LinkedHashMap<String, String> joinColumns = getJoinColumns();

        // Joins only the keys, in insertion order, so {A -> x, B -> y} gives "A, B". An empty map
        // gives null.
        return joinColumns.isEmpty() ?
                null :
                Joiner.on(", ").join(joinColumns.keySet());
    }

    /**
     * Checks that the attribute type is an {{@link Entity}} with an embedded id
     */
    public boolean isCompKeyType() {
        // Non-entity types give false. Otherwise the answer depends on IdTypeHelper reporting an
        // EMBEDDED id for that entity.
        Datatype type = getType();
        if (!(type instanceof Entity))
            return false;

        Entity entity = (Entity) type;
        return IdTypeHelper.getIdType(entity) == IdType.EMBEDDED;
    }

    @Override
    public int compareTo(EntityAttribute ea) {
        // Orders by name with String.compareTo. An attribute whose name is null reports -1 against
        // any other.
        return getName() != null ? getName().compareTo(ea.getName()) : -1;
    }

    @Override
    public String toString() {
        return getName();
    }
}
