/*
 * Static helpers for the studio: turning message keys and screen ids into readable captions,
 * pluralising words according to a project setting, shortening stack traces, parsing locale lists
 * and building documentation links and HTML lists. makeScreenNaturalCaption relies on
 * makeNaturalMessage and pluralForm for its captions. The remaining helpers stand alone and keep
 * no state.
 */
package com.telsaria.studio.common;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.Path;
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
        // Only a Boolean true returns true; the string "true" and null both give false.
        return value instanceof Boolean && ((Boolean) value);
    }

    public static Throwable getRootCause(Throwable throwable) {
        Throwable cause = ExceptionUtils.getRootCause(throwable);
        // Falls back to the throwable itself when it has no cause, so the result is never null for
        // a non-null argument.
        return cause != null ? cause : throwable;
    }

    /**
     * Example: maxLines 2 on a five-line trace gives two HTML-escaped lines, each followed by a
     * break, and then " ...". Empty lines are skipped, and a maxLines of zero or less still keeps
     * one line because the limit is tested after appending.
     */
    public static String truncateStackTrace(Throwable throwable, int maxLines, boolean useHtmlBreaks) {
        StringBuilder sb = new StringBuilder();

        Splitter splitter = Splitter.on('\n')
                .omitEmptyStrings();

        Iterable<String> iterable = splitter.split(Throwables.getStackTraceAsString(throwable));

        int i = 1;
        Iterator<String> it = iterable.iterator();
        while (it.hasNext()) {
            String next = it.next();
            sb.append(StringEscapeUtils.escapeHtml(next)).append(useHtmlBreaks ? "<br/>" : "\n");
            if (i >= maxLines) {
                break;
            }
            i++;
        }

        if (it.hasNext()) {
            sb.append(" ...");
        }

        return sb.toString();
    }

    public static String makeNaturalMessage(String key) {
        return makeNaturalMessage(key, false);
    }

    /**
     * Example: "entity.customerName" gives "Customer Name", or "Customer name" when
     * onlyFirstLetterToUpperCase is true; "order_item" gives "Order item". A key made only of dots
     * has no parts, so Iterables.getLast throws NoSuchElementException.
     */
    public static String makeNaturalMessage(String key, boolean onlyFirstLetterToUpperCase) {
        Objects.requireNonNull(key);
        String lastPart = Iterables.getLast(Splitter.on('.')
                .omitEmptyStrings().split(key));

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lastPart.length(); i++) {
            char c = lastPart.charAt(i);
            if (i == 0) {
                c = Character.toUpperCase(c);
                sb.append(c);
            } else if (Character.isUpperCase(c)) {
                sb.append(" ").append(onlyFirstLetterToUpperCase ? Character.toLowerCase(c) : c);
            } // add space between words separated with _ or -
            else if (c == '_' || c == '-') {
                sb.append(" ");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /* Return plural form for word:
    - parse properties
    - search 'makePluralForm' property
        - if 'makePluralForm' == false then return base form of word
        - if 'makePluralForm' == true or not found, then apply to word English.plural()
     */
    public static String pluralForm(String word, @Nullable Project project) {
        if (project == null) {
            return English.plural(word);
        }

        String makePluralForm = project.getSettingsValue("makePluralForm", "true");
        // Boolean.valueOf is true only for "true" in any case, so any other stored value turns
        // pluralising off.
        if (Boolean.valueOf(makePluralForm)) {
            return English.plural(word);
        } else {
            return word;
        }
    }

    public static String makeScreenNaturalCaption(String screenId, @Nullable Project project) {
        Objects.requireNonNull(screenId);
        // When there is no '$', indexOf gives -1, so the whole id is used.
        String s = screenId.substring(screenId.indexOf('$') + 1);
        Iterable<String> parts = Splitter.on('.').omitEmptyStrings().split(s);

        int size = Iterables.size(parts);

        if (size == 1)
            return makeNaturalMessage(Iterables.getLast(parts));
        else if (size == 0)
            return screenId;
        else {
            // Example: "app$Customer.browse" gives "Customers", "app$Customer.edit" gives
            // "Customer", and an unknown last part returns the id after '$' unchanged.
            switch (Iterables.getLast(parts).toLowerCase()) {
                case "browse":
                case "lookup":
                    String word = Iterables.get(parts, size - 2);
                    return pluralForm(makeNaturalMessage(word), project);
                case "edit":
                    return makeNaturalMessage(Iterables.get(parts, size - 2));
                default:
                    return s;
            }
        }
    }

    public static boolean equalsTrimmed(Object obj1, Object obj2) {
        // Values are trimmed only when both are strings; otherwise they are compared as they are,
        // and two nulls are equal.
        if (obj1 instanceof String
                && obj2 instanceof String) {
            obj1 = obj1.toString().trim();
            obj2 = obj2.toString().trim();
        }
        return ObjectUtils.equals(obj1, obj2);
    }

    /**
     * Splits string with locales in format:
     * '$displayName|$locale;...;$displayName|$locale' to map locales
     * like 'displayName':Locale.
     *
     * @param localesStr in format:
     *                   '$displayName|$locale;...;$displayName|$locale'
     * @return locales map
     */
    public static Map<String, Locale> parseLocales(String localesStr) {
        // Each item must contain a '|' followed by a locale. Example: "English|en;British|en-GB"
        // gives English to en and British to en_GB, and any locale parts after the second are
        // dropped.
        String[] items = localesStr.split(";");
        Map<String, Locale> map = new LinkedHashMap<>(items.length);
        for (String item : items) {
            String[] parts = item.split("\\|");
            String[] locParts = parts[1].split("-");
            Locale loc;
            if (locParts.length == 1) {
                loc = new Locale(parts[1]);
            } else {
                loc = new Locale(locParts[0], locParts[1]);
            }
            map.put(parts[0], loc);
        }
        return map;
    }

    public static String getDocumentationUrl(Project project, String docType, String version, Locale locale) {
        // Projects accepted by platform_6_0_plus get one versioned link that adds "-ru" only for
        // Russian; all other projects get an older path that contains the language code and ends
        // with an anchor mark.
        if (BaseProjectVersions.platform_6_0_plus(project.getBaseProjectsGroup())) {
            String locSuffix = locale.getLanguage().equals("ru") ? "-ru" : "";
            return "https://doc.cuba-platform.com/" + docType + "-" + version + locSuffix + "/";
        }
        return "https://docs.cuba-platform.com/cuba/" + version + "/" + docType + "/" + locale.getLanguage() + "/html-single/" + docType + ".html#";
    }

    public static String convertToHtmlList(Collection<?> items, Function<Object, String> presentationFunction, boolean isOrdered) {
        StringBuilder result = new StringBuilder();
        result.append(isOrdered ? "<ol>" : "<ul>");
        // Item text is put in exactly as the function returns it, and an empty collection gives an
        // empty list element such as "<ul></ul>".
        for (Object item : items) {
            result.append("<li>")
                    .append(presentationFunction.apply(item))
                    .append("</li>");
        }
        result.append(isOrdered ? "</ol>" : "</ul>");
        return result.toString();
    }

    /**
     * Get "usual" property from additive ("+") property, i.e. "+java.value1" -> "java.value1"
     *
     * @param property property in additive format
     * @return property
     */
    @Nullable
    public static String fromAdditiveProperty(@Nullable String property) {
        if (property == null) {
            return null;
        }
        if (property.startsWith("+")) {
            // Trimming is done only on additive values, so a plain property is returned unchanged,
            // spaces included.
            return property.substring(1).trim();
        }
        return property;
    }

    /**
     * @param property property value
     * @return is additive property (starts with +)
     */
    public static boolean isAdditiveProperty(@Nullable String property) {
        // A null property gives false.
        return StringUtils.startsWith(property, "+");
    }

    @Nullable
    public static String getKeyFromValue(Map<String, String> map, String value) {
        // Returns the key of the first match in the map's iteration order, and a null value
        // matches an entry whose value is null.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static String getActualConfigFile(List<String> configFiles, Module module) {
        // Scans from the end so later entries win. Example: with ["a.xml", "b.xml"] and only a.xml
        // present, the result is "a.xml".
        for (int i = configFiles.size() - 1; i >= 0; i--) {
            String fileName = configFiles.get(i);
            Path path = module.getReferencePath(fileName);
            if (Files.exists(path)) {
                return fileName;
            }
        }

        // When no file exists the last name is returned, and an empty list gives "".
        return configFiles.isEmpty() ? "" : configFiles.get(configFiles.size() - 1);
    }
}
