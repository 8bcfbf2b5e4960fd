// Stand-in for IntelliJ's com.intellij.codeInsight.template.impl.TemplateSettings (not in kotlin-compiler): the live templates known to the host, by key and group; none unless added.
package com.intellij.codeInsight.template.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class TemplateSettings {
    private static final TemplateSettings INSTANCE = new TemplateSettings();

    private final Map<String, TemplateImpl> templates = new LinkedHashMap<>();

    public static TemplateSettings getInstance() {
        return INSTANCE;
    }

    public synchronized void addTemplate(@NotNull TemplateImpl template) {
        templates.put(template.getGroupName() + "/" + template.getKey(), template);
    }

    @Nullable
    public synchronized TemplateImpl getTemplate(@NotNull String key, @NotNull String group) {
        return templates.get(group + "/" + key);
    }
}
