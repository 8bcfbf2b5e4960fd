package com.telsaria.studio.backend;

import com.telsaria.studio.common.tracking.TrackedValue;

/**
 * Saves a tracked value: TrackedValue.submit hands it over when, after a fresh detection, its
 * object differs from the snapshot taken when it was wrapped.
 */
public interface Committer {

    void commit(TrackedValue<?> value);
}
