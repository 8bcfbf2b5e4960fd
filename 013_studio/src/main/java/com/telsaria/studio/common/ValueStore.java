/*
 * Reads and writes values by property name, with the type chosen by the caller.
 */
package com.telsaria.studio.common;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ValueStore {

    @Nullable
    <T> T getValue(@Nonnull String property);

    <T> void setValue(@Nonnull String property, @Nullable T value);
}
