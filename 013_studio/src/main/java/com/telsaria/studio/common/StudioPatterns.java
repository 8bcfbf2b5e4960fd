/*
 * Holds precompiled regular expressions for recognising constructs in Java source text. These
 * cover comments, entity listener classes, enums implementing EnumClass and interfaces extending a
 * generic parent. Factories build further patterns around a name the caller supplies.
 */
package com.telsaria.studio.common;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class StudioPatterns {

    public static final Pattern SERVICE_COMMENT_PATTERN = Pattern.compile("(/\\*(?>.|[\\n\\r])*?\\*/)|(?>//.*)");

    /**
     * Group 1 captures the class name. Other implemented interfaces must come before the listener
     * interface, which may carry one type argument and must be followed by a comma, whitespace or
     * brace.
     */
    public static final Pattern PUBLIC_LISTENER_PATTERN = Pattern.compile("public\\s+class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?" +
            "implements\\s+((\\w+)(<([^>\\s]+)>)?\\s*,\\s*)*" +
            "(BeforeDetachEntityListener|BeforeInsertEntityListener|AfterInsertEntityListener" +
            "|BeforeUpdateEntityListener|AfterUpdateEntityListener|BeforeDeleteEntityListener" +
            "|AfterDeleteEntityListener|BeforeAttachEntityListener)(<([^>\\s]+)>)?[,\\s{]");

    public static final Pattern ENUM_CLASS_PATTERN = Pattern.compile("enum[\\w\\W]+?\\s+?implements[\\w\\W]+?EnumClass\\s*<\\s*(?:Integer|String)\\s*>");

    /**
     * Group 1 is the interface name and group 3 the parent; the parent's type arguments are
     * required, so extending a raw type does not match.
     */
    public static final Pattern PUBLIC_INTERFACE_PATTERN = Pattern.compile("public\\s+?interface\\s+?(\\w+?)\\s*?(?:<([^>]+?)>)?" +
            "\\s*?extends\\s+?(\\w+)\\s*?(?:<([^>]+?)>)[,\\s{]");

    /**
     * The greedy first group runs to the last hyphen: ":a-b-c" gives "a-b" and "c".
     */
    public static final Pattern COLON_SUFFIX_PATTERN = Pattern.compile(":([\\S]+)-([\\w]+)");
    public static final Pattern CUBA_VERSION_PATTERN = Pattern.compile("Based\\son\\sCUBA\\sPlatform\\s(\\d+\\.\\d+.\\d+)");
    public static final Pattern INVALID_FILENAME_CHARS_PATTERN = Pattern.compile("[^\\w\\-]");


    /**
     * The interface name is inserted unquoted, so regex metacharacters in it keep their meaning.
     */
    public static Pattern serviceImplementsPattern(String interfaceName) {
        return Pattern.compile("@Service[\\s\\S]*class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?" +
                "implements\\s+((\\w+)(<([^>\\s]+)>)?\\s*,\\s*)*" +
                interfaceName + "[,\\s{]"
        );
    }

    public static Pattern localPropertiesPattern(String prefix) {
        return Pattern.compile("conf/(" + prefix + "[\\S]*?)/local\\.app\\.properties");
    }

    /**
     * A null classifier accepts "web" or "debug"; group 1 ends at the colon before the classifier.
     */
    public static Pattern webToolkitPattern(@Nullable String classifier) {
        String webClassifier = classifier == null ? "(?:web|debug)" : classifier;
        return Pattern.compile("(com\\.telsaria\\.(?:cuba|charts):(?:cuba|charts)-web-toolkit:[\\w\\W]+?:)" + webClassifier + "(@zip)");
    }
}
