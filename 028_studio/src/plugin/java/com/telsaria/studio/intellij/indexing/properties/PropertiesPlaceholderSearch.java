/*
 * Collects the names inside ${...} placeholders in properties file text, with no package check.
 */
package com.telsaria.studio.intellij.indexing.properties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class PropertiesPlaceholderSearch implements AppPropertyUsageIndex.PropertyUsageSearcher {

    /**
     * The name may contain neither whitespace nor a closing brace, so url=${db.host}:5432 yields
     * db.host, while ${db host} yields nothing.
     */
    private static final Pattern PATTERN = Pattern.compile("\\$\\{([^\\}\\s]+)\\}");


    @NotNull
    @Override
    public List<String> findPropertyUsages(String fileContent) {
        List<String> result = null;
        Matcher matcher = PATTERN.matcher(fileContent);
        while (matcher.find()) {
            String propName = matcher.group(1);
            if (result == null) {
                result = new ArrayList<>(10);
            }
            result.add(propName);
        }
        return result == null ? Collections.emptyList() : result;
    }
}
