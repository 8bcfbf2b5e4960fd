/*
 * Holds precompiled regular expressions for scanning source text, project and module names,
 * database settings, SQL-style scripts and dependency strings. It also has factory methods that
 * build patterns around a name passed in by the caller. The constants are compiled once when the
 * class loads, while the factories compile a new Pattern on every call.
 */
package com.telsaria.studio.backend;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class StudioRegex {

    /**
     * Matches either a block comment, lazily up to the first closing marker and across line
     * breaks, or a '//' comment running to the end of its line.
     */
    public static final Pattern JAVA_COMMENT = Pattern.compile("(/\\*(?>.|[\\n\\r])*?\\*/)|(?>//.*)");
    /**
     * Same as above, except that a '//' comment matches only at the start of input or after a
     * newline and optional whitespace, so code followed by '//' on the same line is left alone.
     * The newline is part of the match.
     */
    public static final Pattern JAVA_COMMENT_2 = Pattern.compile("(/\\*(?>.|[\\n\\r])*?\\*/)|(?>(\\n\\s*?|^)//.*)");
    /**
     * Group 1 is the class name and group 10 is the listener interface. Any interfaces listed
     * before it must be plain words, optionally with a type argument that has no spaces.
     */
    public static final Pattern ENTITY_LISTENER = Pattern.compile("class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)(<([^>\\s]+)>)?\\s*,\\s*)*(BeforeDetachEntityListener|BeforeInsertEntityListener|AfterInsertEntityListener" +
            "|BeforeUpdateEntityListener|AfterUpdateEntityListener|BeforeDeleteEntityListener|AfterDeleteEntityListener|BeforeAttachEntityListener)(<([^>\\s]+)>)?[,\\s{]");
    public static final Pattern TRANSACTION_LISTENER = Pattern.compile("public\\s+class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)\\s*,\\s*)*" +
            "(AfterCompleteTransactionListener|BeforeCommitTransactionListener)[,\\s{]");
    public static final Pattern ENUM_CLASS_LISTENER = Pattern.compile("enum[\\w\\W]+?\\s+?implements[\\w\\W]+?EnumClass\\s*<\\s*(?:Integer|String)\\s*>");
    public static final Pattern INTERFACE_EXTENDS = Pattern.compile("public\\s+?interface\\s+?(\\w+?)\\s*?(?:<([^>]+?)>)?\\s*?extends\\s+?(\\w+)\\s*?(?:<([^>]+?)>)[,\\s{]");
    /**
     * The greedy group 1 takes everything up to the last hyphen, so ':my-app-web' gives 'my-app'
     * and 'web'.
     */
    public static final Pattern MODULE_PREFIX = Pattern.compile(":([\\S]+)-([\\w]+)");
    public static final Pattern PLATFORM_VERSION_IN_README = Pattern.compile("Based\\son\\sCUBA\\sPlatform\\s(\\d+\\.\\d+.\\d+)");
    public static final Pattern MODULE_PREFIX_VALIDATOR = Pattern.compile("[^\\w\\-]");
    public static final Pattern INVALID_DB_TYPE_ID = Pattern.compile("[^a-z0-9_]");
    /**
     * Group 2 holds the optional port, so 'localhost:9001' gives '9001'.
     */
    public static final Pattern HSQL_DB_HOST = Pattern.compile("^localhost(:(\\d+))?$");
    public static final Pattern ORACLE_USER = Pattern.compile("[a-zA-Z_0-9#]+");
    public static final Pattern GROOVY_MAP_PARAMS = Pattern.compile("(?<=[\"'])\\s*?:\\s*?(?=['\"]|\\s[^'\"])");
    public static final Pattern MINUS = Pattern.compile("-");
    /**
     * This is a String, not a Pattern, so it has to be compiled or passed to String.matches before
     * use.
     */
    public static final String POLYMER_COMPONENT_NAME = "^([a-z][a-z0-9]+)-([a-z0-9\\-]+)$";
    public static final Pattern PROJECT_NAMESPACE_PATTERN = Pattern.compile("[a-z][a-z0-9]*");
    public static final Pattern ROOT_PACKAGE_PATTERN = Pattern.compile("([a-z0-9_]+[.]?)+");
    public static final Pattern PATH_SEPARATORS = Pattern.compile("[\\\\/]");
    public static final Pattern TRANSACTION_SEPARATOR = Pattern.compile("[\\^]\\n?");
    public static final Pattern TRANSACTION_SEPARATOR_WITH_SEMICOLON = Pattern.compile("[\\^;]\\n?");
    public static final Pattern HSQL_SINGLE_LINE_COMMENT = Pattern.compile("--[^\\n]*?\\n?$");
    public static final Pattern THEME_NAME = Pattern.compile("\\w+(-\\w+)*");
    public static final Pattern THEME_CONFIG = Pattern.compile("/*(\\w+/)*\\w+-theme.properties");
    public static final Pattern UNICODE_LINEBREAK = Pattern.compile("\\R");

    public static Pattern getPatternForBean(String beanInterface) {
        return Pattern.compile("@Service[\\s\\S]*class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)(<([^>\\s]+)>)?\\s*,\\s*)*" +
                beanInterface + "[,\\s{]");
    }

    public static Pattern getPatternForWebXml(String downCaseNameValue) {
        return Pattern.compile("conf/(" + downCaseNameValue + "[\\S]*?)/local\\.app\\.properties");
    }

    public static Pattern getWebToolkitPattern(@Nullable String type) {
        String s = "(?:web|debug)";
        if (type != null) {
            s = type;
        }
        return Pattern.compile("(com\\.haulmont\\.(?:cuba|charts):(?:cuba|charts)-web-toolkit:[\\w\\W]+?:)" + s + "(@zip)");
    }
}
