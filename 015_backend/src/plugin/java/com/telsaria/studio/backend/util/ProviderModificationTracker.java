package com.telsaria.studio.backend.util;

import com.intellij.openapi.util.ModificationTracker;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A modification tracker over a computed value: each time the count is asked for, the provider
 * is called, and the count goes up when the value differs from the one seen the time before.
 */
public class ProviderModificationTracker<T> implements ModificationTracker {
    private final Supplier<T> provider;

    private T lastValue;
    private long modificationCount;

    public ProviderModificationTracker(Supplier<T> provider) {
        this.provider = provider;
    }

    @Override
    public synchronized long getModificationCount() {
        T value = provider.get();
        if (!Objects.equals(value, lastValue)) {
            lastValue = value;
            modificationCount++;
        }
        return modificationCount;
    }
}
