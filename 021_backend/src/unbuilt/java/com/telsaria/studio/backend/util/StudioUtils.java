/*
 * Gathers stateless helpers for the plugin backend. They turn identifiers and screen ids into
 * readable captions with optional pluralization, truncate and HTML-escape stack traces, and build
 * small HTML fragments. Others parse locale lists, compare values with configurable null ordering,
 * and check the SDK, IDE build and JRE. The caption helpers chain: makeScreenNaturalCaption picks
 * a segment, makeNaturalMessage spaces it out, and pluralForm decides whether to pluralize.
 */
package com.telsaria.studio.backend.util;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.ui.configuration.ProjectSettingsService;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.atteo.evo.inflector.English;
import org.jetbrains.annotations.NotNull;

import static com.google.common.base.Preconditions.checkNotNull;

public class StudioUtils {
    public static final String MANUAL = "manual";
    public static final String FTS = "fts";
    public static final String CHARTS = "charts";

    /**
     * Splits on either a dot or a hyphen, so "7.2-SNAPSHOT" yields 7, 2 and SNAPSHOT.
     */
    private static final Pattern VERSION_DELIM = Pattern.compile("[\\.-]");

    /**
     * Null or any non-Boolean value counts as false.
     */
    public static boolean isTrue(Object object) {
        return object instanceof Boolean && (boolean) object;
    }

    public static Throwable getRootCause(Throwable throwable) {
        // commons-lang returns null when the throwable has no cause, in which case the throwable
        // itself is treated as the root.
        Throwable rootCause = ExceptionUtils.getRootCause(throwable);
        return rootCause != null ? rootCause : throwable;
    }

    public static String truncateStackTrace(Throwable throwable, int maxLines, boolean useBreaks) {
        StringBuilder sb = new StringBuilder();

        // Blank lines are dropped before counting, so maxLines counts only printed lines.
        Iterator<String> it = Splitter.on('\n').omitEmptyStrings()
                .split(Throwables.getStackTraceAsString(throwable)).iterator();

        // The limit is checked after appending, so at least one line is printed even for a
        // maxLines of zero or less. A five-line trace with maxLines 2 prints two lines followed by
        // " ...".
        for (int i = 1; it.hasNext(); i++) {
            sb.append(StringEscapeUtils.escapeHtml(it.next()))
                    .append(useBreaks ? "<br/>" : "\n");

            if (i >= maxLines)
                break;
        }
        // The ellipsis only signals that lines were cut and is appended after the last separator.
        if (it.hasNext()) {
            sb.append(" ...");
        }
        return sb.toString();
    }

    public static String makeNaturalMessage(String text) {
        return makeNaturalMessage(text, false);
    }

