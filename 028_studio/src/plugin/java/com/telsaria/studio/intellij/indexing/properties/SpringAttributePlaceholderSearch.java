/*
 * Collects Spring ${...} placeholder names from XML text that mentions springframework, trimming
 * the default value from each.
 */
package com.telsaria.studio.intellij.indexing.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class SpringAttributePlaceholderSearch implements AppPropertyUsageIndex.PropertyUsageSearcher {

    /**
     * Unlike the properties searcher, this allows spaces inside the braces but not a double quote,
     * so a match cannot run past a closing quote.
     */
    private static final Pattern PATTERN = Pattern.compile("\\$\\{([^\"\\}]+)\\}");

    @NotNull
    @Override
    public List<String> findPropertyUsages(String fileContent) {
        if (!fileContent.contains("springframework")) {
            return Collections.emptyList();
        }
        List<String> result = null;
        Matcher matcher = PATTERN.matcher(fileContent);

        while (matcher.find()) {
            String placeholder = refinePlaceholder(matcher.group(1));
            if (result == null) {
                result = new ArrayList<>(10);
            }
            result.add(placeholder);
        }
        return result == null ? Collections.emptyList() : result;
    }

    // cuts off the default value given after "?:"
    protected String refinePlaceholder(String placeholder) {
        // Only the first ?: counts, so app.port?:8080 becomes app.port; without the marker the
        // text is returned unchanged.
        int removeByIndex = placeholder.indexOf("?:");
        if (removeByIndex >= 0) {
            placeholder = placeholder.substring(0, removeByIndex);
        }
        return placeholder;
    }
}
