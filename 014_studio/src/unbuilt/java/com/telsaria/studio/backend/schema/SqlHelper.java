/*
 * Static helpers for schema DDL generation: they read per-attribute column settings from the
 * attribute's additional properties, falling back to the entity's inheritance system-attribute
 * map; compare attribute types; map system attribute names to column names; build a drop-table
 * block; and turn names into valid identifiers. Apart from the compiled identifier pattern, no
 * state is shared and each method stands alone.
 */
package com.telsaria.studio.backend.schema;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.parsing.datatype.DatatypeParser;
import com.telsaria.studio.common.model.DataType2;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.InheritedAttributeInfo;
import com.telsaria.studio.common.model.TemporalType;

import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class SqlHelper {

    /**
     * With matches(), the whole name must be a letter or underscore followed by word characters,
     * so "1abc" and "a.b" fail.
     */
    private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("\\b[a-zA-Z_]+[\\w\\d_]*");

    public static boolean isNewAttribute(Entity entity, EntityAttribute attr) {
        InheritedAttributeInfo inhAttributeInfo = entity.getInheritanceSystemAttrInfoMap().get(attr.getName());
        // The attribute's own "YES" flag or an inherited info marked new is enough; with no
        // inherited info, the flag alone decides.
        return "YES".equals(attr.getAdditionalProperties().get("newColumn"))
                || (inhAttributeInfo != null && inhAttributeInfo.isNew());
    }

    public static String getColumnValue(Entity entity, EntityAttribute attr) {
        // An explicit value on the attribute wins over the inherited one; null when neither
        // exists.
        String columnValue = (String) attr.getAdditionalProperties().get("columnValue");
        if (columnValue != null) {
            return columnValue;
        } else {
            InheritedAttributeInfo inhAttributeInfo = entity.getInheritanceSystemAttrInfoMap().get(attr.getName());
            if (inhAttributeInfo != null) {
                return inhAttributeInfo.getValue();
            }
        }
        return null;
    }

    public static String getColumnSqlType(Entity entity, EntityAttribute attr) {
        // Same lookup order as getColumnValue: the attribute's own setting first, then the
        // inherited SQL type, else null.
        String columnSqlType = (String) attr.getAdditionalProperties().get("columnSqlType");
        if (columnSqlType != null) {
            return columnSqlType;
        } else {
            InheritedAttributeInfo inhAttributeInfo = entity.getInheritanceSystemAttrInfoMap().get(attr.getName());
            if (inhAttributeInfo != null) {
                return inhAttributeInfo.getSqlType();
            }
        }
        return null;
    }

    @Nullable
    public static String toSystemColumnName(String name) {
        // A null name throws NullPointerException from the switch; unlisted names give null.
        switch (name) {
            case "createTs":
                return "CREATE_TS";
            case "createdBy":
                return "CREATED_BY";
            case "uuid":
                return "UUID";
            default:
                return null;
        }
    }

    public static boolean isSameType(EntityAttribute attr, DataType2 type, @Nullable TemporalType temporalType) {
        if (attr.getType() != null && Objects.equals(attr.getType().getClassName(), DataType2.Date.getClassName()) &&
                Objects.equals(type.getClassName(), DataType2.Date.getClassName())) {
            // Only a Date compared with Date looks at temporal type, and a missing one on either
            // side counts as TIMESTAMP, so null and TIMESTAMP compare equal.
            TemporalType attributeTemproalType = attr.getTemporalType() != null ? attr.getTemporalType() : TemporalType.TIMESTAMP;
            TemporalType temproalType = temporalType != null ? temporalType : TemporalType.TIMESTAMP;

            return attributeTemproalType.equals(temproalType);
        }

        return Objects.equals(attr.getType(), type);
    }

    public static String dropTableSql(String tableName) {
        // The block drops the table, ignores only error code -942 and re-raises any other; the
        // name is inserted as given.
        return String.format("BEGIN\n" +
                "   EXECUTE IMMEDIATE 'DROP TABLE %s CASCADE CONSTRAINTS';\n" +
                "EXCEPTION\n" +
                "   WHEN OTHERS THEN\n" +
                "      IF SQLCODE != -942 THEN\n" +
                "         RAISE;\n" +
                "      END IF;\n" +
                "END;", tableName);
    }

    /**
     * Return valid name for object in SQL DDL statement
     * Ex: _123 => _123, d.d => d_d, =sk => _sk
     */
    public static String toValidIdentifier(String name) {
        // Blank and already valid names come back unchanged.
        if (!StringUtils.isBlank(name) && !isValidIdentifier(name)) {
            // "d.d" splits to ["d","d"] and joins as "d_d"; "=sk" gives ["","sk"], joined as
            // "_sk".
            String[] replaced = name.split("[\\W]"); //Replace all non-word chars with _
            String result = Joiner.on("_").skipNulls().join(replaced);
            // Results still invalid, such as "1a" or a reserved word, get a leading underscore:
            // "1a" becomes "_1a".
            if (!isValidIdentifier(result)) {
                result = "_" + result;
            }
            return result;
        } else {
            return name;
        }
    }

    private static boolean isValidIdentifier(@Nonnull String name) {
        return IDENTIFIER_PATTERN.matcher(name).matches() && !DatatypeParser.isReservedWord(name);
    }
}
