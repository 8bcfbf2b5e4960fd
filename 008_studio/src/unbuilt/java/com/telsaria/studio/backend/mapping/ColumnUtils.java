/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.telsaria.studio.backend.mapping;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.javaparse.JavaSourceEditor;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.TemporalType;
import com.telsaria.studio.common.model.SqlValue;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.JavaDatatype;

import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ColumnUtils {
    /**
     * With matches(), the whole name must start with a letter or underscore followed only by word
     * characters.
     */
    private static final Pattern identifierPattern = Pattern.compile("\\b[a-zA-Z_]+[\\w\\d_]*");

    public static boolean isNewAttribute(DbTable table, EntityAttribute attribute) {
        SqlValue columnValue = table.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        // Only the exact string "YES" counts; a missing map entry falls through to false.
        return ("YES".equals(attribute.getAdditionalProperties().get("newColumn")) ||
                (columnValue != null && columnValue.isNew()));
    }

    public static String getColumnValue(DbTable table, EntityAttribute attribute) {
        // The cast throws ClassCastException if a non-String was stored under this key.
        String value = (String) attribute.getAdditionalProperties().get("columnValue");
        if (value != null) {
            return value;
        }

        SqlValue columnValue = table.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (columnValue != null) {
            return columnValue.getValue();
        }

        return null;
    }

    public static String getColumnSqlType(DbTable table, EntityAttribute attribute) {
        String value = (String) attribute.getAdditionalProperties().get("columnSqlType");
        if (value != null) {
            return value;
        }

        SqlValue columnValue = table.getInheritanceSystemAttrInfoMap().get(attribute.getName());
        if (columnValue != null) {
            return columnValue.getSqlType();
        }

        return null;
    }

    @Nullable
    public static String getSystemColumnName(String propertyName) {
        // A null propertyName throws NullPointerException here; unlisted names return null.
        switch (propertyName) {
            case "createTs":
                return "CREATE_TS";
            case "createdBy":
                return "CREATED_BY";
            case "uuid":
                return "UUID";
        }
        return null;
    }

    public static boolean matchesTemporalType(EntityAttribute attribute, JavaDatatype javaDatatype,
                                                    @Nullable TemporalType temporalType) {
        // For two Date types, a missing temporal type on either side counts as TIMESTAMP, so null
        // matches TIMESTAMP but DATE does not match null.
        if (attribute.getType() != null &&
                Objects.equals(attribute.getType().getClassName(), JavaDatatype.Date.getClassName()) &&
                Objects.equals(javaDatatype.getClassName(), JavaDatatype.Date.getClassName())) {
            return (attribute.getTemporalType() != null ? attribute.getTemporalType() : TemporalType.TIMESTAMP).equals(
                    (temporalType != null ? temporalType : TemporalType.TIMESTAMP));
        }

        // For non-Date types the temporalType argument is ignored.
        return Objects.equals(attribute.getType(), javaDatatype);
    }

    // PL/SQL block that drops the table and ignores error -942 (table does not exist)
    public static String dropTableSql(String tableName) {
        // CASCADE CONSTRAINTS also drops foreign keys in other tables that reference this one.
        return String.format("BEGIN\n   EXECUTE IMMEDIATE 'DROP TABLE %s CASCADE CONSTRAINTS';\nEXCEPTION\n   WHEN OTHERS THEN\n      IF SQLCODE != -942 THEN\n         RAISE;\n      END IF;\nEND;", tableName);
    }

    public static String toValidIdentifier(String name) {
        if (StringUtils.isBlank(name) || isValidIdentifier(name)) {
            return name;
        }

        // Example: "order-id" splits into ["order","id"] and joins to "order_id". Adjacent
        // separators leave empty parts that skipNulls keeps, so "a  b" becomes "a__b".
        String[] parts = name.split("[\\W]");
        String joinedName = Joiner.on("_").skipNulls().join(parts);

        if (!isValidIdentifier(joinedName)) {
            // Example: "2nd item" joins to "2nd_item", fails the leading-digit rule and becomes
            // "_2nd_item".
            joinedName = "_" + joinedName;
        }

        return joinedName;
    }

    private static boolean isValidIdentifier(@Nonnull String name) {
        // Both the regex and JavaSourceEditor's own check must accept the name.
        return identifierPattern.matcher(name).matches() &&
                JavaSourceEditor.isValidIdentifier(name);
    }
}