    public static String makeNaturalMessage(String text, boolean toLowerCase) {
        Objects.requireNonNull(text);

        // Only the part after the last dot is used, so "com.app.OrderLine" becomes "Order Line",
        // or "Order line" when toLowerCase is set. A text that is empty or only dots has no part,
        // and Iterables.getLast throws NoSuchElementException.
        String lastPart = Iterables.getLast(Splitter.on('.').omitEmptyStrings().split(text));
        StringBuilder result = new StringBuilder();

        // Each inner uppercase letter starts a new word and each underscore or hyphen becomes a
        // space, so "order_item" gives "Order item".
        for (int i = 0; i < lastPart.length(); i++) {
            char c = lastPart.charAt(i);
            if (i == 0) {
                result.append(Character.toUpperCase(c));
            } else if (Character.isUpperCase(c)) {
                result.append(" ").append(toLowerCase ? Character.toLowerCase(c) : c);
            } else if (c == '_' || c == '-') {
                result.append(" ");
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * Without a project the word is always pluralized by the English inflector; with a project,
     * its pluralForms setting decides.
     */
    public static String pluralForm(String word, @Nullable Project project) {
        if (project == null) {
            return English.plural(word);
        }

        if (PluginProjectConfig.getInstance(project).getState().pluralForms) {
            return English.plural(word);
        }

        return word;
    }

    public static String makeScreenNaturalCaption(String screenId, @Nullable Project project) {
        Objects.requireNonNull(screenId);
        // The name starts after the first '$', or after the first '_' if there is no '$'. With
        // neither, the index is -1 and the whole id is kept.
        int startIndex = screenId.indexOf('$');
        if (startIndex < 0) {
            startIndex = screenId.indexOf('_');
        }
        String screenName = screenId.substring(startIndex + 1);
        Iterable<String> split = Splitter.on('.').omitEmptyStrings().split(screenName);
        // "app$Order.browse" gives "Orders" when pluralization applies, "app$Order.edit" gives
        // "Order", and "app$OrderReport" gives "Order Report". An empty name returns the raw id.
        int length = Iterables.size(split);
        if (length == 1) {
            return makeNaturalMessage(Iterables.getLast(split));
        } else if (length == 0) {
            return screenId;
        }

        String last = Iterables.getLast(split);
        // Lowercasing uses the default locale, and unknown suffixes return the screen name as is,
        // without natural formatting.
        switch (last.toLowerCase()) {
            case "browse":
            case "lookup":
                return pluralForm(makeNaturalMessage(Iterables.get(split, length - 2)), project);
            case "edit":
                return makeNaturalMessage(Iterables.get(split, length - 2));
            default:
                return screenName;
        }
    }

    public static boolean equalsTrimmed(Object o1, Object o2) {
        // Trimming happens only when both values are strings; anything else goes to null-safe
        // equals. So " a" equals "a", but a string never equals a non-string.
        if (o1 instanceof String && o2 instanceof String) {
            o1 = o1.toString().trim();
            o2 = o2.toString().trim();
        }

        return ObjectUtils.equals(o1, o2);
    }

    public static Map<String, Locale> parseLocales(String locales) {
        // Expects entries like "main|en;other|fr-CA", giving main the locale en and other fr_CA,
        // in input order. An entry without '|' throws ArrayIndexOutOfBoundsException, and parts
        // after a second hyphen are ignored. A repeated key keeps its first position but takes the
        // later locale.
        String[] pairs = locales.split(";");
        Map<String, Locale> result = new LinkedHashMap<>(pairs.length);

        for (String pair : pairs) {
            String[] split = pair.split("\\|");

            Locale locale;
            String[] localeSplit = split[1].split("-");

            if (localeSplit.length == 1) {
                locale = new Locale(split[1]);
            } else {
                locale = new Locale(localeSplit[0], localeSplit[1]);
            }

            result.put(split[0], locale);
        }
        return result;
    }

    public static String getDocumentationUrl(Project project, String subPath, Locale locale) {
        // Only major and minor survive, so 7.2.5 and 7.2-SNAPSHOT both map to 7.2. A version with
        // no delimiter falls back to "latest".
        String[] splittedVersion = VERSION_DELIM.split(PlatformVersion.getVersion(project));

        String version;
        if (splittedVersion.length < 2) {
            version = "latest";
        } else {
            version = splittedVersion[0] + "." + splittedVersion[1];
        }

        // Only a Russian locale adds a language suffix; every other language gets the default
        // path.
        String localeStr = locale.getLanguage().equals("ru") ? "-ru" : "";

        String url = "https://doc.cuba-platform.com/" + subPath + "-" + version + localeStr + "/";

        return url;
    }

    /**
     * Items are converted but not escaped, and an empty collection yields just the opening and
     * closing list tags.
     */
    public static String convertToHtmlList(Collection<?> list, Function<Object, String> convertFunc, boolean ordered) {
        StringBuilder sb = new StringBuilder();

        sb.append(ordered ? "<ol>" : "<ul>");
        for (Object el : list) {
            sb.append("<li>")
                    .append(convertFunc.apply(el))
                    .append("</li>");
        }
        sb.append(ordered ? "</ol>" : "</ul>");
        return sb.toString();
    }

    @NotNull
    public static String convertToHtmlList(boolean ordered, @NotNull String... strings) {
        return convertToHtmlList(ordered, StreamEx.of(strings));
    }

    @NotNull
    public static String convertToHtmlList(boolean ordered, @NotNull Collection<String> strings) {
        return convertToHtmlList(ordered, StreamEx.of(strings));
    }

    /**
     * Unlike the function-based variant, empty input still yields one empty item, since the prefix
     * and suffix each carry an item tag: zero strings give "<ul><li></li></ul>".
     */
    @NotNull
    private static String convertToHtmlList(boolean ordered, @NotNull StreamEx<String> stream) {
        return stream.joining(
                "</li><li>",
                ordered ? "<ol><li>" : "<ul><li>",
                ordered ? "</li></ol>" : "</li></ul>"
        );
    }

    @NotNull
    public static String convertToStringWithLineBreakers(@NotNull Collection<String> strings) {
        return StreamEx.of(strings)
                .joining("\n");
    }

    public static String convertToHtmlText(String comment) {
        StringBuilder sb = new StringBuilder();

        // Only newlines become breaks; any other markup in the text passes through unescaped.
        sb.append("<html>")
                .append(comment.replaceAll("\\n", "<br>"))
                .append("</html>");
        return sb.toString();
    }

    public static String convertToHtmlLink(String link) {
        return convertToHtmlLink(link, link);
    }

    public static String convertToHtmlLink(String link, String text) {
        // Neither the link nor the text is escaped before formatting.
        return String.format("<div class = \"definition\"><a href=\"%s\">%s</a></div>", link, text);
    }

    public static String convertToHtmlBlock(String text) {
        StringBuilder sb = new StringBuilder();

        sb.append("<div class = \"definition\">")
                .append(text.replaceAll("\\n", "<br>"))
                .append("</div>");
        return sb.toString();
    }

    @Nullable
    public static String fromAdditiveProperty(@Nullable String additiveValue) {
        if (additiveValue == null) {
            return null;
        }

        if (additiveValue.startsWith("+")) {
            return additiveValue.substring(1).trim();
        }

        return additiveValue;
    }

    public static boolean isAdditiveProperty(@Nullable String additiveValue) {
        // Null-safe: a null value is not additive.
        return StringUtils.startsWith(additiveValue, "+");
    }

    @Nullable
    public static String getKeyFromValue(Map<String, String> hm, String value){
        for(Map.Entry<String, String> entry: hm.entrySet()){
            if(Objects.equals(value, entry.getValue())){
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Equal references, including two nulls, give 0. With nullsAsGreatest true, compare(null, "a")
     * is 1 and compare("a", null) is -1; the signs flip when it is false.
     */
    public static int compare(Comparable o1, Comparable o2, boolean nullsAsGreatest) {
        if (o1 == o2) {
            return 0;
        } else if (o1 == null) {
            return nullsAsGreatest ? 1 : -1;
        } else if (o2 == null) {
            return nullsAsGreatest ? -1 : 1;
        } else {
            return o1.compareTo(o2);
        }
    }

    public static <T> T runWriteCommandAction(Project project, String commandName, @NotNull Computable<T> runnable) {
        // Runs the computation as a named write command and hands back its result.
        return WriteCommandAction.writeCommandAction(project)
                .withName(commandName)
                .compute(runnable::compute);
    }

    public static boolean checkAndSuggestToChooseSdk(@NotNull Project project) {
        if (ProjectRootManager.getInstance(project).getProjectSdk() != null) {
            return true;
        }

        AtomicReference<Sdk> reference = new AtomicReference<>();
        Application application = ApplicationManager.getApplication();
        // Blocks until the SDK chooser finishes on the event thread. The atomic reference carries
        // the chosen SDK out of the lambda, and a null result makes the method return false.
        application.invokeAndWait(() -> {
            Sdk sdk = ProjectSettingsService.getInstance(project)
                    .chooseAndSetSdk();
            reference.set(sdk);
        });
        return reference.get() != null;
    }

    public static <T> T firstNonNull(@Nullable T first, @Nullable T second) {
        // When both are null, checkNotNull throws NullPointerException instead of returning null.
        return first != null ? first : checkNotNull(second);
    }

    public static boolean is191Plus() {
        // An empty component array leaves no build number to compare, so the check reports false.
        int[] version = ApplicationInfo.getInstance().getBuild().getComponents();
        if (version.length == 0)
            return false;
        return version[0] >= 191;
    }

    public static boolean is1_8_0_202_1586JRE() {
        // Falls back from java.runtime.version to java.version and then to "unknown", which never
        // matches the prefix.
        String jreVersion = System.getProperties().getProperty("java.runtime.version", System.getProperties().getProperty("java.version", "unknown"));
        return StringUtil.startsWith(jreVersion, "1.8.0_212-release-1586");
    }

    public static String toString(Object obj) {
        // Null becomes an empty string rather than "null".
        return obj == null ? "" : String.valueOf(obj);
    }

    @Nullable
    public static String substringAfterLast(String content, @NotNull String... keys) {
        // Keys are tried in the given order, and the first key that occurs wins even if a later
        // key occurs further right. For "a/b.c" with keys "." and "/", the result is "c".
        for (String key : keys) {
            String result = StringUtil.substringAfterLast(content, key);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    public static boolean isValidUUID(String uuid) {
        // Validity is whatever UUID.fromString accepts; a null argument raises
        // NullPointerException from that call, since only IllegalArgumentException is caught.
        try {
            UUID.fromString(uuid);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }
}
