// Stand-in for IntelliJ's com.intellij.util.MergeQuery (not in kotlin-compiler): the results of one query followed by those of another.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public class MergeQuery<T> extends AbstractQuery<T> {
    private final Query<? extends T> first;
    private final Query<? extends T> second;

    public MergeQuery(@NotNull Query<? extends T> q1, @NotNull Query<? extends T> q2) {
        first = q1;
        second = q2;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean processResults(@NotNull Processor<? super T> consumer) {
        Processor<T> each = consumer::process;
        return first.forEach((Processor<Object>) r -> each.process((T) r))
                && second.forEach((Processor<Object>) r -> each.process((T) r));
    }
}
