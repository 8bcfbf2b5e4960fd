/*
 * Models one attribute of an entity as an abstract base, with subclasses supplying the raw
 * properties (name, type, column, cardinality, mapping, join settings and more) through abstract
 * getters, while the concrete methods derive values from them. Column names pass through one
 * static helper that strips surrounding double quotes, backticks or escaped quotes, and column
 * comparison and valid-name conversion both build on it. Nested enums hold the choices for
 * relation kind, cardinality, fetch, delete policy, temporal, lookup and conversion types;
 * cardinality and delete policy turn message keys plus two entity names into localized hint text.
 */
package com.telsaria.studio.backend.model;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ed.IdTypeHelper;
import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * Ordering comes from the name alone, so two different attributes with the same name compare as 0.
 */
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

    public abstract String getName();

    public abstract String getNullIndicatorAttributeName();

    public abstract Datatype getType();

    public abstract boolean isMandatory();

    public abstract int getPrecision();

    public abstract int getScale();

    public abstract String getLength();

    public abstract boolean isUnique();

    public abstract boolean isId();

    public abstract boolean isOwner();

    public abstract boolean isTransient();

    public abstract boolean isSystem();

    public abstract boolean isReadOnly();

    public abstract boolean isSystemLevel();

    public abstract Map<String, String> getAdditionalProperties();

    public abstract Map<String, String> getUnknownAnnotations();

    public abstract Map<String, Map<String, String>> getAnnotationUnknownParams();

    public abstract String getCurrencyValue();

    public abstract boolean isEnum();

    public abstract boolean isDatatype();

    public abstract boolean isEmbedded();

    public abstract TemporalType getTemporalType();

    public abstract LookupType getLookupType();

    public abstract ConversionType getConversionType();

    public abstract LinkedHashSet<String> getLookupActions();

    /**
     * Wraps this attribute in a new EntityAttributeModel on every call, so two calls return two
     * distinct objects.
     */
    public EntityAttributeModel getModel() {
        return new EntityAttributeModel(this);
    }

    public abstract String getNumberFormat();

    public abstract String getDecimalSep();

    public abstract String getGroupSep();

    /**
     * True only when the type is a CustomDatatype that does not generate DDL for the given store;
     * any other type, and a null type, give false.
     */
    public boolean isCustomTypeSqlLess(RdbmsStore store) {
        Datatype type = getType();
        if (type instanceof CustomDatatype) {
            CustomDatatype datatype = (CustomDatatype) type;
            return !datatype.isGenerateDdl(store);
        }
        return false;
    }

    /**
     * Only ASSOCIATION and COMPOSITION count; the other mapping kinds, and a null mapping type,
     * give false.
     */
    public boolean isClass() {
        MappingType mappingType = getMappingType();
        return mappingType == MappingType.ASSOCIATION || mappingType == MappingType.COMPOSITION;
    }

    public Map<String, String> getAnnotationUnknownParams(String unknownAnnotation) {
        // The default is a fresh HashMap that getOrDefault does not insert, so changes to it for
        // an unknown annotation are not kept.
        return getAnnotationUnknownParams().getOrDefault(unknownAnnotation, new HashMap<>());
    }

    public String getClearValidColumnName() {
        // Strips the quotes and then replaces spaces with underscores, e.g. "order date" in double
        // quotes becomes order_date.
        return convertColumnToClearValidColumn(getColumn());
    }

    public String getClearDbColumn() {
        // Removes the quoting entirely: escaped, plain double-quoted and backtick-quoted names all
        // come back bare.
        return trimEscapeQuotes(getColumn(), true);
    }

    public String getDdlManipulationColumn() {
        // Only escaped quotes change: backslash-quote abc backslash-quote becomes "abc" with plain
        // double quotes; plain-quoted and backtick names are kept as they are.
        return trimEscapeQuotes(getColumn(), false);
    }

    public boolean compareColumn(@Nullable String column) {
        return compareColumn(getColumn(), column);
    }

    @Contract("null, null -> true;null, _ -> false; _, null -> false")
    public static boolean compareColumn(@Nullable String column1, @Nullable String column2) {
        // Handles two nulls, and two equal strings, before any trimming.
        if (StringUtils.equalsIgnoreCase(column1, column2)) {
            return true;
        }

        // A blank side can only match through the check above, so "" against null gives false.
        if (StringUtils.isBlank(column1) || StringUtils.isBlank(column2)) {
            return false;
        }

        // Both sides are fully stripped with trimEscapeQuotes(…, true) before the case-insensitive
        // comparison.
        return StringUtils.equalsIgnoreCase(trimEscapeQuotes(column1, true), trimEscapeQuotes(column2, true));
    }

    public static String convertColumnToClearValidColumn(String column) {
        String clearTrimmedColumn = trimEscapeQuotes(column, true);
        // Null, empty or all-space results are returned as they are; otherwise only the space
        // character is replaced, not tabs or other whitespace.
        return StringUtils.isBlank(clearTrimmedColumn) ? clearTrimmedColumn : clearTrimmedColumn.replace(' ', '_');
    }

    public static String trimEscapeQuotes(String column, boolean returnClearColumn) {
        // Null, empty and all-space input come back unchanged.
        if (StringUtils.isBlank(column)) return column;
        // Escaped quotes are a backslash and a quote at each end; the length must exceed 4 so that
        // something lies between them, otherwise the input falls through and is returned
        // unchanged.
        if (column.startsWith("\\\"") && column.endsWith("\\\"") && column.length() > 4) {
            // For a clear column both two-character marks go; otherwise substring(1, length - 2)
            // drops the leading backslash and the trailing pair, and a plain quote is appended,
            // giving a normally quoted name.
            return returnClearColumn ? column.substring(2, column.length() - 2) : column.substring(1, column.length() - 2) + "\"";
        } else if ((column.startsWith("\"") && column.endsWith("\"") || column.startsWith("`") && column.endsWith("`")) &&
                column.length() > 2) {
            // In DDL form plain quoting is kept, as the database needs it for such names.
            return returnClearColumn ? column.substring(1, column.length() - 1) : column;
        }
        return column;
    }

    /**
     * These three flags are always true in this base class.
     */
    public boolean isColumnNameExist() {
        return true;
    }

    public boolean isInsertable() {
        return true;
    }

    public boolean isUpdatable() {
        return true;
    }

    public abstract boolean isMetaProperty();

    @Nullable
    public abstract MappingType getMappingType();

    public abstract String getColumn();

    public abstract String getColumnDefinition();

    public abstract FetchType getFetchType();

    public abstract DeletePolicy getOnDelete();

    public abstract DeletePolicy getOnDeleteInverse();

    @Nullable
    public abstract Cardinality getCardinality();

    public abstract Set<String> getMetaPropertyRelatedProperties();

    public abstract LinkedHashMap<String, String> getJoinColumns();

    public abstract boolean isMapsId();

    public abstract LinkedHashMap<String, String> getAttributeOverrides();

    public abstract String getMappedBy();

    public abstract Datatypes.CollectionDatatype getCollectionType();

    public abstract String getOrderBy();

    @NotNull
    public abstract JoinTable getJoinTable();

    public abstract boolean isSqlType();

    public abstract boolean isUnknownType();

    public abstract boolean isPersistent();

    /**
     * Applies only when the type is an Entity and overrides exist; otherwise the immutable empty
     * map is returned.
     */
    public Map<String, String> getAttributeOverrides(boolean hasCardinality) {
        LinkedHashMap<String, String> attributeOverrides = getAttributeOverrides();
        Datatype type = getType();
        if (!(type instanceof Entity) || attributeOverrides.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, String> finalAttributeOverrides = new LinkedHashMap<>();
        Entity entity = (Entity) type;
        // Keeps insertion order; a key that names no attribute of the target entity is dropped.
        for (Map.Entry<String, String> entry : attributeOverrides.entrySet()) {
            EntityAttribute attribute = entity.getAttribute(entry.getKey());
            // Keeps the entry when the named attribute's having a cardinality matches
            // hasCardinality: true keeps only relation attributes, false only the ones without
            // cardinality.
            if (attribute != null && (attribute.getCardinality() != null && hasCardinality || attribute.getCardinality() == null && !hasCardinality)) {
                finalAttributeOverrides.put(entry.getKey(), entry.getValue());
            }
        }

        return finalAttributeOverrides;
    }

    @Nullable
    public String getConcatJoinColumns() {
        LinkedHashMap<String, String> joinColumns = getJoinColumns();
        // Joins the column names (the keys) and ignores the values, e.g. keys a and b give "a, b";
        // an empty map gives null, not an empty string.
        return joinColumns.isEmpty() ? null : Joiner.on(", ").join(joinColumns.keySet());
    }

    public boolean isCompKeyType() {
        Datatype type = getType();
        // Composite key means the type is an Entity whose id type, as IdTypeHelper reports it, is
        // EMBEDDED.
        return type instanceof Entity && IdTypeHelper.getIdType((Entity) type) == IdTypeHelper.IdType.EMBEDDED;
    }

    public boolean isCardinalityMany() {
        Cardinality cardinality = getCardinality();
        // A null cardinality counts as not many.
        return cardinality != null && cardinality.isMany();
    }

    @Override
    public int compareTo(@NotNull EntityAttribute attr) {
        // A null own name returns -1, a named attribute against a null name returns 1, and
        // otherwise String.compareTo decides, which is case-sensitive, so Zeta sorts before alpha.
        return getName() != null ? (attr.getName() != null ? getName().compareTo(attr.getName()) : 1) : -1;
    }

    @Override
    public String toString() {
        // May return null, as getName can be null.
        return getName();
    }

    @Nullable
    public abstract Integer getProcessedLength();

    public abstract boolean isCreateField();

    /**
     * Whether the attribute takes part in the generated equals and hashCode: a persistent attribute
     * that has a field (the attributes the Java entity writer compares).
     */
    public boolean isEqualsAndHashCode() {
        // Both parts are required: a transient attribute is left out even when it has a field.
        return !isTransient() && isCreateField();
    }

    public abstract String getMetaPropertyDatatype();

    public abstract String getTargetEntityFqn();

    public abstract LinkedHashSet<Constraint> getConstraints();

    public abstract boolean isEmbeddedParamNullAllowed();

    /**
     * Only COMPOSITION and ASSOCIATION carry an icon path; the other kinds use the no-argument
     * constructor and hold null.
     */
    public enum MappingType {
        COMPOSITION("/com/telsaria/studio/backend/model/icons/relation/composition.png"),
        ASSOCIATION("/com/telsaria/studio/backend/model/icons/relation/association.png"),
        /**
         * The kinds that are no relation have no relation icon.
         */
        DATATYPE,
        ENUM,
        EMBEDDED;

        final String icon;

        MappingType() {
            this(null);
        }

        MappingType(String icon) {
            this.icon = icon;
        }

        /**
         * A many cardinality gives COMPOSITION; a to-one cardinality or null gives ASSOCIATION,
         * e.g. ONE_TO_MANY to COMPOSITION, MANY_TO_ONE to ASSOCIATION.
         */
        public static MappingType valueOfRelation(Cardinality cardinality) {
            if (cardinality != null && cardinality.isMany()) {
                return COMPOSITION;
            }
            return ASSOCIATION;
        }

        public String getIcon() {
            return icon;
        }

        /**
         * A new array on each call, so a caller may change it freely; COMPOSITION and EMBEDDED are
         * not offered for transient attributes.
         */
        public static MappingType[] valuesForTransient() {
            return new MappingType[]{DATATYPE, ENUM, ASSOCIATION};
        }

        /**
         * Like the transient list but with EMBEDDED added; COMPOSITION is still left out.
         */
        public static MappingType[] valuesForMappedSuperClass() {
            return new MappingType[]{DATATYPE, ENUM, ASSOCIATION, EMBEDDED};
        }
    }

    /**
     * Maps each cardinality to its JPA annotation class name, a display label and message keys for
     * the mandatory and optional hints. Labels are looked up once, when the enum is initialised.
     */
    public enum Cardinality {
        /**
         * The to-one kinds have separate mandatory and non-mandatory hint keys; the many kinds
         * pass one key, used for both.
         */
        MANY_TO_ONE("javax.persistence.ManyToOne", EntityResourceBundle.message("AttributePropertiesPanel.cardinality.manyToOne"), "AttributePropertiesPanel.cardinality.manyToOne.mandatoryHint", "AttributePropertiesPanel.cardinality.manyToOne.nonMandatoryHint"),
        ONE_TO_MANY("javax.persistence.OneToMany", EntityResourceBundle.message("AttributePropertiesPanel.cardinality.oneToMany"), "AttributePropertiesPanel.cardinality.oneToMany.hint"),
        ONE_TO_ONE("javax.persistence.OneToOne", EntityResourceBundle.message("AttributePropertiesPanel.cardinality.oneToOne"), "AttributePropertiesPanel.cardinality.oneToOne.mandatoryHint", "AttributePropertiesPanel.cardinality.oneToOne.nonMandatoryHint"),
        MANY_TO_MANY("javax.persistence.ManyToMany", EntityResourceBundle.message("AttributePropertiesPanel.cardinality.manyToMany"), "AttributePropertiesPanel.cardinality.manyToMany.hint");

        /**
         * Fully qualified name of the JPA annotation class for this cardinality.
         */
        public final String fqn;
        public final String label;

        private final String mandatoryHintKey;

        private final String nonMandatoryHintKey;

        /**
         * The display label.
         */
        protected final String localeName;

        /**
         * ONE_TO_ONE comes before MANY_TO_ONE here, unlike the declaration order.
         */
        public static final Cardinality[] TO_ONE_VALUES = new Cardinality[]{ONE_TO_ONE, MANY_TO_ONE};

        Cardinality(String fqn, String label, String hintKey) {
            // Uses the single key for both hints, so the mandatory flag makes no difference for
            // these constants.
            this(fqn, label, hintKey, hintKey);
        }

        Cardinality(String fqn, String label, String mandatoryHintKey, String nonMandatoryHintKey) {
            this.fqn = fqn;
            this.label = label;
            // localeName and label always hold the same text.
            this.localeName = label;
            this.mandatoryHintKey = mandatoryHintKey;
            this.nonMandatoryHintKey = nonMandatoryHintKey;
        }

        public boolean isMany() {
            // Every constant is exactly one of many or one, as isMany and isOne split the four
            // values.
            return this == ONE_TO_MANY || this == MANY_TO_MANY;
        }

        public boolean isOne() {
            return this == MANY_TO_ONE || this == ONE_TO_ONE;
        }

        public String getLocaleName() {
            return localeName;
        }

        /**
         * Simple class name of the JPA annotation, e.g. OneToOne for ONE_TO_ONE.
         */
        public String getPresentableName() {
            StringBuilder sb = new StringBuilder();
            // Splits the constant name on underscores and capitalizes each part: MANY_TO_MANY
            // gives Many, To, Many, which join to ManyToMany.
            for (String part : name().split("_")) {
                sb.append(part.charAt(0)).append(part.substring(1).toLowerCase());
            }
            return sb.toString();
        }

        public String getFqn() {
            return this.fqn;
        }

        @NotNull
        public String getHint(@NotNull String firstEntityName, @Nullable String secondEntityName, boolean mandatory) {
            // A non-blank second name is wrapped in single quotes and followed by a space; null or
            // all-space gives an empty part.
            String secondEntityNamePart = StringUtil.isEmptyOrSpaces(secondEntityName) ? "" : "'" + secondEntityName + "' ";
            // The message gets the first entity name and the second-name part as its two
            // arguments.
            return EntityResourceBundle.message(mandatory ? this.mandatoryHintKey : this.nonMandatoryHintKey, firstEntityName, secondEntityNamePart);
        }
    }

    public enum FetchType {
        EAGER(Messages.getString("FetchType", "eager")),
        /**
         * The trailing comma before the semicolon is legal Java and adds no constant.
         */
        LAZY(Messages.getString("FetchType", "lazy")),;

        final String localeName;

        FetchType(String localeName) {
            this.localeName = localeName;
        }

        public String getLocaleName() {
            return localeName;
        }

        /**
         * Many cardinalities default to LAZY, to-one ones to EAGER; a null cardinality throws
         * NullPointerException, as isMany is called on it.
         */
        public static FetchType getDefault(Cardinality cardinality) {
            if (cardinality.isMany())
                return LAZY;
            else
                return EAGER;
        }
    }

    /**
     * Each policy with a hint has one for the owning side and one for the inverse side; NONE and
     * DONT_CARE have none and read the default hints.
     */
    public enum DeletePolicy {
        CASCADE(Messages.getString("DeletePolicy", "cascade"), "AttributePropertiesPanel.onDelete.cascade.hint", "AttributePropertiesPanel.onDelete.cascade.hintInverse"),
        DENY(Messages.getString("DeletePolicy", "deny"), "AttributePropertiesPanel.onDelete.deny.hint", "AttributePropertiesPanel.onDelete.deny.hintInverse"),
        NONE(Messages.getString("DeletePolicy", "none")),
        DONT_CARE(Messages.getString("DeletePolicy", "dontCare")),
        UNLINK(Messages.getString("DeletePolicy", "unlink"), "AttributePropertiesPanel.onDelete.unlink.hint", "AttributePropertiesPanel.onDelete.unlink.hintInverse");

        protected final String localeName;

        private final String hintKey;

        private final String hintInverseKey;

        DeletePolicy(String localeName) {
            // Both hint keys are null here, which makes getHint and getHintInverseKey fall back to
            // the default keys.
            this(localeName, null, null);
        }

        DeletePolicy(String localeName, String hintKey, String hintInverseKey) {
            this.localeName = localeName;
            this.hintKey = hintKey;
            this.hintInverseKey = hintInverseKey;
        }

        public String getLocaleName() {
            return localeName;
        }

        /**
         * A null policy, or one without hints, falls back to the default hint. A non-blank second
         * entity name is quoted and followed by a space; otherwise it is left out.
         */
        public static String getHint(@Nullable DeletePolicy deletePolicy, @NotNull String firstEntityName, @Nullable String secondEntityName) {
            // E.g. DENY uses its own hint key, while NONE, DONT_CARE or null use the default hint
            // key.
            String hintKey = deletePolicy == null || deletePolicy.hintKey == null ? "AttributePropertiesPanel.onDelete.default.hint" : deletePolicy.hintKey;
            String secondEntityNamePart = StringUtil.isEmptyOrSpaces(secondEntityName) ? "" : "'" + secondEntityName + "' ";
            return EntityResourceBundle.message(hintKey, firstEntityName, secondEntityNamePart);
        }

        /**
         * Returns the formatted inverse hint text, not a key. A null policy, or one without hints,
         * uses the default inverse hint.
         */
        public static String getHintInverseKey(@Nullable DeletePolicy deletePolicy, @NotNull String firstEntityName, @Nullable String secondEntityName) {
            // Same fallback as getHint but with the inverse keys; the two entity names fill the
            // message in the same order.
            String hintKey = deletePolicy == null || deletePolicy.hintInverseKey == null ? "AttributePropertiesPanel.onDelete.default.hintInverse" : deletePolicy.hintInverseKey;
            String secondEntityNamePart = StringUtil.isEmptyOrSpaces(secondEntityName) ? "" : "'" + secondEntityName + "' ";
            return EntityResourceBundle.message(hintKey, firstEntityName, secondEntityNamePart);
        }
    }

    public enum CollectionType {
        SET,
        LIST;
    }

    public enum TemporalType {
        /**
         * Each id equals the constant name, and toString returns the id.
         */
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

    public enum LookupType {
        DROPDOWN,
        SCREEN,
        AUTOCOMPLETE,
        TEXTFIELD,
        SUGGESTIONPICKERFIELD;

        /**
         * The constant named by the id (case-sensitive), or null for an unknown or null id.
         */
        @Nullable
        public static LookupType findById(String id) {
            for (LookupType lookupType : values()) {
                if (lookupType.name().equals(id)) {
                    return lookupType;
                }
            }
            return null;
        }
    }

    public enum ConversionType {
        INTEGER("Integer"),
        LONG("Long"),
        // The case conversions of @CaseConversion(type = ...), read by EntityAttributePsi.
        LOWER("LOWER"),
        UPPER("UPPER");

        /**
         * INTEGER and LONG hold class-style names, Integer and Long; LOWER and UPPER hold the same
         * text as their names.
         */
        public final String value;

        ConversionType(String value) {
            this.value = value;
        }

        /**
         * The constant named by the id (case-sensitive), or null for an unknown or null id.
         */
        @Nullable
        public static ConversionType findById(String id) {
            for (ConversionType conversionType : values()) {
                if (conversionType.name().equals(id)) {
                    return conversionType;
                }
            }
            return null;
        }
    }
}
