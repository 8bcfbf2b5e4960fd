package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.StudioSettings;

public interface CommitListener {
    /**
     * Called on the background commit thread, only after a successful Gradle check and commit.
     */
    void afterCommit(StudioSettings settings);
}
