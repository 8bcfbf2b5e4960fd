/*
 * Repository that also carries a pair of presentation credentials, held apart from the inherited
 * url, username and password.
 */
package com.telsaria.studio.backend.model;

import com.intellij.openapi.util.Pair;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaRepository extends Repository {

    /**
     * Volatile, so a value set on one thread is seen by readers on other threads. Null until set,
     * including after the copy constructor.
     */
    private volatile Pair<String, String> presentationCredentials;

    public CubaRepository(@NotNull String url, @Nullable String username, @Nullable String password) {
        super(url, username, password);
    }

    public CubaRepository(@NotNull String url) {
        super(url);
    }

    public CubaRepository(@NotNull Repository other) {
        super(other);
    }

    @Nullable
    public Pair<String, String> getPresentationCredentials() {
        return presentationCredentials;
    }

    public void setPresentationCredentials(Pair<String, String> presentationCredentials) {
        this.presentationCredentials = presentationCredentials;
    }

}
