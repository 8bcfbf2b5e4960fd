// Stand-in for IntelliJ's com.intellij.codeInsight.completion.CompletionResultSet (not in kotlin-compiler): collects the lookup elements that completion providers add (those matching the typed prefix).
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class CompletionResultSet {
    private final String prefix;
    private final List<LookupElement> elements = new ArrayList<>();

    public CompletionResultSet(@NotNull String prefix) {
        this.prefix = prefix;
    }

    public void addElement(@NotNull LookupElement element) {
        if (element.getAllLookupStrings().stream().anyMatch(s -> s.startsWith(prefix))) {
            elements.add(element);
        }
    }

    @NotNull
    public String getPrefix() {
        return prefix;
    }

    @NotNull
    public List<LookupElement> getElements() {
        return elements;
    }
}
