/*
 * Precompiled regular expressions for scanning Java source text, build coordinates and
 * configuration strings, plus factories that compile a pattern around a caller-supplied name or
 * version. Compiled Pattern objects are immutable and can be shared as static constants, but each
 * use needs its own Matcher.
 */
package com.telsaria.studio.common;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class Patterns {
    /**
     * Matches either a block comment, taken reluctantly up to the first closing marker and across
     * line breaks, or a line comment running to the end of its line.
     */
    public static final Pattern commentPattern = Pattern.compile("(/\\*(?>.|[\\n\\r])*?\\*/)|(?>//.*)"); //(/\*(?>.|[\n\r])*?\*/)|(?>//.*)

    /**
     * Unlike commentPattern, a line comment only matches at input start or after a newline plus
     * optional whitespace, and the match then includes that newline.
     */
    public static final Pattern commentAtLinePattern = Pattern.compile("(/\\*(?>.|[\\n\\r])*?\\*/)|(?>(\n\\s*?|^)//.*)");

    /**
     * Group 1 is the class name, group 3 the superclass, group 10 the listener interface and group
     * 12 its type argument; other interfaces may precede the listener in the implements list.
     */
    public static final Pattern entityListenerPattern =
            Pattern.compile("class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+" +
                    "((\\w+)(<([^>\\s]+)>)?\\s*,\\s*)*" +
                    "(BeforeDetachEntityListener|BeforeInsertEntityListener|AfterInsertEntityListener|BeforeUpdateEntityListener|AfterUpdateEntityListener|BeforeDeleteEntityListener|AfterDeleteEntityListener|BeforeAttachEntityListener)" +
                    "(<([^>\\s]+)>)?[,\\s{]");

    public static final Pattern transactionListenerPattern =
            Pattern.compile("public\\s+class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)\\s*,\\s*)*(AfterCompleteTransactionListener|BeforeCommitTransactionListener)[,\\s{]");

    public static final Pattern enumClassPattern =
            Pattern.compile("enum[\\w\\W]+?\\s+?implements[\\w\\W]+?EnumClass\\s*<\\s*(?:Integer|String)\\s*>");

    public static final Pattern interfaceExtendsPattern =
            Pattern.compile("public\\s+?interface\\s+?(\\w+?)\\s*?(?:<([^>]+?)>)?\\s*?extends\\s+?(\\w+)\\s*?(?:<([^>]+?)>)[,\\s{]");

    /**
     * The greedy first group backtracks to the last hyphen before word characters, so
     * ':my-app-core:1.0' gives 'my-app' and 'core'.
     */
    public static final Pattern mavenCoordinatePattern =
            Pattern.compile(":([\\S]+)-([\\w]+)");

    public static final Pattern cubaVersionPattern =
            Pattern.compile("Based\\son\\sCUBA\\sPlatform\\s(\\d+\\.\\d+.\\d+)");

    public static final Pattern nonWordCharPattern =
            Pattern.compile("[^\\w\\-]");

    public static final Pattern nonSlugCharPattern =
            Pattern.compile("[^a-z0-9_]");

    public static final Pattern localhostPattern =
            Pattern.compile("^localhost(:(\\d+))?$");

    public static final Pattern quotedColonPattern =
            Pattern.compile("(?<=[\"'])\\s*?:\\s*?(?=['\"]|\\s[^'\"])");

    /**
     * A lowercase prefix of at least two characters, a hyphen, then the rest: 'app-core' gives
     * groups 'app' and 'core'.
     */
    public static final String artifactNameRegex = "^([a-z][a-z0-9]+)-([a-z0-9\\-]+)$";

    /**
     * interfaceName is inserted unescaped, so any regex metacharacters in it take effect.
     */
    public static Pattern serviceImplementingPattern(String interfaceName) {
        return Pattern.compile("@Service[\\s\\S]*class\\s+(\\w+)\\s+(extends\\s+(\\w+)(<([^>\\s]+)>)?\\s+)?implements\\s+((\\w+)(<([^>\\s]+)>)?\\s*,\\s*)*"
                + interfaceName +
                "[,\\s{]");
    }

    public static Pattern localAppPropertiesPattern(String moduleName) {
        return Pattern.compile("conf/(" + moduleName + "[\\S]*?)/local\\.app\\.properties");
    }

    public static Pattern webToolkitZipPattern(@Nullable String version) {
        String webPart = "(?:web|debug)";
        if (version != null) {
            webPart = version;
        }

        return Pattern.compile("(com\\.telsaria\\.(?:cuba|charts):(?:cuba|charts)-web-toolkit:[\\w\\W]+?:)" +
                webPart + "(@zip)");
    }
}
