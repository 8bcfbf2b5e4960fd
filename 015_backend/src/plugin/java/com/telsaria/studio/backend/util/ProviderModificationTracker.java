package com.telsaria.studio.backend.util;

import com.intellij.openapi.util.ModificationTracker;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * Modification tracker over a value provider: the count advances whenever the provided value
 * differs from the one seen at the previous query.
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
