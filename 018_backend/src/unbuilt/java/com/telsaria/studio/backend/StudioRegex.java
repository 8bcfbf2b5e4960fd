/*
 * Holds regular expressions that find comments, listener and service class headers, enum and
 * interface declarations, module prefixes and a platform version in text, plus character
 * validators. Three factory methods compile patterns with a caller's name inserted as raw regex,
 * not quoted, so metacharacters in it take effect.
 */
package com.telsaria.studio.backend;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class StudioRegex {

    // block comments and line comments
    public static final Pattern JAVA_COMMENT = Pattern.compile("(/\\*(?>.|[\\n\\r])*?\\*/)|(?>//.*)");
    // same, but line comments only when they start a line
    public static final Pattern JAVA_COMMENT_2 = Pattern.compile("(/\\*(?>.|[\\n\\r])*?\\*/)|(?>(\n\\s*?|^)//.*)");

    /**
     * Group 1 is the class name, 3 the superclass, 10 the listener interface and 12 its type
     * argument. Type arguments may not contain spaces or '>'.
     */
    public static final Pattern ENTITY_LISTENER = Pattern.compile("class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)(<([^>\\s]+)>)?\\s*,\\s*)*" +
            "(BeforeDetachEntityListener" +
            "|BeforeInsertEntityListener" +
            "|AfterInsertEntityListener" +
            "|BeforeUpdateEntityListener" +
            "|AfterUpdateEntityListener" +
            "|BeforeDeleteEntityListener" +
            "|AfterDeleteEntityListener" +
            "|BeforeAttachEntityListener)(<([^>\\s]+)>)?[,\\s{]");

    /**
     * Only public classes match, and any interfaces listed before the listener must be
     * non-generic; group 8 is the listener.
     */
    public static final Pattern TRANSACTION_LISTENER = Pattern.compile("public\\s+class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)\\s*,\\s*)*" +
            "(AfterCompleteTransactionListener|BeforeCommitTransactionListener)[,\\s{]");

    public static final Pattern ENUM_CLASS_LISTENER = Pattern.compile("enum[\\w\\W]+?\\s+?implements[\\w\\W]+?EnumClass\\s*<\\s*(?:Integer|String)\\s*>");

    /**
     * The type argument on the extended interface is not optional, so a raw extends clause does
     * not match.
     */
    public static final Pattern INTERFACE_EXTENDS = Pattern.compile("public\\s+?interface\\s+?(\\w+?)\\s*?(?:<([^>]+?)>)?\\s*?" +
            "extends\\s+?(\\w+)\\s*?(?:<([^>]+?)>)[,\\s{]");

    /**
     * Greedy \S+ splits at the last hyphen: ":my-app-web" gives "my-app" and "web".
     */
    public static final Pattern MODULE_PREFIX = Pattern.compile(":([\\S]+)-([\\w]+)");
    public static final Pattern PLATFORM_VERSION_IN_README = Pattern.compile("Based\\son\\sCUBA\\sPlatform\\s(\\d+\\.\\d+.\\d+)");

    /**
     * These validators match a single disallowed character, so any find() hit marks such a
     * character.
     */
    public static final Pattern MODULE_PREFIX_VALIDATOR = Pattern.compile("[^\\w\\-]");
    public static final Pattern DB_TYPE_ID_VALIDATOR = Pattern.compile("[^a-z0-9_]");
    public static final Pattern HSQL_DB_HOST = Pattern.compile("^localhost(:(\\d+))?$");

    /**
     * Matches the colon and its spaces between a quoted key and a value, e.g. ": " in 'name': 'x'.
     */
    public static final Pattern GROOVY_MAP_PARAMS = Pattern.compile("(?<=[\"'])\\s*?:\\s*?(?=['\"]|\\s[^'\"])");

    /**
     * Kept as a string: "my-element" splits into "my" and "element", and the first part needs at
     * least two characters, starting with a letter.
     */
    public static final String POLYMER_COMPONENT_NAME = "^([a-z][a-z0-9]+)-([a-z0-9\\-]+)$";

    public static Pattern getPatternForBean(String beanName) {
        return Pattern.compile("@Service[\\s\\S]*class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)(<([^>\\s]+)>)?\\s*,\\s*)*" + beanName + "[,\\s{]");
    }

    public static Pattern getPatternForWebXml(String moduleName) {
        // For "app", "conf/app-web/local.app.properties" matches with group 1 "app-web".
        return Pattern.compile("conf/(" + moduleName + "[\\S]*?)/local\\.app\\.properties");
    }

    public static Pattern getWebToolkitPattern(@Nullable String configName) {
        String cfg = "(?:web|debug)";
        // A null config allows either web or debug; otherwise the given name is used as raw regex.
        if (configName != null) {
            cfg = configName;
        }
        return Pattern.compile("(com\\.haulmont\\.(?:cuba|charts):(?:cuba|charts)-web-toolkit:[\\w\\W]+?:)" + cfg + "(@zip)");
    }
}
