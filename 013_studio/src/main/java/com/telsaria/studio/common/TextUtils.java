/*
 * Static helpers for text: exception summaries, captions derived from dotted identifiers, and
 * pluralisation controlled by a project setting. They also cover locale list parsing, plus-prefix
 * handling, HTML lists and reverse map lookup. buildCaption is the caption entry point: it strips
 * a prefix, then calls toCaption and pluralize depending on the identifier's last segment.
 */
package com.telsaria.studio.common;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.model.Project;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.atteo.evo.inflector.English;

public class TextUtils {

    /**
     * Only a Boolean equal to true counts; null, the string "true" and any other type give false.
     */
    public static boolean isTrueValue(Object value) {
        if (!(value instanceof Boolean))
            return false;
        return (Boolean) value;
    }

    /**
     * Falls back to the exception itself when it has no cause chain, so a non-null argument never
     * yields null.
     */
    public static Throwable getRootCause(Throwable e) {
        Throwable cause = ExceptionUtils.getRootCause(e);
        return cause != null ? cause : e;
    }

    /**
     * Each non-empty stack trace line is HTML-escaped and followed by "<br/>" or a newline. Output
     * stops after maxLines lines, and " ..." marks that lines were dropped. The limit is checked
     * after appending, so a maxLines of zero or less still emits one line.
     */
    public static String stackTraceHtml(Throwable e, int maxLines, boolean isHtml) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> lines = Splitter.on('\n').omitEmptyStrings().split(Throwables.getStackTraceAsString(e)).iterator();
        int i = 1;
        while (lines.hasNext()) {
            String line =  lines.next();
            sb.append(StringEscapeUtils.escapeHtml(line)).append(isHtml ? "<br/>" : "\n");
            if (i >= maxLines) {
                break;
            }
            i++;
        }
        if (lines.hasNext()) {
            sb.append(" ...");
        }

