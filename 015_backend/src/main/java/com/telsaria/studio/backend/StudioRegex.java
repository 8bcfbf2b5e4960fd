/*
 * Holds precompiled regular expressions and small factories that build patterns from caller text,
 * used to scan Java sources, Gradle build scripts, SQL scripts, README text and configuration
 * paths. The static patterns are compiled once when the class loads, and Pattern instances are
 * immutable, so threads can share them. Each factory method compiles a new Pattern on every call
 * and splices its argument in unescaped, so callers supply regex text rather than literal names.
 */
package com.telsaria.studio.backend;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class StudioRegex {
    /**
     * Matches a block comment, taken lazily up to the first closing marker and across line breaks,
     * or a line comment up to the end of its line; group 1 is set only for block comments.
     */
    public static final Pattern JAVA_COMMENT = Pattern.compile("(/\\*(?>.|[\\n\\r])*?\\*/)|(?>//.*)");

    /**
     * Like JAVA_COMMENT, but a line comment matches only at the start of the input or after a
     * newline plus optional whitespace, so a comment trailing code on the same line is skipped and
     * the match includes that leading newline.
     */
    public static final Pattern JAVA_COMMENT_2 = Pattern.compile("(/\\*(?>.|[\\n\\r])*?\\*/)|(?>(\n\\s*?|^)//.*)");

    /**
     * Group 1 captures the class name and group 10 the listener interface, which must be followed
     * by a comma, whitespace or an opening brace; earlier implemented interfaces may carry one
     * generic argument each.
     */
    public static final Pattern ENTITY_LISTENER = Pattern.compile("class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)(<([^>\\s]+)>)?\\s*,\\s*)*" +
            "(BeforeDetachEntityListener|BeforeInsertEntityListener|AfterInsertEntityListener|" +
            "BeforeUpdateEntityListener|AfterUpdateEntityListener|BeforeDeleteEntityListener|" +
            "AfterDeleteEntityListener|BeforeAttachEntityListener)(<([^>\\s]+)>)?[,\\s{]");

    /**
     * Unlike ENTITY_LISTENER, this requires "public", and the interfaces listed before the
     * listener cannot be generic; group 1 is the class name and group 8 the listener interface.
     */
    public static final Pattern TRANSACTION_LISTENER = Pattern.compile("public\\s+class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)\\s*,\\s*)*(AfterCompleteTransactionListener|BeforeCommitTransactionListener)[,\\s{]");

    public static final Pattern ENUM_CLASS_LISTENER = Pattern.compile("enum[\\w\\W]+?\\s+?implements[\\w\\W]+?EnumClass\\s*<\\s*(?:Integer|String)\\s*>");

    public static final Pattern INTERFACE_EXTENDS = Pattern.compile("public\\s+?interface\\s+?(\\w+?)\\s*?(?:<([^>]+?)>)?\\s*?extends\\s+?(\\w+)\\s*?(?:<([^>]+?)>)[,\\s{]");

    public static final Pattern MODULE_PREFIX = Pattern.compile(":([\\S]+)-([\\w]+)");

    public static final Pattern PLATFORM_VERSION_IN_README = Pattern.compile("Based\\son\\sCUBA\\sPlatform\\s(\\d+\\.\\d+.\\d+)");

    public static final Pattern MODULE_PREFIX_VALIDATOR = Pattern.compile("[^\\w\\-]");

    public static final Pattern INVALID_DB_TYPE_ID = Pattern.compile("[^a-z0-9_]");

    public static final Pattern HSQL_DB_HOST = Pattern.compile("^localhost(:(\\d+))?$");

    public static final Pattern ORACLE_USER = Pattern.compile("[a-zA-Z_0-9#]+");

    public static final Pattern GROOVY_MAP_PARAMS = Pattern.compile("(?<=[\"'])\\s*?:\\s*?(?=['\"]|\\s[^'\"])");

    public static final Pattern MINUS = Pattern.compile("-");

    /**
     * Kept as a String, so callers must compile it or use String.matches; "my-comp" matches with
     * groups "my" and "comp", while "a-b" fails because the first part needs at least two
     * characters.
     */
    public static final String POLYMER_COMPONENT_NAME = "^([a-z][a-z0-9]+)-([a-z0-9\\-]+)$";

    public static final Pattern PROJECT_NAMESPACE_PATTERN = Pattern.compile("[a-z][a-z0-9]*");

    public static final Pattern PACKAGE_PATTERN = Pattern.compile("([a-z0-9_]+[.]?)+");

    public static final Pattern PATH_SEPARATORS = Pattern.compile("[\\\\/]");

    /**
     * Splits on a caret and consumes at most one newline after it; the semicolon variant below
     * also splits on semicolons.
     */
    public static final Pattern TRANSACTION_SEPARATOR = Pattern.compile("[\\^]\\n?");

    public static final Pattern TRANSACTION_SEPARATOR_WITH_SEMICOLON = Pattern.compile("[\\^;]\\n?");

    public static final Pattern HSQL_SINGLE_LINE_COMMENT = Pattern.compile("--[^\\n]*?\\n?$");

    public static final Pattern THEME_NAME = Pattern.compile("\\w+(-\\w+)*");

    public static final Pattern THEME_CONFIG = Pattern.compile("/*([\\w-]+/)*[\\w-_]+-theme.properties");

    public static final Pattern UNICODE_LINEBREAK = Pattern.compile("\\R");

    public static final Pattern SQL_CONSTRAINT_NAME = Pattern.compile("\\s+?add\\s+?constraint\\s+?(\\w+)\\s+?");

    public static final Pattern SQL_INDEX_NAME = Pattern.compile("create\\s+?(?:unique\\s+?)?index\\s+?(\\w+)\\s+?");

    public static Pattern getPatternForBean(String beanInterfaceClass) {
        return Pattern.compile("@Service[\\s\\S]*class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)(<([^>\\s]+)>)?\\s*,\\s*)*" +
                beanInterfaceClass + "[,\\s{]");
    }

    public static Pattern getPatternForWebXml(String webWorkingDirectory) {
        String regex = "conf/(" + webWorkingDirectory + "[\\S]*?)/local\\.app\\.properties";
        return Pattern.compile(regex);
    }

    public static Pattern getWebToolkitPattern(@Nullable String type) {
        // A null type matches either the web or the debug classifier; group 1 captures the
        // coordinate up to the classifier and group 2 the "@zip" suffix.
        if (type == null) type = "(?:web|debug)";
        return Pattern.compile("(com\\.telsaria\\.(?:cuba|charts):(?:cuba|charts)-web-toolkit:[\\w\\W]+?:)" + type + "(@zip)");
    }
}
