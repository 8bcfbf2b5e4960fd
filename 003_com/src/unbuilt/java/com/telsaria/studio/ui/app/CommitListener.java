/*
 * Callback run after a commit, given the StudioEnvironment settings model.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.StudioEnvironment;

public interface CommitListener {

    void afterCommit(StudioEnvironment settingsModel);
}