        return sb.toString();
    }

    /**
     * Uses only the last dot-separated segment. It upper-cases the first character, puts a space
     * before each later capital and turns '_' and '-' into spaces: "com.example.orderItem_list"
     * gives "Order Item list". A string with no non-empty segment makes Iterables.getLast throw.
     */
    public static String toCaption(String str) {
        Objects.requireNonNull(str);
        String last = Iterables.getLast(Splitter.on('.').omitEmptyStrings().split(str));
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < last.length(); i++) {
            char ch = last.charAt(i);
            if (i == 0) {
                builder.append(Character.toUpperCase(ch));
            } else if (Character.isUpperCase(ch)) {
                builder.append(" ").append(ch);
            } else if (ch == '_' || ch == '-') {
                builder.append(" ");
            } else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * Without a project the word is always pluralised. With one, the "makePluralForm" setting,
     * default "true", decides, and any value other than "true" in any letter case turns it off.
     */
    public static String pluralize(String str, @Nullable Project project) {
        if (project == null) {
            return English.plural(str);
        } else {
            Boolean makeMsgPlural = Boolean.valueOf(project.getSettingsValue("makePluralForm", "true"));
            if (makeMsgPlural) {
                return English.plural(str);
            } else {
                return str;
            }
        }
    }

    /**
     * Drops everything up to the first '$' (nothing if there is none) and splits the rest on dots.
     * One segment becomes its caption. With more, a last segment of browse or lookup, in any case,
     * gives the plural caption of the segment before it; edit gives that caption singular;
     * anything else returns the text after '$' unchanged. So "sales$Customer.browse" gives
     * "Customers" and "sales$Customer.edit" gives "Customer". If no segment remains, the original
     * string is returned.
     */
    public static String buildCaption(String str, @Nullable Project project) {
        Objects.requireNonNull(str);
        String eq = str.substring(str.indexOf('$')+1);
        Iterable<String> segments = Splitter.on('.').omitEmptyStrings().split(eq);
        int count = Iterables.size(segments);
        if(count == 1) {
            return toCaption(Iterables.getLast(segments));
        }
        if(count == 0) {
            return str;
        }
        switch (Iterables.getLast(segments).toLowerCase()) {
            case "browse":
            case "lookup": return pluralize(toCaption(Iterables.get(segments, count - 2)), project);
            case "edit": return toCaption(Iterables.get(segments, count - 2));
        }
        return eq;
    }

    /**
     * Trims only when both arguments are strings; ObjectUtils.equals then treats two nulls as
     * equal.
     */
    public static boolean isEqualTrimmed(Object str1, Object str2) {
        if (str1 instanceof String && str2 instanceof String) {
            str1 = str1.toString().trim();
            str2 = str2.toString().trim();
        }
        return ObjectUtils.equals(str1, str2);
    }

    /**
     * Expects entries "Name|tag" separated by ';', and each must contain a '|'. A tag with a
     * hyphen becomes language and country, so "English|en;Portuguese|pt-BR" maps English to en and
     * Portuguese to pt_BR. The LinkedHashMap keeps input order, which makes the first entry the
     * one StudioConfig.getDefaultLocale returns. A repeated name overwrites the earlier locale.
     */
    public static Map<String, Locale> parseLocales(String localesCfg) {
        String[] localesSplit = localesCfg.split(";");

        Map<String, Locale> locales = new LinkedHashMap<>(localesSplit.length);

        for (String localeCfg : localesSplit) {
            String[] splitCfg = localeCfg.split("\\|");

            String localeName = splitCfg[0];
            String[] localeNameSplit = splitCfg[1].split("-");
            Locale locale;
            if (localeNameSplit.length == 1) {
                locale = new Locale(splitCfg[1]);
            } else {
                locale = new Locale(localeNameSplit[0], localeNameSplit[1]);
            }

            locales.put(localeName, locale);
        }
        return locales;
    }

    /**
     * Picks one of two URL layouts depending on whether VersionUtils.isAfter5999Snapshot holds for
     * the project's base projects group. The newer layout adds a "-ru" suffix only for Russian;
     * the older puts the language code into the path.
     */
    public static String docsUrl(Project project, String docName, String platformVersion, Locale locale) {
        if (VersionUtils.isAfter5999Snapshot(project.getBaseProjectsGroup())) {
            String languageTag = locale.getLanguage().equals("ru") ? "-ru" : "";
            return "https://doc.platform.example/" + docName + "-" + platformVersion + languageTag + "/";
        }
        return "https://docs.platform.example/docs/" + platformVersion + "/" + docName + "/" + locale.getLanguage()
                + "/html-single/" + docName + ".html#";
    }

    @Nullable
    public static String stripPlusPrefix(@Nullable String str) {
        // Trimming happens only after removing a leading '+', so "+ foo " becomes "foo" while "
        // +foo" is returned as is.
        if (str == null) return null;

        return str.startsWith("+") ? str.substring(1).trim() : str;
    }

    public static boolean startsWithPlus(@Nullable String str) {
        // StringUtils.startsWith returns false for null instead of throwing.
        return StringUtils.startsWith(str, "+");
    }

    /**
     * The mapper's output is inserted without escaping, so any markup it returns is kept.
     */
    public static String htmlList(Collection<?> items, Function<Object, String> mapper, boolean ordered) {
        StringBuilder sb = new StringBuilder();
        sb.append(ordered ? "<ol>" : "<ul>");
        for (Object item : items) {
            String s = mapper.apply(item);
            sb.append("<li>").append(s).append("</li>");
        }
        sb.append(ordered ? "</ol>" : "</ul>");
        return sb.toString();
    }

    /**
     * Returns the key of the first entry, in the map's iteration order, whose value equals the
     * argument, with null matching null; returns null when none does.
     */
    @Nullable
    public static String findKeyByValue(Map<String,String> map, String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
