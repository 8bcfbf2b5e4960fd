/*
 * Runs a piece of code under the Vaadin session lock of a UI when one can be found, and otherwise
 * runs it directly on the caller's thread. The component variants first find the owning UI by
 * climbing parents through ModelHelper. The run variants wrap a runnable as a computation that
 * returns null. Every route ends in compute, which hands back the result or rethrows whatever the
 * code threw.
 */
package com.telsaria.studio.ui.util;

import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.util.ThrowableRunnable;
import com.vaadin.ui.Component;
import com.vaadin.ui.UI;

import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UiWrapper {

    public static <E extends Throwable> void runComponent(@NotNull Component component,
                                                          ThrowableRunnable<E> runnable) {
        computeComponent(component, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * The component's own UI is tried first. If neither it nor any ancestor is attached, ui stays
     * null and compute runs the code without a lock.
     */
    public static <T, E extends Throwable> T computeComponent(@NotNull Component component,
                                                              ThrowableComputable<T, E> computable) {
        UI ui = component.getUI();
        Component parent = ModelHelper.getParent(component);

        // walk up the hierarchy until a component attached to a UI is found
        while (ui == null && parent != null) {
            ui = parent.getUI();
            parent = ModelHelper.getParent(parent);
        }

        return compute(ui, computable);
    }

    public static <E extends Throwable> void run(@Nullable UI ui, ThrowableRunnable<E> runnable) {
        compute(ui, () -> {
            runnable.run();
            return null;
        });
    }

    @SneakyThrows
    public static <T, E extends Throwable> T compute(@Nullable UI ui, ThrowableComputable<T, E> computable) {
        // A UI with no session gets no locking either, so both a null UI and a UI without a
        // session fall through to the direct call below.
        if (ui != null && ui.getSession() != null) {
            AtomicReference<T> result = new AtomicReference<>();
            AtomicReference<Throwable> exception = new AtomicReference<>();

            // accessSynchronously runs the code on the current thread while holding the session
            // lock. Its Runnable cannot throw checked exceptions, so any throwable is captured
            // here and rethrown only after the lock has been released.
            ui.accessSynchronously(() -> {
                try {
                    result.set(computable.compute());
                } catch (Throwable e) {
                    exception.set(e);
                }
            });

            Throwable throwable = exception.get();
            if (throwable != null) {
                // The cast to E is unchecked and @SneakyThrows avoids declaring it, so any
                // captured Throwable reaches the caller unchanged, even one that is not an E.
                throw (E) throwable;
            }

            // This is null when the computation came from run or runComponent.
            return result.get();
        }

        return computable.compute();
    }
}
