/*
 * Static helpers for database identifiers. They strip surrounding quotes, escaped quotes or
 * backticks, compare names case-insensitively after stripping, and decide whether a name must be
 * quoted for a given database type.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.AbstractDdlGenerator;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.PostgresType;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class DbIdentifierHelper {

    /**
     * Two nulls compare equal; a null or blank against a non-blank value is false. "\"Name\"" and
     * "name" compare equal after stripping.
     */
    public static boolean compareIdentifier(@Nullable String first, @Nullable String second) {
        if (StringUtils.equalsIgnoreCase(first, second)) {
            return true;
        }
        if (StringUtils.isBlank(first) || StringUtils.isBlank(second)) {
            return false;
        }

        return StringUtils.equalsIgnoreCase(trimEscapeQuotes(first, true), trimEscapeQuotes(second, true));
    }

    public static String convertToClearValidIdentifier(String name) {
        String identifier = trimEscapeQuotes(name, true);
        return StringUtils.isBlank(identifier) ? identifier : identifier.replace(' ', '_');
    }


    public static String trimEscapeQuotes(String identifier, boolean trimSingleQuotes) {
        if (StringUtils.isBlank(identifier)) {
            return identifier;
        }

        // Handles a backslash-escaped quote pair. For \"abc\", true gives abc and false gives
        // "abc" with plain quotes. The length check ensures something lies between the escapes.
        if (identifier.startsWith("\\\"") && identifier.endsWith("\\\"") && identifier.length() > 4 /*\"\"*/) {
            return trimSingleQuotes ? identifier.substring(2, identifier.length() - 2) : identifier.substring(1, identifier.length() - 2)+"\"";
        }

        // With trimSingleQuotes false, a plain-quoted or backticked name comes back unchanged.
        if (((identifier.startsWith("\"") && identifier.endsWith("\"")) || (identifier.startsWith("`") && identifier.endsWith("`"))) && identifier.length() > 2 /*""*/) {
            return trimSingleQuotes ? identifier.substring(1, identifier.length() - 1) : identifier;
        }

        return identifier;
    }

    /**
     * Turns only the escaped form into plain quotes; names already in plain quotes or backticks
     * stay as they are.
     */
    public static String getDdlManipulationIdentifier(String identifier) {
        return trimEscapeQuotes(identifier, false);
    }

    public static boolean identifierNeedsQuotes(DbType dbType, String identifier) {
        // A name already quoted or starting with a backslash is treated as not needing further
        // quotes.
        if (StringUtils.isBlank(identifier) || StringUtils.startsWith(identifier, "\"") || StringUtils.startsWith(identifier, "\\")) {
            return false;
        }

        // When this gives a non-blank name, that name is checked in place of the input.
        String nonEmptyNameAlias = AbstractDdlGenerator.getOriginalNameForUnusedCase(identifier);
        if (StringUtils.isNotBlank(nonEmptyNameAlias)) {
            identifier = nonEmptyNameAlias;
        }

        if (StringUtils.contains(identifier, " ")){
            return true;
        }

        Pattern pattern = EntityDesignHelper.PATTERN_SPECIAL_SYMBOLS;
        if (pattern.matcher(identifier).find()) {
            return true;
        }

        // A name with no letters, such as "123", counts as both all-lower and all-upper, so it is
        // never mixed case and never needs quotes for case reasons.
        boolean allLowerCase = identifier.toLowerCase().equals(identifier);
        boolean allUpperCase = identifier.toUpperCase().equals(identifier);
        boolean hasMixedCase = !allLowerCase && !allUpperCase;

        // Mixed case needs quotes everywhere except MSSQL
        if (hasMixedCase && !(dbType != null && dbType.isMssql())) {
            return true;
        }

        // PostgresSQL requires quotes for upper-case identifiers
        return dbType instanceof PostgresType && allUpperCase && !allLowerCase;
    }

    /**
     * Convert unquoted identifiers to upper-case.
     */
    public static String columnToUpperCase(String identifier) {
        if (StringUtils.isBlank(identifier)) {
            return identifier;
        }

        // A quote or backtick anywhere in the name leaves it untouched; "order_id" becomes
        // "ORDER_ID".
        if (StringUtils.contains(identifier, "\"") || StringUtils.contains(identifier, "`")) {
            return identifier;
        }

        return identifier.toUpperCase();
    }
}
