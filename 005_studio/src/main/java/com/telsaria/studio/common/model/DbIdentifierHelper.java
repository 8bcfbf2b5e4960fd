/*
 * Normalizes and compares database identifiers that may be wrapped in double quotes,
 * backslash-escaped double quotes or backticks, and decides whether a name must be quoted for a
 * given database type. Comparison ignores case and the wrapping quotes.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.AbstractDdlGenerator;

import org.apache.commons.lang.StringUtils;

public class DbIdentifierHelper {

    /**
     * Tries a plain case-insensitive match first, which also makes two nulls equal; otherwise any
     * blank side fails. Example: "\"Name\"" and "NAME" differ at first, then both strip to "Name"
     * and "NAME" and match.
     */
    public static boolean compareIdentifier(String c1, String c2) {
        if (StringUtils.equalsIgnoreCase(c1, c2))
            return true;

        if (StringUtils.isBlank(c1) || StringUtils.isBlank(c2))
            return false;

        return StringUtils.equalsIgnoreCase(trimEscapeQuotes(c1, true), trimEscapeQuotes(c2, true));
    }

    /**
     * Strips the quotes and then turns spaces into underscores, so "\"first name\"" becomes
     * "first_name".
     */
    public static String convertToClearValidIdentifier(String value) {
        String clearColumn = trimEscapeQuotes(value, true);
        return StringUtils.isBlank(clearColumn) ? clearColumn : clearColumn.replace(' ', '_');
    }

    /**
     * For the escaped form \"abc\" (longer than four chars), isClear returns abc; otherwise the
     * leading backslash and trailing backslash-quote are dropped and a plain quote is re-added,
     * giving "abc". Plain quote or backtick wrapping longer than two chars loses one char per end
     * only when isClear. Anything else, including a bare "\"\"", comes back unchanged.
     */
    public static String trimEscapeQuotes(String value, boolean isClear) {
        if (StringUtils.isBlank(value)) {
            return value;
        }

        if ((value.startsWith("\\\"") && value.endsWith("\\\"")) && (value.length() > 4)) {
            return isClear ? value.substring(2, value.length() - 2) : value.substring(1, value.length() - 2) + "\"";
        } else if (((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("`") && value.endsWith("`")))
                && value.length() > 2) {
            return isClear ? value.substring(1, value.length() - 1) : value;
        }

        return value;
    }

    /**
     * Names already starting with a quote or backslash need nothing more. When the DDL generator
     * reports an original name for this identifier, that name is checked instead. Spaces or
     * special symbols force quotes on every database; mixed case such as "OrderItem" forces them
     * except on MSSQL, while "ORDERS" or "orders" never do.
     */
    public static boolean identifierNeedsQuotes(DbType dbType, String identifierName) {
        if (StringUtils.isBlank(identifierName)
                || StringUtils.startsWith(identifierName, "\"")
                || StringUtils.startsWith(identifierName, "\\")) {
            return false;
        }

        String originalName = AbstractDdlGenerator.getOriginalNameForUnusedCase(identifierName);
        if (StringUtils.isNotBlank(originalName)) {
            identifierName = originalName;
        }

        if (identifierName.contains(" ")
                || EntityDesignHelper.PATTERN_SPECIAL_SYMBOLS.matcher(identifierName).find()) {
            return true;
        }

        boolean isMixCase = !identifierName.toLowerCase().equals(identifierName)
                && !identifierName.toUpperCase().equals(identifierName);

        return (dbType == null || !dbType.isMssql()) && isMixCase;
    }

    public static String columnToUpperCase(String column) {
        // Quoted names keep their case, so only unquoted, non-blank names are upper-cased.
        if (StringUtils.isBlank(column) || StringUtils.contains(column, "\"") || StringUtils.contains(column, "`")) {
            return column;
        }
        return column.toUpperCase();
    }
}
