// Part of the host stand-in (PluginHost): the IDE's application service behind ReadAction.nonBlocking
// (AsyncExecutionService, whose implementation is not in kotlin-compiler). A non-blocking read action runs its
// computation in a read action on the executor it is submitted to, then hands the result to its
// finishOnUiThread consumer on the event thread; the IDE's restarts on write actions are not done.
package com.telsaria.studio.host;

import com.intellij.openapi.application.AppUIExecutor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.AsyncExecutionService;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.NonBlockingReadAction;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jetbrains.concurrency.CancellablePromise;

/**
 * Each builder call on HostReadAction returns a new copy holding the settings. submit runs that
 * copy once on the given executor and settles a CompletableFuture, which the returned promise
 * wraps.
 */
class HostAsyncExecutionService extends AsyncExecutionService {
    private static final Logger LOG = Logger.getInstance(HostAsyncExecutionService.class);

    @Override
    protected AppUIExecutor createWriteThreadExecutor(ModalityState modalityState) {
        throw new UnsupportedOperationException("the host runs no write-thread executor");
    }

    @Override
    protected <T> NonBlockingReadAction<T> buildNonBlockingReadAction(Callable<T> computation) {
        return new HostReadAction<>(computation, new ArrayList<>(), null, null);
    }

    private static class HostReadAction<T> implements NonBlockingReadAction<T> {
        private final Callable<T> computation;
        private final List<BooleanSupplier> expirations;
        private final ModalityState modality;
        private final Consumer<T> uiConsumer;

        HostReadAction(Callable<T> computation, List<BooleanSupplier> expirations, ModalityState modality,
                       Consumer<T> uiConsumer) {
            this.computation = computation;
            this.expirations = expirations;
            this.modality = modality;
            this.uiConsumer = uiConsumer;
        }

        @Override
        public NonBlockingReadAction<T> expireWhen(BooleanSupplier expireCondition) {
            List<BooleanSupplier> all = new ArrayList<>(expirations);
            all.add(expireCondition);
            return new HostReadAction<>(computation, all, modality, uiConsumer);
        }

        @Override
        public NonBlockingReadAction<T> finishOnUiThread(ModalityState modality, Consumer<T> uiThreadAction) {
            return new HostReadAction<>(computation, expirations, modality, uiThreadAction);
        }

        @Override
        public NonBlockingReadAction<T> coalesceBy(Object... equality) {
            // The equality keys are ignored here, so earlier equal submissions are not cancelled,
            // unlike the IDE, which coalesces them.
            return this;
        }

        private boolean expired() {
            return expirations.stream().anyMatch(BooleanSupplier::getAsBoolean);
        }

        @Override
        public CancellablePromise<T> submit(Executor backgroundThreadExecutor) {
            CompletableFuture<T> future = new CompletableFuture<>();
            backgroundThreadExecutor.execute(() -> {
                try {
                    // An expired action here completes its promise normally with null, where the
                    // IDE cancels the promise.
                    T result = expired() ? null : ReadAction.compute(computation::call);
                    if (uiConsumer == null || expired()) {
                        future.complete(result);
                        return;
                    }
                    ApplicationManager.getApplication().invokeLater(() -> {
                        try {
                            if (!expired()) {
                                uiConsumer.accept(result);
                            }
                            future.complete(result);
                        } catch (Throwable e) {
                            LOG.warn("non-blocking read action's UI step failed", e);
                            future.completeExceptionally(e);
                        }
                    }, modality);
                } catch (Throwable e) {
                    // as the IDE, a failed computation is logged
                    LOG.warn("non-blocking read action failed", e);
                    future.completeExceptionally(e);
                }
            });
            return new CancellablePromise<T>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    // Cancelling here only marks the future: the computation and the UI step still
                    // run, unlike the IDE, which stops them.
                    return future.cancel(mayInterruptIfRunning);
                }

                @Override
                public boolean isCancelled() {
                    return future.isCancelled();
                }

                @Override
                public boolean isDone() {
                    return future.isDone();
                }

                @Override
                public T get() throws InterruptedException, ExecutionException {
                    return future.get();
                }

                @Override
                public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                    return future.get(timeout, unit);
                }
            };
        }
    }
}
