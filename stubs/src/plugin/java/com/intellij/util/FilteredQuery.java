// Stand-in for IntelliJ's com.intellij.util.FilteredQuery (IDE platform, not in kotlin-compiler):
// a query that yields only those results of the wrapped query that the filter accepts.
package com.intellij.util;

import com.intellij.openapi.util.Condition;

import org.jetbrains.annotations.NotNull;

public class FilteredQuery<T> extends AbstractQuery<T> {
    private final Query<T> myOriginal;
    private final Condition<? super T> myFilter;

    public FilteredQuery(@NotNull Query<T> original, @NotNull Condition<? super T> filter) {
        myOriginal = original;
        myFilter = filter;
    }

    @Override
    protected boolean processResults(@NotNull Processor<? super T> consumer) {
        return delegateProcessResults(myOriginal, new FilteringProcessor<>(myFilter, consumer));
    }
}
