/*
 * Abstract description of one entity attribute: subclasses supply the mapping metadata through the
 * abstract getters, and the concrete methods here derive answers from those getters only. The
 * column helpers strip surrounding double quotes, backticks or backslash-escaped quotes, so a name
 * can be compared case-insensitively, written to DDL or turned into an underscore identifier.
 * getAttributeOverrides(boolean) looks up each overridden name on the target entity and keeps it
 * by whether that attribute has a cardinality. Sorting and toString both go through getName.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.IdTypeHelper$IdType;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.model.annotation.JoinTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public abstract class EntityAttribute implements Model, Comparable<EntityAttribute> {

    /**
     * String keys naming the attribute's settings (column, cardinality, join-table parts, lookup
     * options and so on); nothing in this class reads them back.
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
    public static final String META_PROPERTY = "metaProperty";

    public static final String JOIN_TABLE = "joinTable";
    public static final String JOIN_TABLE_NAME = "joinTableName";
    public static final String JOIN_TABLE_JOIN_COLUMN_NAME = "joinColumnName";
    public static final String JOIN_TABLE_JOIN_COLUMN_REFERENCED_NAME = "joinColumnReferencedColumnName";
    public static final String JOIN_TABLE_INVERSE_JOIN_COLUMN_NAME = "inverseJoinColumnName";
    public static final String JOIN_TABLE_INVERSE_JOIN_COLUMN_REFERENCED_NAME = "inverseJoinColumnReferencedColumnName";

    public static final String ORDER_BY = "orderBy";

    public static final String LOOKUP_TYPE = "lookupType";
    public static final String CONVERSION_TYPE = "conversionType";
    public static final String LOOKUP_ACTIONS = "lookupActions";
    public static final String LOOKUP_ACTIONS_LOOKUP = "lookupActionsLookup";
    public static final String LOOKUP_ACTIONS_CLEAR = "lookupActionsClear";
    public static final String LOOKUP_ACTIONS_OPEN = "lookupActionsOpen";
    public static final String COLUMN_DEFINITION = "columnDefinition";
    public static final String META_PROPERTY_RELATED_PROPERTIES = "metaPropertyRelatedProperties";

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

    public abstract Datatypes$CollectionDatatype getCollectionType();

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

    public abstract EntityAttribute$TemporalType getTemporalType();

    public abstract EntityAttribute$LookupType getLookupType();

    public abstract EntityAttribute$ConversionType getConversionType();

    public abstract LinkedHashSet<String> getLookupActions();

    @Nullable
    public abstract Integer getProcessedLength();

    public abstract String getLength();

    public abstract String getOrderBy();

    @Nullable
    public abstract EntityAttribute$MappingType getMappingType();

    public abstract String getColumn();

    public abstract String getColumnDefinition();

    public abstract EntityAttribute$FetchType getFetchType();

    public abstract EntityAttribute$DeletePolicy getOnDelete();

    public abstract EntityAttribute$DeletePolicy getOnDeleteInverse();

    @Nullable
    public abstract EntityAttribute$Cardinality getCardinality();

    public abstract boolean isReadOnly();

    public abstract String getName();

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
     * Wraps this attribute in a new EntityAttributeModel on every call, so two calls return two
     * distinct instances.
     */
    public EntityAttributeModel getModel() {
        return new EntityAttributeModel(this);
    }

    /**
     * Defaults to true for every attribute; subclasses can override it, since the method is not
     * final.
     */
    public boolean isColumnNameExist() {
        return true;
    }

    /**
     * True only when the type is a CustomDatatype whose isGenerateDdl(store) is false; any other
     * datatype, or a null type, gives false.
     */
    public boolean isCustomTypeSqlLess(RdbmsStore store) {
        Datatype datatype = getType();
        return datatype instanceof CustomDatatype && !(((CustomDatatype) datatype).isGenerateDdl(store));
    }

    /**
     * A null mapping type, or any value other than ASSOCIATION or COMPOSITION, gives false.
     */
    public boolean isClass() {
        EntityAttribute$MappingType mappingType = getMappingType();
        return mappingType == EntityAttribute$MappingType.ASSOCIATION || mappingType == EntityAttribute$MappingType.COMPOSITION;
    }

    /**
     * An unknown annotation gets a fresh empty HashMap, so entries put into that result are not
     * stored back into getAnnotationUnknownParams().
     */
    public Map<String, String> getAnnotationUnknownParams(String annotation) {
        return getAnnotationUnknownParams().getOrDefault(annotation, new HashMap<>());
    }

    /**
     * Like isUpdatable, this defaults to true and is left to subclasses to override.
     */
    public boolean isInsertable() {
        return true;
    }

    public boolean isUpdatable() {
        return true;
    }

    /**
     * Example: a column written as "first name" inside double quotes comes back as first_name.
     */
    public String getClearValidColumnName() {
        String column = getColumn();
        return convertColumnToClearValidColumn(column);
    }

    /**
     * Removes the quotes completely, giving the bare name, while getDdlManipulationColumn keeps a
     * plain double-quoted form for DDL.
     */
    public String getClearDbColumn() {
        return trimEscapeQuotes(getColumn(), true);
    }

    public String getDdlManipulationColumn() {
        return trimEscapeQuotes(getColumn(), false);
    }

    /**
     * Compares the input against this attribute's own column, using the static rules below.
     */
    public boolean compareColumn(@Nullable String column) {
        String nativeColumn = getColumn();
        return compareColumn(nativeColumn, column);
    }

    @Contract("null, null -> true;null, _ -> false; _, null -> false")
    public static boolean compareColumn(@Nullable String nativeColumn, @Nullable String column) {
        // Covers equal text ignoring case and also the case where both values are null, which
        // returns true.
        if (StringUtils.equalsIgnoreCase(nativeColumn, column)) {
            return true;
        }
        // A blank value can only match through the case-insensitive check above, so here it always
        // gives false.
        if (StringUtils.isBlank(nativeColumn) || StringUtils.isBlank(column)) {
            return false;
        }
        // Both sides are unquoted the same way, so the double-quoted "Name" and plain name match.
        String clearNativeColumn = trimEscapeQuotes(nativeColumn, true);
        String clearDdlColumn = trimEscapeQuotes(column, true);
        return StringUtils.equalsIgnoreCase(clearNativeColumn, clearDdlColumn);
    }

    public static String convertColumnToClearValidColumn(String column) {
        String clearColumn = trimEscapeQuotes(column, true);
        // A null or blank result is returned as is; otherwise each space becomes an underscore,
        // while other characters are left unchanged.
        return StringUtils.isBlank(clearColumn) ? clearColumn : clearColumn.replace(' ', '_');
    }

    /**
     * With clear set, all quoting is removed; without it, a backslash-escaped quote pair becomes a
     * plain double-quote pair, and columns already in double quotes or backticks stay unchanged.
     */
    public static String trimEscapeQuotes(String column, boolean clear) {
        if (StringUtils.isBlank(column)) {
            return column;
        }
        // Example with seven characters: backslash, quote, abc, backslash, quote. Clear gives abc;
        // otherwise substring(1, 5) keeps the leading quote and abc, and one quote is appended to
        // close it. A value of exactly four characters fails the length check and falls through to
        // the last return unchanged.
        if (column.startsWith("\\\"") && column.endsWith("\\\"") && column.length() > 4) {
            return clear
                    ? column.substring(2, column.length() - 2)
                    : column.substring(1, column.length() - 2) + "\"";
        }

        // The length check keeps a lone pair of quotes, or a single quote character, from being
        // cut to nothing; such values are returned unchanged.
        if ((column.startsWith("\"") && column.endsWith("\"")
                || column.startsWith("`") && column.endsWith("`"))
                && column.length() > 2) {
            return clear ? column.substring(1, column.length() - 1) : column;
        }

        return column;
    }

    public Map<String, String> getAttributeOverrides(boolean withCardinality) {
        LinkedHashMap<String, String> attributeOverrides = getAttributeOverrides();
        Datatype type = getType();
        // The empty map from Collections.emptyMap cannot be changed, unlike the LinkedHashMap
        // built below.
        if (!(type instanceof Entity) || attributeOverrides.isEmpty()) {
            return Collections.emptyMap();
        }
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        Entity entity = (Entity) type;
        for (Map.Entry<String, String> entry : attributeOverrides.entrySet()) {
            String attrName = entry.getKey();
            EntityAttribute attribute = entity.getAttribute(attrName);
            // With withCardinality set, only overrides of target attributes that have a
            // cardinality are kept; without it, only those with a null cardinality. A name the
            // target entity does not define is dropped in both cases.
            if (attribute != null && ((attribute.getCardinality() != null && withCardinality) || (attribute.getCardinality() == null && !withCardinality))) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    @Nullable
    public String getConcatJoinColumns() {
        LinkedHashMap<String, String> joinColumns = getJoinColumns();
        // Only the keys are joined, in insertion order: {a=x, b=y} gives "a, b". An empty map
        // gives null rather than an empty string.
        return joinColumns.isEmpty() ? null : Joiner.on(", ").join(joinColumns.keySet());
    }

    public boolean isCompKeyType() {
        Datatype datatype = getType();
        // True only for an Entity type whose id kind, as reported by IdTypeHelper, is EMBEDDED.
        return datatype instanceof Entity && IdTypeHelper.getIdType((Entity) datatype) == IdTypeHelper$IdType.EMBEDDED;
    }

    public boolean isCardinalityMany() {
        EntityAttribute$Cardinality cardinality = getCardinality();
        // A missing cardinality counts as not many.
        return cardinality != null && cardinality.isMany();
    }

    @Override
    public int compareTo(@NotNull EntityAttribute attr) {
        // Orders attributes by the natural String order of their names; when this attribute's name
        // is null the result is -1 whatever the other name is.
        return (getName() != null ? getName().compareTo(attr.getName()) : -1);
    }

    @Override
    public String toString() {
        // Gives the bare name, so a null name yields null.
        return getName();
    }
}
