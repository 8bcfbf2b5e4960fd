/*
 * A repository that also holds an optional pair of presentation credentials; the field is
 * volatile, so a pair set on one thread is visible to readers on other threads, and it stays null
 * until set.
 */
package com.telsaria.studio.backend.model;

import com.intellij.openapi.util.Pair;

import javax.annotation.Nullable;

public class CubaRepository extends Repository {
    private volatile Pair<String, String> presentationCredentials;

    public CubaRepository(String id, String name, String url) {
        super(id, name, url);
    }

    public CubaRepository(Repository repository) {
        super(repository);
    }

    @Nullable
    public Pair<String, String> getPresentationCredentials() {
        return presentationCredentials;
    }

    public void setPresentationCredentials(Pair<String, String> presentationCredentials) {
        this.presentationCredentials = presentationCredentials;
    }
}
