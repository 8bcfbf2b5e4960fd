/*
 * Hook the editor calls with the committed store before closing.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.common.model.DataStore;

public interface CommitCallback {
    void afterCommit(DataStore dataStore);
}
