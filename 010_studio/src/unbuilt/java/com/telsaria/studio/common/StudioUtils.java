/*
 * Stateless static helpers for formatting stack traces, turning dotted identifiers into readable
 * captions, parsing locale lists, building documentation links, rendering HTML lists and doing
 * small string and map lookups. Captions flow from generateCaption through toCaption into
 * toSpacedCaption, and pluralizeIfEnabled consults a project setting along the way. parseLocales
 * produces the ordered locale map that StudioConfig reads.
 */
package com.telsaria.studio.common;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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

public class StudioUtils {


    public static boolean isTrue(Object value) {
        // Only a Boolean true counts; the string "true" or null gives false.
        return (value instanceof Boolean) && (Boolean) value;
    }

    public static Throwable getRootCause(Throwable cause) {
        // Falls back to the given throwable when it has no cause, so a non-null argument never
        // yields null.
        Throwable t = ExceptionUtils.getRootCause(cause);
        return t != null ? t : cause;
    }

    /**
     * Each non-empty stack trace line is HTML-escaped in both modes and ended with <br/> or a
     * newline. The limit is checked after appending, so at least one line is written: with
     * maxRowCount 2 and five lines, two are kept and ' ...' marks the rest.
     */
    public static String formatStackTrace(Throwable t, int maxRowCount, boolean isHtml) {
        StringBuilder builder = new StringBuilder();
        Iterable<String> split = Splitter.on('\n')
                .omitEmptyStrings()
                .split(Throwables.getStackTraceAsString(t));
        int rowCount = 1;
        Iterator<String> i = split.iterator();
        while (i.hasNext()) {
            String rowString = i.next();
            builder.append(StringEscapeUtils.escapeHtml(rowString))
                    .append(isHtml ? "<br/>" : "\n");
            if (rowCount >= maxRowCount) {
                break;
            }
            rowCount++;
        }

        if (i.hasNext()) {
            builder.append(" ...");
        }
        return builder.toString();
    }

    public static String toCaption(String s) {
        return toSpacedCaption(s, false);
    }

