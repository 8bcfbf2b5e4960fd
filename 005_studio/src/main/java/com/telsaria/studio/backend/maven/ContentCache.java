/*
 * Keeps fetched text and URLs known to be missing, both keyed by URL, in concurrent collections so
 * one instance can be shared across threads.
 */
package com.telsaria.studio.backend.maven;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class ContentCache {

    private final Map<String, String> contentCache = new ConcurrentHashMap<>();
    private final Set<String> notFoundUrls = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public void addContent(String url, String content) {
        contentCache.put(url, content);
    }

    public void addNotFoundUrl(String url) {
        notFoundUrls.add(url);
    }

    @Nullable
    public String getContent(String url) {
        return contentCache.get(url);
    }

    public boolean isNotFoundUrl(String url) {
        return notFoundUrls.contains(url);
    }

    /**
     * Drops every cached entry whose URL contains -SNAPSHOT anywhere, so snapshot content must be
     * fetched again. Release entries and the not-found set are kept.
     */
    public void clearSnapshotContents() {
        contentCache.entrySet().removeIf(entry -> entry.getKey().contains("-SNAPSHOT"));
    }

    public void clearNotFounds() {
        notFoundUrls.clear();
    }
}
