// Stand-in for IntelliJ's com.intellij.util.AdapterProcessor (not in kotlin-compiler): a processor that converts each value and hands it to another processor.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public class AdapterProcessor<T, S> implements Processor<T> {
    private final Processor<? super S> adaptee;
    private final Function<? super T, ? extends S> conversion;

    public AdapterProcessor(@NotNull Processor<? super S> adaptee, @NotNull Function<? super T, ? extends S> conversion) {
        this.adaptee = adaptee;
        this.conversion = conversion;
    }

    @Override
    public boolean process(T t) {
        return adaptee.process(conversion.fun(t));
    }
}
