// Stand-in for IntelliJ's com.intellij.util.EmptyQuery, which kotlin-compiler 1.4.32 lacks:
// a query with no results.
package com.intellij.util;

public class EmptyQuery<R> extends AbstractQuery<R> {

    private static final EmptyQuery<?> EMPTY = new EmptyQuery<>();

    @SuppressWarnings("unchecked")
    public static <T> Query<T> getEmptyQuery() {
        return (Query<T>) EMPTY;
    }

    @Override
    protected boolean processResults(Processor<? super R> consumer) {
        return true;
    }
}
