// Stand-in for IntelliJ's com.intellij.codeInsight.completion.InsertHandler (not in kotlin-compiler): the code that runs after a lookup element is inserted.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

import org.jetbrains.annotations.NotNull;

public interface InsertHandler<T extends LookupElement> {
    void handleInsert(@NotNull InsertionContext context, @NotNull T item);
}
