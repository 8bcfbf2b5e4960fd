// Stand-in for IntelliJ's com.intellij.codeInsight.completion.CompletionProvider (not in kotlin-compiler): the code's own completion, run for the parameters and result set it is handed.
package com.intellij.codeInsight.completion;

import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public abstract class CompletionProvider<V extends CompletionParameters> {
    protected abstract void addCompletions(@NotNull V parameters, @NotNull ProcessingContext context,
                                           @NotNull CompletionResultSet result);

    public final void addCompletionVariants(@NotNull V parameters, @NotNull ProcessingContext context,
                                            @NotNull CompletionResultSet result) {
        addCompletions(parameters, context, result);
    }
}
