package com.telsaria.studio.common;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Allows to attach customized data to an object.
 */
public interface UserDataHolder {

    /**
     * Returns user data by key.
     * @param dataKey unique key
     */
    @Nullable
    <T> T getUserData(@Nonnull String dataKey);

    /**
     * Puts user data to holder and marks it with specified unique key.
     * @param dataKey unique key for custom data
     * @param data any data to be attached to the object
     */
    <T> void putUserData(@Nonnull String dataKey, @Nullable T data);
}
