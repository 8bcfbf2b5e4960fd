/*
 * Static helpers for database identifiers that may be wrapped in double quotes, backtick quotes,
 * or backslash-escaped double quotes. They compare identifiers without regard to case or quoting,
 * strip or normalise the quotes, and decide whether a name needs quoting.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.AbstractDdlGenerator;

import javax.annotation.Nullable;

import static org.apache.commons.lang.StringUtils.contains;
import static org.apache.commons.lang.StringUtils.endsWith;
import static org.apache.commons.lang.StringUtils.equalsIgnoreCase;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.startsWith;
import static org.apache.commons.lang.StringUtils.substring;

public class DbIdentifierHelper {

    /**
     * Identifiers equal ignoring case, both nulls included, match at once. Otherwise both must be
     * non-blank and match after the quotes are stripped, so "\"Order\"" and "order" compare as
     * equal.
     */
    public static boolean compareIdentifier(String identifier, String other) {
        if (equalsIgnoreCase(identifier, other)) {
            return true;
        }

        if (isBlank(identifier) || isBlank(other)) {
            return false;
        }

        String first = trimEscapeQuotes(identifier, true);
        String second = trimEscapeQuotes(other, true);

        return equalsIgnoreCase(first, second);
    }

    public static String convertToClearValidIdentifier(String identifier) {
        String id = trimEscapeQuotes(identifier, true);
        return isBlank(id) ? id : id.replace(' ', '_');
    }

    /**
     * With escaped quotes such as \"Ab\", stripping gives Ab, while not stripping gives "Ab" with
     * plain quotes. With plain or backtick quotes, stripping removes them and not stripping leaves
     * the input as it is. The length checks require at least one character between the quotes.
     */
    public static String trimEscapeQuotes(String identifier, boolean stripQuotes) {
        if (isBlank(identifier))
            return identifier;

        if (startsWith(identifier, "\\\"") && endsWith(identifier, "\\\"") && identifier.length() > 4) {
            return stripQuotes ? substring(identifier, 2, identifier.length() - 2)
                    : substring(identifier, 1, identifier.length() - 2) + "\"";
        } else if (((startsWith(identifier, "\"") && endsWith(identifier, "\""))
                || (startsWith(identifier, "`") && endsWith(identifier, "`"))) && identifier.length() > 2) {
            return stripQuotes ? substring(identifier, 1, identifier.length() - 1) : identifier;
        }

        return identifier;
    }

    public static String getDdlManipulationIdentifier(String identifier) {
        return trimEscapeQuotes(identifier, false);
    }

    /**
     * A name containing a space or a symbol from the special-symbol pattern always needs quotes. A
     * mixed-case name such as OrderLine needs them unless the type is MSSQL, while ORDERLINE or
     * orderline does not.
     */
    public static boolean identifierNeedsQuotes(@Nullable DbType dbType, String identifier) {
        //если начинается с кавычки или изекранированной кавычки значит, что все правильно уже со строкой.
        if (isBlank(identifier) || startsWith(identifier, "\"") || startsWith(identifier, "\\")) {
            return false;
        }

        String originalName = AbstractDdlGenerator.getOriginalNameForUnusedCase(identifier);
        if (isNotBlank(originalName)) {
            identifier = originalName;
        }

        if (identifier.contains(" ") || EntityDesignHelper.PATTERN_SPECIAL_SYMBOLS.matcher(identifier).find()) {
            return true;
        }
        boolean isMixedCase = !identifier.toLowerCase().equals(identifier)
                && !identifier.toUpperCase().equals(identifier);

        return (dbType == null || !dbType.isMssql()) && isMixedCase;
    }

    /**
     * Blank names and any name containing a double quote or backtick are returned unchanged;
     * otherwise order_id becomes ORDER_ID.
     */
    public static String columnToUpperCase(String columnName) {
        if (isBlank(columnName) || contains(columnName, "\"") || contains(columnName, "`")) {
            return columnName;
        }
        return columnName.toUpperCase();
    }
}
