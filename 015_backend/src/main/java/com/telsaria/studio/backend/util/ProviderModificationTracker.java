package com.telsaria.studio.backend.util;

import com.intellij.openapi.util.ModificationTracker;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A modification tracker over a supplied value: the count goes up each time the value read from
 * the provider differs from the one read before.
 */
public class ProviderModificationTracker<T> implements ModificationTracker {
    private final Supplier<T> provider;
    private T lastValue;
    private long count;

    public ProviderModificationTracker(Supplier<T> provider) {
        this.provider = provider;
    }

    @Override
    public synchronized long getModificationCount() {
        T value = provider.get();
        if (!Objects.equals(value, lastValue)) {
            lastValue = value;
            count++;
        }
        return count;
    }
}
