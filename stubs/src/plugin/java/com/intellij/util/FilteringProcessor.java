// Stand-in for IntelliJ's com.intellij.util.FilteringProcessor (IDE platform, not in
// kotlin-compiler): a processor that passes on to the wrapped one only the values the condition
// accepts; a rejected value lets processing go on.
package com.intellij.util;

import com.intellij.openapi.util.Condition;

import org.jetbrains.annotations.NotNull;

public class FilteringProcessor<T> implements Processor<T> {
    private final Condition<? super T> myFilter;
    private final Processor<? super T> myProcessor;

    public FilteringProcessor(@NotNull Condition<? super T> filter, @NotNull Processor<? super T> processor) {
        myFilter = filter;
        myProcessor = processor;
    }

    @Override
    public boolean process(T t) {
        return !myFilter.value(t) || myProcessor.process(t);
    }
}
