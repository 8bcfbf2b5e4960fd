// Stand-in for IntelliJ's com.intellij.codeInsight.completion.CompletionResultSet (not in kotlin-compiler): collects the lookup elements that completion providers add.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class CompletionResultSet {
    private final String prefix;
    private final List<LookupElement> elements;
    private boolean stopped;

    public CompletionResultSet(@NotNull String prefix) {
        this(prefix, new ArrayList<>());
    }

    private CompletionResultSet(String prefix, List<LookupElement> elements) {
        this.prefix = prefix;
        this.elements = elements;
    }

    public void addElement(@NotNull LookupElement element) {
        if (element.getAllLookupStrings().stream().anyMatch(s -> s.startsWith(prefix))) {
            elements.add(element);
        }
    }

    public void addAllElements(@NotNull Iterable<? extends LookupElement> elements) {
        for (LookupElement element : elements) {
            addElement(element);
        }
    }

    @NotNull
    public String getPrefix() {
        return prefix;
    }

    @NotNull
    public CompletionResultSet withPrefixMatcher(@NotNull String prefix) {
        return new CompletionResultSet(prefix, elements);
    }

    public void stopHere() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    @NotNull
    public List<LookupElement> getElements() {
        return elements;
    }
}