    /**
     * Only the text after the last dot is used; uppercase letters start a new word and '_' or '-'
     * become spaces, so 'a.b.someField_name' gives 'Some Field name', or 'Some field name' when
     * toCamelCase is true. A string made only of dots has no segment and makes Iterables.getLast
     * throw.
     */
    public static String toSpacedCaption(String s, boolean toCamelCase) {
        Objects.requireNonNull(s);
        String tail = Iterables.getLast(Splitter.on('.')
                .omitEmptyStrings()
                .split(s));
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < tail.length(); i++) {
            char c = tail.charAt(i);
            if (i == 0) {
                builder.append(Character.toUpperCase(c));
            } else if (Character.isUpperCase(c)) {
                builder.append(" ")
                        .append(toCamelCase ? Character.toLowerCase(c) : c);
            } else if (c == '_' || c =='-') {
                builder.append(" ");
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Without a project the name is always pluralized; otherwise the makePluralForm setting,
     * default "true", decides, and any value other than a case-insensitive "true" turns it off.
     */
    public static String pluralizeIfEnabled(String name, @Nullable Project project) {
        if (project == null) {
            return English.plural(name);
        }
        Boolean plural = Boolean.valueOf(project.getSettingOrDefault("makePluralForm", "true"));
        return plural ? English.plural(name) : name;
    }

    public static String generateCaption(String named, @Nullable Project project) {
        Objects.requireNonNull(named);
        // Everything up to and including the first '$' is dropped; with no '$', indexOf gives -1
        // and the whole string is kept.
        String name = named.substring(named.indexOf('$') + 1);
        Iterable<String> split = Splitter.on('.')
                .omitEmptyStrings()
                .split(name);
        int c = Iterables.size(split);
        // For example 'sec$User.browse' becomes 'User.browse', two segments ending in 'browse', so
        // the result is 'Users' when pluralization is on, while 'User.edit' gives 'User'. Zero
        // segments return the original input, and an unknown last segment returns the '$'-stripped
        // name unchanged.
        if (c == 1) {
            return toCaption(Iterables.getLast(split));
        } else if (c == 0) {
            return named;
        } else {
            switch (Iterables.getLast(split).toLowerCase()) {
                case "browse":
                    return pluralizeIfEnabled(toCaption(Iterables.get(split, c - 2)), project);
                case "lookup":
                    return pluralizeIfEnabled(toCaption(Iterables.get(split, c - 2)), project);
                case "edit":
                    return toCaption(Iterables.get(split, c - 2));
                default:
                    return name;
            }
        }
    }

    /**
     * Check that parameters are equal with trimming strings .
     *
     * @return true if the objects are the same, namely if both objects are null
     */
    public static boolean equalsTrimmed(Object a, Object b) {
        // Trimming applies only when both values are strings, so ' a' equals 'a ' but never equals
        // a non-string.
        if ((a instanceof String) && (b instanceof String)) {
            a = a.toString().trim();
            b = b.toString().trim();
        }
        return ObjectUtils.equals(a, b);
    }

    public static Map<String, Locale> parseLocales(String localeString) {
        // Input is 'Caption|code' entries separated by ';', where the code is 'en' or 'en-US':
        // 'English|en;Russian|ru' maps English to en and Russian to ru in that order. Each entry
        // must contain '|', or reading parts[1] throws.
        String[] splitted = localeString.split(";");
        Map<String, Locale> availableLocales = new LinkedHashMap<>(splitted.length);
        for (String locale : splitted) {
            String[] parts = locale.split("\\|");
            Locale lang;
            String[] l = parts[1].split("-");
            if (l.length == 1) {
                lang = new Locale(parts[1]);
            } else {
                lang = new Locale(l[0], l[1]);
            }

            availableLocales.put(parts[0], lang);
        }
        return availableLocales;
    }

    public static String documentationUrl(Project project, String documentationName, String version, Locale locale) {
        // Projects on the newer documentation layout get a versioned site path, with a -ru suffix
        // only for Russian locales; other projects get a single-page HTML path that embeds the
        // locale's language code and ends with '#'.
        if (ProjectUtils.hasNewDocumentation(project.getBaseProjectsGroup())) {
            String suffix = "";
            if ("ru".equals(locale.getLanguage())) {
                suffix = "-ru";
            }
            return "https://doc.cuba-platform.com/" + documentationName + "-" + version + suffix + "/";
        } else {
            return "https://docs.cuba-platform.com/cuba/" + version + "/" + documentationName + "/" + locale.getLanguage() +
                    "/html-single/" + documentationName + ".html#";
        }
    }

    public static String toHtmlList(Collection<?> list, Function<Object, String> printer, boolean ordered) {
        // The printer's output is inserted without escaping, and an empty collection still
        // produces the opening and closing tags.
        StringBuilder builder = new StringBuilder();
        builder.append(ordered ? "<ol>" : "<ul>");
        for (Object obj : list) {
            builder.append("<li>")
                    .append(printer.apply(obj))
                    .append("</li>");
        }
        builder.append(ordered ? "</ol>" : "</ul>");
        return builder.toString();
    }

    @Nullable
    public static String stripPlusPrefix(@Nullable String s) {
        // '+ foo' becomes 'foo'; trimming happens only when the prefix is present, so ' foo ' is
        // returned as is.
        if (s == null) {
            return null;
        }

        if (s.startsWith("+")) {
            return s.substring(1).trim();
        } else {
            return s;
        }
    }

    public static boolean startsWithPlus(@Nullable String s) {
        // A null string gives false, since StringUtils.startsWith treats null as no match.
        return StringUtils.startsWith(s, "+");
    }

    @Nullable
    public static String findKeyByValue(Map<String, String> map, String value) {
        // A linear scan returning the first matching key in the map's iteration order;
        // Objects.equals lets a null value match a null entry.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Returns the last entry whose path resolved in the module exists,
     * or the last entry of the list if none exists.
     */
    public static String findExistingName(List<String> versions, AbstractModule module) {
        for (int i = versions.size() - 1; i >= 0; i--) {
            String version = versions.get(i);
            if (Files.exists(module.resolveSrcPath(version))) {
                return version;
            }
        }

        // An empty list yields the empty string.
        return versions.isEmpty() ? "" : versions.get(versions.size() - 1);
    }
}
