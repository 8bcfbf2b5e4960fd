/*
 * Generic per-call methods let each caller choose the value type; stored values may be null.
 */
package com.telsaria.studio.common;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Key-Value storage
 */
public interface ValueStore {
    @Nullable
    <V> V get(@Nonnull String key);

    <V> void set(@Nonnull String key, @Nullable V value);
}
