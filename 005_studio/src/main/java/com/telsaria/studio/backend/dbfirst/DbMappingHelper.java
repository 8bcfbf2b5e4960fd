/*
 * Static helpers for mapping database tables to entities. Column value and SQL type lookups read
 * an attribute's additional properties first, then fall back to the entity's inheritance system
 * attribute info keyed by attribute name, and return null when neither has an entry. Other helpers
 * map a few system attribute names to columns, compare types with date precision, build an Oracle
 * drop-table block and turn text into a Java identifier.
 */
package com.telsaria.studio.backend.dbfirst;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.InheritanceSystemAttrInfo;
import com.telsaria.studio.common.model.MappingEntity;

import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class DbMappingHelper {

    /**
     * Matched against the whole string: a letter or underscore first, then word characters, and
     * combined with the reserved keyword check.
     */
    private static final Pattern JAVA_IDENT_PATTERN = Pattern.compile("\\b[a-zA-Z_]+[\\w\\d_]*");

    /**
     * New if the newColumn property is exactly "YES" (case-sensitive) or the attribute's
     * inheritance info, when present, is marked new.
     */
    public static boolean attributeIsNew(MappingEntity own, EntityAttribute attribute) {
        InheritanceSystemAttrInfo inheritanceSystemAttrInfo = own.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        return "YES".equals(attribute.getAdditionalProperties().get("newColumn"))
                || inheritanceSystemAttrInfo != null && inheritanceSystemAttrInfo.isNew();
    }

    public static String getColumnValue(MappingEntity entity, EntityAttribute attribute) {

        // An explicit columnValue property wins even when inheritance info also exists; getSqlType
        // uses the same order with columnSqlType.
        String value = attribute.getAdditionalProperties().get("columnValue");
        if (value != null) {
            return value;
        }

        InheritanceSystemAttrInfo inheritanceSystemAttrInfo = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (inheritanceSystemAttrInfo != null) {
            return inheritanceSystemAttrInfo.getValue();
        }

        return null;
    }

    public static String getSqlType(MappingEntity entity, EntityAttribute attribute) {
        String sqlType = attribute.getAdditionalProperties().get("columnSqlType");
        if (sqlType != null) {
            return sqlType;
        }

        InheritanceSystemAttrInfo inheritanceSystemAttrInfo = entity.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (inheritanceSystemAttrInfo != null) {
            return inheritanceSystemAttrInfo.getSqlType();
        }

        return null;
    }

    @Nullable
    public static String getSystemColumnName(String systemAttrName) {
        // Only these three names map; any other, such as "version", yields null.
        switch (systemAttrName) {
            case "createTs":
                return "CREATE_TS";
            case "createdBy":
                return "CREATED_BY";
            case "uuid":
                return "UUID";
        }

        return null;
    }

    public static boolean hasSameType(EntityAttribute attr, Datatypes.BasicDatatype type, @Nullable EntityAttribute.TemporalType temporalType) {
        // Dates compare by temporal type, with null on either side taken as TIMESTAMP, so an
        // attribute without a temporal type matches a null argument.
        if (attr.getType() != null
                && Objects.equals(attr.getType().getClassName(), Datatypes.BasicDatatype.Date.getClassName())
                && Objects.equals(type.getClassName(), Datatypes.BasicDatatype.Date.getClassName())) {

            EntityAttribute.TemporalType attrTemporalType =
                    attr.getTemporalType() != null ? attr.getTemporalType() : EntityAttribute.TemporalType.TIMESTAMP;

            temporalType = temporalType != null ? temporalType : EntityAttribute.TemporalType.TIMESTAMP;

            return attrTemporalType.equals(temporalType);
        } else {
            return Objects.equals(attr.getType(), type);
        }
    }

    // Ignores ORA-00942 (table does not exist), so the drop succeeds for missing tables
    public static String generateDropOracleTable(String tableName) {
        return String.format("BEGIN\n" +
                "   EXECUTE IMMEDIATE 'DROP TABLE %s CASCADE CONSTRAINTS';\n" +
                "EXCEPTION\n" +
                "   WHEN OTHERS THEN\n" +
                "      IF SQLCODE != -942 THEN\n" +
                "         RAISE;\n" +
                "      END IF;\n" +
                "END;", tableName);
    }

    public static String convertToJavaIdentifier(String value) {
        // Blank input, null included, and names that already pass come back unchanged.
        if (StringUtils.isBlank(value) || isCorrectIdentifier(value)) {
            return value;
        }

        // Each non-word character becomes a separator, and limit -1 keeps trailing empty parts:
        // "my-col" becomes "my_col" and "a-" becomes "a_".
        String[] split = value.split("[\\W]", -1);
        String correctName = Joiner.on("_").skipNulls().join(split);
        // A result that still fails, such as one with a leading digit or a reserved word, gets a
        // leading underscore: "1st" becomes "_1st".
        if (!isCorrectIdentifier(correctName)) {
            correctName = "_" + correctName;
        }

        return correctName;
    }

    private static boolean isCorrectIdentifier(@Nonnull String value) {
        return JAVA_IDENT_PATTERN.matcher(value).matches() && !JavaParser.isReservedKeyword(value);
    }
}
