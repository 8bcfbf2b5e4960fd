/*
 * A Repository that can also hold an optional pair of presentation credentials, alongside the url,
 * user and password it passes to its parent.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.Pair;

import javax.annotation.Nullable;

public class CubaRepository extends Repository {

    /**
     * Volatile, so a value set on one thread is seen by others; null until it is set.
     */
    private volatile Pair<String, String> presentationCredentials;

    public CubaRepository(String url, String user, String password) {
        super(url, user, password);
    }

    public CubaRepository(Repository other) {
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
