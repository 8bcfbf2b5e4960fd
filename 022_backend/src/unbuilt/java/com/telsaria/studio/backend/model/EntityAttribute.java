/*
 * Abstract base for an attribute of an entity: subclasses supply the raw mapping properties, and
 * the concrete methods derive column names, filtered overrides and type checks from them. The
 * static helpers normalize database identifiers that may be wrapped in double quotes, backticks or
 * backslash-escaped quotes. They return either a bare name for comparing and database work, or a
 * form kept quoted for DDL. Entity relies on these helpers when it resolves and matches columns.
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

    public abstract MappingType getMappingType();

    public abstract String getColumn();

    public abstract String getColumnDefinition();

    public abstract FetchType getFetchType();

    public abstract DeletePolicy getOnDelete();

    public abstract DeletePolicy getOnDeleteInverse();

    public abstract Cardinality getCardinality();

    public abstract boolean isReadOnly();

    public abstract String getName();

    @Nullable
    public abstract Datatype getType();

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

    /**
     * A null type or a non-custom type gives false. Otherwise the custom datatype decides, per
     * project, whether it produces DDL.
     */
    public boolean isCustomTypeSqlLess(StudioProject project) {
        Datatype datatype = getType();
        return datatype instanceof CustomDatatype && !((CustomDatatype) datatype).isGenerateDdl(project);
    }


    /**
     * Only association and composition mappings count, so a null mapping type gives false.
     */
    public boolean isClass() {
        MappingType mappingType = getMappingType();
        return mappingType == MappingType.ASSOCIATION || mappingType == MappingType.COMPOSITION;
    }

    public Map<String, String> getAnnotationUnknownParams(String annotationName) {
        // When the annotation has no entry, a new empty map is returned that is not stored, so
        // changes to it are lost.
        return getAnnotationUnknownParams().getOrDefault(annotationName, new HashMap<>());
    }

    /**
     * For example, "\"Order Date\"" becomes Order_Date: the quotes are removed first, then spaces
     * become underscores.
     */
    public String getClearValidColumnName() {
        return convertColumnToClearValidColumn(getColumn());
    }

    public String getClearDbColumn() {
        return trimEscapeQuotes(getColumn(), true);
    }

    public String getDdlManipulationColumn() {
        return trimEscapeQuotes(getColumn(), false);
    }

    public boolean compareColumn(String otherColumn) {
        return compareColumn(getColumn(), otherColumn);
    }


    public static boolean compareColumn(String column1, String column2) {

        // This check comes first, so two null columns, or identical raw strings, match before the
        // blank check runs.
        if (StringUtils.equalsIgnoreCase(column1, column2))
            return true;

        if (StringUtils.isBlank(column1) || StringUtils.isBlank(column2))
            return false;

        // For example, "\"NAME\"" and "name" differ as raw text but match once the quotes are
        // removed, ignoring case.
        return StringUtils.equalsIgnoreCase(trimEscapeQuotes(column1, true), trimEscapeQuotes(column2, true));
    }


    public static String convertColumnToClearValidColumn(String dbColumn) {
        String dbColumnClear = trimEscapeQuotes(dbColumn, true);
        return StringUtils.isBlank(dbColumnClear) ? dbColumnClear : dbColumnClear.replace(' ', '_');
    }


    /**
     * Blank or null input is returned as given. For DB operations every wrapping is removed. For
     * DDL, double quotes and backticks are kept, and a backslash-escaped pair becomes plain
     * quotes.
     */
    public static String trimEscapeQuotes(String text, boolean forDbOperation) {
        if (StringUtils.isBlank(text))
            return text;

        //Backslash-escaped quotes: removed entirely for DB operations, otherwise replaced by plain quotes
        if (text.startsWith("\\\"") && text.endsWith("\\\"") && text.length() > 4) {
            // For "\\\"Order\\\"", the DB form is Order and the DDL form is "Order" with plain
            // double quotes. The length check skips strings too short to hold a name inside the
            // escape pairs.
            return forDbOperation ?
                    text.substring(2, text.length() - 2) :
                    text.substring(1, text.length() - 2) + "\"";

        } else if (((text.startsWith("\"") && text.endsWith("\""))
                || (text.startsWith("`") && text.endsWith("`")))
                && text.length() > 2) {
            // For example, "`Order`" becomes Order for DB use and is left unchanged for DDL.
            return forDbOperation ?
                    text.substring(1, text.length() - 1) :
                    text;
        }
        return text;
    }


    public Map<String, String> getAttributeOverrides(boolean isToMany) {
        LinkedHashMap<String, String> attributeOverrides = getAttributeOverrides();
        Datatype type = getType();

        // Overrides only apply when the type is an Entity, and with no overrides there is nothing
        // to filter.
        if (!(type instanceof Entity) || attributeOverrides.isEmpty()) {
            return Collections.emptyMap();
        }

        LinkedHashMap<String, String> filtered = new LinkedHashMap<>();

        Entity entity = (Entity) type;

        for (Map.Entry<String, String> overrideEntry : attributeOverrides.entrySet()) {
            // An override is kept only when its key names an attribute declared directly in the
            // target entity. That attribute must have a cardinality for the to-many call, or no
            // cardinality for the other call. For example, with {address=ADDR, items=ITEMS}, where
            // only items has a cardinality, isToMany=true keeps just items.
            EntityAttribute property = entity.getAttribute(overrideEntry.getKey());
            if (property != null &&
                    ((property.getCardinality() != null && isToMany)
                            || (property.getCardinality() == null && !isToMany))) {
                filtered.put(overrideEntry.getKey(), overrideEntry.getValue());
            }
        }
        return filtered;
    }


    @Nullable
    public String getConcatJoinColumns() {
        LinkedHashMap<String, String> joinColumnsMap = getJoinColumns();
        // Only the keys of the join-column map are joined, for example "ORDER_ID, LINE_NO". An
        // empty map gives null rather than an empty string.
        return joinColumnsMap.isEmpty() ? null : Joiner.on(", ").join(joinColumnsMap.keySet());
    }


    public boolean isCompKeyType() {
        Datatype type = getType();
        // True when the type is an Entity whose id kind, as decided by IdTypeHelper, is embedded.
        return type instanceof Entity
                && IdTypeHelper.getIdType((Entity) type) == IdType.EMBEDDED;
    }


    @Override
    public int compareTo(EntityAttribute o) {
        // An attribute with a null name sorts before the other one.
        return getName() != null ? getName().compareTo(o.getName()) : -1;
    }


    @Override
    public String toString() {
        return getName();
    }
}
