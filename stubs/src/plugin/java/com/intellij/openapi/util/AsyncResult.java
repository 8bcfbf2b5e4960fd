// Stand-in for IntelliJ's com.intellij.openapi.util.AsyncResult (IDE platform, not in
// kotlin-compiler): a result that may come later, as DataManager hands out a data context;
// doWhenDone runs the consumer once the result is there.
package com.intellij.openapi.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class AsyncResult<T> {
    private final List<Consumer<? super T>> waiting = new ArrayList<>();
    private boolean done;
    private T result;

    public static <T> AsyncResult<T> done(T result) {
        AsyncResult<T> asyncResult = new AsyncResult<>();
        asyncResult.setDone(result);
        return asyncResult;
    }

    public synchronized void setDone(T result) {
        this.result = result;
        this.done = true;
        for (Consumer<? super T> consumer : waiting) {
            consumer.accept(result);
        }
        waiting.clear();
    }

    public synchronized AsyncResult<T> doWhenDone(@NotNull Consumer<? super T> consumer) {
        if (done) {
            consumer.accept(result);
        } else {
            waiting.add(consumer);
        }
        return this;
    }

    /** The same as doWhenDone, under the name the callers of DataManager.getDataContextFromFocusAsync use. */
    public AsyncResult<T> onSuccess(@NotNull Consumer<? super T> consumer) {
        return doWhenDone(consumer);
    }
}
