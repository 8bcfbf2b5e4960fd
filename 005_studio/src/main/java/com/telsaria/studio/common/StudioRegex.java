/*
 * Holds compiled regular expressions and pattern factories for scanning Java and Groovy source,
 * build settings, readme text and module or database names. Most of them are shared static Pattern
 * constants. The three methods build patterns around a caller-supplied fragment.
 */
package com.telsaria.studio.common;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class StudioRegex {
    /**
     * Matches block comments lazily across line breaks, and line comments up to the end of the
     * line.
     */
    public static final Pattern JAVA_COMMENT = Pattern.compile("(/\\*(?>.|[\\n\\r])*?\\*/)|(?>//.*)");
    /**
     * Matches a line comment only at the start of the input or after a newline and whitespace, and
     * the match includes that newline; block comments are matched as above.
     */
    public static final Pattern JAVA_COMMENT_2 = Pattern.compile("(/\\*(?>.|[\\n\\r])*?\\*/)|(?>(\n\\s*?|^)//.*)");

    /**
     * Group 1 captures the class name; other interfaces are allowed before the listener only when
     * each is followed by a comma.
     */
    public static final Pattern ENTITY_LISTENER = Pattern.compile("class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)(<([^>\\s]+)>)?\\s*,\\s*)*(BeforeDetachEntityListener|BeforeInsertEntityListener|AfterInsertEntityListener|BeforeUpdateEntityListener|AfterUpdateEntityListener|BeforeDeleteEntityListener|AfterDeleteEntityListener|BeforeAttachEntityListener)(<([^>\\s]+)>)?[,\\s{]");
    public static final Pattern TRANSACTION_LISTENER = Pattern.compile("public\\s+class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)\\s*,\\s*)*(AfterCompleteTransactionListener|BeforeCommitTransactionListener)[,\\s{]");
    public static final Pattern ENUM_CLASS_LISTENER = Pattern.compile("enum[\\w\\W]+?\\s+?implements[\\w\\W]+?EnumClass\\s*<\\s*(?:Integer|String)\\s*>");

    /**
     * Group 1 is the interface, group 3 the parent type; the parent's type arguments are required
     * because that group is not optional.
     */
    public static final Pattern INTERFACE_EXTENDS = Pattern.compile("public\\s+?interface\\s+?(\\w+?)\\s*?(?:<([^>]+?)>)?\\s*?extends\\s+?(\\w+)\\s*?(?:<([^>]+?)>)[,\\s{]");

    /**
     * The greedy first group takes up to the last hyphen: ":my-app-core" gives "my-app" and
     * "core".
     */
    public static final Pattern MODULE_PREFIX = Pattern.compile(":([\\S]+)-([\\w]+)");
    public static final Pattern PLATFORM_VERSION_IN_README = Pattern.compile("Based\\son\\sCUBA\\sPlatform\\s(\\d+\\.\\d+.\\d+)");

    /**
     * Matches a character that is not allowed, so a successful find means the input is invalid;
     * the same holds for DB_TYPE_ID_VALIDATOR.
     */
    public static final Pattern MODULE_PREFIX_VALIDATOR = Pattern.compile("[^\\w\\-]");
    public static final Pattern DB_TYPE_ID_VALIDATOR = Pattern.compile("[^a-z0-9_]");
    /**
     * Group 2 holds the port when one is given after "localhost".
     */
    public static final Pattern HSQL_DB_HOST = Pattern.compile("^localhost(:(\\d+))?$");

    /**
     * The lookarounds keep the quotes out of the match, so only the colon and its surrounding
     * whitespace are matched.
     */
    public static final Pattern GROOVY_MAP_PARAMS = Pattern.compile("(?<=[\"'])\\s*?:\\s*?(?=['\"]|\\s[^'\"])");

    /**
     * A plain string, not a compiled Pattern: "my-app-button" gives "my" and "app-button".
     */
    public static final String POLYMER_COMPONENT_NAME = "^([a-z][a-z0-9]+)-([a-z0-9\\-]+)$";

    public static Pattern getPatternForBean(String interfaceName) {
        // interfaceName goes in without quoting, so any regex characters in it take effect; the
        // greedy [\s\S]* lets the class appear anywhere after @Service.
        return Pattern.compile("@Service[\\s\\S]*class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)(<([^>\\s]+)>)?\\s*,\\s*)*" + interfaceName + "[,\\s{]");
    }

    public static Pattern getPatternForWebXml(String prevPrefix) {
        // Group 1 captures the directory under conf whose name starts with prevPrefix.
        return Pattern.compile("conf/(" + prevPrefix + "[\\S]*?)/local\\.app\\.properties");
    }

    public static Pattern getWebToolkitPattern(@Nullable String suffix) {
        // A null suffix matches either the web or the debug variant of the toolkit artifact.
        suffix = (suffix == null) ? "(?:web|debug)" : suffix;
        return Pattern.compile("(com\\.telsaria\\.(?:cuba|charts):(?:cuba|charts)-web-toolkit:[\\w\\W]+?:)" + suffix + "(@zip)");
    }
}
