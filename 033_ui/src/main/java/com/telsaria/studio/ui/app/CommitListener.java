/*
 * Declares a callback that receives the settings object after a successful commit.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.settings.StudioSettings;

public interface CommitListener {
    void afterCommit(StudioSettings settings);
}
