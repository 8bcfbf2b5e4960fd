/*
 * Static helpers for building database schema SQL from entity metadata. Facts about a column come
 * first from the property's additional properties and fall back to a system attribute the table
 * inherits under the same name. isSameType compares a property's type with a column type.
 * toIdentifier turns free text into a name that passes the identifier pattern and the
 * reserved-word check.
 */
package com.telsaria.studio.backend.schema;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ast2.ReservedWords;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbTable;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.SystemAttribute;
import com.telsaria.studio.common.model.TemporalType;

import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class SqlUtils {

    /**
     * The first character must be a letter or underscore, followed by word characters. The pattern
     * is used with matches(), so the whole string must fit.
     */
    private static final Pattern identifierPattern = Pattern.compile("\\b[a-zA-Z_]+[\\w\\d_]*");

    /**
     * True when the newColumn property is exactly the string YES, or when the inherited system
     * attribute is marked new.
     */
    public static boolean isNewColumn(DbTable table, MetaPropertyInfo mpi) {
        SystemAttribute si = table.getInheritanceSystemAttrInfoMap().get(mpi.getName());
        return "YES".equals(mpi.getAdditionalProperties().get("newColumn")) ||
                si != null && si.isNew();
    }

    /**
     * An explicit columnValue property wins. Otherwise the inherited attribute's value is used, or
     * null when neither exists; getColumnSqlType follows the same order.
     */
    public static String getColumnValue(DbTable table, MetaPropertyInfo mpi) {
        String columnValue = (String) mpi.getAdditionalProperties().get("columnValue");
        if (columnValue != null)
            return columnValue;
        SystemAttribute si = table.getInheritanceSystemAttrInfoMap().get(mpi.getName());
        return si != null ? si.getValue() : null;
    }

    public static String getColumnSqlType(DbTable table, MetaPropertyInfo mpi) {
        String columnSqlType = (String) mpi.getAdditionalProperties().get("columnSqlType");
        if (columnSqlType != null)
            return columnSqlType;
        SystemAttribute si = table.getInheritanceSystemAttrInfoMap().get(mpi.getName());
        return si != null ? si.getSqlType() : null;
    }

    @Nullable
    public static String systemColumnName(String name) {
        switch (name) {
            case "createTs": return "CREATE_TS";
            case "createdBy": return "CREATED_BY";
            case "uuid": return "UUID";
        }
        return null;
    }

    /**
     * For two Date types, a missing temporal type on either side counts as TIMESTAMP, so a Date
     * property without one matches a TIMESTAMP column. Any other pair is compared with equals.
     */
    public static boolean isSameType(MetaPropertyInfo metaProperty, DataType type, @Nullable TemporalType temporalType) {
        if (metaProperty.getType() != null
                && Objects.equals(metaProperty.getType().getClassName(), DataType.Date.getClassName())
                && Objects.equals(type.getClassName(), DataType.Date.getClassName())) {
            TemporalType metaTemporalType = metaProperty.getTemporalType() != null ?
                    metaProperty.getTemporalType() : TemporalType.TIMESTAMP;
            TemporalType actualTemporalType = temporalType != null ?
                    temporalType : TemporalType.TIMESTAMP;
            return metaTemporalType.equals(actualTemporalType);
        } else {
            return Objects.equals(metaProperty.getType(), type);
        }
    }

    // Oracle PL/SQL block that drops the table and ignores only the "table does not exist" error (-942).
    public static String dropTableSql(String tableName) {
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
     * Blank or already valid input comes back unchanged. Otherwise each non-word character becomes
     * an underscore, so order-date gives order_date. If the result still fails, an underscore is
     * prefixed once: 2nd col becomes 2nd_col, which starts with a digit, and so ends as _2nd_col.
     */
    public static String toIdentifier(String str) {
        if (StringUtils.isBlank(str) || isValidIdentifier(str)) {
            return str;
        }

        String[] tokens = str.split("[\\W]");
        String content = Joiner.on("_").skipNulls().join(tokens);
        if (!isValidIdentifier(content)) {
            content = "_" + content;
        }
        return content;
    }

    private static boolean isValidIdentifier(@Nonnull String str) {
        return identifierPattern.matcher(str).matches()
                && !ReservedWords.isReserved(str);
    }
}
