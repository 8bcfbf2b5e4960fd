package com.telsaria.studio.intellij.account.service;

import org.jetbrains.annotations.NotNull;

/**
 * Told how a login through AccountService ended.
 */
public interface LoginCallback {

    void onSuccess();

    void onError(@NotNull Throwable throwable);
}
