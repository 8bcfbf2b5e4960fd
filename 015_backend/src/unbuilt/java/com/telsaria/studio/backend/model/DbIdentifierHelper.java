/*
 * Compares, normalizes and quote-checks database identifiers. A name may be bare or wrapped in
 * double quotes, backticks or backslash-escaped double quotes. trimEscapeQuotes is the shared
 * step: it strips or rewrites these wrappers for the other helpers. identifierNeedsQuotes decides
 * from spaces, special symbols, letter case and the database type whether a name must be quoted.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.ddl.AbstractDdlGenerator;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.PostgresType;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class DbIdentifierHelper {

    /**
     * Two nulls, or strings equal ignoring case, match at once. Otherwise both must be non-blank
     * and are compared ignoring case with wrappers removed, so "\"Name\"" matches "name".
     */
    public static boolean compareIdentifier(@Nullable String first, @Nullable String second) {
        if (StringUtils.equalsIgnoreCase(first, second)) {
            return true;
        } else if (!StringUtils.isBlank(first) && !StringUtils.isBlank(second)) {
            return StringUtils.equalsIgnoreCase(trimEscapeQuotes(first, true), trimEscapeQuotes(second, true));
        }
        return false;
    }

    /**
     * Strips wrappers and turns spaces into underscores, e.g. "\"order item\"" becomes
     * "order_item".
     */
    public static String convertToClearValidIdentifier(String dbName) {
        String withoutQuotes = trimEscapeQuotes(dbName, true);
        return StringUtils.isBlank(withoutQuotes) ?
                withoutQuotes : withoutQuotes.replace(' ', '_');
    }

    public static String trimEscapeQuotes(String dbName, boolean trimQuotes) {
        if (StringUtils.isBlank(dbName)) {
            return dbName;
        }

        // The backslash-escaped form must exceed four characters so a real name sits inside. For
        // \"ab\", stripping gives ab; keeping gives "ab", a plain double-quoted form.
        if (dbName.startsWith("\\\"") && dbName.endsWith("\\\"") && dbName.length() > 4) {
            return trimQuotes ? dbName.substring(2, dbName.length() - 2) : dbName.substring(1, dbName.length() - 2) + '"';
        } else if (((dbName.startsWith("\"") && dbName.endsWith("\"")) || (dbName.startsWith("`") && dbName.endsWith("`")))
                && dbName.length() > 2) {
            return trimQuotes ? dbName.substring(1, dbName.length() - 1) : dbName;
        }
        return dbName;
    }

    public static String getDdlManipulationIdentifier(String dbName) {
        return trimEscapeQuotes(dbName, false);
    }

    /**
     * Blank names, and names that already start with a quote or backslash, never need quoting.
     */
    public static boolean identifierNeedsQuotes(DbType dbType, String name) {
        if (StringUtils.isBlank(name)
                || StringUtils.startsWith(name, "\"")
                || StringUtils.startsWith(name, "\\")) {
            return false;
        }

        // use the original name if one is known
        String unescapedName = AbstractDdlGenerator.getOriginalNameForUnusedCase(name);
        if (StringUtils.isNotBlank(unescapedName)) {
            name = unescapedName;
        }

        if (name.contains(" ") || EntityDesignHelper.PATTERN_SPECIAL_SYMBOLS.matcher(name).find()) {
            return true;
        }

        // A name without letters counts as both lower and upper case, so "123" is never mixed.
        boolean isLcSmall = name.toLowerCase().equals(name);
        boolean isLcBig = name.toUpperCase().equals(name);
        boolean isLcMix = !isLcSmall && !isLcBig;

        // MSSQL, or a name in one case only, needs quotes only on Postgres when upper-case letters
        // are present: "USER_ID" yes, "user_id" no. Mixed case elsewhere, including a null dbType,
        // always needs them: "userId" on Postgres yes.
        if ((dbType != null && dbType.isMssql()) || !isLcMix) {
            return dbType instanceof PostgresType
                    && isLcBig && !isLcSmall;
        } else {
            return true;
        }
    }

    /**
     * Names holding a double quote or backtick anywhere keep their exact case; others are
     * upper-cased.
     */
    public static String columnToUpperCase(String name) {
        if (StringUtils.isBlank(name)
                || StringUtils.contains(name, "\"")
                || StringUtils.contains(name, "`")) {
            return name;
        }

        return name.toUpperCase();
    }
}
